/*
 * Abstract header row whose active flag decides whether BaseOnlinePreview's adapter counts it and
 * shows it at the top of the list; subclasses supply its view and handle JSON updates for an
 * operation code.
 */
package com.xiaomi.xshare.framewrap.helper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

public abstract class HeaderViewNotifier {
    private boolean mIsActive;
    
    public boolean isActive() {
        return mIsActive;
    }
    
    public void setActive(boolean active) {
        mIsActive = active;
    }
    
    public HeaderViewNotifier(boolean active) {
        mIsActive = active;
    }
    
    public abstract boolean nofifyHeaderViewDataChanged(JSONObject json, int operation);
    public abstract View getHeaderView(View convertView, ViewGroup parent, LayoutInflater inflater);
 }
