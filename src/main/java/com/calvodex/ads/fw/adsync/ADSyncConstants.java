package com.calvodex.ads.fw.adsync;

/**
 * Values of the directory-sync tables.
 */
public class ADSyncConstants {

    /** IS_DELETED of an organizational unit that is still in the directory. */
    public static final Boolean NOT_DELETED = Boolean.FALSE;
}
