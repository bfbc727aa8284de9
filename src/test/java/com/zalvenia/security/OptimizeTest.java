/*
 * Exercises the storage scan. file writes zero-filled files under external storage. The tests
 * check the per-stage counts the scan prints, that removing its screen before the scan ends stops
 * delivery, and that a scan whose screen has been garbage-collected still finishes. Recording, a
 * BaseOptimizeFrag subclass, only notes whether onCleanWarmUpComplete ran.
 */
package com.zalvenia.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.os.Environment;
import android.widget.TextView;

import com.zalvenia.security.activities.MainActivity;
import com.zalvenia.security.components.BaseOptimizeFrag;
import com.zalvenia.security.tasks.optimizations.files.AppsAndFilesToClean;
import com.zalvenia.security.tasks.optimizations.files.OptimizeTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptimizeTest {

    private static void file(String path, int bytes) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // The paths are nested several folders deep, so the parents are created before the stream
        // opens.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }

    @Test
    public void scanShowsFilesByStageAndApps() throws IOException {
        // The two cache files, 2048 + 1024 = 3072 bytes, count as stage 1 and print as 3.0 KB. The
        // thumbnail is stage 3, and the download file is not counted.
        file("Android/data/org.example.a/cache/one.tmp", 2048);
        file("Android/data/org.example.b/.cache/two.tmp", 1024);
        file("Android/data/org.example.a/.thumbnails/t.jpg", 100);
        file("Download/keep.txt", 10);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.main_menu_button_optimize).performClick();
        TextView result = activity.findViewById(R.id.optimize_result);
        // The result only starts with "Apps:" once the scan has finished.
        Idle.until(() -> result.getText().toString().startsWith("Apps:"));
        String text = result.getText().toString();
        assertTrue(text, text.contains("Stage 1: 2 files, 3.0 KB"));
        assertTrue(text, text.contains("Stage 2: 0 files, 0 B"));
        assertTrue(text, text.contains("Stage 3: 1 files, 100 B"));
        assertFalse(text, text.startsWith("Apps: 0"));
    }

    /** Records whether a result arrived. */
    public static class Recording extends BaseOptimizeFrag {
        boolean delivered;

        @Override
        public void onCleanWarmUpComplete(AppsAndFilesToClean found) {
            delivered = true;
        }
    }

    @Test
    public void leavingTheScreenCancelsTheScan() throws Exception {
        file("Android/data/org.example.a/cache/one.tmp", 10);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Recording screen = new Recording();
        activity.showFragment(screen);
        // Popping the fragment right after showing it removes the screen before the scan can
        // report.
        activity.getFragmentManager().popBackStackImmediate();
        // The sleep gives the background scan time to finish before the looper drains, so a late
        // delivery would be caught.
        Thread.sleep(500);
        Idle.until(() -> true);
        assertFalse(screen.delivered);
    }

    @Test
    public void scanWhoseScreenWasCollectedEndsQuietly() {
        Recording screen = new Recording();
        WeakReference<Recording> collected = new WeakReference<>(screen);
        OptimizeTask task = new OptimizeTask(screen);
        // Dropping the only strong reference and calling System.gc until the weak reference clears
        // ensures the screen is gone before execute. The test passes only if the task still
        // reaches FINISHED.
        screen = null;
        while (collected.get() != null) System.gc();
        task.execute();
        Idle.until(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }
}
