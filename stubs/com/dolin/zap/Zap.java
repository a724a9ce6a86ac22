/*
 * Stand-in for the com.dolin.zap logging library (not on any registry): logcat output and a log file a day
 * under the app's external files "dolin/zap"; older days are gzipped, overdue ones deleted.
 */
package com.dolin.zap;

import android.app.Application;
import android.util.Log;

import com.dolin.zap.entity.Config;
import com.dolin.zap.entity.Level;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

public class Zap {

    private static Config config = new Config.Builder().create();
    private static File dir;

    public static synchronized void initialize(Application application, Config zapConfig) {
        config = zapConfig;
        dir = application.getExternalFilesDir("dolin/zap");
        File[] files = dir == null ? null : dir.listFiles();
        String today = today();
        long overdue = System.currentTimeMillis() - config.overdueDay * 24L * 3600 * 1000;
        for (int i = 0; files != null && i < files.length; i++) {
            File file = files[i];
            if (file.lastModified() < overdue) {
                file.delete();
            } else if (config.compressEnable && file.getName().endsWith(".log") && !file.getName().startsWith(today)) {
                gzip(file);
            }
        }
    }

    public static void d(String tag, Object msg) {
        log(Level.DEBUG, tag, msg);
    }

    public static void i(String tag, Object msg) {
        log(Level.INFO, tag, msg);
    }

    public static void e(String tag, Object msg) {
        log(Level.ERROR, tag, msg);
    }

    private static synchronized void log(Level level, String tag, Object msg) {
        String text = String.valueOf(msg);
        if (level.priority >= config.logcatLevel.priority) {
            Log.println(level.priority, tag, text);
        }
        if (!config.recordEnable || dir == null || level.priority < config.recordLevel.priority) {
            return;
        }
        File file = new File(dir, today() + ".log");
        if (file.length() > config.fileSizeLimitDay * 1024L * 1024L) {
            return;
        }
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + level + "/" + tag + ": " + text + "\n");
        } catch (IOException e) {
            Log.e("Zap", "write " + file + ": " + e.getMessage());
        }
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private static void gzip(File file) {
        File gz = new File(file.getPath() + ".gz");
        try (InputStream in = new FileInputStream(file); OutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.e("Zap", "compress " + file + ": " + e.getMessage());
            return;
        }
        file.delete();
    }
}
