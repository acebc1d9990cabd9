/*
 * Restarts the ERVOX foreground service with the START action after a boot, a locked boot, a
 * quick-boot broadcast or an update of this package. A debug report is sent first.
 */
package com.jallerex.ervox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;

import alerts.DebugReporter;

/**
 * Garante que o serviço ERVOX volte após reboot ou atualização do app.
 */
public final class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        String act = intent.getAction();
        // LOCKED_BOOT_COMPLETED arrives before the user unlocks, so the service may start while
        // credential-protected storage is still locked.
        boolean interesting =
                Intent.ACTION_BOOT_COMPLETED.equals(act)
                        || Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(act)
                        || "android.intent.action.QUICKBOOT_POWERON".equals(act)
                        || Intent.ACTION_MY_PACKAGE_REPLACED.equals(act);
        if (!interesting) return;

        DebugReporter.INSTANCE.sendDebugAsync("boot", "receiver acao=" + act);

        Intent svc = new Intent(context, ErvoxForegroundService.class);
        svc.setAction("START");
        // From API 26 a start from the background must use startForegroundService, and the service
        // must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(svc);
        } else {
            context.startService(svc);
        }
    }
}
