package io.dcloud.appstream;

/**
 * Stand-in for the DCloud host runtime's main screen: the plug-in only logs under its TAG.
 */
public class StreamAppMainActivity {
    public static final String TAG = "StreamAppMainActivity";
}
