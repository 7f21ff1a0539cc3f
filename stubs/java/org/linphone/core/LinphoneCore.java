/*
 * Stand-in for the SIP core (a native library that is not served): it holds the default account that a run or a
 * test gives it.
 */
package org.linphone.core;

public class LinphoneCore {

    private LinphoneProxyConfig defaultProxyConfig;

    public synchronized LinphoneProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    public synchronized void setDefaultProxyConfig(LinphoneProxyConfig proxyConfig) {
        defaultProxyConfig = proxyConfig;
    }
}
