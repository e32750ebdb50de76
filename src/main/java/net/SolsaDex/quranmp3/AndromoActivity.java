/*
 * Builds every screen on one frame. onCreate has the subclass set its layout, which the overridden
 * setContentView(int) places inside andromo_drawer. It then wires the toolbar and either a drawer
 * toggle for a top-level screen or a locked drawer with Up for a detail screen, and fills the
 * drawer list from the resource arrays. The subclass hooks are read during onCreate, so they must
 * already answer correctly before super.onCreate returns. The ad load is posted to run after the
 * first layout pass, and onPostCreate syncs the toggle once the state has been restored.
 */
package net.SolsaDex.quranmp3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Base of the app's screens. The subclass's layout goes into andromo_drawer, under the toolbar
 * and beside a navigation drawer that lists every top-level screen of
 * R.array.activity_000_classes. A detail screen has its drawer locked and goes Up to its parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Sets the screen's layout with setContentView(int). onCreate calls it, so the views can be
     * looked up right after super.onCreate.
     */
    protected abstract void setContentView();

    /**
     * The class names of the screens an Up from this one may lead to.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Called with the colours taken from a swatch for the toolbar; -1 means none. The base has no
     * header image to take a swatch from, so only a subclass that has one reports it.
     */
    protected void onToolbarSwatchReady(int titleColor, int bodyTextColor) {
    }

    /**
     * Called once the screen is first shown, to fill the ad areas.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any findViewById below, because the toolbar, drawer and list views only
        // exist once the drawer layout has been inflated.
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled()) {
            setSupportActionBar(toolbar);
        } else {
            // With the toolbar hidden no support action bar is set, so getSupportActionBar stays
            // null and the Up check below is skipped.
            toolbar.setVisibility(View.GONE);
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (isDetailActivity()) {
            // A detail screen keeps the drawer shut and offers no swipe to open it, so its only
            // way out is Up or Back.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            if (getSupportActionBar() != null && isParentReachable()) {
                // AppCompat takes android.R.id.home Up to the manifest's parentActivityName.
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } else {
            // Only top-level screens get a toggle. drawerToggle stays null on detail screens, and
            // onPostCreate checks for that.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                    R.string.drawer_open, R.string.drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
        }

        RecyclerView screenList = (RecyclerView) findViewById(R.id.drawer_list);
        // A one-column grid gives a plain vertical list of screens.
        screenList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        screenList.setAdapter(new ScreenAdapter());

        // Posting to the decor view delays onDelayedAdLoad until the current message, including
        // the first layout, has finished. It therefore runs once per onCreate, after the views
        // exist.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            // Runs after the state has been restored, so the toggle icon matches a drawer that was
            // reopened, for example after a rotation.
            drawerToggle.syncState();
        }
    }

    /**
     * Puts the layout into andromo_drawer's content frame.
     */
    @Override
    public void setContentView(int layoutResID) {
        // super.setContentView replaces the whole content, so the drawer frame is set first and
        // the subclass layout then goes inside it. Calling this twice rebuilds the frame and drops
        // the earlier layout.
        super.setContentView(R.layout.andromo_drawer);
        // The layout is attached to content_frame, so that id must exist in andromo_drawer.
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.content_frame));
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Completes the menu the subclass inflated: its preferences item shows only when
     * withPreferences is true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withPreferences) {
        // A menu without a preferences item is left as it is.
        MenuItem preferences = menu.findItem(R.id.preferences);
        if (preferences != null) {
            preferences.setVisible(withPreferences);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tells whether an activity's Up leads to one of its parent screens: the manifest names a
     * parent activity and it is one of getParentClassNamesArray. The answer is kept, so one
     * checker serves every instance of a screen.
     */
    public static class ActivityChecker {
        private Boolean reachable;

        /**
         * navigationStyle is the app's navigation style; this app has only "material", the drawer.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // Only the first call computes the answer. Later calls return the kept value even for
            // another activity, so one checker should serve a single screen class.
            if (reachable == null) {
                String parent = NavUtils.getParentActivityName(activity);
                // The cast requires the activity to be an AndromoActivity, otherwise a
                // ClassCastException is thrown.
                String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
                // Only the simple name after the last dot is compared, so a parent of a.b.Foo
                // matches the entry Foo. No parent in the manifest gives false.
                reachable = parent != null
                        && Arrays.asList(names).contains(parent.substring(parent.lastIndexOf('.') + 1));
            }
            return reachable;
        }
    }

    /**
     * The drawer's rows: one per top-level screen; a tap opens that screen.
     */
    private class ScreenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Both arrays are read once, when the adapter is built. The row count comes from
         * classNames, so titles must be at least as long or binding throws.
         */
        private final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        private final String[] titles = getResources().getStringArray(R.array.activity_000_titles);

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The resource arrays hold short class names, and the package name is prefixed to make
            // the full class name that setClassName needs.
            final String className = getPackageName() + "." + classNames[position];
            TextView title = (TextView) holder.itemView.findViewById(android.R.id.text1);
            title.setText(titles[position]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                    // Tapping the row of the current screen only closes the drawer and starts
                    // nothing.
                    if (!className.equals(AndromoActivity.this.getClass().getName())) {
                        Intent intent = new Intent().setClassName(AndromoActivity.this, className);
                        // The start goes through AdHelper, so an ad step can come before the new
                        // screen.
                        AdHelper.startWithAd(AndromoActivity.this,
                                new ActivityStarter(AndromoActivity.this, intent));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return classNames.length;
        }
    }
}
