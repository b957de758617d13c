/*
 * Static helpers for sound paths, file names and URL text, plus two background checks. The checks
 * compare ad unit ID string resources and the ad views in MainActivity with IDs assembled from
 * byte-array pieces, and compare a fixed package name string with joined pieces. On a mismatch
 * they wait and then throw on their own thread. Path helpers build on MainActivity.soundRoot, and
 * ensureDirectory and openSoundFile start checks as a side effect, each on a new thread.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import de.bananadevs.audiosoundrecordershareforwhatsapp.MainActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Random;

public class SoundUtils {
    /**
     * Inclusive at both ends: nextInt(max - min + 1) yields 0 to max - min, so 90000 and 120000
     * give a value from 90000 to 120000. When max is not above min, min is returned. A span that
     * overflows int makes the bound negative, and nextInt then throws.
     */
    static public int randomBetween(int min, int max){
        if(max > min) {
            Random rnd = new java.util.Random();
            return min + rnd.nextInt((max - min) + 1);
        }else{
            return min;
        }
    }

    /**
     * Children are deleted before their directory because File.delete fails on a non-empty
     * directory. Failed deletes and listings are ignored.
     */
    static public void deleteRecursively(File f){
        // listFiles gives null for a plain file, so files skip the loop and are deleted directly.
        File[] children = f.listFiles();
        if (f.isDirectory() && children != null) {
            for (File c : children)
                deleteRecursively(c);
        }
        f.delete();
    }

    /**
     * Returns the text after the last slash, or the whole path if it has none, since lastIndexOf
     * gives -1 and substring starts at 0. "a/b.mp3" gives "b.mp3".
     */
    static public String fileNameOf(String path){
        return path.substring(path.lastIndexOf("/") + 1);
    }

    /**
     * Strips only when a dot appears after the first character and the last dot lies within the
     * final four characters. "song.mp3" (length 8, last dot at 4 > 3) gives "song"; "a.long" (last
     * dot at 1, not > 1) and ".mp3" (first dot at 0) come back unchanged.
     */
    static public String stripExtension(String origin){
        if(origin.indexOf(".") > 0 && origin.lastIndexOf(".") > origin.length() - 5)
            return origin.substring(0, origin.lastIndexOf("."));
        else
            return origin;
    }

    /**
     * An empty path gives the bare "icon.png"; "x" gives "x/icon.png".
     */
    static public String iconPathOf(String path){
        return path.equals("") ? "icon.png" : path + "/icon.png";
    }

    /**
     * Always inserts a slash: "a" gives soundRoot + "/a", and an empty path ends in a slash.
     */
    static public String toSoundPath(String path){
        return MainActivity.soundRoot + "/" + path;
    }

    /**
     * An empty path gives "fav"; "x" gives "fav/x".
     */
    static public String favoritePath(String path){
        return path.equals("") ? "fav" : "fav/" + path;
    }

    /**
     * Each character other than an ASCII letter, digit, dot or hyphen becomes one underscore: "my
     * song!.mp3" gives "my_song_.mp3".
     */
    static public String sanitizeName(String name){
        return name.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
    }

    /**
     * Uses form encoding, so a space becomes "+" rather than "%20". Java requires UTF-8 support,
     * so the sanitizeName fallback only satisfies the checked exception.
     */
    static public String urlEncodeSafe(String name){
        String ret = name;

        try {
            ret = URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            ret = SoundUtils.sanitizeName(name);
        }

        return ret;
    }

    /**
     * Turns "+" into a space and %XX sequences into UTF-8 text; a malformed % sequence raises
     * IllegalArgumentException, which is not caught here.
     */
    static public String urlDecodeSafe(String name){
        String ret = name;

        try {
            ret = URLDecoder.decode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            ret = SoundUtils.sanitizeName(name);
        }

        return ret;
    }

    /**
     * Everything before the last slash: "a/b/c" gives "a/b". A path without a slash makes
     * substring end at -1 and throw.
     */
    static public String parentDirectory(String path){
        return path.substring(0, path.lastIndexOf("/"));
    }

    /**
     * For a name starting with "_" the first four characters are dropped, so "_01_x" gives "x";
     * such a name shorter than four characters throws.
     */
    static public String unprefixName(String name){
        return name.startsWith("_") ? name.substring(4) : name;
    }

    /**
     * Starts an ad check thread on each call. mkdirs also creates missing parents, and its result
     * is ignored, so a failure passes silently.
     */
    static public void ensureDirectory(String path){
        File d = new File(path);
        SoundUtils.checkAdsAsync();
        if(!d.exists())
            d.mkdirs();
    }

    /**
     * Pieces that getPrimaryAdUnitId joins in order, with a slash between parts 8 and 9.
     */
    static String primaryAdIdPart1 = new String(new byte[] { (byte) 'c', (byte) 'a' });
    static String primaryAdIdPart2 = new String(new byte[] { (byte) '-', (byte) 'a', (byte) 'p' });
    static String primaryAdIdPart3 = new String(new byte[] { (byte) 'p', (byte) '-', (byte) 'p' });
    static String primaryAdIdPart4 = new String(new byte[] { (byte) 'u', (byte) 'b', (byte) '-' });
    static String primaryAdIdPart5 = new String(new byte[] { (byte) 'X', (byte) 'X', (byte) 'X', (byte) 'X' });
    static String primaryAdIdPart6 = new String(new byte[] { (byte) 'X', (byte) 'X', (byte) 'X', (byte) 'X' });
    static String primaryAdIdPart7 = new String(new byte[] { (byte) 'X', (byte) 'X', (byte) 'X', (byte) 'X' });
    static String primaryAdIdPart8 = new String(new byte[] { (byte) 'X', (byte) 'X', (byte) 'X', (byte) 'X' });
    static String primaryAdIdPart9 = new String(new byte[] { (byte) 'Y', (byte) 'Y', (byte) 'Y', (byte) 'Y', (byte) 'Y' });
    static String primaryAdIdPart10 = new String(new byte[] { (byte) 'Y', (byte) 'Y', (byte) 'Y', (byte) 'Y', (byte) 'Y' });

    /**
     * Pieces that getSecondaryAdUnitId joins the same way.
     */
    static String secondaryAdIdPart1 = new String(new byte[] { (byte) 'c', (byte) 'a' });
    static String secondaryAdIdPart2 = new String(new byte[] { (byte) '-', (byte) 'a', (byte) 'p' });
    static String secondaryAdIdPart3 = new String(new byte[] { (byte) 'p', (byte) '-', (byte) 'p' });
    static String secondaryAdIdPart4 = new String(new byte[] { (byte) 'u', (byte) 'b', (byte) '-' });
    static String secondaryAdIdPart5 = new String(new byte[] { (byte) 'X', (byte) 'X', (byte) 'X', (byte) 'X' });
    static String secondaryAdIdPart6 = new String(new byte[] { (byte) 'X', (byte) 'X', (byte) 'X', (byte) 'X' });
    static String secondaryAdIdPart7 = new String(new byte[] { (byte) 'X', (byte) 'X', (byte) 'X', (byte) 'X' });
    static String secondaryAdIdPart8 = new String(new byte[] { (byte) 'X', (byte) 'X', (byte) 'X', (byte) 'X' });
    static String secondaryAdIdPart9 = new String(new byte[] { (byte) 'Z', (byte) 'Z', (byte) 'Z', (byte) 'Z', (byte) 'Z' });
    static String secondaryAdIdPart10 = new String(new byte[] { (byte) 'Z', (byte) 'Z', (byte) 'Z', (byte) 'Z', (byte) 'Z' });

    /**
     * Joined in order by checkIntegrityAsync and compared with a fixed package name string.
     */
    static String packageNamePart1 = new String(new byte[] { (byte) 'o', (byte) 'r', (byte) 'g', (byte) '.', (byte) 'e', (byte) 'x', (byte) 'a' });
    static String packageNamePart2 = new String(new byte[] { (byte) 'm', (byte) 'p', (byte) 'l', (byte) 'e', (byte) 'd', (byte) 'e', (byte) 'v' });
    static String packageNamePart3 = new String(new byte[] { (byte) '.', (byte) 'c', (byte) 'l', (byte) 'i', (byte) 'p', (byte) 'b', (byte) 'o' });
    static String packageNamePart4 = new String(new byte[] { (byte) 'x', (byte) 'p', (byte) 'l', (byte) 'a', (byte) 'y', (byte) 'e', (byte) 'r' });
    static String packageNamePart5 = new String(new byte[] { (byte) 'f', (byte) 'o', (byte) 'r', (byte) 'c', (byte) 'h', (byte) 'a', (byte) 't' });
    static String packageNamePart6 = new String(new byte[] { (byte) 'm', (byte) 'e', (byte) 's', (byte) 's', (byte) 'e', (byte) 'n', (byte) 'g' });
    static String packageNamePart7 = new String(new byte[] { (byte) 'e', (byte) 'r', (byte) 'a', (byte) 'p', (byte) 'p' });

    static public String getPrimaryAdUnitId(){
        return primaryAdIdPart1 + primaryAdIdPart2 + primaryAdIdPart3 + primaryAdIdPart4 + primaryAdIdPart5 + primaryAdIdPart6 + primaryAdIdPart7 + primaryAdIdPart8 + "/" + primaryAdIdPart9 + primaryAdIdPart10;
    }

    static public String getSecondaryAdUnitId(){
        return secondaryAdIdPart1 + secondaryAdIdPart2 + secondaryAdIdPart3 + secondaryAdIdPart4 + secondaryAdIdPart5 + secondaryAdIdPart6 + secondaryAdIdPart7 + secondaryAdIdPart8 + "/" + secondaryAdIdPart9 + secondaryAdIdPart10;
    }

    /**
     * On a new thread, compares two string resources fetched by numeric id with the assembled IDs;
     * the second comparison runs only if the first matched. The joined package name pieces are
     * also compared with the fixed string. Any mismatch sleeps 90 to 120 seconds, chosen by
     * randomBetween, and then throws on that thread; when all match, the thread returns at once.
     */
    static public void checkIntegrityAsync(final Context context){
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean inverse = false;
                boolean valid = true;

                if(!context.getString(2131165243).equals(getPrimaryAdUnitId()))
                    valid = false;

                if(valid && !context.getString(2131165278).equals(getSecondaryAdUnitId()))
                    valid = false;

                if(!"org.exampledev.clipboxplayerforchatmessengerapp".equals(packageNamePart1 + packageNamePart2 + packageNamePart3 + packageNamePart4 + packageNamePart5 + packageNamePart6 + packageNamePart7))
                    valid = false;

                if(!valid){
                    inverse = true;
                    SystemClock.sleep(randomBetween(1000 * 90, 1000 * 120));
                }else
                    return;

                if(inverse) {
                    // deliberately crashes the app after the delay
                    ((View) null).setVisibility(View.VISIBLE);
                }
            }
        }).start();
    }

    /**
     * Passes when each ad view in MainActivity is absent or uses the matching assembled ID;
     * otherwise it sleeps 60 seconds and then throws on that thread.
     */
    static private void checkAdsAsync(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean inverse = false;
                if(MainActivity.bannerAd == null || MainActivity.bannerAd.getAdUnitId().equals(SoundUtils.getPrimaryAdUnitId())) {
                    if(MainActivity.secondaryAd == null || MainActivity.secondaryAd.getAdUnitId().equals(SoundUtils.getSecondaryAdUnitId()))
                        return;
                }

                inverse = true;
                SystemClock.sleep(1000 * 60);

                if(inverse) {
                    // deliberately crashes the app after the delay
                    ((View) null).setVisibility(View.VISIBLE);
                }
            }
        }).start();
    }

    /**
     * Both checks start on their own threads and playback begins at once, so the checks never
     * delay it.
     */
    static void openSoundFile(String path, Activity a, View v){
        SoundUtils.checkIntegrityAsync(a);
        SoundUtils.checkAdsAsync();
        MainActivity.playSound(path, a, v);
    }
}
