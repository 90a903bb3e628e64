/*
 * Flattens a map of section keys to item lists into one row list for an Android list view, where
 * each row is a section header or an item. Every position is resolved by walking the sections in
 * key order. Subclasses inflate and bind item views through a holder kept in the view's tag.
 * setSections must run before rows are read.
 */
package app.ui.sections;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.gson.internal.LinkedTreeMap;

import com.prisafen.irrigationremote.AppDelegate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class SectionedAdapter<T extends ViewHolder> extends BaseAdapter {
    /**
     * Maps each section key to its items; null means no data, which reads as one empty section.
     */
    Map<?,List<?>> sectionItems;
    /**
     * Keys of sectionItems in iteration order, so a section index picks a key; setSections keeps
     * both in step.
     */
    List<?> sectionKeys;

    public static class SectionPosition {
        public int section;
        /**
         * Item is -1 for a header row, otherwise the index within the section.
         */
        public int item;

        public SectionPosition(int section, int item) {
            this.section = section;
            this.item = item;
        }
    }

    /**
     * Header rows are disabled through isEnabled, so not every row is enabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Walks the sections in order, counting the header rows and items that come before each one.
     * Example: with headers shown and sections of 2 and 3 items, position 3 gives the header of
     * section 1, and position 4 gives section 1, item 0. A position past the end falls back to the
     * header of section 0.
     */
    public SectionPosition getSectionPosition(int position) {
        int headerOffset = 0;

        for (int s = 0; s < getSectionCount(); s++) {
            if (isHeaderShown(position, s)) {
                if (position == headerOffset) {
                    return new SectionPosition(s, -1);
                }
                else {
                    headerOffset++;
                }
            }

            int itemCount = getItemCount(s);
            int count = itemCount + headerOffset;

            if (count > position) {
                int itemPosition = position - headerOffset;
                return new SectionPosition(s, itemPosition);
            }
            headerOffset = count;
        }
        return new SectionPosition(0, -1);
    }

    public View createHeaderView(int position, int section, View parent) {
        return new View(AppDelegate.getContext());
    }

    @Override
    public int getCount() {
        // Counts one row per shown header plus each section's items; isHeaderShown receives the
        // running total, which is where that header would sit.
        int total = 0;

        for (int s = 0; s < getSectionCount(); s++) {
            if (isHeaderShown(total, s)) {
                total++;
            }
            total += getItemCount(s);
        }

        return total;
    }

    @Override
    public Object getItem(int position) {
        SectionPosition p = getSectionPosition(position);
        if (sectionItems == null) {
            return null;
        }
        else {
            Object key = sectionKeys.get(p.section);

            // A header row returns the section key itself.
            if (p.item == -1) {
                return key;
            }

            return sectionItems.get(key).get(p.item);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        SectionPosition p = getSectionPosition(position);
        if (p.item == -1) {
            // Headers all share one view type just past the item types (type 1 when section types
            // are off), so they never get recycled into item rows.
            return usesSectionTypes() ? getSectionCount() : 1;
        }

        return usesSectionTypes() ? p.section : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        SectionPosition p = getSectionPosition(position);

        if (p.item == -1) {
            // Header views are built fresh on each call, so convertView is not reused for them.
            view = createHeaderView(position, p.section, parent);
        }
        else {
            T h;
            if (convertView == null) {
                view = inflateView(position, p.section, parent);
                h = createViewHolder(position, p.section, view);
                view.setTag(h);
            }
            else {
                view = convertView;
                // Reuse relies on the holder set in the tag at inflation; the separate header view
                // type keeps header views out of this branch.
                h = (T) view.getTag();
            }
            bindView(position, p.section, p.item, h, view);
        }

        return view;
    }

    /**
     * Must exceed the largest type from getItemViewType: types run from 0 to the section count, or
     * are 0 and 1.
     */
    @Override
    public int getViewTypeCount() {
        return usesSectionTypes() ? getSectionCount() + 1 : 2;
    }

    public int getItemCount(int section) {
        if (sectionItems == null) {
            return 0;
        }
        else {
            Object sectionKey = sectionKeys.get(section);
            List itemsInSection = sectionItems.get(sectionKey);

            if (itemsInSection == null) {
                return 0;
            }
            else {
                return itemsInSection.size();
            }
        }
    }

    public int getSectionCount() {
        return sectionItems == null ? 1 : sectionKeys.size();
    }

    @Override
    public boolean isEnabled(int position) {
        return getSectionPosition(position).item != -1;
    }

    /**
     * Wraps a flat list as a single section, so the adapter behaves like a plain list.
     */
    public void setItems(List<?> items) {
        Map<Object, List<?>> sections = new LinkedTreeMap<Object, List<?>>();
        sections.put("Section", items);
        setSections(sections);
    }

    public void setSections(Map<?, List<?>> sections) {
        this.sectionItems = sections;
        // Keys are copied in the map's current iteration order; keys added to the map later need
        // another setSections call.
        this.sectionKeys = sections == null ? null : new ArrayList(sections.keySet());
        notifyDataSetChanged();
    }

    //region Abstract
    public abstract T createViewHolder(int position, int section, View view);

    public abstract View inflateView(int position, int section, View parent);

    public abstract void bindView(int position, int section, int item, T holder, View view);
    //endregion

    //region Section Overridables
    public boolean usesSectionTypes() {
        return false;
    }

    public boolean isHeaderShown(int position, int section) {
        // By default no headers are shown, so every row is an item.
        return false;
    }
    //endregion
}
