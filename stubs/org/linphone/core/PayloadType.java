// Stand-in for the Linphone SDK (org.linphone.core), written from this project's callers only.
package org.linphone.core;

/** An audio codec of the core, which can be turned on or off. */
public class PayloadType {
    private final String mimeType;
    private boolean enabled = true;

    PayloadType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int enable(boolean enabled) {
        this.enabled = enabled;
        return 0;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
