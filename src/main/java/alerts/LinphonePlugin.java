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

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

public final class LinphonePlugin {
    /**
     * Shared instance on which setupChannels is invoked.
     */
    public static final LinphonePlugin instance = new LinphonePlugin();

    public static final void handleCall(MethodCall methodCall, MethodChannel.Result methodResult) {
        Intrinsics.checkNotNullParameter(methodCall, "call");
        Intrinsics.checkNotNullParameter(methodResult, "result");
        try {
            String method = methodCall.method;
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
                        LinphoneEngine.INSTANCE.answerCall();
                        methodResult.success(null);
                        return;
                    }
                    methodResult.notImplemented();
                    return;
                case -1224574323:
                    if (method.equals("hangup")) {
                        LinphoneEngine.INSTANCE.hangUp();
                        methodResult.success(null);
                        return;
                    }
                    methodResult.notImplemented();
                    return;
                case -690213213:
                    if (method.equals("register")) {
                        String domain = methodCall.argument("domain");
                        String username = methodCall.argument("username");
                        String password = methodCall.argument("password");
                        String displayName = methodCall.argument("displayName");
                        // An argument of the wrong type throws ClassCastException here, which the
                        // catch below turns into an error result.
                        Integer port = methodCall.argument("port");
                        // Null credentials become empty strings, and a missing port becomes 5060,
                        // the standard SIP port.
                        LinphoneEngine.INSTANCE.register(domain == null ? "" : domain, username == null ? "" : username, password == null ? "" : password, displayName == null ? "" : displayName, port != null ? port.intValue() : 5060, false);
                        methodResult.success(null);
                        return;
                    }
                    methodResult.notImplemented();
                    return;
                case 3045982:
                    if (method.equals("call")) {
                        String target = methodCall.argument("target");
                        // A missing target is sent to the engine as an empty string rather than
                        // rejected here.
                        LinphoneEngine.INSTANCE.placeCall(target == null ? "" : target, null, false);
                        methodResult.success(null);
                        return;
                    }
                    methodResult.notImplemented();
                    return;
                case 174177366:
                    if (method.equals("callGravando")) {
                        String target = methodCall.argument("target");
                        // path is passed through even when it is null; only target receives an
                        // empty-string default.
                        LinphoneEngine.INSTANCE.placeCall(target != null ? target : "", methodCall.argument("path"), Objects.equals(methodCall.argument("entrega"), Boolean.TRUE));
                        methodResult.success(null);
                        return;
                    }
                    methodResult.notImplemented();
                    return;
                case 301341516:
                    if (method.equals("isRegistered")) {
                        methodResult.success(LinphoneEngine.INSTANCE.isAccountRegistered());
                        return;
                    }
                    methodResult.notImplemented();
                    return;
                case 658643614:
                    if (method.equals("refreshRegister")) {
                        LinphoneEngine.INSTANCE.refreshRegistrations();
                        methodResult.success(null);
                        return;
                    }
                    methodResult.notImplemented();
                    return;
                case 836015164:
                    if (method.equals("unregister")) {
                        LinphoneEngine.INSTANCE.disableRegistration();
                        methodResult.success(null);
                        return;
                    }
                    methodResult.notImplemented();
                    return;
                case 965142845:
                    if (method.equals("setSpeaker")) {
                        Boolean on = methodCall.argument("on");
                        // A missing "on" argument turns the speaker off.
                        LinphoneEngine.INSTANCE.setSpeakerphone(on != null ? on.booleanValue() : false);
                        methodResult.success(null);
                        return;
                    }
                    methodResult.notImplemented();
                    return;
                case 1175373420:
                    if (method.equals("pararCampainha")) {
                        LinphoneEngine.INSTANCE.stopRinging();
                        methodResult.success(null);
                        return;
                    }
                    methodResult.notImplemented();
                    return;
                case 1246983633:
                    if (method.equals("sendDtmf")) {
                        String digit = methodCall.argument("digit");
                        LinphoneEngine.INSTANCE.sendDtmf(digit != null ? digit : "");
                        methodResult.success(null);
                        return;
                    }
                    methodResult.notImplemented();
                    return;
                case 1828043245:
                    if (method.equals("adicionarGrupo")) {
                        String target = methodCall.argument("target");
                        // Unlike most commands, this one replies with the engine's return value
                        // instead of null.
                        methodResult.success(LinphoneEngine.INSTANCE.addToConference(target != null ? target : ""));
                        return;
                    }
                    methodResult.notImplemented();
                    return;
                case 1984635969:
                    if (method.equals("setHold")) {
                        Boolean hold = methodCall.argument("hold");
                        LinphoneEngine.INSTANCE.setPaused(hold != null ? hold.booleanValue() : false);
                        methodResult.success(null);
                        return;
                    }
                    methodResult.notImplemented();
                    return;
                case 1984790939:
                    if (method.equals("setMute")) {
                        Boolean muted = methodCall.argument("muted");
                        LinphoneEngine.INSTANCE.setMicMuted(muted != null ? muted.booleanValue() : false);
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
            methodResult.error("linphone_error", e.getMessage(), null);
        }
    }

    /**
     * Registers the method handler and the event stream handler on the same binary messenger.
     */
    public final void setupChannels(FlutterEngine engine) {
        Intrinsics.checkNotNullParameter(engine, "engine");
        BinaryMessenger binaryMessenger = engine.getDartExecutor().getBinaryMessenger();
        new MethodChannel(binaryMessenger, "ervox/linphone").setMethodCallHandler((MethodCall methodCall, MethodChannel.Result methodResult) -> {
            handleCall(methodCall, methodResult);
        });
        // LinphoneEventsHandler passes the engine a sink when Dart starts listening and clears it
        // when Dart cancels.
        new EventChannel(binaryMessenger, "ervox/linphone_events").setStreamHandler(new LinphoneEventsHandler());
    }
}
