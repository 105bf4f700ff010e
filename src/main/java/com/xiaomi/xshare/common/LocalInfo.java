package com.xiaomi.xshare.common;

/**
 * What the device tells the server when it asks for a UNID.
 */
public class LocalInfo {
    public int version;
    public String product;
    public String chanelNum;
    public String uuid;
}
