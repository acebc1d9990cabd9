// Stand-in for the Linphone SDK (org.linphone.core), written from this project's callers only.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

/** A local conference of a Core joining several of its calls. */
public class Conference {
    private final Core core;
    private final List<Call> calls = new ArrayList<>();
    private boolean in;
    private boolean terminated;

    Conference(Core core, ConferenceParams params) {
        this.core = core;
        this.in = params.isLocalParticipantEnabled();
    }

    /** Joins an existing call; 0 when it joined. */
    public int addParticipant(Call call) {
        synchronized (core) {
            if (terminated || call == null || call.isOver() || calls.contains(call)) return -1;
            calls.add(call);
            return 0;
        }
    }

    /** Calls the address into the conference; 0 when the call was placed. */
    public int addParticipant(Address address) {
        synchronized (core) {
            if (terminated || address == null) return -1;
            calls.add(core.inviteAddressWithParams(address, core.createCallParams(null)));
            return 0;
        }
    }

    void removeCall(Call call) {
        calls.remove(call);
    }

    /** The calls in the conference. */
    public Call[] getParticipantCalls() {
        synchronized (core) {
            return calls.toArray(new Call[0]);
        }
    }

    /** Whether the local user is in the conference. */
    public boolean isIn() {
        return in;
    }

    public int enter() {
        if (terminated) return -1;
        in = true;
        return 0;
    }

    public int leave() {
        if (terminated) return -1;
        in = false;
        return 0;
    }

    /** Ends the conference and every call in it. */
    public int terminate() {
        synchronized (core) {
            if (terminated) return -1;
            terminated = true;
            in = false;
            for (Call call : new ArrayList<>(calls)) call.terminate();
            core.conferenceTerminated(this);
            return 0;
        }
    }
}
