// Stand-in for com.baoyz.swipemenulistview (SwipeMenuListView library), which is not served by
// Maven here: written from the app's calls, only the members that it uses.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * A ListView whose rows have a swipe menu: swiping a row to the left uncovers the buttons that the
 * SwipeMenuCreator gave it, and tapping one reports the row's position, its menu and the button's
 * index. A touch anywhere else closes an open menu.
 */
public class SwipeMenuListView extends ListView {

    /**
     * Told when a button of a row's swipe menu is tapped; returning false closes the menu.
     */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * Told when a row's swipe menu is opened or closed by the user.
     */
    public interface OnSwipeItemStateChangeListener {
        void onMenuClose();

        void onMenuOpen();
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private OnSwipeItemStateChangeListener stateChangeListener;
    private boolean swipeEnabled = true;
    private final int touchSlop;

    private SwipeMenuLayout openLayout;
    private SwipeMenuLayout touchLayout;
    private float downX;
    private float downY;
    private int startOffset;
    private boolean swiping;
    private boolean blockGesture;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    public void setOnSwipeItemStateChangeListener(OnSwipeItemStateChangeListener listener) {
        this.stateChangeListener = listener;
    }

    /**
     * Turning swiping off also closes an open menu.
     */
    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
        if (!enabled) {
            closeOpenMenu(false);
        }
    }

    /**
     * The adapter's rows are shown inside SwipeMenuLayouts, each with its own menu.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    void onMenuButtonClick(SwipeMenuLayout layout, int index) {
        boolean handled = false;
        if (menuItemClickListener != null) {
            handled = menuItemClickListener.onMenuItemClick(layout.getPosition(), layout.getMenu(), index);
        }
        if (!handled && layout == openLayout) {
            closeOpenMenu(false);
        }
    }

    private void closeOpenMenu(boolean notify) {
        if (openLayout != null) {
            openLayout.closeMenu();
            openLayout = null;
            if (notify && stateChangeListener != null) {
                stateChangeListener.onMenuClose();
            }
        }
    }

    private SwipeMenuLayout layoutAt(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION) {
            return null;
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                blockGesture = false;
                touchLayout = layoutAt(downX, downY);
                if (openLayout != null && openLayout.getParent() != this) {
                    // The list has dropped the row whose menu was open (its data changed).
                    openLayout = null;
                }
                if (openLayout != null) {
                    boolean onOpenMenu = touchLayout == openLayout
                            && downX >= openLayout.getWidth() - openLayout.getMenuWidth();
                    if (!onOpenMenu) {
                        // The touch only closes the open menu; the row under it is not clicked.
                        closeOpenMenu(true);
                        blockGesture = true;
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (blockGesture) {
                    return true;
                }
                float dx = ev.getX() - downX;
                // Only a swipe to the left can open a menu here; the library's list can also be
                // set to swipe from the other side.
                if (!swiping && swipeEnabled && touchLayout != null && touchLayout.getMenuWidth() > 0
                        && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)
                        && (dx < 0 || touchLayout == openLayout)) {
                    swiping = true;
                    startOffset = touchLayout.getOffset();
                    // The list stops its own handling of this gesture (no click, long press or scroll).
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (swiping) {
                    touchLayout.setOffset(startOffset + (int) dx);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (blockGesture) {
                    blockGesture = false;
                    return true;
                }
                if (swiping) {
                    swiping = false;
                    finishSwipe();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A row slid more than half its menu's width opens; otherwise it closes again.
     */
    private void finishSwipe() {
        SwipeMenuLayout layout = touchLayout;
        boolean wasOpen = layout == openLayout;
        // The row snaps straight to open or closed here; the library's list animates it there with
        // a scroller.
        if (layout.getOffset() < -layout.getMenuWidth() / 2) {
            layout.openMenu();
            openLayout = layout;
            if (!wasOpen && stateChangeListener != null) {
                stateChangeListener.onMenuOpen();
            }
        } else {
            layout.closeMenu();
            if (wasOpen) {
                openLayout = null;
                if (stateChangeListener != null) {
                    stateChangeListener.onMenuClose();
                }
            }
        }
    }

    /**
     * Wraps each row view of the app's adapter in a SwipeMenuLayout; everything else is the app
     * adapter's.
     */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeMenuLayout layout;
            if (convertView instanceof SwipeMenuLayout) {
                layout = (SwipeMenuLayout) convertView;
                if (layout == openLayout) {
                    openLayout = null;
                }
                layout.closeMenu();
                View content = adapter.getView(position, layout.getContentView(), parent);
                if (content != layout.getContentView()) {
                    layout.setContentView(content);
                }
            } else {
                View content = adapter.getView(position, null, parent);
                // The menu gets no view type here, unlike the library's adapter, which sets the
                // row's view type on the menu before it calls the creator.
                SwipeMenu menu = new SwipeMenu(getContext());
                if (menuCreator != null) {
                    menuCreator.createMenu(menu);
                }
                layout = new SwipeMenuLayout(content, menu, SwipeMenuListView.this);
            }
            layout.setPosition(position);
            return layout;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
