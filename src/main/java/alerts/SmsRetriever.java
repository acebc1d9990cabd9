/*
 * Bridges the Play Services SMS Retriever to Flutter over the "ervox/sms" channel. Dart calls
 * "hash" to get the 11-character app hash that a verification SMS must carry, "ouvir" to register
 * a receiver and start retrieval, and "parar" to drop the receiver. The single receiver lives in
 * the static field receiver, so starting again first unregisters the previous one. When a
 * broadcast with a status arrives, SmsReceiver passes any message text back to Dart as method
 * "sms" and unregisters itself, so each "ouvir" yields at most one message.
 */
package alerts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import io.flutter.embedding.engine.FlutterEngine;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import androidx.core.content.ContextCompat;
import com.google.android.gms.tasks.Task;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.collections.ArraysKt;

public final class SmsRetriever {

    public static final SmsRetriever INSTANCE = new SmsRetriever();

    /**
     * Static so the receiver outlives any single channel call. Null means no receiver is
     * registered, and it is written only through startListening and unregisterReceiver.
     */
    public static BroadcastReceiver receiver;

    // Registra o MethodChannel "ervox/sms".
    public void registerChannel(FlutterEngine engine, final Activity activity) {
        final MethodChannel channel =
                new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "ervox/sms");
        channel.setMethodCallHandler((MethodCall call, MethodChannel.Result result) -> {
            // A switch on a null string throws NullPointerException, so a null method name is
            // answered as not implemented before the switch.
            if (call.method == null) {
                result.notImplemented();
                return;
            }
            switch (call.method) {
                case "hash":
                    // Dart receives null whenever the hash cannot be computed, because getAppHash
                    // swallows every error.
                    result.success(getAppHash(activity));
                    break;
                case "ouvir":
                    startListening(activity, channel, result);
                    break;
                case "parar":
                    unregisterReceiver(activity);
                    result.success(true);
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        });
    }

    // Hash do app: Base64(SHA-256("pacote assinatura")[0:9])[0:11].
    public String getAppHash(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            Signature[] signatures;
            // From API 28 the signers come from SigningInfo via GET_SIGNING_CERTIFICATES; older
            // releases only offer the GET_SIGNATURES path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo si =
                        pm.getPackageInfo(context.getPackageName(),
                                PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                signatures = si != null ? si.getApkContentsSigners() : null;
            } else {
                signatures =
                        pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            if (signatures != null) {
                Signature signer = ArraysKt.firstOrNull(signatures);
                String assinatura = signer != null ? signer.toCharsString() : null;
                // Thrown only to reach the catch below, which turns it into a null result.
                if (assinatura == null) throw new IllegalStateException("sem assinatura");

                final String HASH_TYPE = "SHA-256";
                final int HASH_LENGTH = 9;
                MessageDigest messageDigest = MessageDigest.getInstance(HASH_TYPE);
                // Package name and signature text are joined by one space and hashed as UTF-8.
                // Changing the separator or the encoding gives a different hash that no longer
                // matches the one embedded in the SMS.
                String appInfo = context.getPackageName() + " " + assinatura;
                messageDigest.update(appInfo.getBytes(StandardCharsets.UTF_8));
                byte[] hashSignature = ArraysKt.copyOfRange(messageDigest.digest(), 0, HASH_LENGTH);
                String base64Hash = Base64.encodeToString(hashSignature, Base64.NO_PADDING | Base64.NO_WRAP);
                // A 9-byte input encodes to exactly 12 Base64 characters with no padding, and
                // substring keeps the first 11.
                return base64Hash.substring(0, 11);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public void startListening(final Context context, MethodChannel channel, MethodChannel.Result result) {
        unregisterReceiver(context); // evita registro duplicado
        // The receiver is stored before registration so that the failure listener below can find
        // and remove it.
        SmsReceiver smsReceiver = new SmsReceiver(channel);
        receiver = smsReceiver;
        // Receiver exportado, protegido pela permissão SEND do Play Services.
        ContextCompat.registerReceiver(
                context.getApplicationContext(),
                smsReceiver,
                new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED"),
                "com.google.android.gms.auth.api.phone.permission.SEND",
                null,
                ContextCompat.RECEIVER_EXPORTED);

        // The Flutter result is answered from the task listeners: true once retrieval has started.
        // On failure the receiver is removed again and false is returned rather than an error.
        Task<Void> task = com.google.android.gms.auth.api.phone.SmsRetriever.getClient(context).startSmsRetriever();
        task.addOnSuccessListener(v -> result.success(true))
                .addOnFailureListener(e -> {
                    unregisterReceiver(context);
                    result.success(false);
                });
    }

    public void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                // The application context is used here because registration used it too. An
                // exception, such as the receiver already being gone, is ignored, and the field is
                // cleared either way.
                context.getApplicationContext().unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
        }
        receiver = null;
    }

    public static final class SmsReceiver extends BroadcastReceiver {

        private final MethodChannel channel;

        public SmsReceiver(MethodChannel channel) {this.channel = channel;}

        @Override
        public void onReceive(Context c, Intent intent) {
            // Other actions are dropped before the extras are read.
            if (!"com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction())) return;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Object statusExtra = extras.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS");
                Status status= null;
                if (statusExtra instanceof Status){
                    status = (Status) statusExtra;
                }
                // Any status ends listening, not just success. On a timeout or another status code
                // nothing reaches Dart, and Dart must call "ouvir" again to wait for a new SMS.
                if (status != null) {
                    if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                        // Get SMS message contents
                        String message = extras.getString("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
                        // A missing message body is sent as an empty string, so Dart always
                        // receives a String.
                        channel.invokeMethod("sms", message == null ? "" : message);
                    }
                    SmsRetriever.INSTANCE.unregisterReceiver(c);
                }
            }
        }
    }
}
