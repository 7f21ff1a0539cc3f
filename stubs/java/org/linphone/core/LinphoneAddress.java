/*
 * Stand-in for the SIP core's address (the SIP core is a native library that is not served): a user name at a
 * domain.
 */
package org.linphone.core;

public class LinphoneAddress {

    private final String userName;
    private String domain;

    public LinphoneAddress(String userName, String domain) {
        this.userName = userName;
        this.domain = domain;
    }

    public String getUserName() {
        return userName;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
