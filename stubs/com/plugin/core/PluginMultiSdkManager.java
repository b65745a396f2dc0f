package com.plugin.core;

/** Stand-in for the SDK's plug-in manager: the backend host comes from the setting sdk.host. */
public class PluginMultiSdkManager {

    private static final PluginMultiSdkManager INSTANCE = new PluginMultiSdkManager();

    public static PluginMultiSdkManager getInstance() {
        return INSTANCE;
    }

    public String getHost() {
        return System.getProperty("sdk.host");
    }
}
