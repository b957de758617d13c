/*
 * Runs the app end to end under Robolectric, reading content from the local stubs/content folder.
 * It launches MainActivity, switches the pager to position 2, waits for SoundListFragment's
 * snackbar and clicks its action, then clicks the first group and prints the visible rows. Each
 * wait sleeps and then runs the tasks queued on the main looper. Finally it draws the window to
 * target/start.png using native graphics.
 */
package de.bananadevs.audiosoundrecordershareforwhatsapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.SoundListFragment;

/**
 * The start: launches the app as the launcher would, with the sample content server of stubs/,
 * opens the Animals tab, takes the new sound pack that the snackbar offers and opens a group.
 * Run with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Set before the activity is built, so anything that reads it during launch already sees
        // the file: URL.
        MainActivity.serverUrl = "file:" + new File("stubs/content").getAbsolutePath();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        TabLayout tabs = (TabLayout) a.findViewById(R.id.tabs);
        for(int i = 0; i < tabs.getTabCount(); i++)
            System.out.println("tab " + i + ": " + tabs.getTabAt(i).getText());

        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(2, false);
        // Polls up to 200 times at 20 ms each, so at least 4 seconds, until the static snackbar is
        // set; if it never appears, the test goes on without clicking the action.
        for(int i = 0; i < 200 && SoundListFragment.sn == null; i++)
            idle(20);
        if(SoundListFragment.sn != null) {
            System.out.println("snackbar: " + ((TextView) SoundListFragment.sn.getView().findViewById(android.support.design.R.id.snackbar_text)).getText());
            SoundListFragment.sn.getView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        }
        idle(1000);
        // FragmentPagerAdapter tags its fragments as android:switcher:<pager id>:<position>, so
        // this finds the fragment at the position selected above.
        ExpandableListView list = (ExpandableListView) a.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":2").getView().findViewById(R.id.group_list);
        // The guard keeps getChildAt from giving null on an empty list.
        if(list.getCount() > 0)
            list.performItemClick(list.getChildAt(0), 0, 0);
        idle(100);
        for(int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Group rows hold groupTitle and child rows hold soundName, so each row is read by
            // whichever id it has.
            TextView title = (TextView) row.findViewById(row.findViewById(R.id.groupTitle) != null ? R.id.groupTitle : R.id.soundName);
            System.out.println("row: " + title.getText());
        }

        View screen = a.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this relies on setup having laid the
        // window out.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * The sleep lets work on other threads progress; idle then runs the main-looper tasks that are
     * due.
     */
    private static void idle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
