/*
 * Static helpers used across the app. init stores the application context that saveResponse needs,
 * refreshes LANGUAGE and initialises SP, so it must run before SP is read; the other helpers need
 * no prior setup.
 */
package com.zalvenia.security.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * Shared helpers: logging, the device language, the HTTP client and file utilities.
 */
public class MOD {
    /** The device's language, e.g. "en" or "uk". */
    public static String LANGUAGE = Locale.getDefault().getLanguage();

    /**
     * The application context rather than the caller's activity, so holding it statically keeps no
     * screen alive; null until init.
     */
    private static Context appContext;

    public static void init(Context ctx) {
        appContext = ctx.getApplicationContext();
        // Re-read because the static initialiser captured the locale once at class load, and the
        // device language may have changed since.
        LANGUAGE = Locale.getDefault().getLanguage();
        SP.init(ctx);
    }

    public static void w(String format, Object... args) {
        // Without arguments the text is logged as is, so a literal % in it cannot break
        // String.format.
        Log.w("mod", args.length == 0 ? format : String.format(format, args));
    }

    /**
     * The client of every Retrofit builder. With the system property vendor.api set (for example
     * http://127.0.0.1:8089) requests go to that address, path and query kept.
     */
    public static OkHttpClient getNewHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        String api = System.getProperty("vendor.api");
        if (api != null && !api.isEmpty()) {
            HttpUrl target = HttpUrl.get(api);
            // Each request is rebuilt with the target's scheme, host and port; headers and body
            // pass through unchanged.
            builder.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .url(chain.request().url().newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build())
                    .build()));
        }
        return builder.build();
    }

    /** The URL's host without a leading "www.", or null when it has none. */
    public static String getDomainName(String url) {
        try {
            String host = new URI(url).getHost();
            if (host == null) return null;
            // A malformed URL makes URI throw and a relative one has no host; both yield null.
            return host.startsWith("www.") ? host.substring(4) : host;
        } catch (Exception e) {
            return null;
        }
    }

    /** Appends the text to the log file of that name in the app's files. */
    public static void saveResponse(String text, String name) {
        if (appContext == null) return;
        // The true argument appends, so repeated calls accumulate in one file, one entry per line.
        try (FileWriter out = new FileWriter(new File(appContext.getFilesDir(), name + ".log"), true)) {
            out.write(text);
            out.write("\n");
        } catch (IOException e) {
            w("saveResponse: %s", e);
        }
    }

    /** Every file under the folder, at any depth. */
    public static List<File> getListFiles(File dir) {
        List<File> files = new ArrayList<>();
        File[] children = dir.listFiles();
        // listFiles gives null for a non-directory or an unreadable one, which yields an empty
        // list; only files, not folders, are collected.
        if (children != null) {
            for (File f : children) {
                if (f.isDirectory()) files.addAll(getListFiles(f));
                else files.add(f);
            }
        }
        return files;
    }

    public static List<PackageInfo> getInstalledPackages(Context ctx, int flags) {
        return ctx.getPackageManager().getInstalledPackages(flags);
    }

    /** A size in bytes as B, KB, MB or GB. */
    public static String convertToStringRepresentation(long bytes) {
        String[] units = {"B", "KB", "MB", "GB"};
        double value = bytes;
        int unit = 0;
        // Divides by 1024 until below 1024 or at GB; e.g. 1536 bytes becomes 1.5 KB, 500 bytes
        // stays 500 B, and anything larger stays in GB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + " B" : String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
