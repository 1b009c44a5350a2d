package io.dcloud.common.DHInterface;

/**
 * Stand-in for the DCloud host runtime: the web app that a page belongs to.
 */
public interface IApp {
}
