package io.dcloud.common.DHInterface;

/**
 * Stand-in for the DCloud host runtime's plug-in base class. The host calls a plug-in's
 * methods by name, as method(IWebview, JSONArray).
 */
public class StandardFeature {
}
