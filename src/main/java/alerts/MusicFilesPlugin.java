/*
 * Saves, moves, deletes and checks audio files in a per-playlist folder under the shared Music
 * directory, answering calls that arrive on a Flutter channel. handleMethodCall dispatches by
 * method name, and most calls go through runInBackground. That method queues the work on one
 * shared single-thread executor, so file operations run one at a time in arrival order, and then
 * posts the reply back to the UI thread. On API 29 and later, files go through MediaStore with a
 * relative path; on older versions they are written directly under external storage and announced
 * with MediaScannerConnection. Successful operations reply with a map holding uri, path and a
 * readability flag.
 */
package alerts;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class MusicFilesPlugin {
    /**
     * Shared instance; the static call helpers route all file work through it.
     */
    public static final MusicFilesPlugin instance = new MusicFilesPlugin();
    /**
     * A single worker thread means background operations never overlap, so one long copy delays
     * every call queued after it.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Keys are lower-case extensions, matching what getExtension produces. An extension missing
     * from this map makes copyMusicFile return null, so supporting a new format means adding an
     * entry here.
     */
    public static final Map<String, String> mimeTypes = MapsKt.mapOf(
        TuplesKt.to("mp3", "audio/mpeg"),
        TuplesKt.to("m4a", "audio/mp4"),
        TuplesKt.to("aac", "audio/aac"),
        TuplesKt.to("ogg", "audio/ogg"),
        TuplesKt.to("wav", "audio/x-wav"),
        TuplesKt.to("flac", "audio/flac")
    );

    public static final void replySuccess(MethodChannel.Result methodResult, Object value) {
        methodResult.success(value);
    }

    /**
     * A missing or null argument becomes the empty string, which the other methods treat as "not
     * given"; for example, an empty uri selects the path-based branch. A non-String argument
     * throws ClassCastException, which runAndReply turns into a null reply.
     */
    public static final String getStringArg(MethodCall methodCall, String key) {
        String value = methodCall.argument(key);
        return value == null ? "" : value;
    }

    /**
     * The source file comes from the origem argument. The result is null for unsupported or empty
     * input, or a result map on success.
     */
    public static final Object saveFromCall(Context context, MethodCall methodCall) {
        Intrinsics.checkNotNull(context);
        return instance.copyMusicFile(context, new File(getStringArg(methodCall, "origem")), getStringArg(methodCall, "nome"), getStringArg(methodCall, "ext"), getStringArg(methodCall, "pasta"));
    }

    public static final Object moveFromCall(Context context, MethodCall methodCall) {
        Intrinsics.checkNotNull(context);
        return instance.moveFileToMusic(context, getStringArg(methodCall, "uri"), getStringArg(methodCall, "path"), getStringArg(methodCall, "nome"), getStringArg(methodCall, "ext"), getStringArg(methodCall, "pasta"));
    }

    public static final Object deleteFromCall(Context context, MethodCall methodCall) {
        Intrinsics.checkNotNull(context);
        return Boolean.valueOf(instance.deleteFileOrUri(context, getStringArg(methodCall, "uri"), getStringArg(methodCall, "path")));
    }

    public static final Object existsFromCall(Context context, MethodCall methodCall) {
        Intrinsics.checkNotNull(context);
        return Boolean.valueOf(instance.fileExistsAt(context, getStringArg(methodCall, "uri"), getStringArg(methodCall, "path")));
    }

    /**
     * Returns at once; the action runs later on the shared executor, after any calls queued before
     * it.
     */
    public static final void runInBackground(MethodCall methodCall, Activity activity, MethodChannel.Result methodResult, Function0 action) {
        executor.execute(() -> {
            runAndReply(action, methodCall, activity, methodResult);
        });
    }

    // Runs the action off the UI thread and replies on the UI thread; failures reply null.
    public static final void runAndReply(Function0 action, MethodCall methodCall, Activity activity, MethodChannel.Result methodResult) {
        Object value;
        try {
            // Any Exception from the action, including IOExceptions rethrown through sneakyThrow,
            // is logged with the method name and replied as a null success. Dart therefore never
            // receives an error result, and null means failure of any kind.
            value = action.invoke();
        } catch (Exception e) {
            Log.w("PastaMusicas", methodCall.method + ": " + e);
            value = null;
        }
        final Object reply = value;
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                replySuccess(methodResult, reply);
            }
        });
    }

    /**
     * Lower-casing uses Locale.ROOT so the mimeTypes lookup does not depend on the device
     * language.
     */
    public final String getExtension(String ext) {
        String trimmed = StringsKt.trim(ext, '.');
        return trimmed.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the base folder for a playlist value that StringsKt.isBlank accepts, and otherwise a
     * sanitized subfolder. The result always ends with a slash, the form used both as a MediaStore
     * relative_path and as a directory for createUniqueFile. For example, the playlist "Rock/Pop"
     * has its slash replaced by a space and becomes the subfolder "Rock Pop/".
     */
    public final String getPlaylistDir(String playlist) {
        String dir = Environment.DIRECTORY_MUSIC + "/ACME/";
        return StringsKt.isBlank(playlist) ? dir : dir + sanitizeName(playlist, "Playlist") + "/";
    }

    /**
     * API 29 is the first level where MediaStore relative paths and is_pending are used here;
     * below it, the legacy direct-file branches run.
     */
    public final boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * A file counts as readable only if it opens and yields at least one byte. An empty path, an
     * empty file, or any I/O error gives false.
     */
    public final boolean isReadableFile(String path) {
        try {
            if (path.length() <= 0) {
                return false;
            }
            FileInputStream fileInputStream = new FileInputStream(path);
            Throwable error = null;
            try {
                return fileInputStream.read() >= 0;
            } catch (Throwable t) {
                error = t;
                throw t;
            } finally {
                CloseableKt.closeFinally(fileInputStream, error);
            }
        } catch (Exception e) {
            return false;
        }
    }

    public final Map<String, Object> buildResultMap(String uri, String path) {
        // legivel is checked against path only. For MediaStore results the path comes from the
        // _data column, and it is false when that column was empty.
        return MapsKt.mapOf(TuplesKt.to("uri", uri), TuplesKt.to("path", path), TuplesKt.to("legivel", Boolean.valueOf(isReadableFile(path))));
    }

    /**
     * Replaces path separators, wildcard and quote characters, #, % and control characters with
     * spaces, then collapses every whitespace run to a single space. If later processing leaves an
     * empty string, fallback is returned instead.
     */
    public final String sanitizeName(String name, String fallback) {
        String cleaned = new Regex("[\\\\/:*?\"<>|#%\\p{Cntrl}]").replace(name, " ");
        String result = StringsKt.trim(StringsKt.take(StringsKt.trim(StringsKt.trim(new Regex("\\s+").replace(cleaned, " ")).toString(), '.'), 80)).toString();
        return result.length() == 0 ? fallback : result;
    }

    /**
     * The name part falls back to "Musica" when sanitizing leaves nothing; the extension part
     * always passes through getExtension, so it is lower-cased.
     */
    public final String buildFileName(String nome, String ext) {
        return sanitizeName(nome, "Musica") + "." + getExtension(ext);
    }

    /**
     * Creates the folder under the external storage root if it is missing, and fails with
     * IOException if it cannot be created. When the name is taken, candidates with a counter in
     * parentheses, starting at 1, are tried until one does not exist. Only the folder is created
     * here, not the returned file.
     */
    public final File createUniqueFile(String dir, String name) {
        try {
            File folder = new File(Environment.getExternalStorageDirectory(), dir);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("nao criou " + folder);
            }
            File target = new File(folder, name);
            int i = 1;
            while (target.exists()) {
                target = new File(folder, StringsKt.substringBeforeLast(name, '.', name) + " (" + i + ")." + StringsKt.substringAfterLast(name, '.', name));
                i++;
            }
            return target;
        } catch (Throwable t) {
            // sneakyThrow lets the checked IOException leave without a throws clause; runAndReply
            // catches it.
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads the _data column of the first row. It returns "" when the provider gives no cursor, no
     * row or a null value. The cursor is closed whether or not reading throws.
     */
    public final String getPathFromUri(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
        if (cursor != null) {
            Throwable error = null;
            String path;
            try {
                path = cursor.moveToFirst() ? cursor.getString(0) : null;
            } catch (Throwable t) {
                error = t;
                throw t;
            } finally {
                CloseableKt.closeFinally(cursor, error);
            }
            if (path != null) {
                return path;
            }
        }
        return "";
    }

    /**
     * Inserts a pending MediaStore row under the playlist folder, streams the source into it,
     * checks the byte count and then publishes the row. If any step after the insert fails, the
     * row is deleted and the exception is rethrown, so no half-written entry is left visible.
     */
    public final Map<String, Object> copyViaMediaStore(Context context, File file, String name, String ext, String folder, String mimeType) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            Uri contentUri = MediaStore.Audio.Media.getContentUri("external_primary");
            ContentValues contentValues = new ContentValues();
            contentValues.put("_display_name", buildFileName(name, ext));
            contentValues.put("mime_type", mimeType);
            contentValues.put("relative_path", getPlaylistDir(folder));
            // While is_pending is 1, the new item is hidden from other apps until the copy
            // finishes.
            contentValues.put("is_pending", Integer.valueOf(1));
            Uri itemUri = contentResolver.insert(contentUri, contentValues);
            if (itemUri == null) {
                throw new IOException("insert nulo");
            }
            try {
                long copied;
                Throwable outputError = null;
                OutputStream outputStream = contentResolver.openOutputStream(itemUri);
                Intrinsics.checkNotNull(outputStream);
                try {
                    Throwable inputError = null;
                    FileInputStream fileInputStream = new FileInputStream(file);
                    try {
                        copied = ByteStreamsKt.copyTo(fileInputStream, outputStream, 8192);
                    } catch (Throwable t) {
                        inputError = t;
                        throw t;
                    } finally {
                        CloseableKt.closeFinally(fileInputStream, inputError);
                    }
                } catch (Throwable t) {
                    outputError = t;
                    throw t;
                } finally {
                    CloseableKt.closeFinally(outputStream, outputError);
                }
                // For example, if the source is 4,000,000 bytes but only 3,999,000 were copied,
                // this throws, and the catch below removes the inserted row.
                if (copied != file.length()) {
                    throw new IOException("copia incompleta: " + copied + " de " + file.length());
                }
                ContentValues publishValues = new ContentValues();
                // Clearing is_pending publishes the finished item.
                publishValues.put("is_pending", 0);
                contentResolver.update(itemUri, publishValues, null, null);
                return buildResultMap(itemUri.toString(), getPathFromUri(context, itemUri));
            } catch (Exception e) {
                try {
                    // A failure to delete is ignored so that the original exception is the one
                    // that propagates.
                    contentResolver.delete(itemUri, null, null);
                } catch (Exception ignored) {
                }
                throw e;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Writes to a sibling ".parte" file and renames it only after the sizes match, so the final
     * name never holds a partial copy. On any failure the part file is deleted. The scan
     * afterwards lets the media library index the new file. The reply's uri is empty on this path.
     */
    public final Map<String, Object> copyToLegacyStorage(Context context, File file, String name, String ext, String folder) {
        try {
            File target = createUniqueFile(getPlaylistDir(folder), buildFileName(name, ext));
            File partFile = new File(target.getPath() + ".parte");
            try {
                FilesKt.copyTo(file, partFile, true, 8192);
                if (partFile.length() != file.length() || !partFile.renameTo(target)) {
                    throw new IOException("copia incompleta");
                }
            } catch (Exception e) {
                partFile.delete();
                throw e;
            }
            MediaScannerConnection.scanFile(context, new String[]{target.getPath()}, null, null);
            return buildResultMap("", target.getPath());
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns null when the extension has no mapped MIME type or when file.length() is 0, which
     * covers both empty and nonexistent sources. For example, the extension "opus" is not in the
     * map, so the result is null and nothing is written.
     */
    public final Map<String, Object> copyMusicFile(Context context, File file, String name, String ext, String folder) {
        String mimeType = mimeTypes.get(getExtension(ext));
        if (mimeType != null && file.length() > 0) {
            if (isScopedStorage()) {
                return copyViaMediaStore(context, file, name, ext, folder, mimeType);
            }
            return copyToLegacyStorage(context, file, name, ext, folder);
        }
        return null;
    }

    /**
     * With a uri, deletion goes through the content resolver and counts as success when at least
     * one row was removed. Without a uri, the file is deleted by path and then rescanned so the
     * media library drops it. Both branches then try to remove the playlist folder if it is now
     * empty.
     */
    public final boolean deleteFileOrUri(Context context, String uri, String path) {
        boolean deleted;
        if (uri.length() > 0) {
            if (context.getContentResolver().delete(Uri.parse(uri), null, null) > 0) {
                deleted = true;
            } else {
                deleted = false;
            }
        } else {
            deleted = new File(path).delete();
        }
        if (uri.length() == 0) {
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        }
        // This uses path even in the uri branch. An empty path has no parent, so nothing happens
        // then.
        deleteEmptyFolder(path);
        return deleted;
    }

    /**
     * Without a uri, this falls back to isReadableFile(path). With a uri, the item exists when a
     * read descriptor opens and its stat size is not 0; any exception gives false.
     */
    public final boolean fileExistsAt(Context context, String uri, String path) {
        boolean exists = false;
        if (uri.length() == 0) {
            return isReadableFile(path);
        }
        try {
            ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(Uri.parse(uri), "r");
            if (descriptor == null) {
                return false;
            }
            Throwable error = null;
            try {
                if (descriptor.getStatSize() != 0) {
                    exists = true;
                }
            } catch (Throwable t) {
                error = t;
                throw t;
            } finally {
                CloseableKt.closeFinally(descriptor, error);
            }
            return exists;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Removes the parent folder only when the grandparent is named ACME, meaning the file sat in a
     * playlist subfolder. A file directly in the base folder has a different grandparent and is
     * skipped. File.delete on a folder succeeds only when the folder is empty, so folders that
     * still hold files stay, and all errors are ignored.
     */
    public final void deleteEmptyFolder(String path) {
        try {
            File parentFile = new File(path).getParentFile();
            if (parentFile != null) {
                File grandParent = parentFile.getParentFile();
                if ("ACME".equals(grandParent != null ? grandParent.getName() : null)) {
                    parentFile.delete();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * With scoped storage, the existing MediaStore row is renamed and relocated in place by
     * updating its display name and relative path; if no row is updated, the result is null.
     * Otherwise the file is renamed into a fresh unique target, and a failed renameTo also gives
     * null. Both the old and new paths are scanned so the library drops the old entry and adds the
     * new one.
     */
    public final Map<String, Object> moveFileToMusic(Context context, String uri, String path, String name, String ext, String folder) {
        if (isScopedStorage()) {
            Uri itemUri = Uri.parse(uri);
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put("_display_name", buildFileName(name, ext));
            contentValues.put("relative_path", getPlaylistDir(folder));
            if (contentResolver.update(itemUri, contentValues, null, null) <= 0) {
                return null;
            }
            // The folder the item left may now be empty.
            deleteEmptyFolder(path);
            return buildResultMap(uri, getPathFromUri(context, itemUri));
        }
        File file = new File(path);
        File target = createUniqueFile(getPlaylistDir(folder), buildFileName(name, ext));
        if (!file.renameTo(target)) {
            return null;
        }
        MediaScannerConnection.scanFile(context, new String[]{file.getPath(), target.getPath()}, null, null);
        deleteEmptyFolder(path);
        return buildResultMap("", target.getPath());
    }

    /**
     * File work uses the application context; the activity is kept only so handleMethodCall can
     * post replies to the UI thread.
     */
    public final void setupChannel(FlutterEngine engine, Activity activity) {
        Intrinsics.checkNotNullParameter(engine, "engine");
        Intrinsics.checkNotNullParameter(activity, "activity");
        Context applicationContext = activity.getApplicationContext();
        new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "ervox/pasta_musicas").setMethodCallHandler((MethodCall methodCall, MethodChannel.Result methodResult) -> {
            handleMethodCall(applicationContext, activity, methodCall, methodResult);
        });
    }

    /**
     * Only precisaPermissao is answered synchronously: it replies true only below API 29, where
     * the direct-file branches run. A null or unknown method name gets notImplemented.
     */
    public static final void handleMethodCall(Context context, Activity activity, MethodCall methodCall, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(methodCall, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        String method = methodCall.method;
        if (method != null) {
            switch (method) {
                case "mover":
                    runInBackground(methodCall, activity, result, () -> {
                        return moveFromCall(context, methodCall);
                    });
                    return;
                case "precisaPermissao":
                    result.success(Boolean.valueOf(!instance.isScopedStorage()));
                    return;
                case "salvar":
                    runInBackground(methodCall, activity, result, () -> {
                        return saveFromCall(context, methodCall);
                    });
                    return;
                case "existe":
                    runInBackground(methodCall, activity, result, () -> {
                        return existsFromCall(context, methodCall);
                    });
                    return;
                case "apagar":
                    runInBackground(methodCall, activity, result, () -> {
                        return deleteFromCall(context, methodCall);
                    });
                    return;
            }
        }
        result.notImplemented();
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as an unchecked type, so the compiler accepts the cast.
        // Declaring RuntimeException as the return type lets callers write "throw sneakyThrow(t)"
        // so that control flow visibly ends there.
        throw (T) thrown;
    }
}
