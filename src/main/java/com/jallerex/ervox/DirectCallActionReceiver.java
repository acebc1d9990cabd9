/*
 * Handles the decline button of a direct-call notification. The notification is removed at once on
 * the main thread. A reject for the same call id is then reported to the server on a worker thread
 * kept alive by goAsync.
 */
package com.jallerex.ervox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import alerts.CallNotifier;

/**
 * Recebe a ação DECLINE de uma notificação de chamada direta.
 *
 * Cancela a notificação e rejeita a chamada no servidor direto daqui,
 * o que funciona também com o app fechado.
 *
 * O envio ao servidor é feito numa thread separada via PendingResult
 * para não bloquear o BroadcastReceiver na main thread.
 */
public final class DirectCallActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(@NonNull Context ctx, @NonNull Intent intent) {
        if (!CallNotifier.INSTANCE.declineAction().equals(intent.getAction())) return;

        String callId = intent.getStringExtra("call_id");
        // Intents without call_id are ignored, which leaves the notification visible.
        if (callId == null) return;

        // Cancela a notificação imediatamente
        CallNotifier.INSTANCE.cancelCallNotification(ctx, callId);

        // goAsync() + Thread para não bloquear o BroadcastReceiver na main thread.
        // pending.finish() DEVE ser chamado ao término da Thread, não dentro do onReceive.
        BroadcastReceiver.PendingResult pending = goAsync();
        // finish runs even when postCallAction throws. The exception itself is not caught and
        // still leaves the thread after finish.
        new Thread(() -> {
            try {
                // Rejeita no servidor.
                CallNotifier.INSTANCE.postCallAction(ctx, "reject", callId);
            } finally {
                // Sempre finaliza, mesmo se postCallAction lançar exceção
                pending.finish();
            }
        }).start();
    }
}
