/*
 * Forwards every intent it receives, whatever its action, to UpdateInstaller.onInstallStatus for
 * handling of the update install result.
 */
package com.jallerex.ervox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import alerts.UpdateInstaller;

/**
 * Recebe o status da instalação da atualização e repassa ao UpdateInstaller.
 */
public final class InstalacaoReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(@NonNull Context c, @NonNull Intent i) {
        UpdateInstaller.INSTANCE.onInstallStatus(c, i);
    }
}
