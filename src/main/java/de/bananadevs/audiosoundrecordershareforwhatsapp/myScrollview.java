/*
 * Adds nothing to ScrollView; the two-argument constructor is the one layout inflation calls when
 * this view is named in XML.
 */
package de.bananadevs.audiosoundrecordershareforwhatsapp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Holds the sticky group header over the sound list; SoundListFragment scrolls it.
 */
public class myScrollview extends ScrollView {
    public myScrollview(Context context) {
        super(context);
    }

    public myScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
