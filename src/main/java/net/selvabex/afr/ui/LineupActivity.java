/*
 * Shows the program lineup as a one-tab pager and reports the screen to Firebase Analytics.
 * onCreate sets the layout and title, marks the lineup item in the navigation drawer, stores the
 * analytics instance and attaches a LineupPagerAdapter to the ViewPager, linking the TabLayout to
 * it. onResume then logs a SELECT_CONTENT event naming the screen. That call relies on the field
 * onCreate filled, which the activity lifecycle runs first.
 */
package net.selvabex.afr.ui;

import app.playback2.MediaControllerActivity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import kotlin.jvm.internal.Intrinsics;

import net.selvabex.afr.R;

public final class LineupActivity extends MediaControllerActivity {
    /**
     * Set in onCreate and read in each onResume; a null value there throws rather than logging.
     */
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Supplies exactly one page, so the pager only ever asks for position 0.
     */
    private static final class LineupPagerAdapter extends FragmentPagerAdapter {
        @Override
        public int getCount() {
            return 1;
        }

        public LineupPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            Intrinsics.checkNotNullParameter(fragmentManager, "fragmentManager");
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than 0 has no title; with a count of 1 the tab layout only gets
            // the "Example Radio" label.
            if (position != 0) {
                return null;
            }
            return "Example Radio";
        }

        @Override
        public Fragment getItem(int position) {
            // Positions start at 0 but newInstance receives position + 1, so the single page gets 1.
            return LineupFragment.Companion.newInstance(position + 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lineup);
        initializeToolbar(false);
        setTitle("Program Lineup");
        ViewPager viewPager = findViewById(R.id.viewpager);
        TabLayout tabLayout = findViewById(R.id.tabs);
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.getMenu().findItem(R.id.nav_lineup).setChecked(true);
        }
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        Intrinsics.checkNotNullExpressionValue(supportFragmentManager, "getSupportFragmentManager(...)");
        LineupPagerAdapter lineupPagerAdapter = new LineupPagerAdapter(supportFragmentManager);
        // If either view is absent from the layout, this step is skipped, leaving the pager
        // without an adapter rather than crashing.
        if (viewPager != null && tabLayout != null) {
            viewPager.setAdapter(lineupPagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Program Lineup");
        FirebaseAnalytics firebaseAnalytics = this.firebaseAnalytics;
        if (firebaseAnalytics == null) {
            Intrinsics.throwUninitializedPropertyAccessException("firebaseAnalytics");
            firebaseAnalytics = null;
        }
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}
