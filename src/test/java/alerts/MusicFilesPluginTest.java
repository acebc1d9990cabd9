/*
 * Tests the "ervox/pasta_musicas" channel and MusicFilesPlugin's naming helpers against a fake
 * MediaStore provider registered under the "media" authority. The fake maps row ids to real files
 * under external storage. Saving inserts a row and writes the copy of the source file through the
 * stream supplied for that row. Moving updates relative_path, which renames the file, and deleting
 * removes both the row and the file. The provider's maps are static, so setUp clears them before
 * each test.
 */
package alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import com.jallerex.ervox.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.App;

@RunWith(RobolectricTestRunner.class)
public class MusicFilesPluginTest {
    /** Plays MediaStore: each row is a file at relative_path/_display_name under external storage. */
    public static class Media extends ContentProvider {
        /**
         * Row id to file; insert assigns ids from 1 in order, so after n inserts with no deletes
         * the newest row has id n, which the mime-type loop relies on.
         */
        static final Map<Long, File> rows = new HashMap<>();
        /**
         * The mime_type each insert received, keyed like rows, so a test can check which type the
         * plugin chose.
         */
        static final Map<Long, String> mime = new HashMap<>();

        @Override public boolean onCreate() { return true; }

        private static File place(ContentValues v) {
            // relative_path is joined to the display name with no separator added, so it must
            // already end in "/", as "Music/ACME/Rock/" does; the parent directories are created
            // so the later write or rename has somewhere to go.
            File f = new File(Environment.getExternalStorageDirectory(),
                    v.getAsString("relative_path") + v.getAsString("_display_name"));
            f.getParentFile().mkdirs();
            return f;
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            long id = rows.size() + 1;
            File f = place(v);
            rows.put(id, f);
            mime.put(id, v.getAsString("mime_type"));
            Uri item = ContentUris.withAppendedId(uri, id);
            // Written through a plain stream: closing a ParcelFileDescriptor needs java.io opened.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(item, () -> {
                try {
                    return new FileOutputStream(f);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            return item;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            // An update that does not move the file reports one row changed and leaves the file
            // where it is.
            if (!v.containsKey("relative_path")) return 1;
            File to = place(v);
            // Counts as one row only when the rename succeeds and the id was already mapped; the
            // id is then bound to the new location.
            return rows.get(ContentUris.parseId(uri)).renameTo(to) && rows.put(ContentUris.parseId(uri), to) != null ? 1 : 0;
        }

        @Override
        public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            // The row holds a single value, the file's path, so it only fits a one-column
            // projection; an unknown id gives an empty cursor.
            MatrixCursor c = new MatrixCursor(cols);
            File f = rows.get(ContentUris.parseId(uri));
            if (f != null) c.addRow(new Object[]{f.getPath()});
            return c;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            File f = rows.remove(ContentUris.parseId(uri));
            // One row only when the id existed and its file was actually deleted.
            return f != null && f.delete() ? 1 : 0;
        }

        @Override public String getType(Uri uri) { return null; }
    }

    private MainActivity activity;
    private File origem;

    @Before
    public void setUp() throws Exception {
        Media.rows.clear();
        Media.mime.clear();
        Robolectric.setupContentProvider(Media.class, "media");
        activity = App.launch();
        // The source file the plugin copies; its exact content is checked after saving.
        origem = File.createTempFile("origem", ".bin");
        Files.write(origem.toPath(), "ID3 musica".getBytes());
    }

    private Object call(String method, Map<String, Object> args) throws Exception {
        return App.call(activity, "ervox/pasta_musicas", method, args).value;
    }

    private Map<?, ?> salvar(String nome, String ext, String pasta) throws Exception {
        // Returns the reply map, or null when the plugin declines to save.
        return (Map<?, ?>) call("salvar", Map.of("origem", origem.getPath(), "nome", nome, "ext", ext, "pasta", pasta));
    }

    @Test
    public void savedInPlaylistFolder_movedCheckedDeleted() throws Exception {
        File acme = new File(Environment.getExternalStorageDirectory(), "Music/ACME");
        // The colon is dropped and the extension lowercased: "Minha: Música" with "MP3" lands as
        // "Minha Música.mp3" in Music/ACME/Rock.
        Map<?, ?> r = salvar("Minha: Música", "MP3", "Rock");
        String uri = (String) r.get("uri");
        assertTrue(uri.startsWith("content://media/"));
        assertEquals(new File(acme, "Rock/Minha Música.mp3").getPath(), r.get("path"));
        assertEquals(true, r.get("legivel"));
        assertEquals("ID3 musica", Files.readString(new File((String) r.get("path")).toPath()));
        assertEquals(true, call("existe", Map.of("path", r.get("path"))));

        // Moving keeps the same content URI but changes the name and folder; the folder left empty
        // by the move is deleted as well.
        Map<?, ?> m = (Map<?, ?>) call("mover", Map.of("uri", uri, "path", r.get("path"), "nome", "Nova", "ext", "mp3", "pasta", "Jazz"));
        assertEquals(Map.of("uri", uri, "path", new File(acme, "Jazz/Nova.mp3").getPath(), "legivel", true), m);
        assertFalse("emptied playlist folder removed", new File(acme, "Rock").exists());

        // Deleting also removes the Jazz folder that the file leaves empty.
        assertEquals(true, call("apagar", Map.of("uri", uri, "path", m.get("path"))));
        assertFalse(new File(acme, "Jazz").exists());
        assertEquals(false, call("existe", Map.of("path", m.get("path"))));
        assertEquals(false, call("precisaPermissao", null));
        // A method the channel does not know gets a not-implemented reply.
        assertTrue(App.call(activity, "ervox/pasta_musicas", "outro", null).notImplemented);
    }

    @Test
    public void namesUniqueFilesAndMimeTypes() throws Exception {
        MusicFilesPlugin p = MusicFilesPlugin.instance;
        // Each run of forbidden characters becomes one space, surrounding spaces and the trailing
        // dot are trimmed, and ".MP3" turns into "mp3": " a/b:c*?\"d. " gives "a b c d.mp3".
        assertEquals("a b c d.mp3", p.buildFileName(" a/b:c*?\"d. ", ".MP3"));
        // A title made only of removed characters falls back to "Musica".
        assertEquals("Musica.ogg", p.buildFileName("<>|#%", "ogg"));
        // A 100-character name is cut to 80.
        assertEquals(80, p.sanitizeName("x".repeat(100), "f").length());
        // A blank playlist maps to the base folder; a slash inside a playlist name becomes a
        // space, so it never creates a nested folder.
        assertEquals("Music/ACME/", p.getPlaylistDir(" "));
        assertEquals("Music/ACME/Rock Pop/", p.getPlaylistDir("Rock/Pop"));
        // Each file is created after it is chosen, so the next call must step on: x.mp3, then x
        // (1).mp3, then x (2).mp3.
        for (String n : new String[]{"x.mp3", "x (1).mp3", "x (2).mp3"}) {
            File f = p.createUniqueFile("Music/ACME/U/", "x.mp3");
            assertEquals(n, f.getName());
            assertTrue(f.createNewFile());
        }

        // Extension case and a leading dot are ignored when choosing the mime type.
        String[][] tipos = {{"mp3", "audio/mpeg"}, {"M4A", "audio/mp4"}, {"aac", "audio/aac"},
                {"ogg", "audio/ogg"}, {"wav", "audio/x-wav"}, {".flac", "audio/flac"}};
        for (String[] t : tipos) {
            assertNotNull(salvar("S", t[0], ""));
            // The row just inserted has id rows.size(), so its mime type is the one this save
            // chose.
            assertEquals(t[1], Media.mime.get((long) Media.rows.size()));
        }
        // Unknown extension or empty source: nothing written, null reply.
        assertNull(salvar("S", "opus", ""));
        Files.write(origem.toPath(), new byte[0]);
        assertNull(salvar("S", "mp3", ""));
        // Only the six successful saves above added rows.
        assertEquals(6, Media.rows.size());
    }
}
