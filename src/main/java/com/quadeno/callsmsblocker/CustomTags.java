/*
 * Holds tag names in memory through a single instance, loaded once from the database, and adds new
 * names to both the database and the list. After each save the list is sorted by descending id, so
 * index 0 is the newest tag, and the last entry is dropped when the list holds more than three.
 * Its public instance methods synchronize on the instance.
 */
package com.quadeno.callsmsblocker;

import android.content.Context;
import android.text.TextUtils;

import com.quadeno.callsmsblocker.data.CustomTag;
import com.quadeno.callsmsblocker.db.CustomTagDatabaseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CustomTags {
    private CustomTagDatabaseHandler mDatabaseHandler;
    private List<CustomTag> mCustomTags;

    private static CustomTags sInstance = null;

    private CustomTags(Context context) {
        mDatabaseHandler = new CustomTagDatabaseHandler(context);

        // The list keeps whatever order getAll returns until the first save sorts it.
        mCustomTags = mDatabaseHandler.getAll();
    }

    public static synchronized CustomTags getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CustomTags(context);
        }
        return sInstance;
    }

    public synchronized boolean exist(String tagName) {
        boolean result = false;

        for (CustomTag tag : mCustomTags) {
            if (TextUtils.equals(tag.getTagName(), tagName)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Returns null, not an empty list, when no tags are held; otherwise it returns up to num names
     * from the front, so num 5 with 3 tags gives 3.
     */
    public synchronized List<String> getFirstTags(int num) {
        if (mCustomTags == null || mCustomTags.isEmpty()) {
            return null;
        }

        int max = Math.min(num, mCustomTags.size());
        List<String> tags = new ArrayList<>(max);

        for (int i = 0; i < max; ++i) {
            tags.add(mCustomTags.get(i).getTagName());
        }

        return tags;
    }

    public synchronized String getLastTag() {
        if (mCustomTags.isEmpty()) {
            return "";
        }

        return mCustomTags.get(0).getTagName();
    }

    /**
     * Returns the internal list itself, so callers see later saves, and any change they make
     * alters the cache.
     */
    public synchronized List<CustomTag> getTagList() {
        return mCustomTags;
    }

    public synchronized List<String> getTags() {
        List<String> tagList = new ArrayList<>();
        for (CustomTag tag : mCustomTags) {
            tagList.add(tag.getTagName());
        }

        return tagList;
    }

    /**
     * Duplicate names (compared by TextUtils.equals) and failed inserts with a row id of 0 or less
     * return false and leave the list unchanged.
     */
    public synchronized boolean save(String tagName) {
        if (exist(tagName)) {
            return false;
        }

        CustomTag tag = new CustomTag(tagName);
        long rowId = mDatabaseHandler.insert(tag);
        if (rowId > 0) {
            tag.setID(rowId);
            boolean result = mCustomTags.add(tag);
            if (result) {
                Collections.sort(mCustomTags, new Comparator<CustomTag>() {
                    @Override
                    public int compare(CustomTag lhs, CustomTag rhs) {
                        if (rhs.getID() > lhs.getID()) {
                            return 1;
                        } else if (rhs.getID() == lhs.getID()) {
                            return 0;
                        } else {
                            return -1;
                        }
                    }
                });

                // Only store three latest items
                final int size = mCustomTags.size();
                // Removes a single entry, the one with the lowest id after sorting.
                if (size > 3) {
                    mCustomTags.remove(size - 1);
                }
            }

            return result;
        }

        return false;
    }

}
