/*
 * Exposes call-control operations over a Flutter method channel and pushes engine events over an
 * event channel, forwarding each method name to the shared LinphoneEngine instance. handleCall
 * switches on the hash of the method name and then confirms it with equals, so a different name
 * with the same hash still gets notImplemented. Missing arguments are replaced with defaults (an
 * empty string, false, or port 5060) before they reach the engine. Any Exception raised while
 * handling a call becomes an error result with the code linphone_error. setupChannels has to run
 * on an engine before Dart sends calls or starts listening for events.
 */
package alerts;

import d6.l_2;

import y5.b_2;
import y5.c_2;
import y5.i_2;
import y5.j_2;

public final class LinphonePlugin {
    /**
     * Shared instance on which setupChannels is invoked.
     */
    public static final LinphonePlugin instance = new LinphonePlugin();

    public static final void handleCall(i_2 methodCall, j_2.d_2 methodResult) {
        l_2.e(methodCall, "call");
        l_2.e(methodResult, "result");
        try {
            String method = methodCall.a;
            // A call without a method name cannot match any case and is reported as not
            // implemented.
            if (method == null) {
                methodResult.notImplemented();
                return;
            }
            // Each case constant is the String.hashCode of its method name; for example, "call"
            // hashes to 3045982. Adding a method therefore needs a new case that holds its hash
            // and repeats the equals check.
            switch (method.hashCode()) {
                case -1585304928:
                    if (method.equals("ramalNoOutroApp")) {
                        // The value from AppPackages is passed back to Dart unchanged.
                        methodResult.success(AppPackages.INSTANCE.isOtherAppInstalled());
                        return;
                    }
                    methodResult.notImplemented();
                    return;
                case -1412808770:
                    if (method.equals("answer")) {
                        LinphoneEngine.instance.answer();
                        methodResult.success(null);
                        return;
                    }
                    methodResult.notImplemented();
                    return;
                case -1224574323:
                    if (method.equals("hangup")) {
                        LinphoneEngine.instance.hangUp();
                        methodResult.success(null);
                        return;
                    }
                    methodResult.notImplemented();
                    return;
                case -690213213:
                    if (method.equals("register")) {
                        LinphoneEngine engine = LinphoneEngine.instance;
                        String domain = (String) methodCall.a("domain");
                        String username = (String) methodCall.a("username");
                        String password = (String) methodCall.a("password");
                        String displayName = (String) methodCall.a("displayName");
                        // An argument of the wrong type throws ClassCastException here, which the
                        // catch below turns into an error result.
                        Integer port = (Integer) methodCall.a("port");
                        // Null credentials become empty strings, and a missing port becomes 5060,
                        // the standard SIP port.
                        LinphoneEngine.register$default(engine, domain == null ? "" : domain, username == null ? "" : username, password == null ? "" : password, displayName == null ? "" : displayName, port != null ? port.intValue() : 5060, false, 32, null);
                        methodResult.success(null);
                        return;
                    }
                    methodResult.notImplemented();
                    return;
                case 3045982:
                    if (method.equals("call")) {
                        LinphoneEngine engine = LinphoneEngine.instance;
                        String target = (String) methodCall.a("target");
                        // A missing target is sent to the engine as an empty string rather than
                        // rejected here.
                        LinphoneEngine.placeCall$default(engine, target == null ? "" : target, null, false, 6, null);
                        methodResult.success(null);
                        return;
                    }
                    methodResult.notImplemented();
                    return;
                case 174177366:
                    if (method.equals("callGravando")) {
                        LinphoneEngine engine = LinphoneEngine.instance;
                        String target = (String) methodCall.a("target");
                        // path is passed through even when it is null; only target receives an
                        // empty-string default.
                        engine.placeRecordedCall(target != null ? target : "", (String) methodCall.a("path"), l_2.a(methodCall.a("entrega"), Boolean.TRUE));
                        methodResult.success(null);
                        return;
                    }
                    methodResult.notImplemented();
                    return;
                case 301341516:
                    if (method.equals("isRegistered")) {
                        methodResult.success(LinphoneEngine.instance.isRegistered());
                        return;
                    }
                    methodResult.notImplemented();
                    return;
                case 658643614:
                    if (method.equals("refreshRegister")) {
                        LinphoneEngine.instance.refreshRegister();
                        methodResult.success(null);
                        return;
                    }
                    methodResult.notImplemented();
                    return;
                case 836015164:
                    if (method.equals("unregister")) {
                        LinphoneEngine.instance.unregister();
                        methodResult.success(null);
                        return;
                    }
                    methodResult.notImplemented();
                    return;
                case 965142845:
                    if (method.equals("setSpeaker")) {
                        LinphoneEngine engine = LinphoneEngine.instance;
                        Boolean on = (Boolean) methodCall.a("on");
                        // A missing "on" argument turns the speaker off.
                        engine.setSpeaker(on != null ? on.booleanValue() : false);
                        methodResult.success(null);
                        return;
                    }
                    methodResult.notImplemented();
                    return;
                case 1175373420:
                    if (method.equals("pararCampainha")) {
                        LinphoneEngine.instance.stopRinging();
                        methodResult.success(null);
                        return;
                    }
                    methodResult.notImplemented();
                    return;
                case 1246983633:
                    if (method.equals("sendDtmf")) {
                        LinphoneEngine engine = LinphoneEngine.instance;
                        String digit = (String) methodCall.a("digit");
                        engine.sendDtmf(digit != null ? digit : "");
                        methodResult.success(null);
                        return;
                    }
                    methodResult.notImplemented();
                    return;
                case 1828043245:
                    if (method.equals("adicionarGrupo")) {
                        LinphoneEngine engine = LinphoneEngine.instance;
                        String target = (String) methodCall.a("target");
                        // Unlike most commands, this one replies with the engine's return value
                        // instead of null.
                        methodResult.success(engine.addToGroup(target != null ? target : ""));
                        return;
                    }
                    methodResult.notImplemented();
                    return;
                case 1984635969:
                    if (method.equals("setHold")) {
                        LinphoneEngine engine = LinphoneEngine.instance;
                        Boolean hold = (Boolean) methodCall.a("hold");
                        engine.setHold(hold != null ? hold.booleanValue() : false);
                        methodResult.success(null);
                        return;
                    }
                    methodResult.notImplemented();
                    return;
                case 1984790939:
                    if (method.equals("setMute")) {
                        LinphoneEngine engine = LinphoneEngine.instance;
                        Boolean muted = (Boolean) methodCall.a("muted");
                        engine.setMute(muted != null ? muted.booleanValue() : false);
                        methodResult.success(null);
                        return;
                    }
                    methodResult.notImplemented();
                    return;
                default:
                    methodResult.notImplemented();
                    return;
            }
        } catch (Exception e) {
            // Only Exceptions are caught; the message may be null and is passed through as is.
            methodResult.error("linphone_error", e.getMessage(), (Object) null);
        }
    }

    /**
     * Registers the method handler and the event stream handler on the same binary messenger.
     */
    public final void setupChannels(io.flutter.embedding.engine.a_2 engine) {
        l_2.e(engine, "engine");
        b_2 binaryMessenger = engine.k().l();
        l_2.d(binaryMessenger, "getBinaryMessenger(...)");
        new j_2(binaryMessenger, "ervox/linphone").e((i_2 methodCall, j_2.d_2 methodResult) -> {
            handleCall(methodCall, methodResult);
        });
        // LinphoneEventsHandler passes the engine a sink when Dart starts listening and clears it
        // when Dart cancels.
        new c_2(binaryMessenger, "ervox/linphone_events").d(new LinphoneEventsHandler());
    }
}
