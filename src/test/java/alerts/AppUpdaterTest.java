package alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.firebase.messaging.RemoteMessage;
import com.jallerex.ervox.ErvoxFcmService;
import com.jallerex.ervox.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import support.App;
import support.Backend;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppUpdaterTest.StatusAsLong.class)
public class AppUpdaterTest {
    /** The system's download cursor also reads its status column as a long; Robolectric's gives 0. */
    @Implements(DownloadManager.class)
    public static class StatusAsLong extends ShadowDownloadManager {
        @Implementation @Override
        protected Cursor query(DownloadManager.Query q) {
            return new CursorWrapper(super.query(q)) {
                @Override public long getLong(int i) {
                    return i == getColumnIndex(DownloadManager.COLUMN_STATUS) ? getInt(i) : super.getLong(i);
                }
            };
        }
    }

    static final String CH = "ervox/atualizacao", URL = "https://account.service.example/ervox.apk";
    final Application app = RuntimeEnvironment.getApplication();
    final DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

    /** What the DownloadManager does: the file at the request's destination and its status. */
    static String download(Application app, DownloadManager.Request req, byte[] bytes, int status) throws Exception {
        String path = shadowOf(req).getDestination().getPath();
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), bytes);
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.setLongVersionCode(5);
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(path, info);
        shadowOf(req).setStatus(status);
        return path;
    }

    static Map<String, Object> args(String url, long code, boolean metered, String sha) {
        Map<String, Object> a = new HashMap<>();
        a.put("url", url); a.put("versionCode", code); a.put("versionName", "1.5");
        a.put("allowMetered", metered); a.put("sha256", sha);
        return a;
    }

    @Test
    public void pushDownloadsAndReadyFileReachesFlutter() throws Exception {
        MainActivity activity = App.launch();
        try (Backend b = new Backend()) {
            b.reply("/api/v1/app/versao", 200, "{\"version_code\":5,\"version\":\"1.5\",\"url\":\"" + URL
                    + "\",\"sha256\":\"" + AppUpdater.INSTANCE.sha256Of(apk("APK")) + "\"}");
            Map<String, String> data = new HashMap<>();
            data.put("type", "app_update");
            Robolectric.buildService(ErvoxFcmService.class).create().get()
                    .onMessageReceived(new RemoteMessage.Builder("x").setData(data).build());
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            for (int i = 0; i < 200 && shadowOf(nm).getNotification(8810) == null; i++) Thread.sleep(50);
            assertEquals("app-updates.example", b.await("/api/v1/app/versao").host);
        }
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request req = shadowOf(dm).getRequest(id());
        assertEquals(URL, shadowOf(req).getUri().toString());
        assertTrue(shadowOf(req).getDestination().getPath().endsWith("apk/ERVOX-5.apk"));
        assertTrue(!shadowOf(req).getAllowedOverMetered());

        download(app, req, "APK".getBytes(), DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id()));
        App.idle();
        assertEquals("baixada", App.dart(activity).awaitReceived(CH, 1, 5000, App.PUMP).get(0).method);
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(8810);
        assertEquals("ERVOX 1.5 pronto para instalar", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void downloadStatesAndHashCheck() throws Exception {
        MainActivity activity = App.launch();
        String sha = AppUpdater.INSTANCE.sha256Of(apk("APK"));
        // Refused: not https, host not allowed, version not newer than the installed one.
        for (Map<String, Object> a : new Map[]{args("http://account.service.example/a.apk", 5, false, sha),
                args("https://evil.example/a.apk", 5, false, sha), args(URL, 0, false, sha)}) {
            assertEquals("nenhum", state(App.call(activity, CH, "requestDownload", a).value));
        }
        assertEquals(0, shadowOf(dm).getRequestCount());

        metered(true);
        App.call(activity, CH, "requestDownload", args(URL, 5, false, "00" + sha.substring(2)));
        long first = id();
        DownloadManager.Request req = shadowOf(dm).getRequest(first);
        shadowOf(req).setStatus(DownloadManager.STATUS_FAILED);
        assertEquals("nenhum", state(status(activity)));
        shadowOf(req).setStatus(DownloadManager.STATUS_PAUSED);
        assertEquals("esperando", state(status(activity)));
        shadowOf(req).setStatus(DownloadManager.STATUS_RUNNING);
        shadowOf(req).setBytesSoFar(10);
        shadowOf(req).setTotalSize(40);
        Map<?, ?> running = (Map<?, ?>) status(activity);
        assertEquals("baixando", running.get("estado"));
        assertEquals(10L, running.get("feito"));
        assertEquals(40L, running.get("total"));
        // Wrong hash: never ready.
        download(app, req, "APK".getBytes(), DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("nenhum", state(status(activity)));

        // Metered allowed now: the waiting download is started again, this time with the right hash.
        shadowOf(req).setStatus(DownloadManager.STATUS_PAUSED);
        App.call(activity, CH, "requestDownload", args(URL, 5, true, sha));
        assertEquals(null, shadowOf(dm).getRequest(first));
        DownloadManager.Request again = shadowOf(dm).getRequest(id());
        assertTrue(shadowOf(again).getAllowedOverMetered());
        String path = download(app, again, "APK".getBytes(), DownloadManager.STATUS_SUCCESSFUL);
        Map<?, ?> ready = (Map<?, ?>) status(activity);
        assertEquals("pronto", ready.get("estado"));
        assertEquals(path, ready.get("path"));
        assertEquals("pronto", state(App.call(activity, CH, "requestDownload", args(URL, 5, true, sha)).value));
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    long id() {
        return app.getSharedPreferences("ervox_atualizacao", 0).getLong("id", -1);
    }

    File apk(String text) throws Exception {
        File f = File.createTempFile("apk", ".apk");
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    void metered(boolean mobile) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        mobile ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    static Object status(MainActivity activity) throws InterruptedException {
        return App.call(activity, CH, "getDownloadStatus", Map.of("versionCode", 5L)).value;
    }

    static Object state(Object value) {
        return ((Map<?, ?>) value).get("estado");
    }
}
