/*
 * Adds the contact button to the silent alarm screen. A tap places a delivery call to the owner's
 * SIP extension when the engine can call, and otherwise opens the dialer with the owner's phone
 * number. With neither an extension nor a number there is no button.
 */
package com.jallerex.ervox

import alerts.LinphoneEngine
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.LinearLayout

/**
 * Botão "ligar para o dono" da tela de alarme silencioso.
 */
object DeliveryCallLauncher {

    fun addDeliveryButton(activity: Activity, root: LinearLayout, fone: String?, ramal: String?) {
        if (fone.isNullOrBlank() && ramal.isNullOrBlank()) return
        val botao = Button(activity)
        botao.text = "Ligar para o dono"
        botao.setOnClickListener {
            // A busy engine makes placeDeliveryCall return false, and the dialer is tried instead.
            val ligou = !ramal.isNullOrBlank() && LinphoneEngine.isReadyToCall() &&
                LinphoneEngine.placeDeliveryCall(ramal, null)
            if (!ligou && !fone.isNullOrBlank()) {
                try {
                    activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$fone")))
                } catch (_: Exception) {}
            }
        }
        root.addView(botao)
    }
}
