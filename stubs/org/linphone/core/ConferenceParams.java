// Stand-in for the Linphone SDK (org.linphone.core), written from this project's callers only.
package org.linphone.core;

public class ConferenceParams {
    private boolean videoEnabled;
    private boolean localParticipantEnabled;

    ConferenceParams() {
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setLocalParticipantEnabled(boolean enabled) {
        localParticipantEnabled = enabled;
    }

    public boolean isLocalParticipantEnabled() {
        return localParticipantEnabled;
    }
}
