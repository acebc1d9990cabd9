/*
 * Tests the "ervox/sos" channel's two PDF actions. abrir_pdf offers a cached PDF to viewers
 * through a chooser wrapping a FileProvider URI, and answers false when no viewer exists or the
 * file is missing. salvar_pdf copies a PDF into MediaStore Downloads under a sanitized display
 * name and clears is_pending after writing. It answers with the relative path, or null when the
 * source is missing.
 */
package alerts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.MediaStore;

import com.jallerex.ervox.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import support.App;
import support.Backend;

@RunWith(RobolectricTestRunner.class)
public class ReportFileHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Object call(MainActivity a, String method, String path, String nome) throws Exception {
        // A HashMap is used because nome can be null, which Map.of would reject.
        Map<String, String> args = new HashMap<>();
        args.put("path", path);
        args.put("nome", nome);
        return App.call(a, "ervox/sos", method, args).value;
    }

    @Test
    public void openPdfStartsViewerThroughFileProvider() throws Exception {
        try (Backend b = new Backend()) {
            MainActivity a = App.launch();
            File pdf = new File(app.getCacheDir(), "r.pdf");
            Files.write(pdf.toPath(), new byte[] {'%', 'P'});
            assertEquals(false, call(a, "abrir_pdf", pdf.getPath(), null)); // no viewer installed

            // Registers an activity that accepts ACTION_VIEW with the DEFAULT category for
            // application/pdf, so the next calls have a viewer.
            ComponentName viewer = new ComponentName("com.viewer", "com.viewer.Pdf");
            IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            f.addDataType("application/pdf");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, f);
            // Even with a viewer installed, a file that does not exist answers false.
            assertEquals(false, call(a, "abrir_pdf", new File(app.getCacheDir(), "x.pdf").getPath(), null));

            assertEquals(true, call(a, "abrir_pdf", pdf.getPath(), null));
            Intent chooser = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            // The cache file is exposed under the FileProvider authority's relatorios_cache path,
            // with read access granted on the view intent.
            assertEquals("content://com.jallerex.ervox.atualizacao/relatorios_cache/r.pdf", view.getDataString());
            assertEquals("application/pdf", view.getType());
            assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
    }

    @Test
    public void savePdfCopiesIntoDownloadsUnderSafeName() throws Exception {
        try (Backend b = new Backend()) {
            MainActivity a = App.launch();
            File pdf = new File(app.getFilesDir(), "r.pdf");
            byte[] bytes = {'%', 'P', 'D', 'F'};
            Files.write(pdf.toPath(), bytes);
            ShadowContentResolver cr = shadowOf(app.getContentResolver());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The stream is registered for id 1, the URI the plugin's first insert is expected to
            // get, so the copied bytes land in out.
            cr.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), out);

            // "Relatório 1.pdf" becomes "Relat_rio_1.pdf": the accented letter and the space each
            // turn into an underscore, and ".pdf" is kept.
            assertEquals("Downloads/Relat_rio_1.pdf", call(a, "salvar_pdf", pdf.getPath(), "Relatório 1.pdf"));
            assertArrayEquals(bytes, out.toByteArray());
            assertEquals("Relat_rio_1.pdf", cr.getInsertStatements().get(0).getContentValues().getAsString("_display_name"));
            // After the copy, a separate update sets is_pending to 0.
            assertEquals(0, (int) cr.getUpdateStatements().get(0).getContentValues().getAsInteger("is_pending"));

            assertNull(call(a, "salvar_pdf", new File(app.getFilesDir(), "x.pdf").getPath(), "x.pdf"));
        }
    }
}
