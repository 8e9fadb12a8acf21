/*
 * Shows a settings list where the user picks a display density, called a prominence override, for
 * cover stories and for one section. loadSections builds a list of OptionSections, each opened by
 * a header item. DensityAdapter presents them as one flat ListView. Tapping a row calls that
 * item's onSelected, which opens a single-choice dialog. The chosen value is saved, then
 * loadSections rebuilds the items and the adapter is notified so the subtitles show the new value.
 * onCreate must assign prefs and call loadSections before the adapter is attached, because getView
 * and getCount read both.
 */
package flipboard.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import app.ads.ImageManager;

import dialogs.DialogItemClickListener;
import dialogs.ListDialogFragment;

import util.StringFormatter;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.res.AppStrings;
import app.res.IdRes;
import app.res.ResourceIds;

public class SettingsDensityActivity extends FlipboardActivity implements AdapterView.OnItemClickListener{
    DensityAdapter adapter;
    ArrayList<OptionSection> sections;
    SharedPreferences prefs;

    /**
     * One list row or section header; subclasses override getSubtitle and onSelected to supply a
     * live label and a tap action.
     */
    private static class OptionItem {
        String prefKey;
        String subtitle;
        String title;
        boolean showCheckBox;
        boolean defaultChecked;
        String imageUrl = null;

        OptionItem(String title, String subtitle, String key, boolean showCheck, boolean defaultChecked) {
            this.title = title;
            this.subtitle = subtitle;
            this.prefKey = key;
            this.showCheckBox = showCheck;
            this.defaultChecked = defaultChecked;
        }

        OptionItem(String title) {
            this(title, null, null, false, false);
        }

        String getSubtitle() {
            return subtitle;
        }

        String getTitle() {
            return title;
        }

        boolean isHeader;

        /**
         * Header items leave subtitle, prefKey and the checkbox fields at their defaults, so
         * getSubtitle returns null for them.
         */
        OptionItem(String title, boolean isHeader) {
            this.title = title;
            this.showCheckBox = false;
            this.isHeader = isHeader;
        }

        /**
         * Does nothing by default, so tapping a header or a plain item has no effect.
         */
        void onSelected() {

        }
    }

    private static class OptionSection {
        ArrayList<OptionItem> items;

        /**
         * The header item is always index 0 of items, so every section shows its title above its
         * rows.
         */
        public OptionSection(String title) {
            items = new ArrayList<>();
            items.add(new OptionItem(title, true));
        }
    }

    /**
     * Maps a stored override value to its display label. A null value gives the smart label for
     * cover stories and the default label otherwise. "highDensity" and "lowDensity" give their own
     * labels, and any other string, such as "smartDensity", falls through to the smart label.
     */
    static public String densityLabel(String overrideType, boolean isCoverStory) {
        String tier3 = FlipboardManager.getInstance().getContext().getString(AppStrings.density_high);
        String tier2 = FlipboardManager.getInstance().getContext().getString(AppStrings.density_low);
        String tierSmart = FlipboardManager.getInstance().getContext().getString(AppStrings.density_smart);
        String tier1 = FlipboardManager.getInstance().getContext().getString(AppStrings.density_default);
        String label = tierSmart;
        if (overrideType == null)
            label = isCoverStory ? tierSmart : tier1;
        else if (overrideType.equals("highDensity")) {
            label = tier3;
        } else if (overrideType.equals("lowDensity")) {
            label = tier2;
        }
        return label;
    }

    void loadSections() {
        sections = new ArrayList<>();
        OptionSection s = new OptionSection(getString(AppStrings.density_options_title));
        sections.add(s);

        // The override type is read once here and captured by the anonymous items, so a change is
        // only reflected once loadSections runs again.
        final String coverStoryOverrideType = FlipboardManager.getInstance().getUser().getSectionById(Section.COVER_STORIES_ID).getMeta().getProminenceOverrideType();
        OptionItem coverStoriesOption = new OptionItem(FlipboardManager.getInstance().getContext().getString(AppStrings.density_global)) {
            @Override
            String getSubtitle() {
                return densityLabel(coverStoryOverrideType, true);
            }

            @Override
            public void onSelected() {
                // Passing a null section makes the dialog offer three choices and save the pick as
                // the user's default override.
                showDensityDialog(null, coverStoryOverrideType);
            }
        };
        s.items.add(coverStoriesOption);

        String recipeId = getIntent().getStringExtra("extra_section_id");
        // Without the extra, the recipe row targets the cover stories section.
        if (recipeId == null) {
            recipeId = "auth/flipboard/coverstories";
        }
        final Section section = FlipboardManager.getInstance().getUser().findSection(recipeId);
        // No second row is added when the user has no section with this id.
        if (section != null) {
            final String prominenceOverrideType = section.getMeta().getProminenceOverrideType();
            OptionItem recipeOption = new OptionItem(
                    StringFormatter.format(FlipboardManager.getInstance().getContext().getString(AppStrings.density_section_format),
                    section.getTitle())) {
                @Override
                String getSubtitle() {
                    return densityLabel(prominenceOverrideType, false);
                }

                @Override
                public void onSelected() {
                    showDensityDialog(section, prominenceOverrideType);
                }
            };
            s.items.add(recipeOption);
        }
    }

    void showDensityDialog(final Section section, final String currentOverrideType) {
        final ListDialogFragment d = new ListDialogFragment();
        String tier3 = FlipboardManager.getInstance().getContext().getString(AppStrings.density_high);
        String tier2 = FlipboardManager.getInstance().getContext().getString(AppStrings.density_low);
        String tierSmart = FlipboardManager.getInstance().getContext().getString(AppStrings.density_smart);
        String tier1 = FlipboardManager.getInstance().getContext().getString(AppStrings.density_default);

        final String[] items;
        final List<String> options;
        // items and options are parallel arrays, so a dialog position indexes both. A section gets
        // an extra "default" choice stored as null. The global list uses null for the smart
        // choice.
        if (section != null) {
            items = new String[]{tier1, tierSmart, tier3, tier2};
            options = Arrays.asList(null, "smartDensity", "highDensity", "lowDensity");
        } else {
            items = new String[]{tierSmart, tier3, tier2};
            options = Arrays.asList(null, "highDensity", "lowDensity");
        }

        // indexOf returns -1 when the current value is not in options. For a section set to
        // "highDensity" the index is 2.
        final int selectedIndex = options.indexOf(currentOverrideType);
        d.setSingleChoiceItems(items, selectedIndex);
        d.setTitle(FlipboardManager.getInstance().getContext().getString(AppStrings.density_options_title));
        d.setListener(new DialogItemClickListener() {
            @Override
            public void onItemClick(DialogFragment dialog, int which) {
                super.onItemClick(dialog, which);
                // A write happens only when the pick differs from the value preselected when the
                // dialog opened. The reload below runs either way.
                if (which != selectedIndex) {
                    if (section != null) {
                        // The section is persisted with save() after its meta changes.
                        section.getMeta().setProminenceOverrideType(options.get(which));
                        section.save();
                    } else {
                        FlipboardManager.getInstance().getUser().setDefaultProminenceOverride(options.get(which));
                    }
                }
                // Rebuilding the items is needed because each item captured its override value
                // when it was created. Without the rebuild, subtitles would stay stale.
                loadSections();
                adapter.notifyDataSetChanged();
            }
        });
        d.show(this, "display_options");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the base class has already begun finishing the activity, no views are set up.
        if (isFinishing()) {
            return;
        }

        setContentView(ResourceIds.settings_density_activity);
        getToolbar().setTitle(getText(AppStrings.settings_density_title));

        ListView list = (ListView) findViewById(IdRes.settings_list);
        prefs = getSharedPreferences("flipboard_settings", 0);
        loadSections();
        adapter = new DensityAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Positions count headers too, so tapping a header calls its empty onSelected.
        adapter.getItem(i).onSelected();
    }

    class DensityAdapter extends BaseAdapter {
        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types, header (0) and row (1), keep ListView from recycling a header layout
            // into a row slot or the reverse.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {

            return !getItem(position).isHeader ? 1 : 0;
        }

        // Maps a flat list position to the item within its section.
        @Override
        public OptionItem getItem(int n) {
            // Subtracts each section's size from n until n falls inside a section. With sections
            // of sizes 3 and 2, position 4 skips the first section (n becomes 1) and returns the
            // second section's item 1. A position at or beyond getCount returns null.
            OptionItem item = null;
            boolean found = false;
            for (int s = 0; s < sections.size() && !found; s++) {
                OptionSection section = sections.get(s);
                if (section.items.size() > n) {
                    item = section.items.get(n);
                    found = true;
                } else {
                    n -= section.items.size();
                }
            }
            return item;
        }

        @Override
        public long getItemId(int i) {
            // The flat position serves as the id, which only holds steady until loadSections
            // changes the list.
            return i;
        }

        @Override
        public int getCount() {
            // The total includes one header per section, matching the positions getItem accepts.
            int count = 0;
            for (OptionSection s : sections) {
                count += s.items.size();
            }
            return count;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final OptionItem item = getItem(i);

            if (item.isHeader) {
                if (view == null) {
                    // A recycled view is reused as is, which works because getItemViewType keeps
                    // header and row layouts apart.
                    view = getLayoutInflater().inflate(ResourceIds.settings_density_header, null);
                }
                FLStaticTextView titleView = (FLStaticTextView) view.findViewById(IdRes.header_title);
                if (titleView == null) {
                    // When the header layout has no title view, the view is returned unfilled.
                    return view;
                }
                titleView.setText(item.title.toUpperCase());
            }
            else {
                if (view == null) {
                    view = getLayoutInflater().inflate(ResourceIds.settings_density_row, null);
                }
                FLTextView titleView = (FLTextView) view.findViewById(IdRes.row_title);
                if (titleView == null) {
                    return view;
                }
                titleView.setText(item.getTitle());

                FLTextView subtextView = (FLTextView) view.findViewById(IdRes.row_subtitle);
                if (subtextView != null) {
                    String subtitle = item.getSubtitle();
                    // A null subtitle hides the subtitle view so the title stands alone.
                    if (subtitle != null) {
                        subtextView.setText(subtitle);
                        subtextView.setVisibility(View.VISIBLE);
                    } else {
                        subtextView.setVisibility(View.GONE);
                    }
                }
                final CheckBox checkBox = (CheckBox) view.findViewById(IdRes.row_checkbox);

                if (item.showCheckBox) {
                    checkBox.setVisibility(View.VISIBLE);
                    // The stored preference wins, and the item's defaultChecked is used only when
                    // the key has never been written.
                    boolean checked = prefs.getBoolean(item.prefKey, item.defaultChecked);
                    checkBox.setChecked(checked);
                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // For a read-only user the click returns without saving the
                            // preference.
                            if (session.getUser().isReadOnly()) {
                                return;
                            }
                            prefs.edit().putBoolean(item.prefKey, checkBox.isChecked()).apply();
                        }
                    });
                } else {
                    // The listener is cleared because a recycled row may still hold one from an
                    // item that showed a checkbox. INVISIBLE keeps the checkbox's space so row
                    // layout stays aligned.
                    checkBox.setOnClickListener(null);
                    checkBox.setVisibility(View.INVISIBLE);
                }
                final FLMediaView imageView = (FLMediaView) view.findViewById(IdRes.row_image);
                // The image is loaded only when the item has a URL. Otherwise the view is removed
                // from layout with GONE.
                if (item.imageUrl != null) {
                    imageView.getOrCreateImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);

                    ImageManager.createRequestBuilder(SettingsDensityActivity.this).setUrl(item.imageUrl).intoMediaView(imageView);
                    imageView.setVisibility(View.VISIBLE);
                }
                else {
                    imageView.setVisibility(View.GONE);
                }
            }
            return view;
        }
    }

    @Override
    public String getScreenName() {
        // This fixed name identifies the screen to the base activity.
        return "settings_density";
    }
}
