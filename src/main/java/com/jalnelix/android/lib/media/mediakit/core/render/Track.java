/*
 * A MediaItem that holds child items in two lists: items keeps insertion order, and sortedItems is
 * re-sorted on every add. addItem sets the child's parent and appends it to both lists.
 * getItemCount and getItem read the sorted list, ordered by sortOrder and then by insertion order.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * @description: 轨道
 */
public class Track extends MediaItem {

    //多个MediaItem项
    private final List<MediaItem> items       = new ArrayList<>();
    //排序项，针对MediaItem项
    private final List<MediaItem> sortedItems = new ArrayList<>();

    //排过序的comparator
    private       Comparator<MediaItem> comparator = new Comparator<MediaItem>() {

        // Ties are broken by insertion index. For example, A (sortOrder 1), B (sortOrder 0) and C
        // (sortOrder 1), added in that order, sort to B, A, C.
        public int compareItems(MediaItem item1, MediaItem item2) {
            if (item1.getSortOrder() == item2.getSortOrder()) {
                //指item在列表里面的索引
                return items.indexOf(item1) - items.indexOf(item2);
            } else {
                //sortOrder小的排在前面
                return item1.getSortOrder() < item2.getSortOrder() ? -1 : 1;
            }
        }

        @Override
        public int compare(MediaItem item1, MediaItem item2) {
            return compareItems(item1, item2);
        }
    };

    public synchronized void addItem(MediaItem item) {
        if (item == null) {
            return;
        }
        item.setParent(this);
        items.add(item);
        sortedItems.add(item);
        // The whole list is re-sorted on each add, so the order always reflects every item added
        // so far.
        Collections.sort(sortedItems, comparator);
    }

    public synchronized int getItemCount() {
        return sortedItems.size();
    }

    public synchronized MediaItem getItem(int index) {
        // An index past the end returns null, but a negative index is not checked and ArrayList
        // throws.
        if (index >= sortedItems.size())
            return null;
        return sortedItems.get(index);
    }

}
