/*
 * Runnable that carries a status code, 490 until setStatus is called; DownloadInfoManager sets it
 * before posting.
 */
package com.xiaomi.xshare.downloader;

public abstract class StatusRunnable implements Runnable {
    private int mStatus;

    public StatusRunnable() {
        mStatus = 490;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }
}
