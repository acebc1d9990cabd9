/*
 * Shows a full-screen SOS alert as a system overlay window added through WindowManager, then
 * repeatedly asks the caller to bring the app forward behind it. show checks the overlay
 * permission and posts addOverlay to the main looper. addOverlay replaces any earlier overlay,
 * builds the view with buildOverlayView and schedules an automatic removal after timeoutMs. It
 * also schedules attempts to open the app: one after the first draw, one at 600 ms and one at 2 s.
 * The singleton keeps shared state: the attached view, its alert id, the application context and
 * the suppressed flag. removeOverlay clears that state, and the timeout, dismiss and both buttons
 * all go through it.
 */
package alerts

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.jallerex.ervox.MainActivity
import com.jallerex.ervox.SosManager

// Tela de SOS em tela cheia, desenhada via WindowManager por cima de tudo
// (inclusive da tela de bloqueio), com tentativas de abrir o app por tras.
internal object SosOverlay {
    /**
     * Pending app-open attempts compare this reference with their own view to learn whether their
     * overlay is still the one attached.
     */
    @Volatile private var overlayView: View? = null
    @Volatile private var alertId: String? = null
    /**
     * Refreshed on every show call, so that removeOverlay can reach WindowManager without a
     * context from its caller.
     */
    private var appContext: Context? = null
    /**
     * When true, pending tryOpenApp calls return without invoking abrirApp, but the overlay still
     * stays on screen.
     */
    @Volatile private var suppressed = false
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single shared Runnable lets removeOverlay cancel the pending timeout with removeCallbacks
     * before a new overlay schedules its own.
     */
    private val dismissRunnable = Runnable { removeOverlay() }

    /**
     * Any exception from the permission query counts as no permission, so show returns early
     * instead of failing later in addView.
     */
    fun hasOverlayPermission(ctx: Context): Boolean {
        return try {
            Settings.canDrawOverlays(ctx)
        } catch (e: Exception) {
            false
        }
    }

    fun setSuppressed(value: Boolean) {
        suppressed = value
    }

    /**
     * Returns at once and the window work happens later on the main looper. Without the permission
     * nothing is shown and abrirApp is never called.
     */
    fun show(ctx: Context, data: Map<String, String>, timeoutMs: Long, abrirApp: () -> Unit) {
        val app = ctx.applicationContext
        appContext = app
        if (!hasOverlayPermission(app)) {
            DebugReporter.sendDebugAsync("sos", "tela_sobreposta=sem_permissao")
            return
        }
        // Posting keeps every WindowManager and view call on the main thread even when show is
        // called from a background thread.
        mainHandler.post { addOverlay(app, data, timeoutMs, abrirApp) }
    }

    private fun addOverlay(context: Context, data: Map<String, String>, timeoutMs: Long, abrirApp: () -> Unit) {
        try {
            // Removing first keeps at most one overlay window and cancels the previous timeout, so
            // a new alert replaces the old one instead of stacking.
            removeOverlay()
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val view = buildOverlayView(context, data)
            // API 26 and later require TYPE_APPLICATION_OVERLAY for app overlays, and older
            // releases fall back to the deprecated TYPE_SYSTEM_ERROR.
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                @Suppress("DEPRECATION")
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
            }
            // The flags show the window over the lock screen, wake the display and keep it on.
            // FLAG_NOT_FOCUSABLE is absent, so the window takes key focus and KeyBlockingLayout
            // can receive Back.
            @Suppress("DEPRECATION")
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                PixelFormat.OPAQUE
            )
            params.gravity = Gravity.CENTER
            wm.addView(view, params)
            // Set only after addView succeeds. If addView throws, the catch logs the failure and
            // overlayView stays null from the earlier removeOverlay.
            overlayView = view
            alertId = data["alerta_id"]
            // For example, a timeoutMs of 30000 removes the overlay 30 s later, unless an earlier
            // removeOverlay has already cancelled this runnable.
            mainHandler.postDelayed(dismissRunnable, timeoutMs)
            DebugReporter.sendDebugAsync("sos", "tela_sobreposta=ok alerta=${data["alerta_id"]}")

            // Both counters are captured by the local function and the draw listener. attempts
            // counts the abrirApp calls for the log.
            var drawn = false
            var attempts = 0

            // So tenta abrir o app enquanto esta tela ainda e a exibida e nao foi suprimida.
            fun tryOpenApp(reason: String) {
                // removeOverlay does not cancel the delayed attempts, so this identity check turns
                // callbacks for a removed or replaced overlay into no-ops.
                if (overlayView !== view || suppressed) return
                attempts++
                try {
                    abrirApp()
                    DebugReporter.sendDebugAsync(
                        "sos",
                        "abrir_app tentativa=$attempts motivo=$reason desenhada=$drawn visivel=${view.isShown}"
                    )
                } catch (e: Exception) {
                    DebugReporter.sendDebugAsync("sos", "abrir_app_falhou tentativa=$attempts ${e.javaClass.simpleName}")
                }
            }

            view.viewTreeObserver.addOnDrawListener(object : ViewTreeObserver.OnDrawListener {
                override fun onDraw() {
                    // onDraw fires on every frame, so this flag limits the work to the first
                    // frame.
                    if (drawn) return
                    drawn = true
                    val listener = this
                    // ViewTreeObserver rejects removing a draw listener while it is dispatching
                    // onDraw, so the removal is posted to run after the current draw pass.
                    mainHandler.post {
                        try {
                            view.viewTreeObserver.removeOnDrawListener(listener)
                        } catch (e: Exception) {
                        }
                    }
                    // The first attempt runs 150 ms after the first frame, once the overlay is on
                    // screen.
                    mainHandler.postDelayed({ tryOpenApp("desenhou") }, 150L)
                }
            })
            // These fallbacks run even if the view never draws, so each overlay makes up to three
            // abrirApp calls.
            mainHandler.postDelayed({ tryOpenApp("600ms") }, 600L)
            mainHandler.postDelayed({ tryOpenApp("2s") }, 2000L)
        } catch (e: Exception) {
            DebugReporter.sendDebugAsync("sos", "tela_sobreposta=falhou ${e.javaClass.simpleName}")
        }
    }

    /**
     * Starts MainActivity with the given action and copies each data entry into a string extra
     * prefixed with "sos_". For example, the key alerta_id becomes the extra sos_alerta_id.
     * NEW_TASK is needed because context may be an application context. SINGLE_TOP reuses an
     * instance already on top of the task instead of stacking a new one.
     */
    fun openApp(context: Context, data: Map<String, String>, action: String) {
        try {
            val intent = Intent(context, MainActivity::class.java)
            intent.action = action
            for ((key, value) in data) {
                intent.putExtra("sos_$key", value)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            context.startActivity(intent)
        } catch (e: Exception) {
            DebugReporter.sendDebugAsync("sos", "abrir_app_falhou ${e.javaClass.simpleName}")
        }
    }

    /**
     * Posts the removal to the main looper, so callers on any thread reach removeOverlay on the
     * main thread.
     */
    fun dismiss() {
        mainHandler.post { removeOverlay() }
    }

    fun removeOverlay() {
        // The timeout is cancelled before the null check, so a pending timeout is dropped even
        // when no view is attached.
        mainHandler.removeCallbacks(dismissRunnable)
        val v = overlayView ?: return
        // State is cleared before removeView, so pending tryOpenApp calls stop even if removeView
        // throws.
        overlayView = null
        alertId = null
        try {
            val wm = appContext?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            wm?.removeView(v)
        } catch (e: Exception) {
        }
    }

    /**
     * First the window is removed and the alarm stopped, then the app opens with SosManager's
     * answer action and the alert data as extras.
     */
    private fun answerCall(context: Context, data: Map<String, String>) {
        removeOverlay()
        SosManager.stopAlarm()
        openApp(context, data, SosManager.getJoinAction())
    }

    /**
     * alertaId is an empty string when the alert data had no alerta_id.
     */
    private fun closeSos(context: Context, alertaId: String) {
        removeOverlay()
        SosManager.resolveAlert(context, alertaId)
    }

    /**
     * Stacks the views top to bottom: the title, a spacer, the name, the subtitle, an optional
     * address, a second spacer, the pulsing answer button and the close button. The two spacers of
     * weight 1 split the leftover height, which centres the name block. A missing or blank nome
     * shows the fallback text.
     */
    fun buildOverlayView(
        context: Context,
        data: Map<String, String>
    ): View {
        val nome: String? = data["nome"]
        val nomeOrFallback = if (nome == null || nome.isBlank()) {
            "Um contato seu"
        } else nome
        val alertaId = data["alerta_id"] ?: ""

        // The root is clickable and focusable so it consumes touches and can hold focus, which
        // lets its dispatchKeyEvent see key presses.
        val root = KeyBlockingLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.parseColor("#DC2626"), Color.parseColor("#7F1D1D"))
            )
            setPadding(dpToPx(context, 24), dpToPx(context, 40), dpToPx(context, 24), dpToPx(context, 28))
            isClickable = true
            isFocusable = true
            isFocusableInTouchMode = true
        }

        root.addView(createTextView(context, "SOS", 64f, bold = true).apply {
            letterSpacing = 0.15f
        })
        root.addView(createSpacer(context, 1f))
        root.addView(createTextView(context, nomeOrFallback, 40f, bold = true).apply {
            tag = "sos_tela_nome"
        })
        root.addView(createTextView(
            context,
            "acionou o SOS e precisa de ajuda agora",
            18f,
            bold = false
        ).apply {
            setPadding(0, dpToPx(context, 10), 0, 0)
        })

        // A missing or blank address adds no line at all.
        val enderecoTexto = data["endereco"]
            ?.let { end -> if (end.isNotBlank()) end else null }
        if (enderecoTexto != null) {
            root.addView(createTextView(
                context,
                enderecoTexto,
                14f,
                bold = false,
                textColor = Color.parseColor("#B3FFFFFF")
            ).apply {
                setPadding(0, dpToPx(context, 10), 0, 0)
            })
        }

        root.addView(createSpacer(context, 1f))

        // The answer button replaces createButton's 60 dp height and 18 sp text with 76 dp and 24
        // sp.
        val acceptButton = createButton(
            context,
            "\uD83D\uDCDE  Atender a chamada",
            Color.parseColor("#16A34A"),
            outlineWhite = false,
            { answerCall(context, data) }
        ).apply {
            tag = "sos_tela_atender"
            textSize = 24f
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(context, 76)
            ).apply {
                topMargin = dpToPx(context, 12)
            }
        }

        // Pulsacao continua do botao de atender
        ObjectAnimator.ofPropertyValuesHolder(
            acceptButton,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.06f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.06f)
        ).apply {
            // It grows from scale 1 to 1.06 over 700 ms and then reverses, so each full pulse
            // takes 1.4 s and repeats without end.
            duration = 700
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            start()
            // The pulse ends with the overlay that holds the button.
            acceptButton.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {}
                override fun onViewDetachedFromWindow(v: View) { cancel() }
            })
        }

        root.addView(acceptButton)

        // The background is transparent and there is no stroke, so only the dimmed text shows.
        val exitButton = createButton(
            context,
            "Fechar",
            Color.TRANSPARENT,
            outlineWhite = false,
            { closeSos(context, alertaId) }
        ).apply {
            setTextColor(Color.parseColor("#B3FFFFFF"))
            textSize = 15f
        }
        root.addView(exitButton)

        return root
    }

    private fun createTextView(
        context: Context,
        text: String,
        sp: Float,
        bold: Boolean,
        textColor: Int = Color.WHITE
    ) = TextView(context).apply {
        this.text = text
        setTextColor(textColor)
        textSize = sp
        gravity = Gravity.CENTER
        if (bold) {
            typeface = Typeface.DEFAULT_BOLD
        }
    }

    /**
     * A height of 0 lets the weight alone decide the spacer's height inside the vertical layout.
     */
    private fun createSpacer(context: Context, weight: Float) = View(context).apply {
        layoutParams = LinearLayout.LayoutParams(
            1,
            0,
            weight
        )
    }

    /**
     * The result is cut toward zero. For example, 18 dp at density 2.625 gives 47.25, so 47 px.
     */
    private fun dpToPx(context: Context, dp: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp.toFloat(),
        context.resources.displayMetrics
    ).toInt()

    /**
     * Sets defaults of 18 sp bold white text, full width, 60 dp height and a 12 dp top margin,
     * which callers then override in apply.
     */
    private fun createButton(
        context: Context,
        text: String,
        backgroundColor: Int,
        outlineWhite: Boolean,
        clickListener: () -> Unit
    ) = Button(context).apply {
        this.text = text
        this.isAllCaps = false
        textSize = 18f
        setTextColor(Color.WHITE)
        typeface = Typeface.DEFAULT_BOLD
        background = GradientDrawable().apply {
            cornerRadius = dpToPx(context, 18).toFloat()
            setColor(backgroundColor)
            if (outlineWhite) {
                setStroke(dpToPx(context, 2), Color.parseColor("#B3FFFFFF"))
            }
        }
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dpToPx(context, 60)
        ).apply {
            topMargin = dpToPx(context, 12)
        }
        setOnClickListener { clickListener() }
    }

    // Engole a tecla voltar para a tela nao ser fechada por ela
    private class KeyBlockingLayout(context: Context) : LinearLayout(context) {
        /**
         * Back is consumed on both key down and key up, so the window never handles it and stays
         * open. All other keys are dispatched normally.
         */
        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                return true
            }
            return super.dispatchKeyEvent(event)
        }
    }
}
