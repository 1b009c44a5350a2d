/*
 * Process-wide values stored by the page's open call; they are null before it.
 */
package com.arcsoft.arcfacedemo.common;

public class Constants {
    /**
     * 由页面通过 open 传入，激活引擎时使用
     */
    public static String APP_ID;
    public static String SDK_KEY;
    public static String urlPublic;
}
