/*
 * Robolectric tests that drive MainActivity through its real tabs, lists, popup menus and dialogs.
 * sound writes each file with its own relative path as content, so reading any returned URI back
 * shows which file it points to. Helpers turn (group, child) pairs into flat list positions and
 * visible rows, and idle the main looper after each action so posted work runs. Theme tests point
 * serverUrl at local folders through file: URLs and poll with waitFor while worker threads
 * download.
 */
package de.bananadevs.audiosoundrecordershareforwhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.support.design.widget.TabLayout;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuAdapter;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.xmlpull.v1.XmlPullParserException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import unnamed.SoundGroup;
import unnamed.SoundItem;
import unnamed.SoundListAdapter;
import unnamed.SoundListFragment;
import unnamed.ThemeInfo;
import unnamed.ThemeParser;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Shadows of every MediaPlayer created, in order, so a test can check the last one.
     */
    private final ArrayList<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // This folder does not exist, so theme checks find no server unless a test sets its own.
        MainActivity.serverUrl = "file:" + new File("target/no-server").getAbsolutePath();
        // Every data source reports a 500 ms duration and no preparation delay, so create and
        // start succeed.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // sn is static and survives between tests; clearing it lets a test wait for a fresh
        // snackbar.
        SoundListFragment.sn = null;
        // FileProvider caches its roots, but every test has a new files folder.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    static File sound(String relativePath) throws IOException {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sounds/" + relativePath);
        f.getParentFile().mkdirs();
        // The file's content is its own relative path, which assertions later compare with what a
        // URI reads back.
        Files.write(f.toPath(), relativePath.getBytes());
        return f;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 250 times at 20 ms, about five seconds, idling the main looper between
        // checks so results posted by worker threads run, then asserts once more.
        for(int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.call());
    }

    static MainActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume, so tabs, lists and menu
        // exist when this returns.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return a;
    }

    static MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    /** Shows the tab and returns the fragment's root view. */
    static View tab(MainActivity a, int tab) {
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(tab, false);
        idle();
        // Uses the same fragment tag that refreshTab looks up.
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab).getView();
    }

    static ExpandableListView list(View tab) {
        return (ExpandableListView) tab.findViewById(R.id.group_list);
    }

    static SoundListAdapter adapter(ExpandableListView lv) {
        return (SoundListAdapter) lv.getExpandableListAdapter();
    }

    static int groupNamed(ExpandableListView lv, String title) {
        for(int i = 0; i < adapter(lv).getGroupCount(); i++) {
            if(title.equals(((SoundGroup) adapter(lv).getGroup(i)).getTitle()))
                return i;
        }
        throw new AssertionError(title);
    }

    static int flat(ExpandableListView lv, int group, int child) {
        // A negative child stands for the group row itself.
        return lv.getFlatListPosition(child < 0 ? ExpandableListView.getPackedPositionForGroup(group) : ExpandableListView.getPackedPositionForChild(group, child));
    }

    static View row(ExpandableListView lv, int group, int child) {
        idle();
        // Flat positions count from the top of the list, but child views count from the first
        // visible row, hence the subtraction; idling first lets the list lay out.
        return lv.getChildAt(flat(lv, group, child) - lv.getFirstVisiblePosition());
    }

    static void clickGroup(ExpandableListView lv, int group) {
        // The group index is passed as the id, matching getGroupId.
        lv.performItemClick(row(lv, group, -1), flat(lv, group, -1), group);
        idle();
    }

    static void clickSound(ExpandableListView lv, int group, int child) {
        lv.performItemClick(row(lv, group, child), flat(lv, group, child), child);
        idle();
    }

    static boolean longPress(ExpandableListView lv, int group, int child) {
        int position = flat(lv, group, child);
        // Calls the long-press listener directly with the adapter's id for that position, and
        // returns whether the press was consumed.
        return lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, group, child), position, lv.getItemIdAtPosition(position));
    }

    /** Clicks an item of the popup menu shown last. */
    static void popupClick(int id) {
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup content is either the ListView itself or a wrapper whose first child is that
        // ListView.
        ListView items = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
        ((MenuAdapter) items.getAdapter()).getAdapterMenu().performIdentifierAction(id, 0);
        idle();
    }

    static ArrayList<String> names(ExpandableListView lv, int group) {
        ArrayList<String> names = new ArrayList<>();
        for(int i = 0; i < adapter(lv).getChildrenCount(group); i++)
            names.add(((TextView) row(lv, group, i).findViewById(R.id.soundName)).getText().toString());
        return names;
    }

    static String emptyText(View tab) {
        TextView empty = (TextView) tab.findViewById(R.id.view_empty);
        // null means the empty text is hidden.
        return empty.getVisibility() == View.VISIBLE ? empty.getText().toString() : null;
    }

    static MenuItem searchItem(Activity a) {
        return ((Toolbar) a.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(R.id.menu_search_list);
    }

    static byte[] read(Activity a, Uri uri) throws IOException {
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            byte[] data = new byte[64];
            // Reads at most 64 bytes, which is enough for the short paths that sound writes.
            return Arrays.copyOf(data, in.read(data));
        }
    }

    @Test
    public void startShowsTabsStickyHeaderAndSearch() {
        MainActivity a = start();
        TabLayout tabs = (TabLayout) a.findViewById(R.id.tabs);
        ArrayList<String> titles = new ArrayList<>();
        for(int i = 0; i < tabs.getTabCount(); i++)
            titles.add(tabs.getTabAt(i).getText().toString());
        // The two fixed tabs come first, then the entries of R.array.categories, here Animals and
        // Funny.
        assertEquals(Arrays.asList("Favorites", "History", "Animals", "Funny"), titles);
        assertTrue(a.findViewById(R.id.headerScrollView) instanceof myScrollview);
        assertTrue(searchItem(a).getActionView() instanceof SearchView);
    }

    @Test
    public void categoryGroupsOpenCloseAndPlay() throws Exception {
        File bark = sound("Animals/Dogs/_01_bark.mp3");
        sound("Animals/Dogs/woof.mp3");
        sound("Animals/Cats/purr.mp3");
        sound("Animals/Cats/X.MP3");
        sound("Animals/Cats/meow.mp3");
        sound("Animals/Cats/notes.txt");
        // Twelve sounds, 10 to 21, make the Bats group long enough to scroll.
        for(int i = 10; i < 22; i++)
            sound("Animals/Bats/" + i + ".mp3");
        MainActivity a = start();
        ExpandableListView lv = list(tab(a, 2));
        // One group per folder under Animals: Dogs, Cats and Bats.
        assertEquals(3, adapter(lv).getGroupCount());
        int cats = groupNamed(lv, "Animals/Cats");
        clickGroup(lv, cats);
        assertTrue(lv.isGroupExpanded(cats));
        // notes.txt is left out, the upper-case X.MP3 is kept, and X sorts before the lower-case
        // names.
        assertEquals(Arrays.asList("X", "meow", "purr"), names(lv, cats));
        clickGroup(lv, cats);
        assertFalse(lv.isGroupExpanded(cats));

        int dogs = groupNamed(lv, "Animals/Dogs");
        clickGroup(lv, dogs);
        assertEquals(Arrays.asList("bark", "woof"), names(lv, dogs));
        clickSound(lv, dogs, 0);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        // The player is built from a file URI of the absolute path, so its data source matches
        // bark's file.
        assertEquals(DataSource.toDataSource(a, Uri.fromFile(bark)), players.get(players.size() - 1).getDataSource());
        // Playing bark also put it into the History tab.
        assertEquals(Arrays.asList("bark"), names(list(tab(a, 1)), 0));

        int bats = groupNamed(lv, "Animals/Bats");
        clickGroup(lv, bats);
        // Scrolls the third Bats sound to the top, so the Bats group row is off screen and the
        // sticky header must show that group's title.
        lv.setSelectionFromTop(flat(lv, bats, 2), -10);
        idle();
        View header = a.findViewById(R.id.headerScrollView);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals("Animals/Bats", ((TextView) header.findViewById(R.id.groupHeaderTopTitle)).getText().toString());
    }

    @Test
    public void favoritesPersistAndHistoryListsNewestFirst() throws Exception {
        sound("Animals/Dogs/_01_bark.mp3");
        sound("Animals/Dogs/woof.mp3");
        MainActivity a = start();
        assertEquals(a.getString(R.string.empty_viewfav), emptyText(tab(a, 0)));
        assertEquals(a.getString(R.string.empty_viewhisotry), emptyText(tab(a, 1)));
        ExpandableListView lv = list(tab(a, 2));
        clickGroup(lv, 0);
        row(lv, 0, 0).findViewById(R.id.soundFavorite).performClick();
        row(lv, 0, 1).findViewById(R.id.soundFavorite).performClick();
        clickSound(lv, 0, 0);
        clickSound(lv, 0, 1);
        clickSound(lv, 0, 0);
        // Plays bark, woof, bark; playSound moves bark back to the front, giving [bark, woof].
        assertEquals(Arrays.asList("bark", "woof"), names(list(tab(a, 1)), 0));

        sound("Animals/Dogs/gone.mp3");
        // Adds a favorite and then deletes its file; the next start's loadItems drops it, so only
        // bark and woof remain.
        MainActivity.toggleFavorite(new SoundItem("gone.mp3", "", "Animals/Dogs/gone.mp3"));
        new File(MainActivity.soundRoot, "Animals/Dogs/gone.mp3").delete();
        a = start();
        View favorites = tab(a, 0);
        assertEquals(Arrays.asList("bark", "woof"), names(list(favorites), 0));
        assertTrue(longPress(list(favorites), 0, 0));
        // The favorites entry of the long-press menu toggles bark off.
        popupClick(R.id.sound_menu_favorites);
        assertEquals(Arrays.asList("woof"), names(list(tab(a, 0)), 0));
    }

    @Test
    public void shareFromRowAndMenuAndPickMode() throws Exception {
        sound("Animals/Dogs/_01_bark.mp3");
        sound("Animals/Dogs/woof.mp3");
        MainActivity a = start();
        ExpandableListView lv = list(tab(a, 2));
        clickGroup(lv, 0);
        row(lv, 0, 1).findViewById(R.id.soundShare).performClick();
        // The started activity is the chooser, and the ACTION_SEND is its EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getType().startsWith("audio/"));
        // The stream URI reads back woof's content, its own relative path, proving the URI points
        // at woof.
        assertEquals("Animals/Dogs/woof.mp3", new String(read(a, (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM))));

        row(lv, 0, 0).findViewById(R.id.soundFavorite).performClick();
        lv = list(tab(a, 0));
        longPress(lv, 0, 0);
        popupClick(R.id.sound_menu_send);
        send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Animals/Dogs/_01_bark.mp3", new String(read(a, (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM))));

        // With ACTION_GET_CONTENT, pickMode is 1, and a long press returns the sound and finishes
        // instead of opening the menu.
        a = start(new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*"));
        assertEquals(1, MainActivity.pickMode);
        lv = list(tab(a, 2));
        clickGroup(lv, 0);
        assertTrue(longPress(lv, 0, 1));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Animals/Dogs/woof.mp3", new String(read(a, shadowOf(a).getResultIntent().getData())));
    }

    @Test
    public void systemSoundsNeedTheGrantAndContactSoundShowsDialogs() throws Exception {
        sound("Animals/Dogs/_01_bark.mp3");
        sound("Animals/Dogs/woof.mp3");
        MainActivity a = start();
        ExpandableListView lv = list(tab(a, 2));
        clickGroup(lv, 0);
        longPress(lv, 0, 0);
        popupClick(R.id.sound_options_set_ringtone);
        longPress(lv, 0, 1);
        popupClick(R.id.sound_options_set_alarm);
        // bark became the ringtone and woof the alarm sound, while the notification sound stayed
        // unset.
        assertEquals("Animals/Dogs/_01_bark.mp3", new String(read(a, RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE))));
        assertEquals("Animals/Dogs/woof.mp3", new String(read(a, RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM))));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));

        // Denying the write-settings app op makes Settings.System.canWrite return false.
        shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ERRORED);
        longPress(lv, 0, 1);
        popupClick(R.id.sound_options_set_notification);
        // Without the grant, setAsSystemSound opens the settings screen and leaves the
        // notification sound unset.
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));

        longPress(lv, 0, 1);
        popupClick(R.id.sound_options_set_contactsound);
        // The contact-sound flow shows an explanation first, then, after the positive button, a
        // second dialog whose text contains contact_undefined.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.contactsound_alert_message), shadowOf(first).getMessage().toString());
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) second.findViewById(R.id.alertcontactsound_explain)).getText().toString().contains(a.getString(R.string.contact_undefined)));
    }

    @Test
    public void searchFiltersAllGroupsOfTheShownTab() throws Exception {
        sound("Animals/Dogs/_01_bark.mp3");
        sound("Animals/Dogs/woof.mp3");
        sound("Animals/Bats/Bat.mp3");
        MainActivity a = start();
        View category = tab(a, 2);
        ExpandableListView lv = list(category);
        MenuItem search = searchItem(a);
        search.expandActionView();
        // Expanding the search turns noStickyHeader on, and collapsing turns it off again.
        assertTrue(MainActivity.noStickyHeader);
        SearchView view = (SearchView) search.getActionView();
        view.setQuery("BA", false);
        // "BA" matches bark and Bat regardless of case, so both groups remain, but Dogs keeps only
        // bark.
        assertEquals(2, adapter(lv).getGroupCount());
        assertEquals(Arrays.asList("bark"), names(lv, groupNamed(lv, "Animals/Dogs")));
        view.setQuery("zzz", false);
        // With no match, no groups remain and the search's empty text shows.
        assertEquals(a.getString(R.string.empty_viewsearch), emptyText(category));
        view.setQuery("", false);
        // An empty query restores both groups in full.
        assertEquals(2, adapter(lv).getGroupCount());
        assertEquals(2, adapter(lv).getChildrenCount(groupNamed(lv, "Animals/Dogs")));
        search.collapseActionView();
        assertFalse(MainActivity.noStickyHeader);
        assertFalse(lv.isGroupExpanded(0) || lv.isGroupExpanded(1));

        // Favors bark directly; the Favorites tab then applies its own search.
        MainActivity.toggleFavorite((SoundItem) adapter(lv).getChild(groupNamed(lv, "Animals/Dogs"), 0));
        View favorites = tab(a, 0);
        searchItem(a).expandActionView();
        view = (SearchView) searchItem(a).getActionView();
        view.setQuery("zzz", false);
        assertEquals(a.getString(R.string.empty_viewsearch), emptyText(favorites));
        view.setQuery("", false);
        assertEquals(Arrays.asList("bark"), names(list(favorites), 0));
        // Filtering never changed the favorites list itself.
        assertEquals(1, MainActivity.favorites.size());
    }

    @Test
    public void themeParserReadsVersionsAndRefusesABrokenOne() throws Exception {
        android.content.SharedPreferences installed = ThemeParser.loadInstalled(RuntimeEnvironment.getApplication());
        installed.edit().putInt("Animals", 2).commit();
        File xml = new File(RuntimeEnvironment.getApplication().getFilesDir(), "theme.xml");
        Files.write(xml.toPath(), "<themes><theme name=\"Animals\" version=\"3\" source=\"/a.zip\"/><theme name=\"Funny\" version=\"1\" source=\"/f.zip\"/></themes>".getBytes());
        ArrayList<ThemeInfo> themes = ThemeParser.parseThemes(ThemeParser.loadXml("file:" + xml), installed);
        assertEquals(3, themes.get(0).getVersion());
        // Animals is installed at version 2 while the server offers 3; Funny has no saved version
        // and reads as 0.
        assertEquals(2, themes.get(0).getInstalledVersion());
        assertEquals(0, themes.get(1).getInstalledVersion());
        // A theme without a version must make parseThemes throw.
        Files.write(xml.toPath(), "<themes><theme name=\"Animals\" source=\"/a.zip\"/></themes>".getBytes());
        try {
            ThemeParser.parseThemes(ThemeParser.loadXml("file:" + xml), installed);
            throw new AssertionError("no version");
        } catch (XmlPullParserException expected) {
        }
    }

    @Test
    public void newSoundPackRaisesSnackbarAndInstalls() throws Exception {
        File server = Files.createTempDirectory("server").toFile();
        // Builds the folder layout that the app fetches, with the pack zip next to its theme.xml
        // under the "en" content folder.
        File themes = new File(server, "audioshareforwa/en/snd/Animals");
        themes.mkdirs();
        Files.copy(new File("stubs/content/audioshareforwa/en/snd/Animals/animals.zip").toPath(), new File(themes, "animals.zip").toPath(), StandardCopyOption.REPLACE_EXISTING);
        File xml = new File(themes, "theme.xml");
        String theme = "<themes><theme name=\"Animals\" version=\"%s\" source=\"/audioshareforwa/en/snd/Animals/animals.zip\"/></themes>";
        Files.write(xml.toPath(), String.format(theme, "2").getBytes());
        MainActivity.serverUrl = "file:" + server.getAbsolutePath();
        ArrayList<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Only uncaught exceptions whose stack passes through SoundListFragment are recorded, so
        // unrelated thread failures do not count.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if(Arrays.toString(e.getStackTrace()).contains("SoundListFragment")) crashes.add(e);
        });
        MainActivity a = start();
        tab(a, 2);
        // Version 2 with nothing installed raises the snackbar; its action installs the pack,
        // which adds a second group to the Animals tab.
        waitFor(() -> SoundListFragment.sn != null);
        assertEquals(a.getString(R.string.theme_snackbar_message), ((TextView) SoundListFragment.sn.getView().findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        SoundListFragment.sn.getView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        waitFor(() -> adapter(list(tab(a, 2))).getGroupCount() == 2);

        // With version 2 installed, and then with a truncated theme.xml, switching away and back
        // must raise no snackbar and cause no crash.
        for(String installed : new String[] {String.format(theme, "2"), "<themes><theme name="}) {
            Files.write(xml.toPath(), installed.getBytes());
            SoundListFragment.sn = null;
            tab(a, 1);
            tab(a, 2);
            Thread.sleep(500);
            idle();
            assertNull(SoundListFragment.sn);
        }
        // A higher version raises the snackbar again.
        Files.write(xml.toPath(), String.format(theme, "3").getBytes());
        tab(a, 1);
        tab(a, 2);
        waitFor(() -> SoundListFragment.sn != null);

        // The user leaves while the check still downloads: a FIFO holds the download open.
        xml.delete();
        // mkfifo must exist on the machine running the tests; the check's read then blocks until
        // the write below.
        assertEquals(0, new ProcessBuilder("mkfifo", xml.getPath()).start().waitFor());
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        tab(left.get(), 2);
        left.pause().stop().destroy();
        // Writing only after destroy lets the check finish against a destroyed activity, which
        // must not crash.
        Files.write(xml.toPath(), String.format(theme, "4").getBytes());
        Thread.sleep(500);
        idle();
        // The earlier handler is restored before asserting, so a failed assertion does not leave
        // it replaced.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(new ArrayList<Throwable>(), crashes);
    }
}
