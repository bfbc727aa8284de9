/*
 * Checks the main screen's layout and reactions, using ActivityController to drive real lifecycle
 * steps. text reads a TextView by id under any root. viewTexts joins a row's TextView texts with
 * bars so a test can search them for a word. The tests cover the row count across a restart, a
 * row's On/Off label following a stored switch, the dropdown and its about panel, and the notice
 * posted when a package is added.
 */
package com.zalvenia.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvenia.security.activities.MainActivity;
import com.zalvenia.security.activities.menu.MainDropdown;
import com.zalvenia.security.helpers.SP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsSevenRowsThatDoNotDoubleOnRestart() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Keeps the fragment's root layout and counts it again after the restart, so rows appended
        // twice to the same layout would be caught.
        LinearLayout rows = (LinearLayout) controller.get().getFragmentManager()
                .findFragmentById(R.id.fragment_container).getView();
        assertEquals(7, rows.getChildCount());
        assertEquals("Security", text(controller.get().getWindow().getDecorView(), R.id.title));

        // restart, start and resume replay the start and resume steps without recreating the
        // activity, which is the path where rows could double.
        controller.pause().stop().restart().start().resume();
        assertEquals(7, rows.getChildCount());
    }

    @Test
    public void rowStateFollowsStoredSwitchOnResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View row = controller.get().findViewById(R.id.main_menu_button_antitheft);
        // The stored switch is read on resume, so changing it takes a pause and resume before the
        // label follows.
        assertTrue(viewTexts(row).contains("Off"));
        SP.setATCategory("AT_ENABLED", true);
        controller.pause().resume();
        assertTrue(viewTexts(row).contains("On"));
    }

    private static String viewTexts(View view) {
        // A TextView ends the recursion, and only LinearLayout children are visited, so text in
        // other group types is skipped. Two TextViews reading A and Off give "A|Off|".
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        if (view instanceof LinearLayout)
            for (int i = 0; i < ((LinearLayout) view).getChildCount(); i++)
                all.append(viewTexts(((LinearLayout) view).getChildAt(i)));
        return all.toString();
    }

    @Test
    public void menuButtonShowsDropdownAndAboutToggles() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainDropdown dropdown = activity.findViewById(R.id.main_dropdown);
        activity.findViewById(R.id.menu_button).performClick();
        assertTrue(dropdown.isVisible());
        // In a fresh test environment the database version reads 0 and the licence label reads
        // Test licence.
        assertEquals("App version: 1.1.15.1", text(dropdown, R.id.dd_app_version));
        assertEquals("Database version: 0", text(dropdown, R.id.dd_program_version));
        assertEquals("Test licence", text(dropdown, R.id.licence_status));

        View about = dropdown.findViewById(R.id.about_panel);
        // The about entry toggles: the first click shows the panel, and the second hides it with
        // GONE, not INVISIBLE.
        activity.findViewById(R.id.main_dd_about).performClick();
        assertEquals(View.VISIBLE, about.getVisibility());
        activity.findViewById(R.id.main_dd_about).performClick();
        assertEquals(View.GONE, about.getVisibility());

        // The menu button toggles too, closing the open dropdown.
        activity.findViewById(R.id.menu_button).performClick();
        assertFalse(dropdown.isVisible());
    }

    @Test
    public void newAppNoticeNamesTheAppButNotAnUpdate() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Registers the package with the label Notes so the receiver can look the name up through
        // the package manager.
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.notes";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.name = "Notes";
        info.applicationInfo.nonLocalizedLabel = "Notes";
        shadowOf(activity.getPackageManager()).installPackage(info);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.notes"));
        // A copy with EXTRA_REPLACING true, meaning an update of an existing app, must post
        // nothing. The original intent keeps no extra for the next send.
        activity.sendBroadcast(new Intent(added).putExtra(Intent.EXTRA_REPLACING, true));
        // Broadcasts are delivered through the main looper, so idle runs the receiver before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).size());

        activity.sendBroadcast(added);
        shadowOf(Looper.getMainLooper()).idle();
        Notification notice = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Notes was installed", shadowOf(notice).getContentText().toString());
        // Tapping the notice opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
