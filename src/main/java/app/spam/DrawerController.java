package app.spam;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import app.logging.ActionLogger;
import app.model.SpamThread;
import app.prefs.PrefUtils;
import com.quadeno.mms.MmsApp;
import com.quadeno.mms.R;
import com.quadeno.mms.ui.SelectionCallback;
import com.quadeno.mms.ui.custom.MainActivity;
import ui.drawer.DrawerArrowDrawable;
import ui.drawer.DrawerToggle;

/**
 * Drives the navigation drawer and marks the drawer arrow as unread when unread spam rises above
 * the count saved at the last drawer opening. setDrawerView and setup must run before the other
 * methods.
 */
public class DrawerController {
    private DrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private View drawerView;
    private DrawerArrowDrawable swipeHandler;
    private AppCompatActivity activity;

    private static final String KEY_UNREAD_COUNT = "current_number_unread_spam";

    public DrawerController(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Defaults to 0, so before the first opening any unread spam marks the arrow.
     */
    public static int getSavedUnreadCount(Context context) {
        return PrefUtils.getInt(context, KEY_UNREAD_COUNT, 0);
    }

    public static void saveUnreadCount(Context context) {
        int unreadCount = SpamThread.getUnreadCount(context);
        PrefUtils.putInt(context, KEY_UNREAD_COUNT, unreadCount);
    }

    /**
     * Nếu số tin nhắn spam chưa đọc hiện tại nhiều hơn số đã lưu thì swipeHandler
     * được đánh dấu chưa đọc, ngược lại thì bỏ đánh dấu
     */
    public void refreshSwipeState() {

        Context appContext = MmsApp.getInstance().getApplicationContext();
        int currentCount = SpamThread.getUnreadCount(appContext);
        int oldCount = getSavedUnreadCount(activity);
        // Only an increase marks unread; an equal or lower count clears the mark.
        if(currentCount > oldCount){
            swipeHandler.setUnread(true);
        } else {
            swipeHandler.setUnread(false);
        }
    }

    public void closeDrawer(){
        this.drawerLayout.closeDrawer(drawerView);
    }

    public boolean isDrawerOpen(){
        return drawerLayout.isDrawerOpen(drawerView);
    }

    public boolean closeDrawerIfOpen(){
        if (isDrawerOpen()){
            closeDrawer();
            return true;
        }

        return false;
    }

    public void setup(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;

        // Always reports left-to-right, whatever the locale.
        swipeHandler = new DrawerArrowDrawable(activity) {
            @Override
            public boolean isRtl() {
                return false;
            }
        };

        drawerToggle = new DrawerToggle(activity, drawerLayout, swipeHandler,
                R.string.app_label, R.string.app_label) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                activity.supportInvalidateOptionsMenu();
                ((MainActivity) activity).updateFabVisibility();
                ActionLogger.log(activity,"1010310");
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Opening the drawer saves the current count as the new baseline. The mark stays
                // off until more spam arrives.
                saveUnreadCount(activity);
                activity.supportInvalidateOptionsMenu();
                ((MainActivity) activity).invalidateOptionsMenu();
                ((MainActivity) activity).updateFabVisibility();

                SelectionCallback conversationFragment = (SelectionCallback) ((MainActivity)activity).getCurrentFragment();
                // The log code depends on the selected drawer item 0 to 3; any other value logs
                // nothing. The current fragment must implement SelectionCallback.
                if(conversationFragment.isReady()) {
                    switch (((MainActivity)activity).getCurrentPage()) {
                        case 3:
                            ActionLogger.log(activity,"1090305");
                            break;
                        case 2:
                            ActionLogger.log(activity,"1080507");
                            break;
                        case 1:
                            ActionLogger.log(activity,"1070906");
                            break;
                        case 0:
                            ActionLogger.log(activity,"1020608");
                            break;
                    }
                }
                else {
                    ActionLogger.log(activity, "10102");
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // The mark is hidden while the drawer is even partly open and recomputed once it
                // is fully closed.
                if(slideOffset > 0){
                    swipeHandler.setUnread(false);
                } else {
                    refreshSwipeState();
                }
                super.onDrawerSlide(drawerView, slideOffset);
            }
        };

        // The initial mark is computed before the listener is attached.
        refreshSwipeState();
        drawerLayout.setDrawerListener(drawerToggle);
    }

    public void setDrawerView(View drawerView) {
        this.drawerView = drawerView;
    }

    public void syncState() {
        drawerToggle.syncState();
    }

    public void toggleDrawer() {
        if(drawerLayout.isDrawerOpen(drawerView)){
            this.drawerLayout.closeDrawer(drawerView);
        } else {
            this.drawerLayout.openDrawer(drawerView);
        }
    }
}
