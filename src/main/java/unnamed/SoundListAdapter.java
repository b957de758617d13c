/*
 * Backs the ExpandableListView of one tab. groups holds every group it was given and shownGroups
 * holds what the last filter let through; all counts, items and views read only shownGroups. mode
 * decides whether group rows get a folder icon. Each sound row's buttons call MainActivity
 * statics: the star toggles a favorite and redraws the list, and the share button opens the share
 * chooser.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.bananadevs.audiosoundrecordershareforwhatsapp.MainActivity;
import de.bananadevs.audiosoundrecordershareforwhatsapp.R;

import java.util.ArrayList;

/**
 * Group rows show icon.png and title; sound rows show the name with a favorite and a share
 * button. Ids are positions, so the fragment can decode a long-press id as a packed position.
 */
public class SoundListAdapter extends BaseExpandableListAdapter {
    private Context context;
    private ArrayList<SoundGroup> groups;
    private ArrayList<SoundGroup> shownGroups;
    private int mode;
    /**
     * The last text passed to filter, "" until the first call.
     */
    public String filterText = "";

    public SoundListAdapter(Context context, ArrayList<SoundGroup> groups, int mode){
        this.context = context;
        this.groups = groups;
        // Starts unfiltered and shares the caller's list by reference.
        this.shownGroups = groups;
        this.mode = mode;
    }

    /**
     * Shows only sounds whose name contains text, ignoring case, in groups that keep a match. The
     * given lists stay as they are; "" shows them again.
     */
    public void filter(String text){
        filterText = text;
        // Each non-empty call filters the full groups again, not the previous result, so narrowing
        // and widening a query both work. Both sides are lowercased, so "BA" matches "bark" and
        // "Bat".
        if(text.equals("")){
            shownGroups = groups;
        }else{
            shownGroups = new ArrayList<>();
            for(SoundGroup g : groups){
                ArrayList<SoundItem> matches = new ArrayList<>();
                for(SoundItem s : g.getSounds()){
                    if(s.getDisplayName().toLowerCase().contains(text.toLowerCase()))
                        matches.add(s);
                }
                if(matches.size() > 0)
                    shownGroups.add(new SoundGroup(g.getTitle(), null, "", matches, g.getPath()));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount(){
        return shownGroups.size();
    }

    @Override
    public int getChildrenCount(int group){
        return shownGroups.get(group).getSounds().size();
    }

    @Override
    public Object getGroup(int group){
        // Out-of-range positions give null instead of throwing, unlike getChild.
        return group >= 0 && group < shownGroups.size() ? shownGroups.get(group) : null;
    }

    @Override
    public Object getChild(int group, int child){
        return shownGroups.get(group).getSounds().get(child);
    }

    @Override
    public long getGroupId(int group){
        // Ids are plain positions and shift when filtering changes the groups; that is why
        // hasStableIds returns false.
        return group;
    }

    @Override
    public long getChildId(int group, int child){
        return child;
    }

    @Override
    public boolean hasStableIds(){
        return false;
    }

    @Override
    public boolean isChildSelectable(int group, int child){
        return true;
    }

    @Override
    public View getGroupView(int group, boolean expanded, View row, ViewGroup parent){
        if(row == null)
            row = LayoutInflater.from(context).inflate(R.layout.list_group, parent, false);
        SoundGroup g = shownGroups.get(group);
        ((TextView) row.findViewById(R.id.groupTitle)).setText(g.getTitle());
        // Only category groups (mode 1) are folders with an icon.png.
        ((ImageView) row.findViewById(R.id.groupIcon)).setImageBitmap(mode == 1 ? BitmapFactory.decodeFile(SoundUtils.iconPathOf(SoundUtils.toSoundPath(g.getPath()))) : null);
        return row;
    }

    @Override
    public View getChildView(int group, int child, boolean last, View row, ViewGroup parent){
        if(row == null)
            row = LayoutInflater.from(context).inflate(R.layout.list_sound, parent, false);
        final SoundItem item = (SoundItem) getChild(group, child);
        ((TextView) row.findViewById(R.id.soundName)).setText(item.getDisplayName());
        ImageButton favorite = (ImageButton) row.findViewById(R.id.soundFavorite);
        // Checked on every bind, so the star follows MainActivity.favorites even after another tab
        // changed it.
        favorite.setImageResource(MainActivity.isFavorite(item) ? R.drawable.fav_on : R.drawable.fav_off);
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.toggleFavorite(item);
                // Redraws this list so the star shows the new state at once.
                notifyDataSetChanged();
            }
        });
        row.findViewById(R.id.soundShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // context is cast to Activity, so the adapter must be created with an Activity.
                MainActivity.shareSound(item.getRelativePath(), (Activity) context);
            }
        });
        return row;
    }
}
