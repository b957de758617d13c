/*
 * Checks and installs sound packs from the content server. loadXml opens a theme list by URL,
 * parseThemes turns each theme element into a ThemeInfo paired with its recorded installed
 * version, and openTheme downloads a pack's zip and unpacks it into soundRoot. Installed versions
 * live in a private "themes" preferences file keyed by theme name. They are written only after a
 * complete unpack, so getVersion compared with getInstalledVersion tells whether a pack is new or
 * updated.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.util.Xml;
import android.view.View;

import de.bananadevs.audiosoundrecordershareforwhatsapp.MainActivity;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads a theme.xml of the content server, for example
 * <themes><theme name="Animals" version="2" source="/audioshareforwa/en/snd/Animals/animals.zip"/></themes>,
 * and installs a pack: its zip's entries are relative to MainActivity.soundRoot.
 */
public class ThemeParser {

    public static XmlPullParser loadXml(String url) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser detect it from the document.
        parser.setInput(new URL(url).openStream(), null);
        return parser;
    }

    /**
     * Installed versions by theme name.
     */
    public static SharedPreferences loadInstalled(Context context){
        return context.getSharedPreferences("themes", Context.MODE_PRIVATE);
    }

    public static ArrayList<ThemeInfo> parseThemes(XmlPullParser parser, SharedPreferences installed) throws XmlPullParserException, IOException {
        ArrayList<ThemeInfo> themes = new ArrayList<>();
        // Every event up to END_DOCUMENT is visited, so theme elements are found at any depth and
        // all other elements are skipped.
        for(int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()){
            if(event == XmlPullParser.START_TAG && parser.getName().equals("theme")){
                String name = parser.getAttributeValue(null, "name");
                int version;
                try {
                    // A missing version attribute makes parseInt(null) throw
                    // NumberFormatException, just like a non-number; either way the whole list
                    // fails as an XmlPullParserException.
                    version = Integer.parseInt(parser.getAttributeValue(null, "version"));
                } catch (NumberFormatException e) {
                    throw new XmlPullParserException("theme " + name + " has no version");
                }
                // getInt gives 0 for a theme with no saved version.
                themes.add(new ThemeInfo(name, version, parser.getAttributeValue(null, "source"), installed.getInt(name, 0)));
            }
        }
        return themes;
    }

    /**
     * Downloads and unpacks on a worker thread, then saves the version and refreshes the tab on the
     * UI thread. A failed download installs nothing.
     */
    public static void openTheme(final ThemeInfo theme, final String source, final Activity activity, final View view, final int tab){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ZipInputStream zip = new ZipInputStream(new URL(MainActivity.serverUrl + source).openStream());
                    byte[] buffer = new byte[8192];
                    for(ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()){
                        // Entry names are taken relative to soundRoot, so "Animals/Dogs/woof.mp3"
                        // lands in that category's folder.
                        File f = new File(MainActivity.soundRoot, entry.getName());
                        if(entry.isDirectory()){
                            f.mkdirs();
                            continue;
                        }
                        // A zip may list files without entries for their folders, so each file's
                        // parent folders are created here.
                        f.getParentFile().mkdirs();
                        OutputStream out = new FileOutputStream(f);
                        // read returns -1 at the end of the current entry, which ends the copy; an
                        // existing file of the same name is overwritten.
                        for(int n = zip.read(buffer); n > 0; n = zip.read(buffer))
                            out.write(buffer, 0, n);
                        out.close();
                    }
                    zip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                // After a caught IOException the method returns before this line, so the recorded
                // version stays at its old value.
                loadInstalled(activity).edit().putInt(theme.getName(), theme.getVersion()).apply();
                // The refresh is a fragment transaction and has to run on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.refreshTab(view, (FragmentActivity) activity, tab);
                    }
                });
            }
        }).start();
    }
}
