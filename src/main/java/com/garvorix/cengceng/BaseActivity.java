/*
 * Gives every screen the GeekActivity base plus fragment tab switching, which keeps one
 * currentFragment shared by both methods. Because fragments are hidden rather than replaced, each
 * tab keeps its view and state between switches.
 */
package com.garvorix.cengceng;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.alranex.android.geek.GeekActivity;

/**
 * Base of the app's activities. Tab screens keep their fragments in one container and switch
 * between them by hiding the current one and showing (adding it the first time) the next.
 */
public class BaseActivity extends GeekActivity {
    private Fragment currentFragment;

    /** Puts fragment into the container as the first shown one. */
    public void setDefaultFragment(Fragment fragment, int containerId) {
        getSupportFragmentManager().beginTransaction()
                .add(containerId, fragment)
                .commitNowAllowingStateLoss();
        currentFragment = fragment;
    }

    /** Hides the shown fragment and shows fragment in the container; nothing if it is shown. */
    public void switchFragment(Fragment fragment, int containerId) {
        // Comparison is by instance, so switching to the tab already shown does nothing.
        if (fragment == currentFragment) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }
        // A fragment added earlier is only shown again, which keeps its view; a new one is added
        // into containerId.
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(containerId, fragment);
        }
        // Also called from broadcast receivers while the activity is stopped.
        transaction.commitNowAllowingStateLoss();
        currentFragment = fragment;
    }
}
