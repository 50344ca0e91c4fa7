/*
 * Spinner adapter that shows each country name string with its flag, looked up by name through a
 * CountryMapper built once per adapter. Rows are inflated from country_row and reused through a
 * ViewHolder kept in the view's tag, and the drop-down list uses the same row as the closed
 * spinner.
 */
package com.alvonix.opconnect.ui_extension;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvonix.countries.CountryMapper;
import com.alvonix.countries.ICountry;
import com.alvonix.opconnect.R;

import java.util.ArrayList;

public class CountryFlagSpinnerListAdapter extends ArrayAdapter<String> {

    /**
     * Caches the row's two child views so recycled rows skip findViewById.
     */
    private static class ViewHolder {

        TextView dataTextView;
        ImageView flagView;
    }

    private final CountryMapper _countryMapper;

    public CountryFlagSpinnerListAdapter(Context context, ArrayList<String> dataList) {

        super(context, R.layout.country_row, dataList);
        _countryMapper = new CountryMapper(context.getResources(), context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {

            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.country_row, parent, false);

            holder.dataTextView = convertView.findViewById(R.id.countryName);
            holder.flagView = convertView.findViewById(R.id.countryFlag);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

		String item = getItem(position);
		if (item != null) {

			String name = item;
			// A name longer than 20 characters is cut to its first 19, and that shortened text is
			// both shown and used for the flag lookup; a 25-character name becomes 19 characters.
			if (name.length() > 20) {
				name = name.substring(0, 19);
			}

			holder.dataTextView.setText(name);
            // Set on every bind, so recycled rows always show black text whatever the theme.
            holder.dataTextView.setTextColor(Color.BLACK);

            // Load the country's flag.
            ICountry country = _countryMapper.getCountry(name);
            holder.flagView.setImageDrawable(country.getFlag());
		}
		
		return (convertView);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
