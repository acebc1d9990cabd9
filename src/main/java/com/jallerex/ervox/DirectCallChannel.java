/*
 * Exposes the ervox/direct_call method channel to the Flutter side. registerChannel binds the
 * handler to a context, and handleMethodCall dispatches by method name. Every reply is sent right
 * away on the calling thread. Only showing the notification runs on a separate thread.
 */
package com.jallerex.ervox;

import android.content.Context;

import androidx.annotation.NonNull;

import alerts.CallNotifier;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Método channel: ervox/direct_call.
 *
 * 5 métodos:
 *   show — dispara a notificação de chamada direta em thread nativa
 *   cancel — cancela pela callId
 *   abrirAjusteTelaCheia — abre a tela de configuração de tela cheia do sistema
 *   telaCheiaPermitida — bool se a tela cheia da notificação está liberada
 *   takeAccepted — retorna e reseta o pendingCallId
 */
public final class DirectCallChannel {

    private DirectCallChannel() {}

    public static final DirectCallChannel INSTANCE = new DirectCallChannel();

    public final void registerChannel(@NonNull BinaryMessenger messenger, @NonNull Context ctx) {
        // The handler captures ctx for the lifetime of the channel, so every call uses the context
        // given at registration.
        new MethodChannel(messenger, "ervox/direct_call")
                .setMethodCallHandler((call, result) -> handleMethodCall(ctx, call, result));
    }

    public static void handleMethodCall(@NonNull Context ctx, @NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String method = call.method;
        if (method == null) {
            result.notImplemented();
            return;
        }
        switch (method) {
            case "show": {
                // Copia os argumentos e mostra a notificação numa thread própria.
                Map<String, String> map = new LinkedHashMap<>();
                // Only these three keys are copied, and only when non-null. Dart must send all
                // three as strings, since a non-string value fails the cast when assigned to v.
                for (String k : Arrays.asList("call_id", "caller_name", "video")) {
                    String v = call.argument(k);
                    if (v != null) map.put(k, v);
                }
                if (CallNotifier.INSTANCE.isDirectCall(map)) {
                    // success is returned right after this, even when isDirectCall rejects the map
                    // or the notification later fails.
                    new Thread(() -> showCallNotification(ctx, map)).start();
                }
                result.success(null);
                break;
            }
            case "cancel": {
                String callId = call.argument("call_id");
                // A missing call_id is passed on as null.
                CallNotifier.INSTANCE.cancelCallNotification(ctx, callId);
                result.success(null);
                break;
            }
            case "telaCheiaPermitida":
                result.success(CallNotifier.INSTANCE.canUseFullScreen(ctx));
                break;
            case "abrirAjusteTelaCheia":
                CallNotifier.INSTANCE.openFullScreenSettings(ctx);
                result.success(null);
                break;
            case "takeAccepted": {
                // Lê e zera o id da chamada aceita.
                String callId = MainActivity.Companion.getPendingCallId();
                MainActivity.Companion.setPendingCallId(null);
                result.success(callId);
                break;
            }
            default:
                result.notImplemented();
                break;
        }
    }

    public static void showCallNotification(@NonNull Context ctx, @NonNull Map<String, String> map) {
        // Errors are ignored because nothing waits on this thread.
        try {
            CallNotifier.INSTANCE.showIncomingCall(ctx, map);
        } catch (Exception ignored) {}
    }
}
