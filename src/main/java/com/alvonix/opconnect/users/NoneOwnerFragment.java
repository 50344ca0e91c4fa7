/*
 * Shows a notice with one OK button that pops this fragment off the current tab's stack.
 */
package com.alvonix.opconnect.users;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.ui_extension.PrimaryButton;

/**
 * Shown instead of the user management when the user owns no charger: only an owner may decide
 * who uses a charger.
 */
public class NoneOwnerFragment extends Fragment
{
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      try
      {
         // The base call's result is not used; the layout inflated below becomes the view.
         super.onCreateView(inflater, container, savedInstanceState);

         final View rootView = inflater.inflate(R.layout.none_owner_fragment, container, false);

         PrimaryButton okButton = rootView.findViewById(R.id.noneOwnerOkButton);
         okButton.setOnClickListener(view ->
         {
            okButton.onButtonClicked();
            // OK takes the user back to the previous fragment on this tab.
            MainActivity.getFragmentTabManager().popFragment();
         });
         return rootView;
      }
      catch (Exception ex)
      {
         // On any failure the error is printed and no view is returned.
         ex.printStackTrace();
         return null;
      }
   }
}
