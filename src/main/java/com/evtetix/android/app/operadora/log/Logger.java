/*
 * Static logging front end. Each level method appends the throwable's stack trace to the message,
 * then asks isLoggable, which compares the level with a minimum read once from ConfigConstants or
 * the user's setting. If the level passes, the text goes to writeLog, which appends it to a text
 * file on external storage in debug builds and queues it for upload through QueueDao and
 * SyncManager. The static flag writingFile drops any writeLog call that arrives while another is
 * still running.
 */
package com.evtetix.android.app.operadora.log;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.evtetix.android.app.operadora.config.ConfigConstants;
import com.evtetix.android.app.operadora.calllog.QueueDao;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.sync.SyncManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.Date;

public class Logger {
    /**
     * Cached by isDebugBuild; null means the version has not been checked yet.
     */
    private static Boolean debugBuild;
    private static LogLevel minLevel = null;
    /**
     * Set for the length of one writeLog call; a call that finds it set returns without writing
     * anything.
     */
    private static boolean writingFile = false;

    public static void debug (Context context, String message) {
        debug(context, message, null);
    }

    public static void debug (Context context, String message, Throwable ex) {
        // With no throwable the trace is empty, so the message "x" becomes "x" plus CRLF. Every
        // entry therefore ends in CRLF, which keeps entries apart in the appended file.
        message += "\r\n" + stackTraceOf(ex);
        if (isLoggable(context, LogLevel.DEBUG)) {
            writeLog(context, LogLevel.DEBUG, message);
            // Unlike error and info, debug reaches logcat only when the level passes isLoggable.
            Log.d("OPERADORADDD", message);
        }
    }
    public static void error(Context context, String message) {
        error(context, message, null);
    }

    public static void error(Context context, String message, Throwable ex) {
        message += "\r\n" + stackTraceOf(ex);
        if (Logger.isLoggable(context, LogLevel.ERROR)) {
            Logger.writeLog(context, LogLevel.ERROR, message);
        }
        // Logcat gets every error, even when the level filter keeps it out of the file and the
        // queue.
        Log.e("OPERADORADDD", message);
    }

    public static void error(Context context, Throwable ex) {
        // The throwable must be non-null here, since its toString supplies the message.
        error(context, ex.toString(), ex);
    }

    /**
     * Renders the full printed trace as one string, or an empty string for null; bare LF line ends
     * become CRLF.
     */
    public static String stackTraceOf(Throwable ex) {
        String result = "";

        if (ex != null) {
            final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            final PrintStream printStream = new PrintStream(outStream);
            ex.printStackTrace(printStream);
            result = new String(outStream.toString());
            result = result.replaceAll("\n", "\r\n");
        }

        return result;

    }

    public static void info(Context context, String message) {
        info(context, message, null);
    }

    public static void info(Context context, String message, Throwable ex) {
        message += "\r\n" + stackTraceOf(ex);
        if (isLoggable(context, LogLevel.INFO)) {
            writeLog(context, LogLevel.INFO, message);
        }
        Log.i("OPERADORADDD", message);
    }

    public static boolean isDebugBuild(Context context) {
        if (debugBuild == null) {
            try {
                // A version name ending in "debug" marks a debug build. The answer is cached, so
                // it is worked out once per process, and a package that cannot be found counts as
                // a release build.
                String versionName = context.getPackageManager().getPackageInfo("com.evtetix.android.app.operadora",0).versionName;
                debugBuild = versionName.endsWith("debug");
            } catch (PackageManager.NameNotFoundException e) {
                debugBuild = false;
            }
        }
        return debugBuild;
    }

    public static boolean isLoggable(Context context, LogLevel logLevel) {
        if (minLevel == null) {
            initMinLevel(context);
        }
        // A debug build logs every level. Otherwise, with minimum WARNING, INFO (ordinal 2) is
        // below WARNING (3) and rejected, while ERROR (4) passes; minimum NONE (5) rejects every
        // level.
        return logLevel.ordinal() >= minLevel.ordinal() || isDebugBuild(context);
    }

    private static void writeLog(Context context, LogLevel logLevel, String message) {
        if (!writingFile) {
            writingFile = true;

            if (isDebugBuild(context)) {
                try {
                    // Runs only in debug builds. Each entry is appended after the current date,
                    // and any I/O failure is swallowed.
                    File sdCard = Environment.getExternalStorageDirectory();
                    File file = new File (sdCard, "operadoraddd-debug.txt");
                    FileWriter writer = new FileWriter(file, true);
                    writer.write(new Date() + " - " + message);
                    writer.close();
                }
                catch(Exception e) {}
            }

            // Errors are always queued for upload; lower levels only when remote debugging is
            // enabled in AppSettings. Each queued entry also schedules a sync, passing 60 * 60 and
            // the tag "debugger".
            if (logLevel.ordinal() >= LogLevel.ERROR.ordinal() || AppSettings.getInstance(context).isDebugEnabled()) {	// error, or remote debug enabled
                QueueDao queue = QueueDao.getInstance(context);

                queue.enqueueLogEntry(new Date().getTime(), logLevel.name(), message);
                SyncManager.scheduleSync(context, 60 * 60, "debugger");
            }

            writingFile = false;
        }
    }

    /**
     * NONE in ConfigConstants means no build-time level, so the user's stored name is parsed with
     * valueOf, which throws IllegalArgumentException for a name that matches no constant.
     */
    public static void initMinLevel(Context context) {
        if (ConfigConstants.logLevel.ordinal() == LogLevel.NONE.ordinal()) {
            setMinLevel(LogLevel.valueOf(AppSettings.getInstance(context).getLogLevel()));
        }
        else {
            setMinLevel(ConfigConstants.logLevel);
        }
    }

    /**
     * isLoggable initialises only while the level is null, so a value set here stays in force
     * until it is set again.
     */
    public static void setMinLevel(LogLevel minLevel) {
        Logger.minLevel = minLevel;
    }


}
