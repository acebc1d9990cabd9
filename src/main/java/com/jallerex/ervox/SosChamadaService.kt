/*
 * Keeps the SOS location tracking of SosManager alive: a foreground service of the location type
 * with an ongoing notification on ervox_sos_rastreio, started with start(ctx) when tracking begins
 * and ended with stop(ctx). The tracking itself stays in SosManager.
 */
package com.jallerex.ervox

import alerts.ResourceIds
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

class SosChamadaService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Localização do SOS")
                .build()
        )
        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(ResourceIds.notificationIcon)
            .setContentTitle("SOS ativo")
            .setContentText("Enviando sua localização enquanto o SOS estiver ativo")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        try {
            ServiceCompat.startForeground(this, NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } catch (e: Exception) {
            // Sem permissão de localização o Android 14 recusa o tipo location: encerra.
            stopSelf()
        }
        // Killed by the system, the service has no tracking to come back to.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "ervox_sos_rastreio"
        private const val NOTIF_ID = 8840

        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, SosChamadaService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, SosChamadaService::class.java))
        }
    }
}
