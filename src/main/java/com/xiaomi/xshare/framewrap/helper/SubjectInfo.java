/*
 * Mutable record of one subject's name, page URL and icon URL, plus amount and isHide.
 */
package com.xiaomi.xshare.framewrap.helper;

public final class SubjectInfo {
	public String name;
	public String strUrl;
	public String iconUrl;
	public String amount;
	public boolean isHide;
}
