package ui.drawer;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Ties a DrawerArrowDrawable in the action bar's home button to a DrawerLayout: the icon turns
 * from bars into an arrow as the drawer slides open and back as it closes. Set it as the
 * layout's drawer listener and call syncState once the action bar is in place.
 */
public class DrawerToggle implements DrawerLayout.DrawerListener {
    private final AppCompatActivity activity;
    private final DrawerLayout drawerLayout;
    private final DrawerArrowDrawable drawerImage;
    private final int openDrawerContentDescRes;
    private final int closeDrawerContentDescRes;

    public DrawerToggle(AppCompatActivity activity, DrawerLayout drawerLayout, DrawerArrowDrawable drawerImage,
            int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.drawerImage = drawerImage;
        this.openDrawerContentDescRes = openDrawerContentDescRes;
        this.closeDrawerContentDescRes = closeDrawerContentDescRes;
    }

    /**
     * Puts the icon in the action bar and matches it to whether the drawer is open now.
     */
    public void syncState() {
        final boolean open = drawerLayout.isDrawerOpen(GravityCompat.START);
        drawerImage.setProgress(open ? 1f : 0f);
        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(drawerImage);
        }
        setContentDescription(open);
    }

    private void setContentDescription(boolean open) {
        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeActionContentDescription(open ? closeDrawerContentDescRes : openDrawerContentDescRes);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        drawerImage.setProgress(Math.min(1f, Math.max(0f, slideOffset)));
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        drawerImage.setProgress(1f);
        setContentDescription(true);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        drawerImage.setProgress(0f);
        setContentDescription(false);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
