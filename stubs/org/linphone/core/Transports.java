// Stand-in for the Linphone SDK (org.linphone.core), written from this project's callers only.
package org.linphone.core;

/** The core's transport ports; Core.getTransports() hands out a copy, Core.setTransports(..) applies one. */
public class Transports {
    private int tlsPort;

    Transports(int tlsPort) {
        this.tlsPort = tlsPort;
    }

    public int getTlsPort() {
        return tlsPort;
    }

    public void setTlsPort(int tlsPort) {
        this.tlsPort = tlsPort;
    }
}
