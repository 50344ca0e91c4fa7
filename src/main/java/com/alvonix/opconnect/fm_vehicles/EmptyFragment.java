/*
 * Fragment that only shows the empty_fragment layout, with no data or listeners; onCreateView
 * returns null if inflation throws.
 */
package com.alvonix.opconnect.fm_vehicles;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alvonix.opconnect.R;

public class EmptyFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			super.onCreateView(inflater, container, savedInstanceState);

			View view = inflater.inflate(R.layout.empty_fragment, container,
					false);


			return (view);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
