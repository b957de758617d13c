/*
 * Shows sounds in an expandable list in one of three modes taken from the fragment arguments. Mode
 * 1 lists the subfolders of a sound folder as groups whose mp3 files are read from disk only when
 * a group is first opened; mode 0 shows the favorites and mode -1 the history, each as one group.
 * onCreateView reads the arguments and picks the layout, then onViewCreated calls loadGroups,
 * which refills list_groups, builds a new adapter and attaches the click, long-click and scroll
 * listeners. The action-bar search view filters that adapter on each keystroke. In mode 1,
 * scrolling keeps a two-row sticky header in an activity-owned scroll view in step with the list,
 * with the shown groups tracked in static fields shared by all instances, and becoming visible may
 * start a background theme check that offers an update in a snackbar.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.bananadevs.audiosoundrecordershareforwhatsapp.MainActivity;
import de.bananadevs.audiosoundrecordershareforwhatsapp.R;
import de.bananadevs.audiosoundrecordershareforwhatsapp.myScrollview;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements the search listener itself so onCreateOptionsMenu can register this fragment directly
 * on the search view.
 */
public class SoundListFragment extends Fragment implements SearchView.OnQueryTextListener {

    /**
     * Holds the theme snackbar most recently shown by any instance, since the field is static.
     */
    public static Snackbar sn;
    /**
     * These two flags only select a slot when passed as the "row" argument of updateHeader: true
     * writes the top row of the sticky header and false writes the bottom row.
     */
    private static boolean topHeaderFlag = true;
    private static boolean bottomHeaderFlag = false;
    /**
     * Group index currently shown in each header row, or -1 before the first update; updateHeader
     * rewrites a row only when the requested group differs from the stored one.
     */
    public static int topHeaderGroup = -1;
    public static int bottomHeaderGroup = -1;
    private SoundListAdapter group_adapter;
    private ExpandableListView listview;
    private myScrollview topScroll;
    private MenuItem search;
    /**
     * Scroll offset from the previous syncHeader call; the direction of travel is dY = newY -
     * lastY.
     */
    private int lastY = 0;
    private String path_name;
    /**
     * Read from "charaktermode": 1 folder groups, 0 favorites, -1 history; any other value builds
     * no group but still gets an empty adapter.
     */
    private int mode;
    /**
     * Tab index of this page, compared with MainActivity.currentTab before a theme snackbar is
     * shown.
     */
    private int tab;
    /**
     * The same list object is cleared and refilled on every load and handed to each new adapter.
     */
    private ArrayList<SoundGroup> list_groups = new ArrayList<>();
    /**
     * Absolute folder of this page's sounds, built from the name argument by toSoundPath.
     */
    private  String mPath;
    View rootView;

    // Frahment erzeugen
    public static SoundListFragment newInstance(String name, int mode, int tab){
        // Arguments go in a Bundle so they are kept when the system re-creates the fragment;
        // onCreateView reads them back with defaults "null", 0 and 0.
        Bundle b = new Bundle();
        b.putString("name", name);
        b.putInt("charaktermode", mode);
        b.putInt("tabindex", tab);
        SoundListFragment f = new SoundListFragment();

        f.setArguments(b);

        return f;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {return false;}

    /**
     * Refilters the adapter with the whole query on each change. The empty hint is hidden first
     * and shown again only when no group matches; otherwise the matching groups are expanded so
     * their sounds are seen. Returning false leaves the search view's default handling in place.
     */
    @Override
    public boolean onQueryTextChange(String s){
        TextView empty = (TextView) rootView.findViewById(R.id.view_empty);
        empty.setVisibility(View.GONE);
        group_adapter.filter(s);

        if(group_adapter.getGroupCount() == 0){
            empty.setText(R.string.empty_viewsearch);
            empty.setVisibility(View.VISIBLE);
        }else {
            expandAllGroups();
        }

        return false;
    }

    /**
     * Gaining visibility may start the theme check and reloads favorites or history so changes
     * made on other pages appear; mode 1 is not reloaded, which keeps its opened groups. Losing
     * visibility closes an open search view.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){ //Fragment sichtbar
            if(MainActivity.preferences.getBoolean("notifynewsounds", true)){
                checkThemeNotice();
            }
            // group_adapter is null until the first loadGroups, and this hint can arrive before
            // the view exists.
            if(group_adapter != null && (mode == -1 || mode == 0))
                loadGroups(mode, path_name, mPath);
        }else{ // Fragment weg
            if(search != null && search.isActionViewExpanded()){
                search.collapseActionView();
            }

        }
    }

    // Suchicon in Actionbar hinzufügen
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // The search item is looked up in a menu inflated elsewhere, not inflated here. In mode 1,
        // opening the search reads every group's sound files so all groups hold sounds before
        // filtering, and closing it folds the groups again.
        search = menu.findItem(R.id.menu_search_list);
        MenuItemCompat.setOnActionExpandListener(search, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                MainActivity.setSearchExpanded(true, getActivity());
                MainActivity.onSearchOpened(getActivity());
                if(mode == 1){
                        loadAllGroups();
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                MainActivity.setSearchExpanded(false, getActivity());
                if(mode == 1) {
                    collapseAllGroups();
                }
                return true;
            }
        });
        SearchView search_view = (SearchView) MenuItemCompat.getActionView(search);
        search_view.setOnQueryTextListener(this);
    }

    // Erstelle View
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only reads arguments and inflates the layout; the list is built in onViewCreated.
        // topScroll is found in the activity's layout, not in rootView, so every page works on the
        // same header view.
        mode = getArguments().getInt("charaktermode", 0);
        if(mode == 1){
            rootView = inflater.inflate(R.layout.fragment_soundgroups, null);
        }else{
            rootView = inflater.inflate(R.layout.fragment_soundlist, null);
        }

        setHasOptionsMenu(true);
        topScroll = (myScrollview) getActivity().findViewById(R.id.headerScrollView);
        path_name = getArguments().getString("name", "null");
        // A name "a" gives soundRoot + "/a".
        mPath = SoundUtils.toSoundPath(path_name);
        tab = getArguments().getInt("tabindex", 0);

        return rootView;
    }

    // View erstellt
    @Override
    public void onViewCreated(View v, Bundle b){
        super.onViewCreated(v, b);
        loadGroups(mode, path_name, mPath);
    }

    /**
     * Rebuilds the list for one mode. In mode 1 each subfolder becomes an empty group titled and
     * addressed "parent/child", so folder "animals" with subfolder "cats" gives "animals/cats".
     * Modes 0 and -1 wrap the favorites or the loaded history in a single group and show the empty
     * hint when that list is empty. A new adapter replaces the old one each time, and listeners
     * are reattached.
     */
    private void loadGroups(int art, String name, String path){
        list_groups.clear();
        switch (art){
            case 1:
                File folder = new File(path);
                // listFiles gives null for a missing folder or a read error, which leaves
                // list_groups empty.
                File[] subfolders = folder.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File f) { return f.isDirectory(); }
                });
                if(subfolders != null){
                    for(int i = 0; i < subfolders.length; i++){
                        // Sounds start empty; toggleGroup fills them through loadSounds the first
                        // time the group is opened.
                        ArrayList<SoundItem> a = new ArrayList<SoundItem>();
                        SoundGroup g = new SoundGroup(subfolders[i].getParentFile().getName() + "/" + subfolders[i].getName(), null, "", a, subfolders[i].getParentFile().getName() + "/" + subfolders[i].getName());
                        list_groups.add(g);
                    }
                }
                break;
            case 0:
                // Favoriten
                TextView empty_view = (TextView) rootView.findViewById(R.id.view_empty);
                if(MainActivity.favorites.size() == 0){
                    empty_view.setText(R.string.empty_viewfav);
                    empty_view.setVisibility(View.VISIBLE);
                }else{
                    empty_view.setVisibility(View.GONE);
                }

                SoundGroup g = new SoundGroup("fav", null, "", MainActivity.favorites, name);
                list_groups.add(g);
                break;
            case -1:
                // Verlauf
                ArrayList<SoundItem> l = MainActivity.loadHistory(getActivity());
                TextView empty_view_history = (TextView) rootView.findViewById(R.id.view_empty);
                if(l.size() == 0){
                    empty_view_history.setText(R.string.empty_viewhisotry);
                    empty_view_history.setVisibility(View.VISIBLE);
                }else{
                    empty_view_history.setVisibility(View.GONE);
                }

                SoundGroup g2 = new SoundGroup("history", null, "", l, name);
                list_groups.add(g2);
                break;
        }

        listview = (ExpandableListView) rootView.findViewById(R.id.group_list);
        group_adapter = new SoundListAdapter(getContext(), list_groups, art);
        listview.setAdapter(group_adapter);
        // Mode 1 groups hold no sounds yet, so they stay collapsed until clicked.
        if(art != 1)
            expandAllGroups();
        // The listeners read group_adapter through the field, so they see the adapter just
        // created.
        setupListeners();
    }

    /**
     * Used when the search closes in mode 1 to fold the groups that were opened for it.
     */
    private void collapseAllGroups(){
        int size = group_adapter.getGroupCount();
        for(int i = 0; i < size; i++){
            listview.collapseGroup(i);
        }
    }

    /**
     * Does nothing until loadGroups has made an adapter. The count is read on each pass, so the
     * loop follows the current filtered group count.
     */
    private void expandAllGroups(){
        if(group_adapter != null)
            for(int i = 0; i < group_adapter.getGroupCount(); i++){
                listview.expandGroup(i);
            }
    }

    /**
     * Reads the sound files for every group, replacing any sounds already loaded, so a search in
     * mode 1 covers all groups.
     */
    private void loadAllGroups(){
        int size = group_adapter.getGroupCount();
        for(int i = 0; i < size; i++){
            SoundGroup g = (SoundGroup) group_adapter.getGroup(i);
            loadSounds(g);
        }
    }

    /**
     * An open group that has sounds is collapsed and the list scrolls to the next group's flat
     * position; an open but empty group takes the opening path, which loads it. On opening, sounds
     * load once, the group expands with animation and the list scrolls to the group row, or to the
     * row after it when the sticky header is on. The current filter text is applied last so
     * freshly loaded sounds are filtered as well.
     */
    private void toggleGroup(final int group){
        SoundGroup g = (SoundGroup) group_adapter.getGroup(group);
        if(listview.isGroupExpanded(group) && g.getSounds().size() != 0){
            listview.collapseGroup(group);
            listview.smoothScrollToPositionFromTop(listview.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group+1)), 0);
        }else {
            if(g.getSounds().size() == 0)
                loadSounds(g);
            listview.expandGroup(group, true);
            if(MainActivity.noStickyHeader)
                listview.smoothScrollToPositionFromTop(listview.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
            else {
                listview.smoothScrollToPositionFromTop(listview.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)) + 1, 0);
            }
            group_adapter.filter(group_adapter.filterText);
        }
    }

    /**
     * Lists the group folder's files ending in ".mp3" in any letter case and replaces the group's
     * sounds with one item per file: name, absolute path and path relative to the sound root. For
     * group "animals/cats" and file "meow.mp3" the relative path is "animals/cats/meow.mp3". A
     * missing or unreadable folder leaves the current sounds untouched.
     */
    private void loadSounds(SoundGroup g){
        // Sound Ordner
        File soundfolder = new File(SoundUtils.toSoundPath(g.getPath()));
        String[] content = soundfolder.list(
                new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.toLowerCase().endsWith(".mp3");
                    }
                }
        );
        if(content != null){
            // String sorting compares character codes, so "B.mp3" comes before "a.mp3".
            Arrays.sort(content);
            ArrayList<SoundItem> items = new ArrayList<SoundItem>();
            for(int i = 0; i < content.length; i++){
                SoundItem e = new SoundItem(content[i], soundfolder.getAbsolutePath() + "/" + content[i], g.getPath() + "/" + content[i]);
                items.add(e);
            }
            g.setSounds(items);
        }
    }

    /**
     * Group clicks are always consumed, so the list never opens or closes a group on its own; only
     * mode 1 acts on them, through toggleGroup. A child click plays its sound. The scroll listener
     * that drives the sticky header is added only in mode 1.
     */
    private void setupListeners(){
        if(listview != null){
            listview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long l) {
                    if(mode == 1)
                        toggleGroup(groupPosition);
                    return true;
                }
            });
            listview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    SoundItem item = (SoundItem) group_adapter.getChild(groupPosition, childPosition);
                    SoundUtils.openSoundFile(item.getFilePath(), getActivity(), v.getRootView());
                    return true;
                }
            });
            listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                    boolean ret = false;
                    // A long-press on a group header returns false, so it is not consumed.
                    if(ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD){
                        int groupPosition = ExpandableListView.getPackedPositionGroup(id);
                        int childPosition = ExpandableListView.getPackedPositionChild(id);
                        SoundItem sound = (SoundItem) group_adapter.getChild(groupPosition, childPosition);
                        ret = true;
                        // Pick mode takes precedence over both menus: the sound is handed back to
                        // the caller instead.
                        if(MainActivity.pickMode == 1){
                            MainActivity.returnPickedSound(getActivity(), sound);
                        }else if(mode == 0) {
                            showSoundMenu(sound, getActivity(), view);
                        }else{
                            showSoundOptionsMenu(sound, getActivity(), view);
                        }
                    } else {
                        ret = false;
                    }

                    return ret;
                }
            });

            if(mode == 1){
                listview.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                        // Each scroll event moves the sticky header; false keeps the views already
                        // in topScroll.
                        syncHeader(false);
                    }

                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                        // The offset is estimated by assuming all rows are as tall as the first
                        // visible one. With position 0, top -30 and height 100, the offset
                        // is 30 < 50, so the list snaps to the very top.
                        if(scrollState == SCROLL_STATE_IDLE){
                            View c = listview.getChildAt(0);
                            int offset = -c.getTop() + listview.getFirstVisiblePosition() * c.getHeight();
                            if(offset < c.getHeight() / 2){
                                listview.smoothScrollToPositionFromTop(0, 0);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Static so any activity can show it anchored to any view. The first three items set the sound
     * as a system sound with codes 0 ringtone, 1 notification and 2 alarm. The contact item only
     * shows two dialogs, a confirmation and then a view with the permission and step texts and the
     * app icon; no contact is changed here. Returning false leaves the click unmarked as handled.
     */
    public static void showSoundOptionsMenu(final SoundItem item, final Activity activity, final View v){
        PopupMenu sound_options_menu = new PopupMenu(activity, v);
        sound_options_menu.inflate(R.menu.sound_options);
        sound_options_menu.show();
        sound_options_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()){
                    case R.id.sound_options_set_ringtone:
                        MainActivity.setAsSystemSound(0, item, activity);
                        break;
                    case R.id.sound_options_set_notification:
                        MainActivity.setAsSystemSound(1, item, activity);
                        break;
                    case R.id.sound_options_set_alarm:
                        MainActivity.setAsSystemSound(2, item, activity);
                        break;
                    case R.id.sound_options_set_contactsound:
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(activity.getString(R.string.contactsound_alert_title));
                        builder.setMessage(activity.getString(R.string.contactsound_alert_message));

                        builder.setNegativeButton(activity.getString(R.string.alert_cancel), null);
                        builder.setPositiveButton(activity.getString(R.string.contactsound_alert_confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
                                View dialogview = LayoutInflater.from(activity).inflate(R.layout.alert_contactsound, null);
                                ImageView image = (ImageView) dialogview.findViewById(R.id.alertcontactsound_imageview);
                                TextView heading = (TextView) dialogview.findViewById(R.id.alertcontactsound_heading);
                                TextView explain = (TextView) dialogview.findViewById(R.id.alertcontactsound_explain);
                                TextView closeMessage = (TextView) dialogview.findViewById(R.id.alertcontactsound_closemessage);

                                heading.setText(activity.getString(R.string.android_permission_text_write) + " \"" + activity.getString(R.string.app_name) + "\"");
                                explain.setText(activity.getString(R.string.contactsound_alert_explain) + " \"" + activity.getString(R.string.contact_undefined) + "\", " + activity.getString(R.string.contactsound_alert_explain_sound) + " \"" + activity.getString(R.string.contactsound_alert_someone) + "\"");
                                closeMessage.setText(activity.getString(R.string.contactsound_alert_goback));
                                // If the icon lookup fails, the image view keeps whatever its
                                // layout sets.
                                Drawable d = null;
                                try {
                                    d = activity.getPackageManager().getApplicationIcon(activity.getApplicationContext().getPackageName());
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                                if(d != null){
                                    image.setImageDrawable(d);
                                }

                                builder2.setView(dialogview);
                                builder2.setNeutralButton(activity.getString(R.string.alert_cancel), null);
                                builder2.show();
                            }
                        });
                builder.create().show();
                break;
        }
            return false;
        }});
    }

    /**
     * Used in favorites mode. Send shares the relative path and favorite toggles the sound; both
     * then refresh the current tab so the list shows the change, which needs activity to be a
     * FragmentActivity for the cast. Options opens the second menu on the same anchor.
     */
    public static void showSoundMenu(final SoundItem item, final Activity activity, final View view){
        PopupMenu sound_menu = new PopupMenu(activity, view);
        sound_menu.inflate(R.menu.sound);
        sound_menu.show();
        sound_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()){
                    case R.id.sound_menu_send:
                        MainActivity.shareSound(item.getRelativePath(), activity);
                        MainActivity.refreshTab(view, (FragmentActivity) activity, MainActivity.currentTab);
                        break;
                    case R.id.sound_menu_favorites:
                        MainActivity.toggleFavorite(item);
                        MainActivity.refreshTab(view, (FragmentActivity) activity, MainActivity.currentTab);
                        break;
                    case R.id.sound_menu_options:
                        showSoundOptionsMenu(item, activity, view);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * The offset is estimated as in onScrollStateChanged, and dY is its change since the last
     * call, positive when moving down the list: lastY 200 and newY 260 give dY 60. At offset 0 the
     * header is hidden and headerPosition stays -1; otherwise it is the group of the first visible
     * row. With a group row at the top, topScroll scrolls by how far that row is hidden so the
     * header slides between the previous and current group. With a child at the top, the header
     * snaps to its bottom row when scrolling back, or to its top row when scrolling on, showing
     * the current and next group.
     */
    private void syncHeader(boolean all) {
        View topChild = listview.getChildAt(0);
        if (topChild != null && !MainActivity.noStickyHeader) {
            if (all) {
                topScroll.removeAllViews();
            }
            int newY = -topChild.getTop() + listview.getFirstVisiblePosition() * topChild.getHeight();
            int dY = -(lastY - newY);
            lastY = newY;

            long flatViewPos = listview.getExpandableListPosition(listview.getFirstVisiblePosition());
            int headerPosition = -1;
            if(newY > 0){
                topScroll.setVisibility(View.VISIBLE);
                headerPosition = ExpandableListView.getPackedPositionGroup(flatViewPos);
                MainActivity.listAtTop = false;
            }else{
                MainActivity.listAtTop = true;
                topScroll.setVisibility(View.INVISIBLE);
            }
            int group_above = headerPosition - 1;
            int group_below = headerPosition + 1;

            // A NULL type means the first visible flat position maps to no group, and then no row
            // is set here.
            if(ExpandableListView.getPackedPositionType(flatViewPos) != ExpandableListView.PACKED_POSITION_TYPE_NULL){
                if(dY < 0){
                    updateHeader(headerPosition, bottomHeaderFlag);
                    updateHeader(group_above, topHeaderFlag);
                }
            }

            if(ExpandableListView.getPackedPositionType(flatViewPos) == ExpandableListView.PACKED_POSITION_TYPE_GROUP){
                topScroll.scrollTo(0, Math.abs(topChild.getTop()));
                if(dY > 0){
                    updateHeader(group_above, topHeaderFlag);
                    updateHeader(headerPosition, bottomHeaderFlag);
                }
            }else if(ExpandableListView.getPackedPositionType(flatViewPos) == ExpandableListView.PACKED_POSITION_TYPE_CHILD){
                    if (dY < 0) {
                        topScroll.scrollTo(0, topScroll.getHeight());
                    } else if (dY > 0) {
                        topScroll.scrollTo(0, 0);
                        updateHeader(headerPosition, topHeaderFlag);
                        updateHeader(group_below, bottomHeaderFlag);
                    }
            }

        }
    }

    /**
     * "row" selects the header row: equal to topHeaderFlag means the top row, otherwise the bottom
     * row. The header view is inflated once into topScroll and reused after that.
     */
    private void updateHeader(final int groupPosition, boolean row) {
        // A row is rewritten only when its group changed; otherwise icon and title stay null and
        // are not touched. When the adapter returns null for the position, the row's icon and
        // title are hidden instead.
        boolean updateRow = false;
        ImageButton icon = null;
        TextView title = null;
        View topHeader = topScroll.getChildAt(0);
        if(topHeader == null){
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            topHeader = inflater.inflate(R.layout.sound_group, null);
            topScroll.addView(topHeader);
        }
        if(row == topHeaderFlag){
            if (groupPosition != topHeaderGroup) {
                updateRow = true;
                SoundListFragment.topHeaderGroup = groupPosition;
                icon = (ImageButton) topHeader.findViewById(R.id.groupHeaderTopIcon);
                title = (TextView) topHeader.findViewById(R.id.groupHeaderTopTitle);
            }
        }else{
            if (groupPosition != bottomHeaderGroup) {
                updateRow = true;
                SoundListFragment.bottomHeaderGroup = groupPosition;
                icon = (ImageButton) topHeader.findViewById(R.id.groupHeaderBottomIcon);
                title = (TextView) topHeader.findViewById(R.id.groupHeaderBottomTitle);
            }
        }
        if(updateRow){
            final SoundGroup g = (SoundGroup) group_adapter.getGroup(groupPosition);
            if(g != null){

                icon.setVisibility(View.VISIBLE);
                title.setVisibility(View.VISIBLE);

                // Clicking either the title or the icon toggles that group, just as a click on the
                // group row does.
                title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleGroup(groupPosition);
                    }
                });

                // The icon is icon.png in the group's folder under the sound root; a missing file
                // decodes to null, which clears the image.
                String sound_path = SoundUtils.toSoundPath(g.getPath());
                sound_path = SoundUtils.iconPathOf(sound_path);
                Bitmap icon_set = BitmapFactory.decodeFile(sound_path);
                icon.setImageBitmap(icon_set);
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleGroup(groupPosition);
                    }
                });
                title.setText(g.getTitle());

            }else {
                icon.setVisibility(View.INVISIBLE);
                title.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Kept in the static sn after creation; the action opens the given theme on the current tab.
     */
    private void showThemeSnackbar(View views, final ThemeInfo theme){
        Snackbar snackbar = Snackbar
                .make(views, getString(R.string.theme_snackbar_message), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.theme_snackbar_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ThemeParser.openTheme(theme, theme.getSource(), getActivity(), getActivity().getWindow().getDecorView().getRootView(), MainActivity.currentTab);
                    }
                });
        sn = snackbar;
        snackbar.setActionTextColor(getResources().getColor(android.R.color.holo_red_light));
        snackbar.show();
    }

    /**
     * The download runs off the UI thread. The theme.xml address is built from the server URL, the
     * content folder and this page's name with spaces replaced by %20. Only the first parsed theme
     * is checked. Parse or I/O errors, a detached fragment or an empty result end the thread
     * without showing anything.
     */
    private void checkThemeNotice(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<ThemeInfo> ts = null;
                Activity activity = null;
                try {
                    XmlPullParser xml = ThemeParser.loadXml(MainActivity.serverUrl + "/audioshareforwa/" + MainActivity.getContentFolder() + "/snd/" + getArguments().getString("name", "null").replace(" ", "%20") + "/theme.xml");
                    // The user may have left while the download ran: a detached fragment has no
                    // activity, and then nothing is shown.
                    activity = getActivity();
                    if(activity != null)
                        ts = ThemeParser.parseThemes(xml, ThemeParser.loadInstalled(activity));
                } catch (XmlPullParserException | IOException e) {
                    e.printStackTrace();
                }

                if(!(ts == null || ts.size() < 1)){
                    final ThemeInfo theme = ts.get(0);
                    // Version 3 against installed 2 shows the snackbar; equal versions do not.
                    if(theme.getVersion() > theme.getInstalledVersion()){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread, since the user may have changed
                                // tabs or left while the download ran.
                                if(isAdded() && tab == MainActivity.currentTab){
                                    showThemeSnackbar(rootView, theme);
                                }
                            }
                        });
                    }
                }
            }
        }).start();
    }
}
