/*
 * Ends the local session in one call: logout erases the Flutter-stored login entries, turns off
 * account registration and stops the foreground service. isLoggedIn reads the same preferences
 * file to report whether a token remains. Both go through the shared singleton INSTANCE and keep
 * no state of their own.
 */
package alerts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.jallerex.ervox.ErvoxForegroundService;

import java.util.List;

import kotlin.collections.CollectionsKt;

// Ponto ÚNICO de "derrubar a sessão aqui". Limpa as credenciais de login
// guardadas E PARA o serviço.
public final class SessionManager {
    public static final SessionManager INSTANCE = new SessionManager();

    // Chaves de sessão guardadas pelo Flutter (sem o prefixo "flutter.").
    public static final List<String> sessionKeys = CollectionsKt.listOf(new String[]{
        "auth_token",
        "session_cookie",
        "cached_user",
        "my_session_id",
        "antifurto_pin_erros",
        "sip_ramal",
        "sip_pwd",
        "sip_display",
        "sip_wss",
        "sip_domain",
    });

    /**
     * Each step has its own try block, so a failure in one, such as an engine error, never stops
     * the later steps from running. motivo is only written to the log.
     */
    public void logout(Context ctx, String motivo) {
        Log.w("ErvoxSessao", "Sessão encerrada (" + motivo + "): limpando login e parando o serviço");

        // 1. Apagar o login (chaves "flutter." do shared_preferences).
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            for (String key : sessionKeys) {
                editor.remove("flutter." + key);
            }
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so an isLoggedIn call right after this already sees no token.
            editor.apply();
        } catch (Exception ignored) {
        }

        // 2. Desativar o registro da conta.
        try {
            LinphoneEngine.INSTANCE.disableRegistration();
        } catch (Exception ignored) {
        }

        // 3. Parar o serviço pelo Intent com a ação "STOP".
        try {
            Intent intent = new Intent(ctx, ErvoxForegroundService.class);
            intent.setAction("STOP");
            // If startService throws, for instance when the app may not start services from the
            // background, the catch below stops the service directly instead.
            ctx.startService(intent);
        } catch (Exception e) {
            // Fallback: parar o serviço direto.
            try {
                ctx.stopService(new Intent(ctx, ErvoxForegroundService.class));
            } catch (Exception ignored) {
            }
        }
    }

    // Há um login salvo? O Flutter persiste com o prefixo "flutter.".
    // Se a leitura falhar por qualquer motivo, assume "logado".
    public boolean isLoggedIn(Context ctx) {
        String token;
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            token = prefs.getString("flutter.auth_token", null);
        } catch (Exception e) {
            // Treating a read error as logged in keeps callers from acting as if the user had
            // signed out. Only an absent flutter.auth_token returns false.
            return true;
        }
        return token != null;
    }
}
