/*
 * Receives device-admin events from the system and passes them to AntiTheftController and
 * DebugReporter. Enabling and disabling are reported, with diagnostics on enable. A failed unlock
 * attempt increases a wrong-PIN count, and a successful one resets it. onDisableRequested supplies
 * the warning the system shows before the admin can be turned off.
 */
package com.jallerex.ervox;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import alerts.DebugReporter;

/**
 * Device admin do ERVOX: registra ativação/desativação e conta as
 * tentativas de senha erradas e certas.
 */
public final class ErvoxDeviceAdmin extends DeviceAdminReceiver {

    public static final class DeviceAdminCompanion {
        public DeviceAdminCompanion() {}

        @NonNull
        public final ComponentName getComponentName(@NonNull Context ctx) {
            // Names this receiver as the admin component, the form that DevicePolicyManager calls
            // take.
            return new ComponentName(ctx, ErvoxDeviceAdmin.class);
        }
    }

    public static final ErvoxDeviceAdmin.DeviceAdminCompanion companion = new ErvoxDeviceAdmin.DeviceAdminCompanion();

    @Override
    public void onEnabled(@NonNull Context context, @NonNull Intent intent) {
        DebugReporter.INSTANCE.sendDebugAsync("pin",
                "admin_ativado " + AntiTheftController.INSTANCE.buildDiagnostics(context));
    }

    /**
     * Errors from registerWrongPin are ignored so a failing count never breaks the system
     * callback.
     */
    @Override
    public void onPasswordFailed(@NonNull Context context, @NonNull Intent intent) {
        // Conta a tentativa errada no aplicativo.
        try { AntiTheftController.INSTANCE.registerWrongPin(context); } catch (Exception ignored) {}
    }

    /**
     * A successful unlock zeroes the count, so only consecutive failures add up.
     */
    @Override
    public void onPasswordSucceeded(@NonNull Context context, @NonNull Intent intent) {
        // Senha certa zera o contador de erros.
        AntiTheftController.INSTANCE.resetPinCounter(context);
    }

    @NonNull
    @Override
    public CharSequence onDisableRequested(@NonNull Context context, @NonNull Intent intent) {
        // Aviso mostrado quando a pessoa tenta desligar o admin nas configurações.
        return "Desligar a proteção contra roubo do ERVOX deixa o celular sem bloqueio, " +
                "localização e apagamento à distância.";
    }

    @Override
    public void onDisabled(@NonNull Context context, @NonNull Intent intent) {
        // Unlike onEnabled, no diagnostics are attached here.
        DebugReporter.INSTANCE.sendDebugAsync("pin", "admin_desativado");
    }
}
