/*
 * Stand-in for the maker's separate common library (com.selvalio.ucommon): the SDK's log files, one per
 * open, under <app cache dir>/ulive/log.
 */
package com.selvalio.ucommon.xlog;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public final class LoggerManager {

    private static Writer writer;

    public static synchronized void open(Context context, String prefix, String key) {
        if (writer != null) {
            return;
        }
        File dir = new File(getCacheLogPath(context));
        dir.mkdirs();
        try {
            writer = new FileWriter(new File(dir, prefix + "ulive_" + System.currentTimeMillis() + ".log"), true);
        } catch (IOException e) {
            android.util.Log.e("LoggerManager", "open log file failed: " + e);
        }
    }

    public static synchronized void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
            }
            writer = null;
        }
    }

    public static String getCacheLogPath(Context context) {
        return new File(context.getCacheDir(), "ulive/log").getAbsolutePath();
    }

    public static File[] listCacheLogFiles(Context context) {
        File[] files = new File(getCacheLogPath(context)).listFiles();
        return files == null ? new File[0] : files;
    }

    static synchronized void write(String level, String tag, String msg) {
        if (writer != null) {
            try {
                writer.write(System.currentTimeMillis() + " " + level + "/" + tag + ": " + msg + "\n");
                writer.flush();
            } catch (IOException ignored) {
            }
        }
    }
}
