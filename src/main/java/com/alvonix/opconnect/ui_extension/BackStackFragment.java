/*
 * Routes a back press down a tree of nested fragments: the deepest visible BackStackFragment that
 * can pop its own child back stack takes it, and a parent pops only when no descendant did.
 */
package com.alvonix.opconnect.ui_extension;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public abstract class BackStackFragment extends Fragment {

  /**
   * Stops at the first visible BackStackFragment that reports the press handled, and skips null
   * entries and other fragment types.
   */
  public static boolean handleBackPressed(FragmentManager fragmentManager) {
    for (Fragment fragment : fragmentManager.getFragments()) {
      if (fragment != null && fragment.isVisible() && fragment instanceof BackStackFragment) {
        boolean result = ((BackStackFragment) fragment).onBackPressed();
        if (result) {
          return true;
        }
      }
    }
    return false;
  }

  public boolean onBackPressed() {
    FragmentManager fragmentManager = getChildFragmentManager();
    // handle inner BackStackFragments
    boolean result = handleBackPressed(fragmentManager);

    // normal back stack behavior only if we are visible to the user
    if (!result && getUserVisibleHint() && fragmentManager.getBackStackEntryCount() > 0) {
      fragmentManager.popBackStack();
      return true;
    }
    return result;
  }
}
