/*
 * Provides the shared base for screens that have a toolbar, a navigation drawer and a Cast button.
 * A subclass must call initializeToolbar at the end of its onCreate, and onStart throws if it has
 * not, because the toolbar, drawer layout and listeners wired there are used later by the title
 * setters, back handling and the Cast overlay. onCreate stores the Play services status in a
 * static field that openWebLink and Companion read. It creates the Cast context only when that
 * status is SUCCESS and counts launches for a one-time review prompt. onResume and onPause
 * register and remove the Cast state and back stack listeners in pairs; those listeners drive
 * showCastDialog and updateDrawerIndicator.
 */
package net.selvabex.afr.ui;

import app.device.ConnectivityChecker;
import app.device.ThemeColorResolver;
import app.device.TagLogger;
import app.playback2.BaseNavigationActivityTag;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import net.selvabex.afr.R;

/**
 * Abstract, so each screen extends it and supplies its own layout. That layout must contain
 * drawer_layout, nav_view and a toolbar, placed either directly in the layout or inside a
 * toolbarcard CardView.
 */
public abstract class BaseNavigationActivity extends AppCompatActivity {

    /**
     * Static, so every instance shares it, and each onCreate overwrites it with the latest
     * GoogleApiAvailability result. openWebLink reads it to decide whether Custom Tabs are used,
     * and Companion reads and writes it.
     */
    public static int playServicesStatus;

    /**
     * Preferences file and key that hold the launch counter. The review prompt fires when the
     * stored count equals reviewPromptThreshold.
     */
    private final String prefsName = "app_prefs";
    private final String launchCountKey = "launch_count";
    /**
     * The count is compared with ==, so the review is requested on exactly the fifth launch and
     * not on any later one.
     */
    private final int reviewPromptThreshold = 5;

    private Toolbar toolbar;

    private DrawerLayout drawerLayout;

    /**
     * Set to true only as the last step of initializeToolbar, and onStart throws while it is still
     * false.
     */
    private boolean toolbarInitialized;

    /**
     * Stays null when initializeToolbar gets disableDrawer=true. Every use below checks for null,
     * so all drawer indicator work is skipped in that case.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Non-null only when Play services reported SUCCESS in onCreate. The Cast listener
     * registration and the Cast menu item both depend on it.
     */
    private CastContext castContext;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Set by onCreateOptionsMenu from CastButtonFactory. It is null until then, and stays null
     * when there is no Cast context.
     */
    private MenuItem castMenuItem;

    /**
     * Single static instance that exposes get and set access to playServicesStatus.
     */
    public static final Companion Companion = new Companion();

    /**
     * Held in a field so that onResume adds, and onPause removes, the same listener instance.
     */
    private final CastStateListener castStateListener = state -> onCastStateChanged(this, state);

    private static final void onCastStateChanged(BaseNavigationActivity activity, int state) {
        if (state != CastState.NO_DEVICES_AVAILABLE) {
            // Ignores NO_DEVICES_AVAILABLE. For any other state, it waits 1000 ms on the main thread and then
            // shows the dialog only if the cast item exists and is visible. Every qualifying state
            // change posts another check.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (activity.castMenuItem != null && activity.castMenuItem.isVisible()) {
                    TagLogger.INSTANCE.debug(BaseNavigationActivityTag.getTag(), "Cast Icon is visible");
                    activity.showCastDialog();
                }
            }, 1000);
        }
    }

    /**
     * Forwards each drawer event to the toggle, which animates the toolbar icon. When there is no
     * toggle the events are dropped. initializeToolbar registers it even when the drawer is
     * disabled.
     */
    private final DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerClosed(View drawerView) {
            ActionBarDrawerToggle drawerToggle = BaseNavigationActivity.this.drawerToggle;
            if (drawerToggle != null) {
                drawerToggle.onDrawerClosed(drawerView);
            }
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            ActionBarDrawerToggle drawerToggle = BaseNavigationActivity.this.drawerToggle;
            if (drawerToggle != null) {
                drawerToggle.onDrawerOpened(drawerView);
            }
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            ActionBarDrawerToggle drawerToggle = BaseNavigationActivity.this.drawerToggle;
            if (drawerToggle != null) {
                drawerToggle.onDrawerStateChanged(newState);
            }
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            ActionBarDrawerToggle drawerToggle = BaseNavigationActivity.this.drawerToggle;
            if (drawerToggle != null) {
                drawerToggle.onDrawerSlide(drawerView, slideOffset);
            }
        }
    };

    /**
     * Held in a field so that onResume and onPause add and remove the same listener. Each back
     * stack change recomputes the drawer indicator.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = () -> onBackStackChanged(this);

    private static final void onBackStackChanged(BaseNavigationActivity activity) {
        activity.updateDrawerIndicator();
    }

    private final NavigationView.OnNavigationItemSelectedListener navigationItemListener = item -> onNavigationItemSelected(this, item);

    /**
     * Maps drawer menu ids to actions and always returns true, which marks the item as handled.
     * Web entries go through openWebLink. Social entries go through openSocialLink with an app
     * package, an in-app deep link and a web fallback. Ids not listed in the switch do nothing.
     */
    private static final boolean onNavigationItemSelected(BaseNavigationActivity activity, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_help:
                activity.openWebLink("https://southwind.example/resources/mobile-apps/", false);
                break;
            case R.id.nav_facebook:
                activity.openSocialLink("Facebook", "com.facebook.katana", "fb://page/1000000000", "https://facebook.com/northwindmedia");
                break;
            case R.id.nav_instagram:
                activity.openSocialLink("Instagram", "com.instagram.android", "https://instagram.com/_u/northwindmedia", "https://instagram.com/northwindmedia/");
                break;
            case R.id.nav_x:
                activity.openSocialLink("X", "com.twitter.android", "twitter://user?screen_name=NorthwindMedia", "https://x.com/NorthwindMedia");
                break;
            case R.id.nav_website:
                activity.openWebLink("https://northwind.example/", false);
                break;
            case R.id.nav_donate:
                // Donate passes forceExternal=true, so it opens in the system browser even when
                // Custom Tabs would otherwise be used.
                activity.openWebLink("https://northwind.example/donate", true);
                break;
            case R.id.nav_radio:
                // Screen switches compare the runtime class simple name, so choosing the current
                // screen does nothing. Otherwise the target screen starts and this one finishes,
                // so it is not left underneath.
                if (!activity.getClass().getSimpleName().equals("RadioActivity")) {
                    activity.startActivity(new Intent(activity, RadioActivity.class));
                    activity.finish();
                }
                break;
            case R.id.nav_lineup:
                if (!activity.getClass().getSimpleName().equals("LineupActivity")) {
                    activity.startActivity(new Intent(activity, LineupActivity.class));
                    activity.finish();
                }
                break;
            case R.id.nav_station_finder:
                activity.openWebLink("https://northwind.example/station-finder/", false);
                break;
            case R.id.nav_share:
                // Logs a SHARE event with empty parameters, then shows the system chooser with a
                // plain-text subject and body.
                activity.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, new Bundle());

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out the Northwind app.");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Check out the Northwind app. https://northwind.example/app");
                activity.startActivity(Intent.createChooser(shareIntent, "Share App"));
                break;
            case R.id.nav_settings:
                if (!activity.getClass().getSimpleName().equals("SettingsActivity")) {
                    activity.startActivity(new Intent(activity, SettingsActivity.class));
                    activity.finish();
                }
                break;
        }
        return true;
    }

    /**
     * Logs a SELECT_ITEM event in the Social category, then picks a URL. getPackageInfo throws
     * when the package is not installed, and the catch turns that into the web URL. Example: with
     * the app installed, the deep link is tried. Without it, the fallback URL is used from the
     * start.
     */
    private final void openSocialLink(String name, String packageName, String appUrl, String fallbackUrl) {
        Bundle socialParams = new Bundle();
        socialParams.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Social");
        socialParams.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        this.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, socialParams);

        Intent intent;
        try {
            // Prefer the native app when it is installed
            getPackageManager().getPackageInfo(packageName, 0);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
        } catch (Exception e) {
            // Fall back to the web URL if the app isn't installed
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
        }
        // resolveActivity returns null when no installed activity handles the chosen intent, for
        // example an installed app that does not accept the deep link. The web URL is then opened
        // instead.
        startActivity(intent.resolveActivity(getPackageManager()) != null ? intent : new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
    }

    /**
     * Logs the URL as a SELECT_ITEM event in the Link Clicked category before opening it. Example:
     * with forceExternal=false and status SUCCESS, a Custom Tab opens. With status
     * SERVICE_MISSING, or with forceExternal=true, a plain ACTION_VIEW intent goes to whichever
     * browser resolves it.
     */
    private final void openWebLink(String url, boolean forceExternal) {
        Bundle linkParams = new Bundle();
        linkParams.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Link Clicked");
        linkParams.putString(FirebaseAnalytics.Param.ITEM_NAME, url);
        this.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, linkParams);

        // Only use CustomTabs if Google Play Services is available and we are not forcing an external browser
        if (!forceExternal && playServicesStatus == ConnectionResult.SUCCESS) {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.launchUrl(this, Uri.parse(url));
        } else {
            // Fallback to opening the link in an external browser
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }

    /**
     * Looks up views by id, so it must run after the subclass has set its content view. The
     * toolbar is found inside toolbarcard when that view is a CardView, and by id directly
     * otherwise. With disableDrawer=true the drawer still exists, but no hamburger toggle is
     * created or managed.
     */
    public final void initializeToolbar(boolean disableDrawer) {
        if (findViewById(R.id.toolbarcard) instanceof CardView) {
            CardView toolbarcard = findViewById(R.id.toolbarcard);
            if (toolbarcard != null) {
                this.toolbar = toolbarcard.findViewById(R.id.toolbar);
            }
        } else {
            this.toolbar = findViewById(R.id.toolbar);
        }

        // Inflates the main menu straight into the toolbar. showCastDialog later looks up
        // action_cast in this toolbar menu.
        toolbar.inflateMenu(R.menu.menu_main);
        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navView = findViewById(R.id.nav_view);
        // Fails fast with a message that names the id the layout must provide.
        if (navView == null) {
            throw new IllegalStateException("Layout requires a NavigationView with id 'nav_view'");
        }
        if (!disableDrawer) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer);
        }
        // Registered whatever disableDrawer is, because the listener checks the toggle for null
        // itself.
        drawerLayout.addDrawerListener(this.drawerListener);
        // Colors the status bar area from the theme attribute colorSurface. Black is also passed
        // to the resolver as its third argument.
        drawerLayout.setStatusBarBackgroundColor(ThemeColorResolver.INSTANCE.resolveColor(this, R.attr.colorSurface, ContextCompat.getColor(this, android.R.color.black)));
        navView.setNavigationItemSelectedListener(this.navigationItemListener);
        // Must come before updateDrawerIndicator and the home-as-up call, because both go through
        // getSupportActionBar, which returns this toolbar only after this call.
        setSupportActionBar(toolbar);
        updateDrawerIndicator();
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Marks setup as complete, so onStart no longer throws.
        this.toolbarInitialized = true;
    }

    /**
     * Both branches run the same steps. They differ only in the flag passed to the toggle: false
     * for a back button, true otherwise. The toggle's syncState() then runs in either case.
     */
    public final void setNavigationIconState(boolean isBackButton) {
        if (isBackButton) {
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(false);
            }
            ActionBarDrawerToggle actionBarDrawerToggle = this.drawerToggle;
            if (actionBarDrawerToggle != null) {
                actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
            }
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
            }
        } else {
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(false);
            }
            ActionBarDrawerToggle actionBarDrawerToggle = this.drawerToggle;
            if (actionBarDrawerToggle != null) {
                actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
            }
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
            }
        }
        // syncState redraws the toggle icon to match the indicator flag just set and the current
        // drawer state.
        ActionBarDrawerToggle hamburgerToggle = this.drawerToggle;
        if (hamburgerToggle != null) {
            hamburgerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ActionBarDrawerToggle actionBarDrawerToggle = this.drawerToggle;
        if (actionBarDrawerToggle != null) {
            actionBarDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TagLogger.INSTANCE.debug(BaseNavigationActivityTag.getTag(), "onCreate");

        // Initialize Firebase Analytics
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Stored in the static field before any branch runs, so openWebLink sees the latest status
        // even when it is an error code.
        playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (playServicesStatus == ConnectionResult.SUCCESS) {
            // Google Play services is available, so Cast can be set up
            this.castContext = CastContext.getSharedInstance(getApplicationContext());
        } else if (playServicesStatus == ConnectionResult.SERVICE_UPDATING || playServicesStatus == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            // Play services is updating or needs an update: show its resolution dialog
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, playServicesStatus, 0);
            // getErrorDialog can return null when the status has no resolution dialog, hence the
            // check before showing it.
            if (dialog != null) {
                dialog.show();
            }
        }

        // Only fetch remote config while a network is connected
        if (ConnectivityChecker.INSTANCE.isAnyNetworkConnected(this)) {
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            // A minimum fetch interval of 0 asks for fresh values on every connected launch. fetch
            // and activate both return tasks that are not awaited here.
            remoteConfig.fetch(0L);
            remoteConfig.activate();
            try {
                FirebaseInstallations firebaseInstallations = FirebaseInstallations.getInstance();
                Task<String> task = firebaseInstallations.getId();
                // The installation id arrives asynchronously, and logInstallationId uses it only
                // when the task succeeds. An exception thrown while starting the request is
                // recorded by crash reporting instead of ending onCreate.
                task.addOnCompleteListener(completedTask -> logInstallationId(completedTask));
            } catch (Exception exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
            }
        }

        // Back order: close the start drawer if it is open. Otherwise, while the back stack has entries,
        // pop it. With none left, the task moves to the back and the activity is not finished.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (BaseNavigationActivity.this.drawerLayout.isDrawerOpen(Gravity.START)) {
                    BaseNavigationActivity.this.drawerLayout.closeDrawers();
                } else if (BaseNavigationActivity.this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    BaseNavigationActivity.this.getSupportFragmentManager().popBackStack();
                } else {
                    BaseNavigationActivity.this.moveTaskToBack(true);
                }
            }
        });
        // ---- Ask the user to review the app if they have opened it enough times ----
        SharedPreferences prefs = this.getSharedPreferences(this.prefsName, MODE_PRIVATE);
        // Reads the counter with a default of 0, so the first launch stores 1. apply writes
        // asynchronously. Every onCreate counts, including when the activity is recreated after a
        // configuration change.
        int launchCount = prefs.getInt(this.launchCountKey, 0) + 1;
        prefs.edit().putInt(this.launchCountKey, launchCount).apply();
        // Example: counts 1 to 4 do nothing, count 5 requests a review, and counts 6 and above
        // never match again.
        if (launchCount == this.reviewPromptThreshold) {
            requestInAppReview();
        }
    }

    // Passes the installation id to crash reporting as the user id
    private static final void logInstallationId(Task<String> task) {
        if (task.isSuccessful()) {
            FirebaseCrashlytics.getInstance().setUserId(task.getResult());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true in every case so the menu is displayed. The Cast item is set up only when a
        // Cast context exists. CastButtonFactory binds the media route button and returns the
        // item, which is kept in castMenuItem for the Cast overlay.
        super.onCreateOptionsMenu(menu);

        TagLogger.INSTANCE.debug(BaseNavigationActivityTag.getTag(), "onCreateOptionsMenu: " + (castContext != null));
        if (castContext != null && menu != null) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
            castMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.action_cast);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ActionBarDrawerToggle actionBarDrawerToggle = this.drawerToggle;
        // While its drawer indicator is on, the toggle consumes the home click and opens or closes
        // the drawer. Otherwise home is sent to the back dispatcher, so it follows the same order
        // as the back key: close the drawer, then pop the back stack, then move the task to the
        // back.
        if (actionBarDrawerToggle != null && actionBarDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Removes both listeners added in onResume, so no Cast or back stack callbacks reach an
        // activity that is not in the foreground.
        super.onPause();
        if (this.castContext != null) {
            this.castContext.removeCastStateListener(this.castStateListener);
        }
        getSupportFragmentManager().removeOnBackStackChangedListener(this.backStackListener);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Syncs the toggle after state restore, so the indicator matches whether the drawer was
        // left open.
        super.onPostCreate(savedInstanceState);
        ActionBarDrawerToggle actionBarDrawerToggle = this.drawerToggle;
        if (actionBarDrawerToggle != null) {
            actionBarDrawerToggle.syncState();
        }
    }

    @Override
    protected void onResume() {
        // Adds both listeners on every resume, and onPause removes them each time, so they are
        // never registered twice.
        super.onResume();
        if (this.castContext != null) {
            this.castContext.addCastStateListener(this.castStateListener);
        }
        getSupportFragmentManager().addOnBackStackChangedListener(this.backStackListener);
    }

    @Override
    protected void onStart() {
        // Checks on every start that initializeToolbar ran during onCreate.
        super.onStart();
        if (!this.toolbarInitialized) {
            throw new IllegalStateException("You must run super.initializeToolbar at the end of your onCreate method");
        }
    }

    /**
     * Reads action_cast from the toolbar menu, but anchors the overlay on castMenuItem from
     * onCreateOptionsMenu. setSingleTime limits the overlay to one showing, so later Cast state
     * changes that call this again do not repeat it.
     */
    private final void showCastDialog() {
        Menu menu = toolbar.getMenu();

        MenuItem toolbarCastItem = menu.findItem(R.id.action_cast);

        // Only show the overlay when the cast item holds a media route button
        if (toolbarCastItem.getActionView() instanceof MediaRouteButton) {
            MenuItem it = this.castMenuItem;
            if (it != null) {
                new IntroductoryOverlay.Builder(this, it).setTitleText(R.string.cast_dialog_title).setSingleTime().build().show();
            }
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Updates the toolbar as well as the window title, so it needs toolbar to have been set by
        // initializeToolbar.
        super.setTitle(title);
        toolbar.setTitle(title);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        toolbar.setTitle(titleId);
    }

    /**
     * Requests review info asynchronously. The flow is launched only if that request succeeds, and
     * a failure is dropped silently. The Play review API decides whether a dialog actually
     * appears.
     */
    private final void requestInAppReview() {
        // Create an instance of the ReviewManager
        ReviewManager reviewManager = ReviewManagerFactory.create(this);

        Task<ReviewInfo> reviewFlowTask = reviewManager.requestReviewFlow();

        reviewFlowTask.addOnCompleteListener(task -> launchReviewFlow(reviewManager, this, task));
    }

    /**
     * Runs when requestReviewFlow completes. The activity is passed as the host screen for the
     * review flow.
     */
    private static final void launchReviewFlow(ReviewManager reviewManager, BaseNavigationActivity activity, Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            // We can get the ReviewInfo object from the success result
            ReviewInfo reviewInfo = task.getResult();
            Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
            flow.addOnCompleteListener(it -> onReviewFlowComplete(it));
        }
    }

    // Nothing to do once the review flow has finished
    private static final void onReviewFlowComplete(Task<Void> it) {
    }

    private final void updateDrawerIndicator() {
        // Does nothing when the drawer is disabled. It counts as top level when the back stack is empty, and the
        // three action bar flags are set to the opposite of that.
        if (this.drawerToggle != null) {
            // We're on a top level destination, set up the drawer icon/behaviour
            boolean isTopLevel = (getSupportFragmentManager().getBackStackEntryCount() == 0);
            ActionBarDrawerToggle internalDrawerToggle = this.drawerToggle;
            if (internalDrawerToggle != null) {
                internalDrawerToggle.setDrawerIndicatorEnabled(isTopLevel);
            }
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowHomeEnabled(!isTopLevel);
                getSupportActionBar().setDisplayHomeAsUpEnabled(!isTopLevel);
                getSupportActionBar().setHomeButtonEnabled(!isTopLevel);
            }
            // Syncs only at top level, where the hamburger must be redrawn. At deeper levels the
            // action bar's up arrow is shown instead.
            if (isTopLevel) {
                ActionBarDrawerToggle drawerToggle = this.drawerToggle;
                if (drawerToggle != null) {
                    drawerToggle.syncState();
                }
            }
        }
    }

    /**
     * Static wrapper around playServicesStatus. The private constructor limits it to the single
     * instance held in the Companion field.
     */
    public static final class Companion {
        private Companion() {
        }

        public final int getPlayServicesStatus() {
            return BaseNavigationActivity.playServicesStatus;
        }

        /**
         * A value set here is overwritten by the next onCreate of any subclass.
         */
        public final void setPlayServicesStatus(int status) {
            BaseNavigationActivity.playServicesStatus = status;
        }
    }
}
