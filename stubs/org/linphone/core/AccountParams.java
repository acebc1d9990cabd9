// Stand-in for the Linphone SDK (org.linphone.core), written from this project's callers only.
package org.linphone.core;

/** How an account registers: identity, server, register on/off, expiry. Change an account's through clone() and Account.setParams. */
public class AccountParams {
    private Address identityAddress;
    private Address serverAddress;
    private boolean registerEnabled = true;
    private int expires = 3600;
    private boolean outboundProxyEnabled;

    AccountParams() {
    }

    @Override
    public AccountParams clone() {
        AccountParams copy = new AccountParams();
        copy.identityAddress = identityAddress;
        copy.serverAddress = serverAddress;
        copy.registerEnabled = registerEnabled;
        copy.expires = expires;
        copy.outboundProxyEnabled = outboundProxyEnabled;
        return copy;
    }

    public Address getIdentityAddress() {
        return identityAddress;
    }

    public void setIdentityAddress(Address identityAddress) {
        this.identityAddress = identityAddress;
    }

    /** The identity's domain, or null without an identity. */
    public String getDomain() {
        return identityAddress != null ? identityAddress.getDomain() : null;
    }

    public Address getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(Address serverAddress) {
        this.serverAddress = serverAddress;
    }

    public boolean isRegisterEnabled() {
        return registerEnabled;
    }

    public void setRegisterEnabled(boolean enabled) {
        registerEnabled = enabled;
    }

    public int getExpires() {
        return expires;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    public boolean isOutboundProxyEnabled() {
        return outboundProxyEnabled;
    }

    public void setOutboundProxyEnabled(boolean enabled) {
        outboundProxyEnabled = enabled;
    }
}
