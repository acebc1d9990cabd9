// Stand-in for the Linphone SDK (org.linphone.core), written from this project's callers only.
package org.linphone.core;

/** A call of a Core; it moves through its states as the local user and the other side act on it. */
public class Call {
    public enum State {
        IncomingReceived,
        OutgoingInit,
        OutgoingProgress,
        OutgoingRinging,
        Connected,
        StreamsRunning,
        Pausing,
        Paused,
        Resuming,
        Error,
        End,
        Released
    }

    public enum Dir {
        Outgoing,
        Incoming
    }

    private final Core core;
    private final Dir dir;
    private final Address remoteAddress;
    private CallParams params;
    CallParams remoteParams;
    private AudioDevice outputAudioDevice;
    private boolean recording;
    private final StringBuilder dtmfs = new StringBuilder();
    // state: last one told to the listeners; next: the one the call is moving to (told on the next iterate).
    State state;
    State next;

    Call(Core core, Dir dir, Address remoteAddress, CallParams params, AudioDevice outputAudioDevice) {
        this.core = core;
        this.dir = dir;
        this.remoteAddress = remoteAddress;
        this.params = params;
        this.outputAudioDevice = outputAudioDevice;
    }

    boolean isOver() {
        return next == State.End || next == State.Error || next == State.Released;
    }

    boolean isUnanswered() {
        return next == State.IncomingReceived || next == State.OutgoingInit
            || next == State.OutgoingProgress || next == State.OutgoingRinging;
    }

    public Dir getDir() {
        return dir;
    }

    /** The last state told to the listeners; null before the first one. */
    public State getState() {
        return state;
    }

    public Address getRemoteAddress() {
        return remoteAddress;
    }

    /** The local params the call was made or answered with (record file, custom headers sent). */
    public CallParams getParams() {
        return params;
    }

    /** The params the other side sent (its custom headers); null before it has sent any. */
    public CallParams getRemoteParams() {
        return remoteParams;
    }

    public AudioDevice getOutputAudioDevice() {
        return outputAudioDevice;
    }

    public void setOutputAudioDevice(AudioDevice device) {
        outputAudioDevice = device;
    }

    /** The DTMF digits sent on this call, in order. */
    public String getDtmfs() {
        synchronized (core) {
            return dtmfs.toString();
        }
    }

    public boolean isRecording() {
        return recording;
    }

    /** Answers a ringing incoming call. */
    public int acceptWithParams(CallParams params) {
        synchronized (core) {
            if (dir != Dir.Incoming || next != State.IncomingReceived) return -1;
            if (params != null) this.params = params;
            core.changeCallState(this, State.Connected, "Connected");
            core.changeCallState(this, State.StreamsRunning, "Streams running");
            return 0;
        }
    }

    public int terminate() {
        synchronized (core) {
            if (isOver()) return -1;
            core.changeCallState(this, State.End, "Call terminated");
            core.changeCallState(this, State.Released, "Call released");
            return 0;
        }
    }

    public int pause() {
        synchronized (core) {
            if (next != State.StreamsRunning) return -1;
            core.changeCallState(this, State.Pausing, "Pausing call");
            core.changeCallState(this, State.Paused, "Call paused");
            return 0;
        }
    }

    public int resume() {
        synchronized (core) {
            if (next != State.Paused) return -1;
            core.changeCallState(this, State.Resuming, "Resuming call");
            core.changeCallState(this, State.StreamsRunning, "Streams running");
            return 0;
        }
    }

    public int sendDtmf(char dtmf) {
        synchronized (core) {
            if (next != State.StreamsRunning || "0123456789*#ABCD".indexOf(dtmf) < 0) return -1;
            dtmfs.append(dtmf);
            return 0;
        }
    }

    /** Records the running call into the params' record file. */
    public void startRecording() {
        synchronized (core) {
            if (next == State.StreamsRunning && params.getRecordFile() != null) recording = true;
        }
    }

    public void stopRecording() {
        recording = false;
    }
}
