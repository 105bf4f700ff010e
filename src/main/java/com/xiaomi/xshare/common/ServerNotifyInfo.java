package com.xiaomi.xshare.common;

/**
 * One notification for the server's "do" command (add_favorite, add_download, ...). uid and
 * nickname stay null until NetworkUtil.notifyServer fills them from the stored credential.
 */
public class ServerNotifyInfo {
    public String commond;
    public String fileId;
    public String uid;
    public String nickname;

    public ServerNotifyInfo(String commond, long fileId) {
        this(commond, String.valueOf(fileId), null, null);
    }

    /**
     * fileId may hold several ids joined by commas.
     */
    public ServerNotifyInfo(String commond, String fileId, String uid, String nickname) {
        this.commond = commond;
        this.fileId = fileId;
        this.uid = uid;
        this.nickname = nickname;
    }
}
