/*
 * Adds the unlock panel to the blocked alarm screen: a code field typed through KeyboardBuilder's
 * on-screen keys, a line for warnings and an unlock button. The code typed is compared with the
 * one the block command brought; the right one lifts the block, zeroes the wrong-PIN count and
 * closes the alarm, and a wrong one is counted.
 */
package alerts

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.jallerex.ervox.AlarmeActivity
import com.jallerex.ervox.AntiTheftController

/**
 * Painel de desbloqueio da tela de alarme: campo do código, teclado próprio e
 * botão Desbloquear.
 */
object UnlockPanel {

    fun buildUnlockSection(activity: Activity, root: LinearLayout) {
        val campo = EditText(activity)
        campo.hint = "Código de desbloqueio"
        campo.setTextColor(Color.WHITE)
        campo.setHintTextColor(Color.GRAY)
        campo.gravity = Gravity.CENTER
        // Only the keys below type here; the system keyboard stays closed.
        campo.showSoftInputOnFocus = false
        root.addView(campo)

        val aviso = TextView(activity)
        aviso.setTextColor(Color.parseColor("#FCA5A5"))
        aviso.gravity = Gravity.CENTER
        root.addView(aviso)

        root.addView(KeyboardBuilder.INSTANCE.createKeyboardView(activity, campo))

        val botao = Button(activity)
        botao.text = "Desbloquear"
        botao.setOnClickListener {
            val codigo = campo.text.toString().trim()
            when {
                codigo.isEmpty() -> aviso.text = "Digite o código"
                codigo == AntiTheftController.getUnlockCode(activity) -> {
                    AntiTheftController.unblock(activity)
                    AntiTheftController.resetPinCounter(activity)
                    AlarmeActivity.stopAlarm()
                }
                else -> {
                    val erros = AntiTheftController.registerWrongPin(activity)
                    aviso.text = "Código incorreto ($erros)"
                    campo.setText("")
                }
            }
        }
        root.addView(botao)
    }
}
