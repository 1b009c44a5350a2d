/*
 * Persists the detection orientation in private shared preferences, so the recognition screen's
 * engine can read it when that screen is created.
 */
package com.arcsoft.arcfacedemo.util;

import android.content.Context;

import com.arcsoft.face.enums.DetectFaceOrientPriority;

public class ConfigUtil {
    private static final String APP_NAME = "ArcFaceDemo";
    private static final String FT_ORIENT = "ftOrient";

    /**
     * 保存人脸检测角度，识别页面的引擎按此设置
     */
    public static void setFtOrient(Context context, DetectFaceOrientPriority ftOrient) {
        context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).edit()
                .putString(FT_ORIENT, ftOrient.name())
                .apply();
    }

    /**
     * 未设置时为全角度
     */
    public static DetectFaceOrientPriority getFtOrient(Context context) {
        // The stored string is the constant's name as written by setFtOrient, and valueOf maps it
        // back to the same constant.
        return DetectFaceOrientPriority.valueOf(context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE)
                .getString(FT_ORIENT, DetectFaceOrientPriority.ASF_OP_ALL_OUT.name()));
    }
}
