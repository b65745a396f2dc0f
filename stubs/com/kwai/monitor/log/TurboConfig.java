/*
 * The builder collects an app id, name, channel, OAID proxy and debug flag through chained
 * setters, and build copies them into a config whose package-private fields the agent reads; any
 * setter left uncalled leaves null or false.
 */
package com.kwai.monitor.log;

import android.content.Context;

/** Stand-in for the Kuaishou SDK's configuration. */
public class TurboConfig {

    final String appId;
    final String appName;
    final String channel;
    final OAIDProxy oaidProxy;
    final boolean enableDebug;

    private TurboConfig(TurboConfigBuilder b) {
        appId = b.appId;
        appName = b.appName;
        channel = b.channel;
        oaidProxy = b.oaidProxy;
        enableDebug = b.enableDebug;
    }

    public static class TurboConfigBuilder {
        private String appId;
        private String appName;
        private String channel;
        private OAIDProxy oaidProxy;
        private boolean enableDebug;

        public static TurboConfigBuilder create(Context context) {
            return new TurboConfigBuilder();
        }

        public TurboConfigBuilder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public TurboConfigBuilder setAppName(String appName) {
            this.appName = appName;
            return this;
        }

        public TurboConfigBuilder setAppChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public TurboConfigBuilder setOAIDProxy(OAIDProxy oaidProxy) {
            this.oaidProxy = oaidProxy;
            return this;
        }

        public TurboConfigBuilder setEnableDebug(boolean enableDebug) {
            this.enableDebug = enableDebug;
            return this;
        }

        public TurboConfig build() {
            return new TurboConfig(this);
        }
    }
}
