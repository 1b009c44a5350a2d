package io.dcloud.common.DHInterface;

/**
 * Stand-in for the DCloud host runtime: the frame that holds a page.
 */
public interface IFrameView {
    /**
     * The host's IFrameView declares more methods; only this one exists here.
     */
    IApp obtainApp();
}
