// Stand-in for the Linphone SDK (org.linphone.core), written from this project's callers only.
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The SIP core: keeps its accounts, auth infos, registrations and calls.
 * Every registration or call state change is queued and told to the listeners by iterate(),
 * in order; with auto-iterate on (after start()) iterate() is posted to the main looper
 * whenever something is queued. The other side (the SIP server) is played through the
 * remote...() methods at the end.
 */
public class Core {
    private final List<CoreListenerStub> listeners = new ArrayList<>();
    private final List<Account> accounts = new ArrayList<>();
    private final List<AuthInfo> authInfos = new ArrayList<>();
    private final List<Call> calls = new ArrayList<>();
    private final ArrayDeque<Runnable> events = new ArrayDeque<>();
    private final Config config = new Config();
    private final PayloadType[] audioPayloadTypes = {
        new PayloadType("opus"), new PayloadType("speex"), new PayloadType("PCMU"),
        new PayloadType("PCMA"), new PayloadType("GSM"), new PayloadType("G722"),
    };
    private final AudioDevice[] audioDevices = {
        new AudioDevice(AudioDevice.Type.Microphone, AudioDevice.Capabilities.CapabilityRecord),
        new AudioDevice(AudioDevice.Type.Earpiece, AudioDevice.Capabilities.CapabilityPlay),
        new AudioDevice(AudioDevice.Type.Speaker, AudioDevice.Capabilities.CapabilityPlay),
    };
    private AudioDevice outputAudioDevice = audioDevices[1];
    private Account defaultAccount;
    private Conference conference;
    private Handler handler;
    private boolean started;
    private boolean autoIterate;
    private boolean sipNetworkReachable = true;
    private boolean micEnabled = true;
    private boolean ringing;
    private boolean keepAliveEnabled;
    private boolean pushNotificationEnabled;
    private boolean echoCancellationEnabled;
    private boolean verifyServerCertificates;
    private boolean verifyServerCn;
    private int tlsPort;
    private float playbackGainDb;
    private int audioJittcomp;
    private String rootCa;

    Core() {
    }

    // ─── life cycle and event delivery ───

    public synchronized void start() {
        started = true;
        scheduleIterate();
    }

    public synchronized void setAutoIterateEnabled(boolean enabled) {
        autoIterate = enabled;
        scheduleIterate();
    }

    /** Tells the listeners every queued event, in order (also those queued meanwhile). */
    public void iterate() {
        Runnable event;
        while ((event = nextEvent()) != null) event.run();
    }

    private synchronized Runnable nextEvent() {
        return events.poll();
    }

    private synchronized void post(Runnable event) {
        events.add(event);
        scheduleIterate();
    }

    /** Auto-iterate: one pass per queued event; a pass that finds the queue empty does nothing. */
    private void scheduleIterate() {
        if (!autoIterate || !started || events.isEmpty()) return;
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        handler.post(this::iterate);
    }

    public synchronized void addListener(CoreListenerStub listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    private synchronized CoreListenerStub[] listeners() {
        return listeners.toArray(new CoreListenerStub[0]);
    }

    synchronized void changeCallState(Call call, Call.State state, String message) {
        call.next = state;
        if (state == Call.State.End || state == Call.State.Error) call.stopRecording();
        if (ringing) ringing = hasRingingCall();
        post(() -> {
            call.state = state;
            if (state == Call.State.Released) callReleased(call);
            for (CoreListenerStub l : listeners()) l.onCallStateChanged(this, call, state, message);
        });
    }

    private synchronized void callReleased(Call call) {
        calls.remove(call);
        if (conference != null) conference.removeCall(call);
    }

    private synchronized void changeRegistrationState(Account account, RegistrationState state, String message) {
        account.next = state;
        post(() -> {
            account.state = state;
            for (CoreListenerStub l : listeners()) l.onAccountRegistrationStateChanged(this, account, state, message);
        });
    }

    // ─── settings ───

    public Config getConfig() {
        return config;
    }

    public String getVersion() {
        return "stand-in";
    }

    public synchronized Transports getTransports() {
        return new Transports(tlsPort);
    }

    public synchronized void setTransports(Transports transports) {
        tlsPort = transports.getTlsPort();
    }

    public void setKeepAliveEnabled(boolean enabled) {
        keepAliveEnabled = enabled;
    }

    public boolean isKeepAliveEnabled() {
        return keepAliveEnabled;
    }

    public void setPushNotificationEnabled(boolean enabled) {
        pushNotificationEnabled = enabled;
    }

    public boolean isPushNotificationEnabled() {
        return pushNotificationEnabled;
    }

    public void verifyServerCertificates(boolean yesno) {
        verifyServerCertificates = yesno;
    }

    public void verifyServerCn(boolean yesno) {
        verifyServerCn = yesno;
    }

    public boolean isVerifyServerCertificates() {
        return verifyServerCertificates;
    }

    public boolean isVerifyServerCn() {
        return verifyServerCn;
    }

    /** Path of the root CA file; null while none is set. */
    public String getRootCa() {
        return rootCa;
    }

    public void setEchoCancellationEnabled(boolean enabled) {
        echoCancellationEnabled = enabled;
    }

    public boolean isEchoCancellationEnabled() {
        return echoCancellationEnabled;
    }

    public float getPlaybackGainDb() {
        return playbackGainDb;
    }

    public void setPlaybackGainDb(float gain) {
        playbackGainDb = gain;
    }

    public int getAudioJittcomp() {
        return audioJittcomp;
    }

    public void setAudioJittcomp(int milliseconds) {
        audioJittcomp = milliseconds;
    }

    public PayloadType[] getAudioPayloadTypes() {
        return audioPayloadTypes.clone();
    }

    // ─── sound ───

    public boolean isMicEnabled() {
        return micEnabled;
    }

    public void setMicEnabled(boolean enabled) {
        micEnabled = enabled;
    }

    public AudioDevice[] getAudioDevices() {
        return audioDevices.clone();
    }

    public AudioDevice getOutputAudioDevice() {
        return outputAudioDevice;
    }

    public void setOutputAudioDevice(AudioDevice device) {
        outputAudioDevice = device;
    }

    /** Whether an incoming call is ringing (until answered, ended or stopRinging()). */
    public synchronized boolean isRinging() {
        return ringing;
    }

    public synchronized void stopRinging() {
        ringing = false;
    }

    private boolean hasRingingCall() {
        for (Call call : calls) if (call.next == Call.State.IncomingReceived) return true;
        return false;
    }

    // ─── accounts ───

    public AccountParams createAccountParams() {
        return new AccountParams();
    }

    public Account createAccount(AccountParams params) {
        return new Account(this, params);
    }

    /** Adds the account; with registration on it starts registering (Progress). */
    public synchronized int addAccount(Account account) {
        if (accounts.contains(account)) return -1;
        accounts.add(account);
        startRegistration(account);
        return 0;
    }

    /** Removes the account; a registration it held or was making is cleared (Cleared). */
    public synchronized void removeAccount(Account account) {
        if (!accounts.remove(account)) return;
        if (defaultAccount == account) defaultAccount = null;
        clearRegistration(account);
    }

    public synchronized Account[] getAccountList() {
        return accounts.toArray(new Account[0]);
    }

    public synchronized Account getDefaultAccount() {
        return defaultAccount;
    }

    public synchronized void setDefaultAccount(Account account) {
        defaultAccount = account;
    }

    public synchronized void addAuthInfo(AuthInfo info) {
        if (!authInfos.contains(info)) authInfos.add(info);
    }

    public synchronized void removeAuthInfo(AuthInfo info) {
        authInfos.remove(info);
    }

    public synchronized AuthInfo[] getAuthInfoList() {
        return authInfos.toArray(new AuthInfo[0]);
    }

    /** Sends the registrations again (Progress) for every account with registration on. */
    public synchronized void refreshRegisters() {
        for (Account account : accounts) startRegistration(account);
    }

    /** Network down: registrations drop (None); network back: they start again (Progress). */
    public synchronized void setSipNetworkReachable(boolean reachable) {
        if (reachable == sipNetworkReachable) return;
        sipNetworkReachable = reachable;
        for (Account account : accounts) {
            if (reachable) startRegistration(account);
            else if (account.next == RegistrationState.Ok || account.next == RegistrationState.Progress) {
                changeRegistrationState(account, RegistrationState.None, "Network unreachable");
            }
        }
    }

    synchronized void accountParamsChanged(Account account, boolean wasRegisterEnabled) {
        if (!accounts.contains(account)) return;
        boolean enabled = account.getParams().isRegisterEnabled();
        if (wasRegisterEnabled && !enabled) clearRegistration(account);
        else if (!wasRegisterEnabled && enabled) startRegistration(account);
    }

    private void startRegistration(Account account) {
        if (!sipNetworkReachable || !account.getParams().isRegisterEnabled()) return;
        changeRegistrationState(account, RegistrationState.Progress, "Registration in progress");
    }

    private void clearRegistration(Account account) {
        if (account.next != RegistrationState.Ok && account.next != RegistrationState.Progress) return;
        changeRegistrationState(account, RegistrationState.Cleared, "Registration cleared");
    }

    // ─── calls ───

    /** New params: defaults, or a copy of the call's own. */
    public CallParams createCallParams(Call call) {
        return call == null ? new CallParams() : call.getParams().copy();
    }

    /** Calls the address (OutgoingInit, OutgoingProgress); null without an address. */
    public synchronized Call inviteAddressWithParams(Address address, CallParams params) {
        if (address == null) return null;
        Call call = new Call(this, Call.Dir.Outgoing, address,
            params != null ? params.copy() : new CallParams(), outputAudioDevice);
        calls.add(call);
        changeCallState(call, Call.State.OutgoingInit, "Starting outgoing call");
        changeCallState(call, Call.State.OutgoingProgress, "Outgoing call in progress");
        return call;
    }

    /** The calls not yet released, oldest first. */
    public synchronized Call[] getCalls() {
        return calls.toArray(new Call[0]);
    }

    public synchronized int getCallsNb() {
        return calls.size();
    }

    /** The newest call that is neither paused nor ended; null when there is none. */
    public synchronized Call getCurrentCall() {
        for (int i = calls.size() - 1; i >= 0; i--) {
            Call call = calls.get(i);
            if (!call.isOver() && call.next != Call.State.Pausing && call.next != Call.State.Paused) return call;
        }
        return null;
    }

    // ─── conference ───

    /** New conference params: defaults (no video, no local participant). */
    public ConferenceParams createConferenceParams(Conference conference) {
        return new ConferenceParams();
    }

    public synchronized Conference createConferenceWithParams(ConferenceParams params) {
        if (params == null) return null;
        conference = new Conference(this, params);
        return conference;
    }

    /** The conference not yet terminated; null when there is none. */
    public synchronized Conference getConference() {
        return conference;
    }

    synchronized void conferenceTerminated(Conference conference) {
        if (this.conference == conference) this.conference = null;
    }

    // ─── the other side (the SIP server), for tests ───

    /** The server answers an account's pending registration: Ok or Failed. False when none is pending. */
    public synchronized boolean remoteSettleRegistration(Account account, boolean ok, String message) {
        if (!accounts.contains(account) || account.next != RegistrationState.Progress) return false;
        changeRegistrationState(account, ok ? RegistrationState.Ok : RegistrationState.Failed, message);
        return true;
    }

    /**
     * The server rings a call from [from] (IncomingReceived) carrying [headers] (may be null) as
     * the call's remote params. Null when [from] is no address or no account is registered.
     */
    public synchronized Call remoteIncomingCall(String from, Map<String, String> headers) {
        Address address = Address.parse(from);
        if (address == null) return null;
        boolean registered = false;
        for (Account account : accounts) registered |= account.next == RegistrationState.Ok;
        if (!registered) return null;
        Call call = new Call(this, Call.Dir.Incoming, address, new CallParams(), outputAudioDevice);
        call.remoteParams = new CallParams();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                call.remoteParams.addCustomHeader(header.getKey(), header.getValue());
            }
        }
        calls.add(call);
        changeCallState(call, Call.State.IncomingReceived, "Incoming call received");
        ringing = true;
        return call;
    }

    /** The called side rings (OutgoingRinging). False unless the outgoing call is in progress. */
    public synchronized boolean remoteRinging(Call call) {
        if (call.getDir() != Call.Dir.Outgoing || call.next != Call.State.OutgoingProgress) return false;
        changeCallState(call, Call.State.OutgoingRinging, "Remote ringing");
        return true;
    }

    /** The called side answers (Connected, StreamsRunning). False unless the outgoing call is unanswered. */
    public synchronized boolean remoteAnswer(Call call) {
        if (call.getDir() != Call.Dir.Outgoing || !call.isUnanswered()) return false;
        call.remoteParams = new CallParams();
        changeCallState(call, Call.State.Connected, "Connected");
        changeCallState(call, Call.State.StreamsRunning, "Streams running");
        return true;
    }

    /**
     * The other side ends the call: an unanswered outgoing call is declined (Error, Released),
     * any other ends (End, Released). False when the call is already over.
     */
    public synchronized boolean remoteHangUp(Call call) {
        if (call.isOver()) return false;
        if (call.getDir() == Call.Dir.Outgoing && call.isUnanswered()) {
            changeCallState(call, Call.State.Error, "Call declined");
        } else {
            changeCallState(call, Call.State.End, "Call ended by the other side");
        }
        changeCallState(call, Call.State.Released, "Call released");
        return true;
    }
}
