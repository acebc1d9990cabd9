/*
 * Handles the release action from the call-block notification. When the intent carries a number,
 * it asks CallBlocker to release it and then removes the notification.
 */
package com.jallerex.ervox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import alerts.CallBlocker;

/**
 * Recebe a ação de liberar da notificação de bloqueio e libera o número.
 */
public final class BloqueioLiberarReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(@NonNull Context c, @NonNull Intent i) {
        if (!CallBlocker.INSTANCE.getReleaseAction().equals(i.getAction())) return;

        String num = i.getStringExtra("numero");
        // Without a numero extra, nothing is released and the notification stays.
        if (num == null) return;

        CallBlocker.INSTANCE.releaseNumber(c, num);
        CallBlocker.INSTANCE.cancelNotification(c);
    }
}
