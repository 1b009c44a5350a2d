package io.dcloud.common.adapter.util;

import android.content.Context;

/**
 * Stand-in for the DCloud host runtime's resource helper. The host hands it the app context
 * once, before any plug-in runs.
 */
public class AndroidResources {
    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    public static String getString(int id) {
        return context.getString(id);
    }
}
