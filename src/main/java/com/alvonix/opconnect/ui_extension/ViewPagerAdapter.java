/*
 * Supplies a FragmentStatePagerAdapter with tabs held in two parallel lists, one of titles and one
 * of fragments, that share an index. addTab appends to both lists, and getItem, getPageTitle and
 * getCount read them by that index. Each fragment is wrapped by HostFragment.newInstance before it
 * is stored.
 */
package com.alvonix.opconnect.ui_extension;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class for the View Pager.
 */

public class ViewPagerAdapter extends FragmentStatePagerAdapter 
{
   private final List<Fragment> _tabs        = new ArrayList<>();
   private final List<String>   _tabTitles   = new ArrayList<>();

   
   public ViewPagerAdapter(FragmentManager fm)
   {
      super(fm);
   }
  
   
   public synchronized void addTab(String title, Fragment fragment)
   {
      _tabTitles.add(title);
      _tabs.add(HostFragment.newInstance(fragment));
     
   }

   
   @Override
   public synchronized Fragment getItem(int pos) 
   {
      return _tabs.get(pos);
   }

  
   @Override
   public synchronized CharSequence getPageTitle(int position)
   {
      return _tabTitles.get(position);
   }
   
   
   @Override
   public synchronized int getCount() 
   {
      return _tabs.size();
   }
   
   
   public synchronized void setItem(int index, Fragment tab)
   {
      // Replaces only the fragment and keeps the title at that index. An index outside
      // 0..getCount()-1 makes ArrayList.set throw.
      _tabs.set(index, HostFragment.newInstance(tab));
   }
}
