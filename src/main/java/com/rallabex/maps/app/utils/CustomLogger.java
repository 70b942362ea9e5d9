/*
 * Appends timestamped lines to one log file per day and deletes daily files that fall before a
 * three-day cutoff. log names the file from today's date in the yyyy-MM-dd pattern, so all writes
 * on one day share a file and the next day starts a new one. cleanOldFiles lists the .log files in
 * the same directory and reads each file's date back from its name with that same pattern. Both
 * use getLogDir, which prefers app-specific external storage and falls back to internal files.
 */
package com.rallabex.maps.app.utils;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CustomLogger {

    private static final String LOG_FILE_NAME_FORMAT = "yyyy-MM-dd";
    private static final String sTimeFormat = "yyyy-MM-dd' 'HH:mm:ss.SSS' '";
    /**
     * The quoted trailing space separates the timestamp from the tag, so a line reads date, space,
     * time, space, then tag:message.
     */
    private static final SimpleDateFormat stf = new SimpleDateFormat(sTimeFormat, Locale.US);
    public static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat(LOG_FILE_NAME_FORMAT, Locale.US);
    public static final String LOG_EXTENSION = ".log";

    public static void log(Context context, String logTag, String msg) {
        File filesDir = context.getFilesDir();
        // Only the internal files directory is checked here, while the file itself is written
        // under getLogDir, which may be external storage.
        if (filesDir != null) {
            String dir = getLogDir(context);
            String currentFileName = findCurrentFileName();
            BufferedWriter bos;
            try {
                // Opens in append mode so earlier lines of the day are kept; FileWriter creates
                // the file on the first write of the day.
                bos = new BufferedWriter(new FileWriter(dir + "/" + currentFileName + LOG_EXTENSION, true));
                bos.append(stf.format(new Date())).append(logTag).append(":").append(msg).append("\n");
                bos.flush();
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String findCurrentFileName() {
        return FILE_DATE_FORMAT.format(new Date());
    }

    public static void cleanOldFiles(Context context) {
        String filePath = getLogDir(context);
        String[] logFiles = FileUtils.findFiles(filePath, LOG_EXTENSION);
        for (String logFile : logFiles) {
            try {
                // A name that does not begin with a date in the file pattern throws ParseException
                // and is left in place.
                if (isOld(logFile)){
                    File file = new File(filePath + File.separator + logFile);
                    file.delete();
                }
            } catch (ParseException ignore) {}
        }
    }

    /**
     * parse reads only the leading date and ignores the .log suffix. Files dated today or the two
     * days before stay after the midnight cutoff and are kept; earlier ones fall before it and are
     * deleted.
     */
    private static boolean isOld(String logFile) throws ParseException {
        Date fileDate = FILE_DATE_FORMAT.parse(logFile);
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // HOUR_OF_DAY puts the cutoff at midnight whatever the time of the run.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, -3);
        Date threeDaysAgo = cal.getTime();
        return fileDate.before(threeDaysAgo);
    }

    public static String getLogDir(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable, and internal
        // storage is used in that case.
        return context.getExternalFilesDir(null) != null ? context.getExternalFilesDir(null).getAbsolutePath() : context.getFilesDir().getAbsolutePath();
    }
}
