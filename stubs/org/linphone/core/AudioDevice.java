// Stand-in for the Linphone SDK (org.linphone.core), written from this project's callers only.
package org.linphone.core;

/** A sound device of the phone: what it is and whether it plays or records. */
public class AudioDevice {
    public enum Type {
        Microphone,
        Earpiece,
        Speaker
    }

    public enum Capabilities {
        CapabilityRecord,
        CapabilityPlay
    }

    private final Type type;
    private final Capabilities capability;

    AudioDevice(Type type, Capabilities capability) {
        this.type = type;
        this.capability = capability;
    }

    public Type getType() {
        return type;
    }

    public boolean hasCapability(Capabilities capability) {
        return this.capability == capability;
    }
}
