/*
 * Reacts to DownloadManager's download-complete broadcast by handing the download id to AppUpdater
 * on a background thread. onReceive filters the action and calls goAsync so the broadcast stays
 * active after it returns. The worker thread then runs installDownloadedUpdate, which ends the
 * broadcast.
 */
package com.jallerex.ervox;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import alerts.AppUpdater;

/**
 * Recebe DownloadManager.ACTION_DOWNLOAD_COMPLETE e trata a atualização baixada
 * em background usando goAsync() para não bloquear o BroadcastReceiver.
 *
 * O processamento é feito numa Thread, que chama pending.finish() ao terminar.
 */
public final class AtualizacaoBaixadaReceiver extends BroadcastReceiver {

    /**
     * Executa o processamento e sempre chama pending.finish().
     *
     * @param c        contexto recebido pelo BroadcastReceiver
     * @param downloadId id do download recebido em EXTRA_DOWNLOAD_ID
     * @param pending  PendingResult obtido via goAsync() — finish() DEVE ser chamado
     */
    public static void installDownloadedUpdate(
            @NonNull Context c,
            long downloadId,
            @NonNull BroadcastReceiver.PendingResult pending
    ) {
        try {
            // Exceptions are caught and logged so that execution still reaches pending.finish
            // below.
            AppUpdater.INSTANCE.notifyReadyIfDownloaded(c.getApplicationContext(), downloadId);
        } catch (Exception e) {
            Log.w("AtualizacaoFundo", String.valueOf(e));
        }
        pending.finish();
    }

    @Override
    public void onReceive(@NonNull Context c, @NonNull Intent i) {
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(i.getAction())) return;
        // A missing id arrives as -1 and is forwarded unchecked.
        long downloadId = i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);

        // goAsync() estende o tempo de execução do BroadcastReceiver.
        // finish() DEVE ser chamado ao final do processamento — feito dentro da Thread.
        BroadcastReceiver.PendingResult pending = goAsync();

        // The lambda captures the receiver's context and the pending result. From here on, only
        // this thread ends the broadcast.
        new Thread(() -> installDownloadedUpdate(c, downloadId, pending)).start();
    }
}
