package com.xiaomi.xshare.common.filelist;

/**
 * A list of files, read by index: name, a one-line detail and the absolute path of each.
 */
public interface IFileListData {

    public interface OnReloadCompleteListener {
        public void OnComplete();
    }

    public int getCount();

    public String getNameAt(int i);

    public String getDetailAt(int i);

    public String getPathAt(int i);

    /**
     * Releases the data. reload may still be called afterwards.
     */
    public void close();

    /**
     * Loads the list anew and then calls the listener.
     */
    public void reload(OnReloadCompleteListener reloadCompleteListener);
}
