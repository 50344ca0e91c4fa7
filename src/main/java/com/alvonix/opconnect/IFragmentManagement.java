/*
 * Navigation contract for fragments held in tab containers: finding fragments by name, pushing
 * onto a given container or the current one, popping back to a named fragment, checking whether a
 * tab is ready and has focus, and hiding the keyboard.
 */
package com.alvonix.opconnect;

import androidx.fragment.app.Fragment;

public interface IFragmentManagement {

    public Fragment findFragment (String name);
    public Fragment findFragment(int containerId, String name);
    public boolean tabIsReadyForPush(int containerId);
    public boolean tabHasFocus(int containerId);
    public boolean peekForNamedFragment(int containerId, String name);
    public void pushFragment(String name);
    public void pushFragment(Fragment viewWrapper, String name);
    public void pushFragment(int containerId, String name);
    public void pushFragment(int containerId, Fragment viewWrapper, String name);
    public void hideKeyboard();
    public void popFragment();
    public void popToNamedFragment(int containerId, String name);
    public void popBackStackToNamedFragment(int containerId, String name);
    public String peekOnTab(int containerID);
}
