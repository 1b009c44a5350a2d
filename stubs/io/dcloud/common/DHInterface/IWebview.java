package io.dcloud.common.DHInterface;

import android.content.Context;

/**
 * Stand-in for the DCloud host runtime: the web view of the page that called the plug-in.
 */
public interface IWebview {
    /**
     * The host's IWebview declares many more methods; only these three exist here.
     */
    Context getContext();

    IFrameView obtainFrameView();

    /** A "javascript:" URL runs its script in the page. */
    void loadUrl(String url);
}
