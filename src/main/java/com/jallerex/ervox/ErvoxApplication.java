/*
 * Sets up process-wide state at app start: notification channels, the crash watchdog and the
 * Linphone SIP engine. onCreate checks whether the user is unlocked. If so, it runs initCore,
 * which initialises Linphone and registers with SIP credentials cached in the Flutter preferences
 * file, and it starts screen watching for updates. While still in Direct Boot it instead registers
 * a one-shot USER_UNLOCKED receiver that does both later. createChannel carries settings from
 * older channel ids over to a new id and deletes the old ones once the new channel exists.
 */
package com.jallerex.ervox;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import alerts.AppPackages;
import alerts.CrashWatchdog;
import alerts.DebugReporter;
import alerts.LinphoneEngine;
import alerts.UpdateInstaller;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Application do ERVOX: cria os canais de notificação e inicia o SIP
 * assim que o usuário estiver desbloqueado.
 */
public final class ErvoxApplication extends Application {

    public static final ErvoxApplication.ErvoxApplicationCompanion companion = new ErvoxApplication.ErvoxApplicationCompanion();

    // ── Helpers de createChannel ──

    public static void createChannel(
            @NonNull Uri defaultSound,
            @NonNull NotificationManager nm,
            @NonNull AudioAttributes att,
            @NonNull String id,
            @NonNull String nome,
            @NonNull List<String> legados,
            @Nullable Uri som
    ) {
        // Reaproveita a importância/som/vibração de algum canal legado (migração sem perda)
        NotificationChannel legado = null;
        // The first legacy id that still exists wins, so each list is ordered by preference. With
        // lgMsg, if ervox_msg_medio_v1 is gone but ervox_msg_alto_v1 and ervox_msg_v1 both exist,
        // settings come from ervox_msg_alto_v1.
        for (String lid : legados) {
            NotificationChannel ch = nm.getNotificationChannel(lid);
            if (ch != null) { legado = ch; break; }
        }
        // An existing new channel is left untouched. The system keeps the user's settings for it,
        // and its importance and sound cannot be changed after creation.
        if (nm.getNotificationChannel(id) == null) {
            NotificationChannel canal = new NotificationChannel(id, nome,
                    legado != null ? legado.getImportance() : NotificationManager.IMPORTANCE_HIGH);
            // A silent legacy channel makes the new one silent too. Otherwise som is used, and
            // a null som also gives no sound.
            if (legado != null && legado.getSound() == null) {
                canal.setSound(null, null); // herdou: o canal legado estava sem som
            } else {
                canal.setSound(som, att);
            }
            // With no legacy channel, the defaults are high importance with vibration on.
            canal.enableVibration(legado != null ? legado.shouldVibrate() : true);
            nm.createNotificationChannel(canal);
        }
        // Migração feita: remove os canais legados
        if (nm.getNotificationChannel(id) != null) {
            for (String lid : legados) {
                try { nm.deleteNotificationChannel(lid); } catch (Exception ignored) {}
            }
        }
    }

    // createChannel com padrões pela máscara: 0x20 = sem legados, 0x40 = som padrão (defaultSound)
    public static void createChannelWithDefaults(
            Uri defaultSound,
            NotificationManager nm,
            AudioAttributes att,
            String id,
            String nome,
            List<String> legados,
            Uri som,
            int mask,
            Object marker
    ) {
        // Bit 0x20 ignores the given list and bit 0x40 replaces som with defaultSound; no other
        // bit changes anything. Example: mask 64 keeps legados and uses defaultSound as the
        // channel sound.
        List<String> lista = (mask & 0x20) != 0 ? Collections.<String>emptyList() : legados;
        Uri somCanal = (mask & 0x40) != 0 ? defaultSound : som;
        createChannel(defaultSound, nm, att, id, nome, lista, somCanal);
    }

    // ── createNotificationChannels ───────────────────────────────────────

    public final void createNotificationChannels() {
        // Channels exist only from API 26; on older versions nothing is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm == null) return;

            // Apaga canais antigos; try/catch por canal para não falhar se já tiver sido removido.
            try { nm.deleteNotificationChannel("ervox_messages"); } catch (Exception ignored) {}
            // These old ids are deleted outright, without carrying their settings over.
            try { nm.deleteNotificationChannel("ervox_messages_v3"); } catch (Exception ignored) {}
            AudioAttributes att = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // Points at the raw resource ervox_som in this package, used as the sound of the
            // message and notice channels.
            Uri som = Uri.parse("android.resource://" + getPackageName() + "/raw/ervox_som");
            // Holds the system default notification URI. Below it is passed as defaultSound, and
            // with mask 64 it becomes the sound of the general, update and login channels.
            Uri somPadrao = Settings.System.DEFAULT_NOTIFICATION_URI;

            // Mensagens: som próprio ervox_som.
            List<String> lgMsg = Arrays.asList(
                    "ervox_msg_medio_v1", "ervox_msg_alto_v1", "ervox_msg_v1"
            );
            // The custom sound applies only when ervox_msg3_v1 does not exist yet and the chosen
            // legacy channel was not silent.
            createChannel(somPadrao, nm, att, "ervox_msg3_v1", "Mensagens do chat",
                    lgMsg, som);

            // Avisos do servidor: mesmo som ervox_som.
            List<String> lgAviso = Arrays.asList(
                    "ervox_aviso4_v1", "ervox_aviso3_v1", "ervox_aviso3_baixo_v1", "ervox_aviso3_alto_v1",
                    "ervox_aviso2_medio_v1", "ervox_aviso2_alto_v1", "ervox_aviso2_v1",
                    "ervox_aviso_medio_v1", "ervox_aviso_alto_v1", "ervox_aviso_v1"
            );
            // Legacy notice channels are tried from ervox_aviso4_v1 down to ervox_aviso_v1, so the
            // newest surviving one supplies the settings.
            createChannel(somPadrao, nm, att, "ervox_aviso5_v1", "Avisos e comunicados",
                    lgAviso, som);

            // Demais canais: som padrão de notificação do sistema
            createChannelWithDefaults(somPadrao, nm, att, "ervox_geral4_v1", "ERVOX",
                    Arrays.asList(
                            "ervox_geral3_v1", "ervox_geral3_baixo_v1", "ervox_geral3_alto_v1",
                            "ervox_geral_medio_v1", "ervox_geral_alto_v1", "ervox_geral_v1",
                            "ervox_tom_baixo_v1", "ervox_tom_medio_v1", "ervox_messages_v4"),
                    null, 64, null);
            // Mask 64 makes these channels use the system default sound passed in somPadrao, so the
            // null sound argument has no effect.
            createChannelWithDefaults(somPadrao, nm, att, "ervox_atualizacao_v3", "Atualização do app",
                    Arrays.asList("ervox_atualizacao_v2", "ervox_atualizacao_v1"), null, 64, null);
            createChannelWithDefaults(somPadrao, nm, att, "ervox_login_v3", "Confirmação de login",
                    Arrays.asList("ervox_login_v2", "ervox_login"), null, 64, null);
            // Apaga o canal antigo ervox_calls_v2.
            try { nm.deleteNotificationChannel("ervox_calls_v2"); } catch (Exception ignored) {}

        } catch (Exception e) {
            // Any failure skips the remaining channel setup but is only logged, so app start
            // continues.
            Log.w("ErvoxApp", "canais de som: " + e);
        }
    }

    // ── initCore ─────────────────────────────────────────────────────────

    public final void initCore() {
        try {
            // A Linphone init failure is logged, and registration is still attempted afterwards.
            LinphoneEngine.INSTANCE.init(getApplicationContext());
        } catch (Exception e) {
            Log.w("ErvoxApp", "init Linphone: " + e);
        }
        // Runs right after init so the device can register before the Flutter side has loaded.
        preRegisterSip();  // registro SIP antes do Flutter carregar
    }

    public final void preRegisterSip() {
        try {
            // SharedPreferences nativo compartilha o mesmo arquivo do Flutter (FlutterSharedPreferences).
            SharedPreferences prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            // The flutter. prefix is the one Flutter's shared_preferences plugin adds, so these
            // read values written by the Dart side.
            String ramal  = prefs.getString("flutter.sip_ramal", null);
            String pwd    = prefs.getString("flutter.sip_pwd", null);
            String nome   = prefs.getString("flutter.sip_display", null);
            String nomeExibido = nome != null ? nome : "";
            String domain = prefs.getString("flutter.sip_domain", null);
            // A missing display name becomes empty, and a missing domain falls back to a fixed
            // default.
            String dom    = domain != null ? domain : "sip.server.example";
            // Registration needs both a non-empty extension and a non-empty password; otherwise it
            // is skipped and only logged.
            if (ramal != null && !ramal.isEmpty() && pwd != null && !pwd.isEmpty()) {
                Log.i("ErvoxApp", "preRegister: " + ramal + "@" + dom + " (antes do Flutter carregar)");
                LinphoneEngine.INSTANCE.register(dom, ramal, pwd, nomeExibido, 5060, false);
            } else {
                Log.i("ErvoxApp", "preRegister: sem creds em cache — pulando");
            }
        } catch (Exception e) {
            Log.w("ErvoxApp", "preRegister falhou: " + e);
        }
    }

    // ── registerUnlockReceiver ───────────────────────────────────────────

    public final void registerUnlockReceiver() {
        try {
            // An anonymous receiver is used so it can unregister itself on the first unlock and
            // run initCore once.
            BroadcastReceiver recv = new BroadcastReceiver() {
                @Override
                public void onReceive(@NonNull Context ctx, @NonNull Intent intent) {
                    // Unregistering first keeps a repeated broadcast from running initCore again.
                    try { unregisterReceiver(this); } catch (Exception ignored) {}
                    try { initCore(); } catch (Exception ignored) {}
                    UpdateInstaller.INSTANCE.watchScreen(ErvoxApplication.this);
                    DebugReporter.INSTANCE.sendDebugAsync("boot", "user_unlocked sip_iniciado");
                }
            };
            // Like the unlocked path in onCreate, this path also starts
            // UpdateInstaller.watchScreen.
            registerReceiver(recv, new IntentFilter(Intent.ACTION_USER_UNLOCKED));
        } catch (Exception ignored) {}
    }

    // ── isUserUnlocked ───────────────────────────────────────────────────

    public final boolean isUserUnlocked() {
        // Defaults to true, so if UserManager is unavailable or throws, the app initialises as if
        // unlocked.
        boolean unlocked = true; // assume desbloqueado se não der para consultar
        try {
            Object svc = getSystemService(Context.USER_SERVICE);
            UserManager um = svc instanceof UserManager ? (UserManager) svc : null;
            if (um != null) {
                unlocked = um.isUserUnlocked();
            }
        } catch (Exception ignored) {}
        return unlocked;
    }

    // ── onCreate ─────────────────────────────────────────────────────────

    @Override
    public void onCreate() {
        super.onCreate();
        AppPackages.INSTANCE.initPackage(this);
        // Catching Throwable means even an Error from the watchdog install does not stop app
        // start.
        try { CrashWatchdog.INSTANCE.install(); } catch (Throwable ignored) {}

        boolean unlocked = isUserUnlocked();
        DebugReporter.INSTANCE.sendDebugAsync("boot", "app onCreate unlocked=" + unlocked);
        // Channels are created before the unlock branch, so they exist in Direct Boot too.
        createNotificationChannels();

        if (unlocked) {
            initCore();
            UpdateInstaller.INSTANCE.watchScreen(this);
        } else {
            // Ainda bloqueado (Direct Boot): inicia no USER_UNLOCKED.
            registerUnlockReceiver();
        }
    }

    // ── companion object ─────────────────────────────────────────────────

    public static final class ErvoxApplicationCompanion {
        public ErvoxApplicationCompanion() {}
    }
}
