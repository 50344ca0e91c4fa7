/*
 * Adapts a list of strings for a spinner and draws both the closed spinner and its dropdown rows
 * from the same layout, in black text, shortening long entries. getView inflates a row only when
 * no recycled view is offered. It caches the row's TextView in a ViewHolder tag so that recycled
 * rows skip the lookup.
 */
package com.alvonix.opconnect.ui_extension;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvonix.opconnect.R;

import java.util.ArrayList;

public class SpinnerStringListAdapter extends ArrayAdapter<String> 
{
   public SpinnerStringListAdapter(Context context, ArrayList<String> values)
   {
      super(context, R.layout.simple_spinner_dropdown_item, values);
   }
   
   @Override
   public View getView(int position, View convertView, ViewGroup parent) 
   { 	
      ViewHolder holder;
      if (convertView == null)
      {
         holder = new ViewHolder();
         convertView = LayoutInflater.from(getContext()).
                                                inflate(R.layout.simple_spinner_dropdown_item, parent, false);
         holder.dataTextView = (TextView) convertView.findViewById(R.id.makeTextView);
         convertView.setTag(holder);
      }
      else
         holder = (ViewHolder) convertView.getTag();
                       
      String item = getItem(position);	
      if (item != null)
      {
         // Strings over 20 characters keep their first 19. A 25-character entry shows 19
         // characters, while a 20-character entry is shown whole.
         String text = item.length() > 20 ? item.substring(0, 19) : item;
         holder.dataTextView.setText(text);	
         holder.dataTextView.setTextColor(Color.BLACK);
      }
               
      return convertView;
   }    
   
   @Override
   public View getDropDownView(int position, View convertView, ViewGroup parent)
   {
      // Dropdown rows are built exactly like the selected view.
      return getView(position, convertView, parent);
   }

   private class ViewHolder 
   {
      TextView dataTextView;			
   }		
}
