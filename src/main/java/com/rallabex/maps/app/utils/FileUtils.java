/*
 * Chooses a writable storage directory, creates folders and lists the files in a directory by
 * extension. findWritableStorageDirectory tries the shared external storage root first, then
 * app-specific external storage, then internal files. It returns null only when neither of the
 * last two is writable. findFiles supplies the log file list that CustomLogger.cleanOldFiles
 * walks.
 */
package com.rallabex.maps.app.utils;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FilenameFilter;

public class FileUtils {
    public static File findWritableStorageDirectory(Context context) {
        return findWritableStorageDirectory(context, null);
    }

    public static File findWritableStorageDirectory(@NonNull Context context, String appCustomFolder) {
        File dataDir = null;
        File sdCardDir;
        String state = Environment.getExternalStorageState();
        // With storage mounted read-write, the root or a subfolder of it is returned without
        // creating the subfolder or checking that it is writable; ensureFolderExists can create
        // it.
        if (Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            sdCardDir = Environment.getExternalStorageDirectory();
            if (appCustomFolder != null) {
                dataDir = new File(sdCardDir, appCustomFolder);
            } else {
                dataDir = sdCardDir;
            }
        } else {
            // Otherwise the app-specific external directory is used if present and writable, then
            // the internal files directory if writable, and null if neither qualifies.
            dataDir = context.getExternalFilesDir(null);
            if (dataDir == null || !dataDir.canWrite()) {
                dataDir = context.getFilesDir();
                if (dataDir != null && dataDir.canWrite()) {
                    return dataDir;
                } else {
                    return null;
                }
            } else {
                return dataDir;
            }
        }
        return dataDir;
    }

    public static boolean ensureFolderExists(String path) {
        return ensureFolderExists(new File(path));
    }

    public static boolean ensureFolderExists(File file) {
        // Returns true when the path already exists or when mkdirs created it together with every
        // missing parent.
        return file.exists() || file.mkdirs();
    }

    /**
     * Finds all file names in the directory of filePath which ends with extension
     *
     * @param filePath  must be the directory path(not including any file name).
     * @param extension eg: ".log"
     * @return array of file names with the given extension in a directory filePath
     */
    public static String[] findFiles(final String filePath, final String extension) {
        File downloadDirectory = new File(filePath + File.separator);
        // mkdir creates only the last path level and its result is ignored; a directory that
        // already exists is left as it is.
        downloadDirectory.mkdir();
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String name) {
                return name.endsWith(extension);
            }
        };
        // File.list returns null rather than an empty array when the path is not a directory that
        // can be read.
        return downloadDirectory.list(filter);
    }
}
