package app.util;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The image cache folder under the app's cache directory: set up with its limits, where the
 * oldest files beyond the limits are dropped, and emptied on demand.
 */
public final class DiskLruCache {
    private static File sDir;

    private DiskLruCache() {
    }

    /**
     * Creates the folder cacheDir/name and trims it to at most maxFiles files and maxBytes bytes,
     * oldest first. A cache of another version is emptied first.
     */
    public static synchronized void init(Context context, String name, int maxFiles, long maxBytes, int version) {
        sDir = new File(context.getCacheDir(), name);
        File versionFile = new File(sDir, ".version" + version);
        if (sDir.exists() && !versionFile.exists()) {
            deleteFiles(sDir);
        }
        if (!sDir.exists() && !sDir.mkdirs()) {
            return;
        }
        try {
            versionFile.createNewFile();
        } catch (java.io.IOException ignored) {
        }
        trim(maxFiles, maxBytes, versionFile);
    }

    private static void trim(int maxFiles, long maxBytes, File keep) {
        File[] files = sDir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.compare(rhs.lastModified(), lhs.lastModified());
            }
        });
        int count = 0;
        long bytes = 0;
        for (File file : files) {
            if (file.equals(keep)) {
                continue;
            }
            count++;
            bytes += file.length();
            if (count > maxFiles || bytes > maxBytes) {
                file.delete();
            }
        }
    }

    private static void deleteFiles(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** Deletes every cached file; the folder stays. */
    public static synchronized void clear(Context context) {
        if (sDir != null) {
            deleteFiles(sDir);
        }
    }
}
