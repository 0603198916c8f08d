/*
 * Writes base64 content to randomly named files under the cache "files" directory and shares them
 * as content URIs under the authority package name + ".shareProvider". A static map, guarded by
 * _FilesLock, links each issued URI to the caller's file name, and query reports that name as the
 * display name. deleteAllFiles removes the files issued so far after a 10 s delay, and drops a map
 * entry only when its file is deleted.
 */
package uy.com.zalrolio.icbanking;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ShareProvider extends FileProvider {
    /**
     * URI to the original file name given by the caller. query returns this as DISPLAY_NAME.
     */
    private static final HashMap<Uri, String> _Files = new HashMap<>();
    private static final Object _FilesLock = new Object();
    private static final Random _Random = new Random();

    /**
     * At most one deletion is pending. Each call to deleteAllFiles cancels the one before it.
     */
    private static Timer _DeleteFilesTimer;

    public static Uri getUriForFile(Context context, String fileNameFull, String fileDataBase64) throws IOException {
        File filesCacheDir = new File(context.getCacheDir(), "files");
        filesCacheDir.mkdirs();

        String extension;

        // Examples: "report.pdf" gives ".pdf", while "notes" and ".hidden" (dot at index 0) give
        // ".tmp".
        int dotPosition = fileNameFull.lastIndexOf(".");
        if (dotPosition > 0) {
            extension = fileNameFull.substring(dotPosition);
        }
        else {
            extension = ".tmp";
        }

        // The name is a random int plus the extension, and it can be negative, for example
        // "-42.pdf".
        File file = new File(filesCacheDir, _Random.nextInt() + extension);
        file.deleteOnExit();

        // Skip a data URI prefix such as "data:...;base64," if present
        int base64Position = fileDataBase64.indexOf("base64,");
        // Example: in "abc;base64,XYZ", indexOf returns 4, so the header is 4 + 7 = 11 and
        // decoding starts at "X". With no marker, the whole string is decoded.
        int base64Header = base64Position != -1 ? base64Position + "base64,".length() : 0;

        // The offset was found in chars but is applied to bytes. The two match while the prefix is
        // ASCII.
        byte[] fileDataBase64Bytes = fileDataBase64.getBytes();
        byte[] fileDataBytes = Base64.decode(fileDataBase64Bytes, base64Header, fileDataBase64Bytes.length - base64Header, Base64.DEFAULT);

        FileOutputStream fileOutputStream = new FileOutputStream(file, false);
        fileOutputStream.write(fileDataBytes);
        fileOutputStream.flush();
        fileOutputStream.close();

        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".shareProvider", file);

        synchronized(_FilesLock) {
            _Files.put(uri, fileNameFull);
        }

        return uri;
    }

    public static void deleteAllFiles(final Context context) {
        if (_DeleteFilesTimer != null) {
            _DeleteFilesTimer.cancel();
            _DeleteFilesTimer = null;
        }

        final ArrayList<Uri> filesToDelete;

        synchronized(_FilesLock) {
            // A snapshot taken now, so files issued during the 10 s wait are not deleted by this
            // run.
            filesToDelete = new ArrayList<Uri>(_Files.keySet());
        }

        final Timer deleteFilesTimer = new Timer();
        _DeleteFilesTimer = deleteFilesTimer;
        _DeleteFilesTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Ends this task's own timer thread. The field is left to deleteAllFiles, which
                // may already hold a newer timer.
                deleteFilesTimer.cancel();

                File filesCacheDir = new File(context.getCacheDir(), "files");

                if (!filesCacheDir.isDirectory()) {
                    return;
                }

                for (Uri uri : filesToDelete) {
                    String fileName = uri.toString();
                    // This relies on the URI's last path segment being the cache file name.
                    fileName = fileName.substring(fileName.lastIndexOf("/") + 1);

                    File file = new File(filesCacheDir, fileName);

                    // A file that fails to delete stays in the map, so query still names it and a
                    // later call retries it.
                    if (file.delete()) {
                        synchronized (_FilesLock) {
                            _Files.remove(uri);
                        }
                    }
                }
            }
        }, 10000);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // One row with the stored name and a null size. A URI not in the map gets a null name.
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, 1);

        synchronized(_FilesLock) {
            cursor.addRow(new Object[] { _Files.get(uri), null });
        }

        return new LegacyCompatCursorWrapper(cursor, getType(uri));
    }
}
