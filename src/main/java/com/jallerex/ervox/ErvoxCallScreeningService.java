/*
 * Screens calls for the system telecom stack. It asks CallBlocker for a block reason for the
 * caller's number. When a reason is returned, the call is rejected without a user notification and
 * recorded in CallBlocker's log. A null reason lets the call through with default handling.
 */
package com.jallerex.ervox;

import android.net.Uri;
import android.os.Build;
import android.telecom.Call;
import android.telecom.CallScreeningService;

import androidx.annotation.NonNull;

import alerts.CallBlocker;

/**
 * Call Screening Service do ERVOX.
 *
 * Bloqueia chamadas cujo número o CallBlocker indicar, só em chamadas ENTRANTES.
 * Antes da API 29 não há direção, e toda chamada é verificada.
 */
public final class ErvoxCallScreeningService extends CallScreeningService {

    @Override
    public void onScreenCall(@NonNull Call.Details details) {
        // 1) Direção: só bloqueamos ENTRANTES. Saída sempre passa.
        boolean incoming = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            incoming = details.getCallDirection() == Call.Details.DIRECTION_INCOMING;
        }

        // 2) Número da chamada
        Uri handle = details.getHandle();
        String number = null;
        if (handle != null) {
            // For a tel: handle the scheme-specific part is the number. A missing handle leaves
            // number null, which is still passed to getBlockReason.
            number = handle.getSchemeSpecificPart();
        }

        // Consulta bloqueio.
        String reason = null;
        if (incoming) {
            // Lookup errors are swallowed, so a failing CallBlocker lets the call through.
            try {
                reason = CallBlocker.INSTANCE.getBlockReason(this, number);
            } catch (Exception ignored) {}
        }

        // 3) Resposta:
        // setDisallowCall(true)  = rejeita
        // setRejectCall(true)    = encerra
        // setSkipCallLog(false)  = registra no log de chamadas do sistema
        // setSkipNotification    = NÃO mostra notificação para o usuário
        CallResponse.Builder response = new CallResponse.Builder();
        if (reason != null) {
            response
                    .setDisallowCall(true)
                    .setRejectCall(true)
                    .setSkipCallLog(false)
                    .setSkipNotification(true);
        }
        // respondToCall is always reached, with an empty builder for allowed calls, so the system
        // always gets an answer.
        respondToCall(details, response.build());

        // 4) Grava no log interno do app se foi bloqueado.
        if (reason != null) {
            // Saved only after responding, so the log write does not delay the telephony response.
            CallBlocker.INSTANCE.saveBlockedCall(this, number, reason);
        }
    }
}
