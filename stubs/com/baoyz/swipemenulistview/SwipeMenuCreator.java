// Stand-in for com.baoyz.swipemenulistview (SwipeMenuListView library), which is not served by
// Maven here: written from the app's calls, only the members that it uses.
package com.baoyz.swipemenulistview;

/**
 * Fills the swipe menu of a new list row.
 */
public interface SwipeMenuCreator {
    void createMenu(SwipeMenu menu);
}
