/*
 * Shows a full-screen anti-theft alarm over the lock screen, and lets other code start and stop it
 * through static state. AlarmeCompanion.launch packs the message, mode flags and contact data into
 * Intent extras. onCreate reads them back, builds the layout in code and, unless persistent,
 * schedules stopAlarm after TIMEOUT_MS. The static instance and player fields are shared by the
 * activity and the companion. dismiss stops and releases the player and finishes the current
 * instance, and onDestroy repeats the player cleanup for its own instance.
 */
package com.jallerex.ervox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import alerts.UnlockPanel;

/**
 * Tela cheia de alarme antifurto, exibida por cima da tela de bloqueio.
 * Vermelha no modo audível, azul-escura no modo silencioso.
 * Fecha sozinha após 3 min, a não ser que seja persistente.
 *
 * Formato do Intent:
 *   EXTRA_MENSAGEM  (String)  — mensagem exibida (padrão: texto de celular perdido)
 *   EXTRA_SILENCIOSO (boolean) — modo silencioso
 *   EXTRA_PERSISTENTE(boolean) — não fecha após 3 min
 *   EXTRA_FONE       (String)  — número para contato no modo silencioso
 *   EXTRA_RAMAL      (String)  — ramal SIP para contato no modo silencioso
 */
public final class AlarmeActivity extends Activity {

    // ── Companion ─────────────────────────────────────────────────────────────

    public static final class AlarmeCompanion {

        public AlarmeCompanion() {}

        /**
         * Dispara a tela de alarme.
         *
         * @param ctx        Contexto de origem
         * @param mensagem   Mensagem exibida na tela
         * @param silencioso true = modo silencioso
         * @param persistente true = não fecha após 3 min
         * @param fone       Número de telefone para contato (nullable)
         * @param ramal      Ramal SIP para contato (nullable)
         */
        public final void launch(
                @NonNull Context ctx,
                @NonNull String mensagem,
                boolean silencioso,
                boolean persistente,
                @Nullable String fone,
                @Nullable String ramal
        ) {
            // NEW_TASK lets ctx be a non-activity context such as a service or receiver. With
            // SINGLE_TOP, a launch while the alarm is already on top reuses it. Because
            // onNewIntent is not overridden, that repeat launch does not change the message shown.
            Intent i = new Intent(ctx, AlarmeActivity.class);
            i.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
            );
            i.putExtra(AlarmeActivity.EXTRA_MENSAGEM,   mensagem);
            i.putExtra(AlarmeActivity.EXTRA_SILENCIOSO,  silencioso);
            i.putExtra(AlarmeActivity.EXTRA_PERSISTENTE, persistente);
            // fone and ramal may be null here; onCreate then passes null on to addDeliveryButton.
            i.putExtra(AlarmeActivity.EXTRA_FONE,        fone);
            i.putExtra(AlarmeActivity.EXTRA_RAMAL,       ramal);
            try {
                ctx.startActivity(i);
            } catch (Exception e) {
                // A failed start is only logged, so the caller gets no signal that the alarm did
                // not appear.
                Log.w(AlarmeActivity.TAG, "disparar: " + e);
            }
        }

        /** Dispara usando os padrões (false/null) nos parâmetros marcados em mask. */
        public static void launchWithDefaults(
                AlarmeCompanion companion,
                Context ctx,
                String mensagem,
                boolean silencioso,
                boolean persistente,
                String fone,
                String ramal,
                int mask,
                Object marker
        ) {
            // Each mask bit swaps one argument for its default: 4 clears silencioso, 8 clears
            // persistente, 0x10 nulls fone and 0x20 nulls ramal. ctx and mensagem always pass
            // through. Example: mask 0x14 gives an audible alarm with no phone number, keeping
            // persistente and ramal as given.
            companion.launch(ctx, mensagem,
                    (mask & 4) != 0 ? false : silencioso,
                    (mask & 8) != 0 ? false : persistente,
                    (mask & 0x10) != 0 ? null : fone,
                    (mask & 0x20) != 0 ? null : ramal);
        }

        /** Para o som e fecha a tela de alarme. */
        public final void dismiss() {
            // stop runs before release, and any exception from either is swallowed. player is
            // cleared afterwards regardless, so the next alarm starts from null.
            try {
                MediaPlayer toStop = AlarmeActivity.getPlayer();
                if (toStop != null) toStop.stop();
                MediaPlayer toRelease = AlarmeActivity.getPlayer();
                if (toRelease != null) toRelease.release();
            } catch (Exception ignored) {}
            AlarmeActivity.setPlayer(null);
            // finish leads to onDestroy later. There the player cleanup runs again on an
            // already-null field, and instance is cleared only if it still points to that
            // activity.
            try {
                Activity inst = AlarmeActivity.getInstance();
                if (inst != null) inst.finish();
            } catch (Exception ignored) {}
            // instance is cleared at once rather than waiting for onDestroy, so getInstance
            // reports no alarm right after dismiss.
            AlarmeActivity.setInstance(null);
        }
    }

    // ── Constantes de EXTRA ───────────────────────────────────────────────────

    private static final String TAG               = "AlarmeAntifurto";
    /**
     * These keys are the contract between launch and onCreate. Any other sender must use the same
     * names and value types (String or boolean) for onCreate to read them.
     */
    public static final String EXTRA_MENSAGEM     = "mensagem";
    public static final String EXTRA_SILENCIOSO   = "silencioso";
    public static final String EXTRA_PERSISTENTE  = "persistente";
    public static final String EXTRA_FONE         = "fone";
    public static final String EXTRA_RAMAL        = "ramal";

    /**
     * 3 * 60 * 1000 = 180000 ms; the L suffix makes the product a long.
     */
    private static final long TIMEOUT_MS = 3 * 60 * 1000L; // 3 minutos

    // ── Estado static ─────────────────────────────────────────────────────────

    @SuppressLint("StaticFieldLeak")
    public static volatile AlarmeActivity instance;
    /**
     * Volatile makes a write from one thread visible to the others, but the check-then-use
     * sequences on these fields are not atomic.
     */
    public static volatile MediaPlayer player;

    // ── Accessors estáticos ───────────────────────────────────────────────────

    @Nullable
    public static AlarmeActivity getInstance() { return instance; }

    @Nullable
    public static MediaPlayer getPlayer() { return player; }

    public static void setInstance(@Nullable AlarmeActivity value) { instance = value; }

    public static void setPlayer(@Nullable MediaPlayer value) { player = value; }

    /**
     * Used as the timeout callback, so the timer and outside callers take the same dismiss path.
     */
    public static void stopAlarm() { companion.dismiss(); }

    // ── Companion instance ────────────────────────────────────────────────────

    public static final AlarmeCompanion companion = new AlarmeCompanion();

    // ── Ciclo de vida ─────────────────────────────────────────────────────────

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set as soon as the activity exists, so stopAlarm can find it while the rest of onCreate
        // runs.
        instance = this;

        // Liga a tela e aparece por cima da tela de bloqueio
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // These activity methods exist from API 27; older versions need the window flags
            // below. KEEP_SCREEN_ON is a window flag on both paths.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
        }

        // ── Parâmetros do Intent ──────────────────────────────────────────────

        String msg;
        String extra = getIntent().getStringExtra(EXTRA_MENSAGEM);
        // A null, empty or whitespace-only message falls back to the fixed lost-phone text; for
        // example "   " is blank and gets replaced.
        if (extra != null && !isBlank(extra)) {
            msg = extra;
        } else {
            msg = "Perdi este celular. Se você encontrou, por favor entre em contato para a devolução. Muito obrigado!";
        }

        // Missing extras default to false, meaning an audible alarm that closes after the timeout.
        boolean silencioso  = getIntent().getBooleanExtra(EXTRA_SILENCIOSO,  false);
        boolean persistente = getIntent().getBooleanExtra(EXTRA_PERSISTENTE, false);

        // ── Layout ────────────────────────────────────────────────────────────

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // Silencioso = azul-escuro; audível = vermelho
        root.setBackgroundColor(Color.parseColor(silencioso ? "#0F172A" : "#B91C1C"));
        // setPadding takes raw pixels, while setTextSize below uses scaled sp units.
        root.setPadding(48, 48, 48, 48);

        TextView titulo = new TextView(this);
        titulo.setText(silencioso ? "\ud83d\udd12 ERVOX" : "\u26a0 ERVOX");
        titulo.setTextColor(Color.WHITE);
        titulo.setTextSize(34);
        titulo.setGravity(Gravity.CENTER);
        root.addView(titulo);

        TextView corpo = new TextView(this);
        corpo.setText(msg);
        corpo.setTextColor(Color.WHITE);
        corpo.setTextSize(22);
        corpo.setGravity(Gravity.CENTER);
        corpo.setPadding(0, 40, 0, 0);
        root.addView(corpo);

        // Modo silencioso: botão de contato
        if (silencioso) {
            String fone  = getIntent().getStringExtra(EXTRA_FONE);
            String ramal = getIntent().getStringExtra(EXTRA_RAMAL);
            // Only the silent mode gets the contact button, and fone and ramal may be null here.
            DeliveryCallLauncher.INSTANCE.addDeliveryButton(this, root, fone, ramal);
        }

        // Modo silencioso com o aparelho bloqueado: painel de desbloqueio
        if (silencioso && AntiTheftController.INSTANCE.isBlocked(this)) {
            // Added only when the alarm is silent and isBlocked returns true. The soft-input mode
            // keeps the keyboard hidden at first and pans the window instead of resizing it when
            // the keyboard opens.
            UnlockPanel.INSTANCE.buildUnlockSection(this, root);
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        setContentView(root);

        // ── Timeout de 3 min ──────────────────────────────────────────────────

        if (!persistente) {
            // The timer runs on the main looper and closes only this screen: a newer alarm that
            // replaced it keeps its own timer, or none if persistent.
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> { if (instance == this) stopAlarm(); },
                    TIMEOUT_MS
            );
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears instance only if it still points here, so a newer alarm that replaced it is not
        // forgotten.
        if (instance == this) instance = null;
        try {
            // Destroying the activity always silences the player, including when the system closes
            // it.
            MediaPlayer toStop = player;
            if (toStop != null) toStop.stop();
            MediaPlayer toRelease = player;
            if (toRelease != null) toRelease.release();
        } catch (Exception ignored) {}
        player = null;
    }

    /** O botão Voltar não fecha a tela de alarme. */
    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
    }

    // Vazia ou só com espaços em branco.
    private static boolean isBlank(String s) {
        // Checks both isWhitespace and isSpaceChar, so non-breaking spaces, which isWhitespace
        // rejects, also count as blank. An empty string returns true without entering the loop.
        for (int idx = 0; idx < s.length(); idx++) {
            char ch = s.charAt(idx);
            if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) return false;
        }
        return true;
    }
}
