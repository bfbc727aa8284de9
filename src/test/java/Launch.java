/*
 * Produces a visual snapshot of the app's first screen for a person to inspect, without asserting
 * anything. The test and printTexts share only the process-wide vendor.api property and
 * Robolectric's record of the latest dialog. The property must be set before the activity is
 * built, and it is cleared before the server stops. printTexts walks the view tree depth-first and
 * prints each shown TextView that has text.
 */
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.app.Dialog;

import com.zalvenia.security.activities.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import vendor.VendorApi;

/**
 * The start: Robolectric plays the host. Starts the vendor API stand-in and points the app at it,
 * builds MainActivity (create, start, resume), lets the main looper finish, writes the window (and
 * a dialog over it) to target/screen.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        VendorApi api = new VendorApi(0).product("com.zalvenia.security", "1.1.16.0",
                "https://vendor.example", "https://vendor.example/download", "Version 1.1.16.0 is out");
        System.setProperty("vendor.api", api.url());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls at most 100 rounds of 50 ms, about five seconds. It stops as soon as any dialog is
        // recorded, because the dialog depends on the server reply and may not exist yet when
        // setup returns.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle runs work posted after the dialog appeared, or whatever is still pending
        // if the wait timed out, before anything is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out window size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        printTexts(decor);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogDecor = dialog.getWindow().getDecorView();
            // Centres the dialog over the window. For example, a 1080-wide window and a 900-wide
            // dialog shift the canvas by (1080 - 900) / 2 = 90 px.
            canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f, (decor.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
            printTexts(dialogDecor);
        }
        // FileOutputStream does not create directories, so target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.clearProperty("vendor.api");
        api.stop();
    }

    private static void printTexts(View view) {
        // Returning here also skips the whole subtree, so texts inside hidden containers never
        // print.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("screen: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
