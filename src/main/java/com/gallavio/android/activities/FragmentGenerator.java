/*
 * Builds fragments by numeric id and gives each one its lookup tag.
 */
package com.gallavio.android.activities;

import android.support.v4.app.Fragment;

public interface FragmentGenerator  {
    Fragment createFragment(int id);
    String getFragmentTag(int id);
}
