/*
 * Tests the "ervox/sms" channel. hash derives an 11-character app hash from the package name and
 * its signing signature. ouvir registers a receiver for SMS_RETRIEVED broadcasts. Across three
 * ouvir calls and one parar, only the first delivered SMS is forwarded to Flutter as an "sms"
 * call. A second message, a timeout and parar all stop later messages from reaching Flutter.
 */
package alerts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.*;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.jallerex.ervox.MainActivity;
import io.flutter.plugin.common.MethodCall;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import support.App;

@RunWith(RobolectricTestRunner.class)
public class SmsRetrieverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Play services' SMS_RETRIEVED broadcast, sent holding the SEND permission the receiver demands. */
    private void sms(int status, String text) {
        // Granted before each broadcast so the receiver's permission requirement is met.
        shadowOf(app).grantPermissions("com.google.android.gms.auth.api.phone.permission.SEND");
        app.sendBroadcast(new Intent("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_STATUS", new Status(status))
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", text));
        App.idle();
    }

    /** 11-char hash of "package signature"; one SMS per `ouvir` reaches Flutter; timeout, `parar`. */
    @Test
    public void hashAndSms() throws Exception {
        // A fixed signature is put into the package info, so the expected hash can be computed
        // here.
        Signature sig = new Signature(new byte[] {1, 2, 3, 4});
        SigningInfo si = new SigningInfo();
        shadowOf(si).setSignatures(new Signature[] {sig});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = si;
        MainActivity a = App.launch();
        byte[] d = MessageDigest.getInstance("SHA-256").digest(
                (app.getPackageName() + " " + sig.toCharsString()).getBytes(StandardCharsets.UTF_8));
        // SHA-256 of "<package> <signature chars>", first 9 bytes, Base64 to 12 characters, then
        // the first 11 kept.
        String hash = Base64.getEncoder().encodeToString(Arrays.copyOf(d, 9)).substring(0, 11);
        assertEquals(hash, App.call(a, "ervox/sms", "hash", null).value);

        // the retriever task's reply needs Play services, absent here; the receiver is up before it
        App.dart(a).callMethod("ervox/sms", "ouvir", null);
        sms(CommonStatusCodes.SUCCESS, "<#> Codigo 123456 " + hash);
        // A second message after the first is not forwarded.
        sms(CommonStatusCodes.SUCCESS, "segunda");
        App.dart(a).callMethod("ervox/sms", "ouvir", null);
        // A timeout status ends the listening, so the message that follows is not forwarded.
        sms(CommonStatusCodes.TIMEOUT, null);
        sms(CommonStatusCodes.SUCCESS, "apos timeout");
        App.dart(a).callMethod("ervox/sms", "ouvir", null);
        // parar answers true, and the message after it is not forwarded.
        assertEquals(true, App.call(a, "ervox/sms", "parar", null).value);
        sms(CommonStatusCodes.SUCCESS, "apos parar");
        List<MethodCall> got = App.dart(a).received("ervox/sms");
        // Only the first message reaches Flutter.
        assertEquals(1, got.size());
        assertEquals("sms", got.get(0).method);
        assertEquals("<#> Codigo 123456 " + hash, got.get(0).arguments);
    }
}
