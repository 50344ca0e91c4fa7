/*
 * Shows a branded logo and a Next button in the account creation flow. onCreate records stage 30
 * in a new AccountCreationData. Clicking Next records stage 40 and then replaces this fragment
 * with FundingProfileFragment in the current tab, through the main activity's fragment manager.
 */
package com.alvonix.opconnect.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.IFragmentManagement;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.ui_extension.PrimaryButton;

public class BiometricDataSignInFragment extends Fragment {

	/**
	 * Created in onCreate and used by the Next click handler, so onCreate must have run before the
	 * button can work.
	 */
	private AccountCreationData _userData;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {

		    super.onCreate(savedInstanceState);

		    _userData = new AccountCreationData();
			_userData.setStage(30);
		}
		catch (Exception exception)
			{exception.printStackTrace();}
	}
	
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
    	View biometricFragmentView = null;
    	
    	try
    	{
    		// inflate layout for this fragment
            biometricFragmentView = inflater.inflate(R.layout.biometric_data_sign_in,
                                            container, false);

			BrandedApplication brandedApplication = new BrandedApplication(OpConnectApplication.applicationType);
            ImageView _logo = biometricFragmentView.findViewById(R.id.biometricDataSignInLogo);
			_logo.setImageResource(brandedApplication.getLogoImage());

            // The lambda captures the button itself so that it can call onButtonClicked before
            // navigating.
            PrimaryButton _nextButton = biometricFragmentView.findViewById(R.id.biometricDataSignInNextButton);
            _nextButton.setOnClickListener(v -> {
                _nextButton.onButtonClicked();

                // move on to the funding profile stage
                _userData.setStage(40);
                IFragmentManagement fragmentTabManager = MainActivity.getFragmentTabManager();
                FundingProfileFragment fundingProfileFragment = new FundingProfileFragment();
                // Popping first means the funding fragment takes this fragment's place instead of
                // being stacked on top of it.
                fragmentTabManager.popFragment();
                // The class name serves as the fragment tag.
                fragmentTabManager.pushFragment(MainActivity.getCurrentTab(),
                        fundingProfileFragment, FundingProfileFragment.class.getName());
            });
    	}
		catch (Exception exception)
		{
			// Returning null on any failure leaves the fragment without a view.
			exception.printStackTrace();
			return null;
		}
    	
        return biometricFragmentView;
    }
}
