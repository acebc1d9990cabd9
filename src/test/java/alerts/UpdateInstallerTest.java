/*
 * Tests the automatic and on-request update install against Robolectric's PackageInstaller, with
 * the Session shadow replaced so that commits are held and answered by the test. Before each test
 * the installer's static flags are reset, the commit list is cleared, and a version-5 package
 * file, matching prefs and permissions are put in place with the screen off. Tests then trigger
 * installs through screen broadcasts, checkAutoInstall, the channel method or installApk. They
 * count sessions and feed statuses back through answer in commit order.
 */
package alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;

import com.jallerex.ervox.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import support.App;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateInstallerTest.HeldSession.class)
public class UpdateInstallerTest {
    /** A committed session answers later, as the system's does (Robolectric's answers at once, without a status). */
    @Implements(PackageInstaller.Session.class)
    public static class HeldSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static so that answer can reach senders recorded by the shadow instance; ready clears it
         * so that commit index 0 is each test's first commit.
         */
        static final List<IntentSender> commits = new ArrayList<>();

        @Implementation @Override
        protected void commit(IntentSender statusReceiver) {
            // Only stores the receiver: no status is sent until the test calls answer, so the
            // session stays outstanding.
            commits.add(statusReceiver);
        }
    }

    /** The installer's answer to commit number i. */
    static void answer(int i, int status, Intent confirm) throws Exception {
        Intent fill = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm);
        // The fill-in intent carries the status and, for a pending user action, the confirm
        // intent; an index beyond the commits made so far throws.
        HeldSession.commits.get(i).sendIntent(RuntimeEnvironment.getApplication(), 0, fill, null, null);
        App.idle();
    }

    final Application app = RuntimeEnvironment.getApplication();
    final PackageInstaller installer = app.getPackageManager().getPackageInstaller();
    final PowerManager power = app.getSystemService(PowerManager.class);
    final AudioManager audio = app.getSystemService(AudioManager.class);
    File apk;

    /** A verified update (version 5) waiting in the download folder; rights to update itself; screen off. */
    @Before
    public void ready() throws Exception {
        HeldSession.commits.clear();
        for (String f : new String[]{"watching", "installInProgress", "inForeground", "statusReceived"}) {
            java.lang.reflect.Field field = UpdateInstaller.class.getDeclaredField(f);
            field.setAccessible(true);
            field.set(null, false); // the object outlives each test's application
        }
        apk = AppUpdater.INSTANCE.getApkFile(app, 5);
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "APK".getBytes());
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.setLongVersionCode(5);
        // Maps the file's path to the app's own package name and version code 5, the same code
        // stored in the update prefs below.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
        app.getSharedPreferences("ervox_atualizacao", 0).edit().putLong("code", 5).putBoolean("completo", true).commit();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Names the app itself as the installing package; autoInstallGates swaps this for another
        // package to block the install.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, app.getPackageName());
        shadowOf(power).setIsInteractive(false);
    }

    int sessions() {
        return installer.getAllSessions().size();
    }

    void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void screenOffInstallsSilentlyAndRetriesAfterFailure() throws Exception {
        UpdateInstaller.INSTANCE.watchScreen(app); // as ErvoxApplication.onCreate does
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The screen is off for only 59 s here; with the wait dropped at screen-on, even 120 s
        // more give no session.
        idleFor(59);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON)); // screen back on: the wait is dropped
        idleFor(120);
        assertEquals(0, sessions());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // A full 61 s of screen off is enough to create the first session.
        idleFor(61);
        assertEquals(1, sessions());
        idleFor(600); // session outstanding: no second one, and no system installer for a silent one
        assertEquals(1, sessions());
        assertNull(shadowOf(app).getNextStartedActivity());
        // A failure status ends the held commit, so with the screen still off and the update still
        // present, a later check creates a second session.
        answer(0, PackageInstaller.STATUS_FAILURE, null);
        idleFor(600); // still off, update still pending: the 10-min check installs again
        assertEquals(2, sessions());
    }

    @Test
    public void autoInstallGates() throws Exception {
        // Each step turns on one blocking condition, checks that no session is made, and restores
        // it before the next step, so every check(0) isolates a single gate; only with all of them
        // restored does check(1) create a session.
        UpdateInstaller.INSTANCE.setForeground(true);
        check(0);
        UpdateInstaller.INSTANCE.setForeground(false);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        check(0);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, "com.android.vending");
        check(0);
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, app.getPackageName());
        shadowOf(power).setIsInteractive(true);
        check(0);
        shadowOf(power).setIsInteractive(false);
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        check(0);
        audio.setMode(AudioManager.MODE_NORMAL);
        shadowOf(audio).setIsMusicActive(true);
        check(0);
        shadowOf(audio).setIsMusicActive(false);
        // Deleting the package file blocks the install; rewriting it at the same path restores the
        // match with the archive info registered for that path.
        apk.delete();
        check(0);
        Files.write(apk.toPath(), "APK".getBytes());
        check(1);
    }

    void check(int expected) {
        UpdateInstaller.INSTANCE.checkAutoInstall(app);
        assertEquals(expected, sessions());
    }

    @Test
    public void onRequestInstallAndStatusHandling() throws Exception {
        MainActivity activity = App.launch(); // in the foreground
        App.call(activity, "ervox/atualizacao", "launchInstallerNow", null);
        assertEquals(1, sessions());
        // With commit 0 never answered, 20 s pass and a view intent for the file, through a
        // content URI, opens instead.
        idleFor(20); // no status within 20 s: the system installer opens the file
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.jallerex.ervox.atualizacao/apk/ERVOX-5.apk", view.getDataString());
        assertEquals("application/vnd.android.package-archive", view.getType());

        // Asked to confirm: opened at once for an on-request install in the foreground; no fallback.
        App.call(activity, "ervox/atualizacao", "launchInstallerNow", null);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Commit index 1 is the session of this second launchInstallerNow call.
        answer(1, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        idleFor(20);
        assertNull(shadowOf(app).getNextStartedActivity());
        // A silent install is notified instead, even in the foreground.
        UpdateInstaller.INSTANCE.installApk(app, apk, true);
        // Commit index 2 belongs to the installApk call; its pending action raises notification
        // 8811 on the update channel instead of starting the confirm intent.
        answer(2, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        assertNull(shadowOf(app).getNextStartedActivity());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals("ervox_atualizacao_v3", shadowOf(nm).getNotification(8811).getChannelId());
    }
}
