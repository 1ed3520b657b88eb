/*
 * Writes the stack trace of an uncaught exception to a timestamped text file in a crash_log folder
 * on external storage. It then passes the exception to whichever default handler was installed
 * when this object was constructed. createCreashLogFile returns null when storage is not mounted,
 * and then nothing is written. Any failure while creating the file is swallowed so the previous
 * handler still runs.
 */
package com.baidu.android.imbclient;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    /**
     * Captures the default current at construction. BClientApplication constructs this just before
     * installing it, so the captured handler is whatever default preceded it.
     */
    public DefaultExceptionHandler() {
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        try {
            File logFile = createCreashLogFile();
            if (logFile != null && logFile.exists()) {
                writeLog(logFile, ex);
            }
        } catch (Exception e) {
        }
        // Delegation runs even when logging failed, keeping the previous handler's crash behavior.
        mDefaultHandler.uncaughtException(thread, ex);
    }

    /**
     * 把崩溃堆栈信息写入文件<br/>
     */
    private void writeLog(File txtFile, Throwable ex) {
        FileOutputStream fos = null;
        PrintStream ps = null;
        try {
            fos = new FileOutputStream(txtFile);
            ps = new PrintStream(fos);
            ex.printStackTrace(ps);
        } catch (Exception e1) {
            Log.e("DefaultExceptionHandler", "writeLog", e1);
        } finally {
            // PrintStream is closed first and closes the wrapped stream as well, so the following
            // close on fos finds it already closed.
            closeQuietly(ps);
            closeQuietly(fos);
        }

    }

    private void closeQuietly(OutputStream os) {
        try {
            if (os != null)
                os.close();
        } catch (IOException e) {
            Log.e("DefaultExceptionHandler", "closeQuietly", e);
        }
    }

    /**
     * 创建崩溃日志文件<br/>
     */
    public static File createCreashLogFile() throws IOException {
        if (!isExternalStorageAvaliable()) {
            return null;
        }
        File logDir = new File(Environment.getExternalStorageDirectory()
                + "/baidu/imsdk/crash_log");
        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        File logFile = new File(logDir, createCrashLogFileName());
        // Names have one-second resolution (pattern yyyyMMdd_HHmmss), so a second crash within the
        // same second deletes and replaces the earlier file.
        if (logFile.exists()) {
            logFile.delete();
        }
        logFile.createNewFile();
        return logFile;
    }

    /**
     * 外部存储是否可用<br/>
     */
    public static boolean isExternalStorageAvaliable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    private static String createCrashLogFileName() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault());
        return "CrashLog_" + format.format(new Date()) + ".txt";
    }

}
