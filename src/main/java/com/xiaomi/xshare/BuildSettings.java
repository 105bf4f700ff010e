/*
 * Release channel constant, plus a flag set by a substring test on it.
 */
package com.xiaomi.xshare;

public class BuildSettings {
    public static final String ReleaseChannel = "94";
    public static final boolean IsDefaultChannel = ReleaseChannel.contains("2A2FE0D7");
}
