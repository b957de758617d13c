/*
 * Data for one list group. The sounds list is kept by reference, not copied, so a group built on
 * MainActivity.favorites shows later toggles, and setSounds swaps in another list; icon and text
 * have no getters here.
 */
package unnamed;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * A group of sounds; path is relative to MainActivity.soundRoot.
 */
public class SoundGroup {
    private String title;
    private Bitmap icon;
    private String text;
    private ArrayList<SoundItem> sounds;
    private String path;

    public SoundGroup(String title, Bitmap icon, String text, ArrayList<SoundItem> sounds, String path){
        this.title = title;
        this.icon = icon;
        this.text = text;
        this.sounds = sounds;
        this.path = path;
    }

    public String getTitle(){
        return title;
    }

    public String getPath(){
        return path;
    }

    public ArrayList<SoundItem> getSounds(){
        return sounds;
    }

    public void setSounds(ArrayList<SoundItem> sounds){
        this.sounds = sounds;
    }
}
