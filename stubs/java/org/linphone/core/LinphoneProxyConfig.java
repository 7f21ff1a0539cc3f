/*
 * Stand-in for the SIP core's account (proxy configuration); the SIP core is a native library that is not served.
 */
package org.linphone.core;

public class LinphoneProxyConfig {

    private LinphoneAddress address;

    public LinphoneProxyConfig(LinphoneAddress address) {
        this.address = address;
    }

    public synchronized LinphoneAddress getAddress() {
        return address;
    }

    /**
     * Starts a change of the account; {@link #done()} ends it.
     */
    public void edit() {
    }

    public synchronized void setAddress(LinphoneAddress address) {
        this.address = address;
    }

    /**
     * Applies nothing here, unlike the core.
     */
    public void done() {
    }
}
