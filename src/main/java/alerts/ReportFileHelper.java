/*
 * Opens a PDF report in an external viewer and copies reports into Downloads. openPdf shares the
 * file through a FileProvider whose authority is the package name plus ".atualizacao", so a
 * provider with that authority has to be declared for the app. savePdfToDownloads uses MediaStore
 * Downloads on API 29 and later, and the app-specific external Downloads folder before that. Both
 * methods report failure as false or null and never throw.
 */
package alerts;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

public final class ReportFileHelper {
    public static final ReportFileHelper instance = new ReportFileHelper();

    /**
     * Returns false when path is not a regular file, when no installed app can view PDFs, or when
     * any step throws.
     */
    public final boolean openPdf(Context ctx, String path) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(path, "path");
        try {
            File file = new File(path);
            if (!file.isFile()) {
                return false;
            }
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".atualizacao", file);
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(uri, "application/pdf");
            // FLAG_ACTIVITY_NEW_TASK is needed because ctx need not be an Activity, and
            // FLAG_GRANT_READ_URI_PERMISSION lets the viewer read the content uri.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (intent.resolveActivity(ctx.getPackageManager()) == null) {
                return false;
            }
            Intent createChooser = Intent.createChooser(intent, "Abrir relat\u00f3rio");
            // The same flags are set on the chooser so the read grant carries through to the
            // chosen app.
            createChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(createChooser);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final String savePdfToDownloads(Context ctx, String path, String nome) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(nome, "nome");
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        // Every character outside ASCII letters, digits, dot, underscore and hyphen becomes an
        // underscore; for example, "Relatório 1.pdf" becomes "Relat_rio_1.pdf". No .pdf extension
        // is added if nome lacks one.
        String fileName = new Regex("[^A-Za-z0-9._-]").replace(nome, "_");
        if (fileName.length() == 0) {
            fileName = "relatorio.pdf";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver contentResolver = ctx.getContentResolver();
            Uri uri = null;
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("_display_name", fileName);
                contentValues.put("mime_type", "application/pdf");
                // The entry stays hidden while pending; is_pending is cleared only after the copy
                // succeeds.
                contentValues.put("is_pending", 1);
                uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                if (uri == null) {
                    return null;
                }
                Throwable outputError = null;
                OutputStream openOutputStream = contentResolver.openOutputStream(uri);
                if (openOutputStream != null) {
                    try {
                        Throwable inputError = null;
                        FileInputStream fileInputStream = new FileInputStream(file);
                        try {
                            ByteStreamsKt.copyTo(fileInputStream, openOutputStream, 8192);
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
                        CloseableKt.closeFinally(openOutputStream, outputError);
                    }
                    contentValues.clear();
                    contentValues.put("is_pending", 0);
                    contentResolver.update(uri, contentValues, null, null);
                    // This is a display label made from the chosen name, not a filesystem path.
                    return "Downloads/" + fileName;
                } else {
                    // Thrown so that the catch below deletes the row that was already inserted.
                    throw new IllegalStateException("sem saida");
                }
            } catch (Exception e) {
                // Removes the pending row on any failure, so no empty entry is left in Downloads.
                if (uri != null) {
                    try {
                        contentResolver.delete(uri, null, null);
                    } catch (Exception ignored) {
                    }
                }
                return null;
            }
        } else {
            try {
                // Before API 29 the copy goes to the app-specific external Downloads folder, and
                // the absolute path is returned. The result is null when external storage is
                // unavailable or the copy throws.
                File externalFilesDir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (externalFilesDir == null) {
                    return null;
                }
                externalFilesDir.mkdirs();
                File target = new File(externalFilesDir, fileName);
                FilesKt.copyTo(file, target, true, 8192);
                return target.getAbsolutePath();
            } catch (Exception e) {
                return null;
            }
        }
    }
}
