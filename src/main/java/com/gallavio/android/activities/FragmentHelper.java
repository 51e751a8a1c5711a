/*
 * Switches, shows, hides and removes fragments in the activity's common fragment container. Tags
 * from a FragmentGenerator are used to find an existing instance before a new one is created.
 * switchFragment hides the tagged current fragment and either adds the next one or shows it again,
 * then runs the transaction at once. showFragment hides nothing and leaves its commit pending.
 */
package com.gallavio.android.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.gallavio.androidsync.R;

/**
 * Centralized place to operate with common operations for fragments at the app level
 */
public class FragmentHelper {
    /**
     * Returns the fragment that is visible afterwards, and the caller must keep it as its new
     * current fragment, because assigning currentFragment here only changes a local copy. Example:
     * if the current tag is "A" and nextWidgetId also maps to "A", no transaction runs and the
     * same fragment comes back.
     */
    public static Fragment switchFragment(FragmentGenerator fragmentGenerator,
                                          FragmentActivity containerActivity,
                                          Fragment currentFragment,
                                          int nextWidgetId,
                                          boolean addToBackStack) {
        boolean isNewFragment = false;

        String currentTag = null;
        String nextTag = fragmentGenerator.getFragmentTag(nextWidgetId);

        Fragment nextFragment = currentFragment;
        if (nextFragment != null) {

            currentTag = nextFragment.getTag();

            // Equal tags mean the target is already on screen, so the method skips a transaction
            // that would hide and then re-show the same fragment.
            if (currentTag != null && currentTag.equals(nextTag)) {
                // fragment already showed
                return nextFragment;
            }
        }

        // Finding a fragment by tag reuses one hidden by an earlier switch and keeps its state; a
        // new one is only created when the manager has none with that tag.
        nextFragment = findFragment(containerActivity, nextTag);
        if (nextFragment == null) {
            nextFragment = fragmentGenerator.createFragment(nextWidgetId);
            isNewFragment = true;
        }


        FragmentManager fmanager = containerActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fmanager.beginTransaction();

        // Only a current fragment with a tag can be found and hidden; one with a null or empty tag
        // stays as it is.
        if (!TextUtils.isEmpty(currentTag)) {
            hideFragment(fmanager, transaction, currentTag);
        }

        if (isNewFragment) {
            transaction.add(R.id.common_fragmentcontainer, nextFragment, nextTag);
        } else {
            transaction.show(nextFragment);
        }

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        if (addToBackStack) {
            transaction.addToBackStack(null);
        }

        transaction.commit();

        // Executing at once ensures the returned fragment is already added or shown when the
        // method returns.
        fmanager.executePendingTransactions();
        currentFragment = nextFragment;


        return currentFragment;
    }

    /**
     * Unlike switchFragment, nothing is hidden, nothing goes on the back stack and the commit is
     * not executed at once, so the returned fragment may not be attached yet.
     */
    public static Fragment showFragment(int id,
                                        FragmentGenerator fragmentGenerator,
                                        FragmentActivity containerActivity) {

        String fragmentUniqueId = fragmentGenerator.getFragmentTag(id);
        Fragment fragment = findFragment(containerActivity, fragmentUniqueId);


        FragmentManager fmanager = containerActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fmanager.beginTransaction();
        if (fragment == null) {
            fragment = fragmentGenerator.createFragment(id);
            transaction.add(R.id.common_fragmentcontainer, fragment, fragmentUniqueId);
        }
        // For a fragment just added this has no visible effect; for a found fragment it reverses
        // an earlier hide.
        transaction.show(fragment);

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();

        return fragment;
    }

    public static Fragment findFragment(FragmentActivity containerActivity, String tag) {
        FragmentManager fm = containerActivity.getSupportFragmentManager();
        return findFragment(fm, tag);
    }

    public static void removeFragment(FragmentActivity containerActivity, Fragment fragment) {
        FragmentManager fmanager = containerActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fmanager.beginTransaction();
        transaction.remove(fragment);
        transaction.commit();
    }

    public static Fragment findFragment(FragmentManager fm, String tag) {
        Fragment fragment = fm.findFragmentByTag(tag);
        return fragment;
    }

    public static void hideFragment(FragmentActivity containerActivity, Fragment fragment) {
        FragmentManager fmanager = containerActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fmanager.beginTransaction();
        transaction.hide(fragment);
        transaction.commit();
    }

    /**
     * If no fragment has the tag, the transaction is left unchanged; the caller still commits it.
     */
    private static void hideFragment(FragmentManager fmanager, FragmentTransaction transaction, String fragmentIdToHide) {
        Fragment fragment = findFragment(fmanager, fragmentIdToHide);
        if (fragment != null) {
            transaction.hide(fragment);
        }
    }
}
