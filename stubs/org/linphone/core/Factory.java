// Stand-in for the Linphone SDK (org.linphone.core), written from this project's callers only.
package org.linphone.core;

import android.content.Context;

/** Makes cores, addresses and auth infos. */
public class Factory {
    private static final Factory INSTANCE = new Factory();

    private String logCollectionPath;
    private LogCollectionState logCollectionState = LogCollectionState.Disabled;
    private Core lastCore;

    private Factory() {
    }

    public static Factory instance() {
        return INSTANCE;
    }

    public synchronized void setLogCollectionPath(String path) {
        logCollectionPath = path;
    }

    public synchronized String getLogCollectionPath() {
        return logCollectionPath;
    }

    public synchronized void enableLogCollection(LogCollectionState state) {
        logCollectionState = state;
    }

    public synchronized LogCollectionState getLogCollectionState() {
        return logCollectionState;
    }

    /** A new core; no config files are read. */
    public synchronized Core createCore(String configPath, String factoryConfigPath, Context context) {
        lastCore = new Core();
        return lastCore;
    }

    /** The core made last by createCore, for the side that plays the SIP server; null before any. */
    public synchronized Core getLastCore() {
        return lastCore;
    }

    /** A parsed address; null when the text is no SIP address. */
    public Address createAddress(String address) {
        return Address.parse(address);
    }

    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        return new AuthInfo(username, passwd, domain);
    }
}
