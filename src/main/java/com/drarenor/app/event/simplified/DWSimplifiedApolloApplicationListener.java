package com.drarenor.app.event.simplified;

/**
 * Gives the business extension layers setting, which is read before Spring starts and so comes
 * from the system property, not from the Spring environment.
 */
public class DWSimplifiedApolloApplicationListener {
    public final static String PROPERTY_KEY_EXTENSION_LAYERS = "dap.business.extension-layers";

    /**
     * 获取业务扩展层字符串，未设置时为 null
     */
    public static String getExtensionLayersString() {
        // Gives null when unset; otherwise a comma-separated list of layer names, such as "other,
        // custom".
        return System.getProperty(PROPERTY_KEY_EXTENSION_LAYERS);
    }
}
