package com.alvonix.opconnect.ui_extension;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.alvonix.opconnect.R;
import com.alvonix.opconnect.pay.SelectChargingStationFragment;
import com.alvonix.opconnect.profile.LoginFragment;
import com.alvonix.opconnect.profile.ProfileMenuFragment;

/**
 * Adds the ability to add, replace and remove fragments in this view that
 * wraps the target fragment, keeping its own back stack of child fragments.
 */

public class HostFragment extends BackStackFragment {

    /**
     * Root fragment, shown by plain replace and never put on the child back stack.
     */
    private Fragment _fragment;
    /**
     * Class name of the root fragment. It serves as its tag and as the fallback name in
     * peekAtName.
     */
    private String _tagName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.host_fragment, container, false);

        // Presume we want fragment here...
        if (_fragment != null) {
            // Shown without a back stack entry, so popping the stack cannot remove the root.
            showFragment(_fragment);
        }

        return view;
    }

    /**
     * Without popping the stack, view the topmost fragment on the stack. If none,
     * return the primary fragment.
     * @return the tag name of the topmost fragment.
     */
    public String peekAtName() {
        String tag = _tagName;
        // getChildFragmentManager throws when the fragment is not attached, so the root name is
        // returned until then.
        if (isAdded()) {
            try {
                FragmentManager manager = getChildFragmentManager();
                int nextStackIndex = manager.getBackStackEntryCount();
                if (nextStackIndex > 0) {
                    // The entry name is the tag given to replaceFragment, because the same string
                    // is used for both.
                    tag = manager
                            .getBackStackEntryAt(
                                    nextStackIndex - 1).getName();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return tag;
    }

    public void showFragment(Fragment fragment) {
        getChildFragmentManager().beginTransaction().
                replace(R.id.hosted_fragment, fragment).commit();
    }

    public void replaceFragment(Fragment newFragment, String tag) {
        try {
            // The same tag names both the fragment and its back stack entry, so findFragmentByTag
            // and popBackStackToNamedFragment can each locate it.
            getChildFragmentManager().beginTransaction() //
                    .replace(R.id.hosted_fragment, newFragment, tag) //
                    .addToBackStack(tag).commit();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Get the fragment given the tag name.
     * @param name The tag name of the fragment.
     * @return the fragment object.
     */
    public Fragment getNamedFragment(String name) {
        // The root is matched case-insensitively by class name. Any other name is looked up among
        // the child fragments and may give null.
        boolean isMainFragment = _tagName.equalsIgnoreCase(name);
        Fragment fragment = _fragment;
        if (!isMainFragment) {
            FragmentManager manager = getChildFragmentManager();
            fragment = manager.findFragmentByTag(name);
        }
        return fragment;
    }

    /**
     * Shows the named fragment in the hosted container.
     * @param name The tag name of the fragment.
     */
    public void popToNamedFragment(String name) {
        Fragment fragment = getNamedFragment(name);
        // Replaces the container contents without touching the back stack.
        showFragment(fragment);
    }

    public static HostFragment newInstance(Fragment fragment) {
        HostFragment hostFragment = new HostFragment();
        hostFragment._fragment = fragment;
        hostFragment._tagName = fragment//
                .getClass().getName();

        return hostFragment;
    }

    public void popBackStack() {
        FragmentManager manager = getChildFragmentManager();
        int backStackCount = manager.getBackStackEntryCount();
        if (backStackCount > 0) {
            manager.popBackStack();
        }

        // When the count reads zero, the root fragment is put back into the container, also when
        // nothing was popped.
        boolean backToBottom = (manager.getBackStackEntryCount() == 0);
        if (backToBottom) {
            showFragment(_fragment);
        }
    }

    public int getBackStackSize() {
        return getChildFragmentManager().getBackStackEntryCount();
    }

    public void popBackStackToNamedFragment(String name) {
        // With flags 0, entries above the named one are popped and the named one stays on top. An
        // unknown name pops nothing.
        getChildFragmentManager().popBackStack(name, 0);
    }

    /**
     * Handles back press in the following ways:
     * 1. If the main fragment is the Login fragment and the topmost is the Select Charging
     *    Station fragment or the Profile Menu fragment, consume the back event.
     * 2. Any other case, do whatever logic the base class would do.
     */
    @Override
    public boolean onBackPressed() {
        // Process back press for the topmost fragment in the preconditioned state.
        if (isVisible()) {
            // Names are compared with contains, so any name that includes the class name matches.
            String name = peekAtName();
            // Handles preconditions in case #1.
            if (_tagName.contains(LoginFragment.class.getName())) {
                // User is on the Login page with either the pay or profile fragment on top
                // of the stack.
                if (name.contains(SelectChargingStationFragment.class.getName()) //
                        || name.contains(ProfileMenuFragment.class.getName())) {
                    // Consumed here so that no back handling runs while the login host shows the
                    // pay or profile fragment.
                    return true;  // consume this event.
                }   // note the lack of an else or elseif statement
            }

            // Handles Case #2.
            if (super.onBackPressed()) {
                return true;
            }
        }
        return false;
    }
}
