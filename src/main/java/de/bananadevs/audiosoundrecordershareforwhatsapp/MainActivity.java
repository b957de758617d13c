/*
 * Hosts a pager of sound-list tabs and is the shared hub that the list fragments and adapter call
 * through static members. onCreate must run before any static helper, because it sets preferences
 * and soundRoot and loads favorites; it also resets the other statics, which outlive any one
 * activity. Favorites and history are stored in the default preferences as relative paths, one per
 * line. Every sound action (play, share, return a pick, set a system sound) joins a relative path
 * to soundRoot, and turns the file into a FileProvider URI where another app must read it.
 */
package de.bananadevs.audiosoundrecordershareforwhatsapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.SoundItem;
import unnamed.SoundListFragment;
import unnamed.SoundUtils;

/**
 * Tabs: Favorites, History, then one per category of R.array.categories. The statics are shared
 * with the fragments of unnamed.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate and read by loadItems and saveItems, so favorites and history work only
     * once an activity has been created.
     */
    public static SharedPreferences preferences;
    /**
     * Absolute folder that every relative sound path is joined to; playSound cuts its length plus
     * one separator off an absolute path to get the relative one back.
     */
    public static String soundRoot;
    /** The content server for new sound packs; tests point it at a folder with a file: URL. */
    public static String serverUrl = "http://localhost:8080";
    public static int currentTab = 0;
    /**
     * Replaced with the saved list on each onCreate; after that only toggleFavorite changes it,
     * and it does so in place.
     */
    public static ArrayList<SoundItem> favorites = new ArrayList<>();
    /** 1 when another app asked for a sound with ACTION_GET_CONTENT. */
    public static int pickMode = 0;
    public static boolean noStickyHeader = false;
    public static boolean listAtTop = true;
    public static AdView bannerAd;
    public static InterstitialAd secondaryAd;
    /**
     * One player shared by all tabs, so starting a sound stops the one before.
     */
    private static MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        soundRoot = getFilesDir().getAbsolutePath() + "/sounds";
        SoundUtils.ensureDirectory(soundRoot);
        favorites = loadItems("favorites");
        // Comparing from the constant's side keeps a launch with no action at 0.
        pickMode = Intent.ACTION_GET_CONTENT.equals(getIntent().getAction()) ? 1 : 0;
        // Statics survive from one activity instance to the next, so tab and header state are
        // reset here and not carried over.
        currentTab = 0;
        noStickyHeader = false;
        setContentView(R.layout.activity);

        final String[] categories = getResources().getStringArray(R.array.categories);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // Position 0 is Favorites (mode 0) and 1 is History (mode -1); position i from 2 on is
        // categories[i - 2] in mode 1. With two categories there are four tabs, and position 3 is
        // the second category.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                if(i == 0)
                    return SoundListFragment.newInstance("fav", 0, i);
                if(i == 1)
                    return SoundListFragment.newInstance("history", -1, i);
                return SoundListFragment.newInstance(categories[i - 2], 1, i);
            }

            @Override
            public int getCount() {
                return categories.length + 2;
            }

            @Override
            public CharSequence getPageTitle(int i) {
                return i == 0 ? getString(R.string.tab_favorites) : i == 1 ? getString(R.string.tab_history) : categories[i - 2];
            }
        });
        // Every tab is attached from the start: a tab's theme check runs when it is shown and
        // needs its fragment's activity.
        pager.setOffscreenPageLimit(categories.length + 1);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentTab = position;
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);

        // Both ad units come from string resources and start loading as soon as the activity is
        // created; the static fields let other classes reach them.
        bannerAd = (AdView) findViewById(R.id.adView);
        bannerAd.setAdUnitId(getString(R.string.banner_ad_unit_id));
        bannerAd.loadAd(new AdRequest.Builder().build());
        secondaryAd = new InterstitialAd(this);
        secondaryAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        secondaryAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Each shown tab wires the SearchView anew; restoring its text would call that tab's
        // onQueryTextChange("") and hide the tab's empty text.
        menu.findItem(R.id.menu_search_list).getActionView().setId(View.NO_ID);
        return true;
    }

    /** The server's folder for the device language, e.g. "en". */
    public static String getContentFolder() {
        return Locale.getDefault().getLanguage();
    }

    /** Sounds stored under key as relative paths, one a line; files that are gone are left out. */
    private static ArrayList<SoundItem> loadItems(String key) {
        ArrayList<SoundItem> items = new ArrayList<>();
        // Entries keep their saved order; each is rebuilt with its absolute path from
        // SoundUtils.toSoundPath and kept only if that path is an existing regular file.
        for(String path : preferences.getString(key, "").split("\n")) {
            if(new File(SoundUtils.toSoundPath(path)).isFile())
                items.add(new SoundItem(SoundUtils.fileNameOf(path), SoundUtils.toSoundPath(path), path));
        }
        return items;
    }

    /**
     * Each relative path is followed by a newline, so two items give "a\nb\n"; String.split drops
     * the trailing empty part, and loadItems reads back exactly [a, b].
     */
    private static void saveItems(String key, ArrayList<SoundItem> items) {
        StringBuilder paths = new StringBuilder();
        for(SoundItem item : items)
            paths.append(item.getRelativePath()).append("\n");
        preferences.edit().putString(key, paths.toString()).apply();
    }

    /**
     * Linear search returning the first match or -1. Identity is the relative path alone, so items
     * with different names or absolute paths still count as the same sound.
     */
    private static int indexOf(ArrayList<SoundItem> items, String relativePath) {
        for(int i = 0; i < items.size(); i++) {
            if(items.get(i).getRelativePath().equals(relativePath))
                return i;
        }
        return -1;
    }

    public static boolean isFavorite(SoundItem item) {
        return indexOf(favorites, item.getRelativePath()) >= 0;
    }

    /** Changes favorites in place, since the Favorites tab's group holds this very list. */
    public static void toggleFavorite(SoundItem item) {
        // A second toggle of the same sound removes it again, and every change is saved at once.
        int i = indexOf(favorites, item.getRelativePath());
        if(i < 0)
            favorites.add(item);
        else
            favorites.remove(i);
        saveItems("favorites", favorites);
    }

    /** Played sounds, most recent first, each once. */
    public static ArrayList<SoundItem> loadHistory(Context context) {
        return loadItems("history");
    }

    /** Stops the sound playing before, plays path and puts it first in the history. */
    public static void playSound(String path, Activity activity, View view) {
        if(player != null)
            player.release();
        // MediaPlayer.create returns null when the file cannot be prepared; then nothing plays,
        // but the sound still goes into the history below.
        player = MediaPlayer.create(activity, Uri.fromFile(new File(path)));
        if(player != null)
            player.start();

        // path must start with soundRoot and a separator: soundRoot ".../files/sounds" and path
        // ".../files/sounds/Animals/Dogs/woof.mp3" yield "Animals/Dogs/woof.mp3".
        String relativePath = path.substring(soundRoot.length() + 1);
        ArrayList<SoundItem> history = loadHistory(activity);
        // Removing the earlier entry before inserting at 0 keeps each sound once: playing bark,
        // woof, bark gives [bark], then [woof, bark], then [bark, woof].
        int i = indexOf(history, relativePath);
        if(i >= 0)
            history.remove(i);
        history.add(0, new SoundItem(SoundUtils.fileNameOf(path), path, relativePath));
        saveItems("history", history);
    }

    /**
     * The authority, the package name plus ".fileprovider", must match the app's FileProvider, and
     * the file must lie under one of its roots, or getUriForFile throws IllegalArgumentException.
     */
    private static Uri uriOf(Context context, String relativePath) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(SoundUtils.toSoundPath(relativePath)));
    }

    /**
     * The read grant lets the app chosen in the chooser open the content URI without any storage
     * permission of its own.
     */
    public static void shareSound(String relativePath, Activity activity) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("audio/mpeg");
        send.putExtra(Intent.EXTRA_STREAM, uriOf(activity, relativePath));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.sound_menu_send)));
    }

    /** In pick mode: hands the sound back to the app that asked for it. */
    public static void returnPickedSound(Activity activity, SoundItem item) {
        Intent result = new Intent();
        result.setData(uriOf(activity, item.getRelativePath()));
        result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }

    /**
     * 0 ringtone, 1 notification, 2 alarm. Without the write-settings grant it opens that system
     * screen instead.
     */
    public static void setAsSystemSound(int type, SoundItem item, Activity activity) {
        // From API 23 on, writing system settings needs a separate user grant; without it nothing
        // is changed, and the user must pick the sound again after granting.
        if(Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(activity)) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.getPackageName())));
            return;
        }
        // type indexes this array; any value other than 0, 1 or 2 throws
        // ArrayIndexOutOfBoundsException.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        RingtoneManager.setActualDefaultRingtoneUri(activity, types[type], uriOf(activity, item.getRelativePath()));
    }

    /** Makes the tab's fragment build its view again, so it reloads its sounds. */
    public static void refreshTab(View view, FragmentActivity activity, int tab) {
        // FragmentPagerAdapter tags each fragment "android:switcher:<pager id>:<position>", so
        // this finds the tab's fragment. Detach and attach destroy and recreate its view;
        // commitNowAllowingStateLoss runs the change at once and does not throw after the state
        // was saved.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
        if(f != null)
            activity.getSupportFragmentManager().beginTransaction().detach(f).attach(f).commitNowAllowingStateLoss();
    }

    /** No sticky header while the search is open. */
    public static void setSearchExpanded(boolean expanded, Activity activity) {
        noStickyHeader = expanded;
    }

    public static void onSearchOpened(Activity activity) {
        // INVISIBLE hides the sticky header but keeps its space in the layout.
        activity.findViewById(R.id.headerScrollView).setVisibility(View.INVISIBLE);
    }
}
