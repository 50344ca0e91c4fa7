/*
 * Lets the user correct the email address and phone number (with its country) and then resend
 * validation. The edits are kept in an AccountCreationModel that is serialized back into
 * AccountCreationData. onCreateView wires the fields, the country spinner, both buttons and a
 * layout listener that detects when the keyboard closes. Text changes, IME actions and keyboard
 * closing all go through activateResendButton, which validates both fields, copies valid values
 * into the model and enables Resend only when both are valid. onResume reloads the model and
 * refills the fields.
 */
package com.alvonix.opconnect.profile;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.alvonix.countries.CountryMapper;
import com.alvonix.countries.ICountry;
import com.alvonix.model.AccountCreationModel;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.IFragmentManagement;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.ui_extension.CountryFlagSpinnerListAdapter;
import com.alvonix.opconnect.ui_extension.EditTextValidator;
import com.alvonix.opconnect.ui_extension.LimitedSpinner;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;

import java.util.ArrayList;
import java.util.Collections;

public class ChangeContactInformationFragment extends Fragment 
{
	/**
	 * Codes for the last edited field; activateResendButton counts only values from EMAIL to PHONE
	 * as real fields, so the initial -1 never requests validation.
	 */
	private final int EMAIL = 10;
	private final int PHONE = 20;
	
	/**
	 * Bottom of the visible window frame when the view is created; the keyboard detection compares
	 * against it.
	 */
	private int _screenHeight;
	private ViewTreeObserver.OnGlobalLayoutListener _layoutListener;

	/**
	 * Static, so all instances share these flags and they outlive view recreation; the value is -1
	 * until a field is edited.
	 */
	protected static volatile int _lastTouchedEditView = -1;
	private static volatile boolean _isKeyboardShowing = false;
	/**
	 * Set to false only after the first keyboard close handled by any instance, so that first
	 * close validates without asking for errors or moving focus.
	 */
	private static volatile boolean _onFirstTime = true;

	private EditTextValidator _editTextValidator;

	private ICountry _selectedCountry = null;

	private CountryMapper _countryMapper;
	private AccountCreationModel _model;
	private AccountCreationData _userData;
	private View _rootView;
	private EditText _emailAddress;
	private LimitedSpinner _selectCountrySpinner;
	private TextView _countryPhonePrefixLabel;
	private EditText _phone;
	private SecondaryButton _backButton;
	private PrimaryButton _resendButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

	    try
	    {
	    	super.onCreate(savedInstanceState);

	    	_userData = new AccountCreationData();

			_userData.setStage(25);

			// Rebuilt from the serialized form held in _userData; edits reach _userData only when
			// the model is serialized back.
			_model = new AccountCreationModel(_userData.getAccountCreationModel());

			_countryMapper = new CountryMapper(this.getResources(), getContext());

			_editTextValidator = new EditTextValidator(this.getResources());
	    }
	    catch (Exception exception)
			{exception.printStackTrace();}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		try
		{
			_rootView = inflater.inflate(R.layout.change_contact_info, container, false);
			final Context context = requireContext();

			BrandedApplication brandedApplication = new BrandedApplication(OpConnectApplication.applicationType);
			ImageView _logo = _rootView.findViewById(R.id.changeContactInfoLogo);
			_logo.setImageResource(brandedApplication.getLogoImage());
			
			// Email
			_emailAddress = _rootView.findViewById(R.id.changeContactInfoEmailAddressEditText);
			_emailAddress.setOnEditorActionListener((v, actionId, event) -> {
				// Handled only when email was the field last edited; returning false otherwise
				// lets the default IME behaviour run.
				if ((_lastTouchedEditView == EMAIL)
						&& ((actionId == EditorInfo.IME_ACTION_DONE)
						|| (actionId == EditorInfo.IME_ACTION_NEXT)
						|| (actionId == EditorInfo.IME_ACTION_PREVIOUS)))
				{
					this._isKeyboardShowing = false;

					// Passing true asks the validator to report errors, and it lets the focus move
					// to an invalid field.
					activateResendButton(EMAIL, true);
					InputMethodManager mgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(container.getWindowToken(), 0);

					return  true;
				}
				return  false;
			});

			_emailAddress.addTextChangedListener(new TextWatcher()
			{

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Every text change marks email as the field last edited and re-checks without
					// asking for errors, so the Resend state follows each keystroke.
					_lastTouchedEditView = EMAIL;
					_isKeyboardShowing = true;

					activateResendButton(EMAIL, false);
				}

				@Override
				public void afterTextChanged(Editable s) {}
			});

			// Country phone selection
			_selectCountrySpinner = _rootView.findViewById(R.id.changeContactInfoSelectCountrySpinner);
			// Each entry starts with a country's long code, which is what the selection loop below
			// matches on.
			final ArrayList<String> countryNames = _countryMapper.getCountrySelectionList();


			final CountryFlagSpinnerListAdapter adapter;
			adapter = new CountryFlagSpinnerListAdapter(requireActivity().getApplicationContext(), countryNames);
			_selectCountrySpinner.setAdapter(adapter);


			// The validator gets the model's country before any phone check runs.
			_selectedCountry = _countryMapper.getCountry(_model.getPhoneCountry());
			_editTextValidator.setCountryReference(_selectedCountry);

			// Loop through array of countries and set selected item to the region set
			final String longName = _selectedCountry.getLongCountryCode();
			int loopIndex = 0;
			// Selects the first entry that starts with the long code; if none matches, the spinner
			// stays on its default position.
			for(String value : countryNames)
			{
				if(value.startsWith(longName))
				{
					_selectCountrySpinner.setSelection(loopIndex);
					break;
				}
				loopIndex++;
			}
			
			_selectCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					final String selectedListItem = (String)parent.getItemAtPosition(position);
					_selectedCountry = _countryMapper.getCountry(selectedListItem);
					_editTextValidator.setCountryReference(_selectedCountry);

					_countryMapper.resetToUserSelectedCounty(selectedListItem);

					_countryPhonePrefixLabel.setText(_selectedCountry.getPhonePrefix());

					_model.setPhoneCountry(_selectedCountry.getShortCountryCode());
					_model.setPhonePrefix(_selectedCountry.getPhonePrefix());
					// Writing the serialized model back is what stores the new country and prefix
					// in _userData.
					_userData.setAccountCreationModel(_model.serialize());
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}

			});

			_countryPhonePrefixLabel = _rootView.findViewById(R.id.changeContactInfoCountryCodeLabel);
			
			// Phone Number
			_phone = _rootView.findViewById(R.id.changeContactInfoPhoneNumberEditText);

			_phone.setOnEditorActionListener((v, actionId, event) -> {
				if ((_lastTouchedEditView == PHONE)
						&& ((actionId == EditorInfo.IME_ACTION_DONE)
						|| (actionId == EditorInfo.IME_ACTION_NEXT)
						|| (actionId == EditorInfo.IME_ACTION_PREVIOUS)))
				{
					this._isKeyboardShowing = false;

					activateResendButton(PHONE, true);
					InputMethodManager mgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(container.getWindowToken(), 0);

					return  true;
				}
				return  false;
			});

			_phone.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					_lastTouchedEditView = PHONE;
					_isKeyboardShowing = true;

					activateResendButton(PHONE, false);
				}

				@Override
				public void afterTextChanged(Editable s) {}
			});
			
			// Set up Back button
			_backButton = _rootView.findViewById(R.id.changeContactInfoBackButton);
			_backButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v) 
				{
					_backButton.onButtonClicked();

					// Back records stage 20 and Resend records stage 27; both then replace this
					// fragment with AccountValidationFragment.
					_userData.setStage(20);
                    IFragmentManagement fragmentTabManager = MainActivity.getFragmentTabManager();
					AccountValidationFragment accountValidationFragment = new AccountValidationFragment();

					fragmentTabManager.popFragment();
                    fragmentTabManager.pushFragment(MainActivity.getCurrentTab(),
					                                accountValidationFragment,
                                                    AccountValidationFragment.class.getName());
				}
			});
			
			// Set up Resend button
			_resendButton = _rootView.findViewById(R.id.changeContactInfoResendButton);
			// Resend starts disabled and is enabled only by activateResendButton once both fields
			// are valid.
			_resendButton.setState(false);
			_resendButton.setOnClickListener(v -> {
				_resendButton.onButtonClicked();

				_userData.setStage(27);
                IFragmentManagement fragmentTabManager = MainActivity.getFragmentTabManager();
				AccountValidationFragment accountValidationFragment = new AccountValidationFragment();

				fragmentTabManager.popFragment();
                fragmentTabManager.pushFragment(MainActivity.getCurrentTab(),
						                        accountValidationFragment,
                                                AccountValidationFragment.class.getName());
			});

			final TextView contractMessage;

			contractMessage = _rootView.findViewById(R.id.changeContactInfoContractUs);

			final ArrayList<String> contactArray = new ArrayList<>();

			// Entries 0, 2 and 4 of the array are joined with the branded phone and email in
			// between. The array needs at least five entries; otherwise get throws and view
			// creation returns null.
			Collections.addAll(contactArray, this.getResources().getStringArray(R.array.accountValidationContactArray));

			final String specialTextBold1 = contactArray.get(0) + " " + brandedApplication.getPhoneContact() + " ";
			final String specialTextBold2 = specialTextBold1 + contactArray.get(2) + " " + brandedApplication.getEmailContact() + " ";
			final String specialTextBold3 = specialTextBold2 + contactArray.get(4);

			contractMessage.setText(specialTextBold3);

			/*
			 * Calculate the number of pixels the height of the screen.
			 * This will be used for the keyboard determinations. 
			 */
			Rect rect = new Rect();
			_rootView.getWindowVisibleDisplayFrame(rect);
			this._screenHeight = rect.bottom;
			// Example: the baseline bottom is 2000 px and the keyboard opens so the bottom is
			// 1200. The delta is 800, which is more than 300 (15%), so the keyboard counts as
			// shown. When the bottom returns to 2000, the delta is 0, the flag is cleared and
			// onKeyboardClosing is scheduled.
			_rootView.getViewTreeObserver().addOnGlobalLayoutListener(_layoutListener = () -> {
				Rect inRect = new Rect();
				_rootView.getWindowVisibleDisplayFrame(inRect);

				// compare the height of the main now versus the stating height
				int heightDelta = _screenHeight - inRect.bottom;

				if (heightDelta > _screenHeight*0.15) // if more than 15% then keyboad is probably shown
				{
					// Only a change from shown to hidden triggers onKeyboardClosing, so one close
					// causes at most one delayed check.
					if (_isKeyboardShowing == false)
						_isKeyboardShowing = true;
				}
				else // if less than 15% then keyboard is probable not visible
				{
					if (_isKeyboardShowing == true)
					{
						_isKeyboardShowing = false;

						onKeyboardClosing();
					}
				}
			});
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			return null;
		}

		return _rootView;
	}

	/**
	 * Validates the last edited field after the keyboard closes, requesting errors on every close
	 * except the very first.
	 */
	private final Runnable validateOnKeyboardClose = () -> {

		activateResendButton(_lastTouchedEditView, !_onFirstTime);

		_onFirstTime = false;
	};
	
	private void onKeyboardClosing() 
	{
		/*
		 * Allow a 100 ms pause before running the post field update checker 
		 */
		Handler handler = new Handler();
		handler.postDelayed(validateOnKeyboardClose, 100L);
	}
	
	/**
	 * Always validates both fields; the arguments decide whether the call is ignored and which
	 * fields are asked to report errors.
	 */
	private void activateResendButton(final int lastTouchedEditView, final boolean isFinished) {

		// ignore updates coming from a field other than the last touched one
		if (lastTouchedEditView != _lastTouchedEditView)
			return;

		// Email errors are requested when finishing on either field, but phone errors only when
		// finishing on the phone field.
		boolean requestValidation = isFinished && (lastTouchedEditView >= EMAIL) && (lastTouchedEditView <= PHONE);
		boolean hasModelBeenUpdated = false;

		final boolean emailAddressIsVaid = _editTextValidator.validateField("eMail", _emailAddress, requestValidation);

		if (emailAddressIsVaid) {

			final String value = _emailAddress.getText().toString().trim();

			// Only a trimmed value that differs from the model marks it as changed, which avoids
			// re-serializing unchanged input.
			if (!_model.getEmail().equals(value))
			{
				_model.setEmail(value);

				hasModelBeenUpdated = true;
			}
		}

		// phone
		requestValidation = isFinished && (lastTouchedEditView == PHONE);
		final boolean phoneIsVaid = _editTextValidator.validateField("PhoneNumber", _phone, requestValidation);

		// The pattern is computed on every call but is stored only when the phone number is valid.
		final String matchingPhonePattern = _editTextValidator.getMatchingPhonePattern("PhoneNumber", _phone);

		if (phoneIsVaid) {

			final String value = _phone.getText().toString().trim();

			if (!_model.getPhone().equals(value))
			{
				_model.setPhone(value);

				hasModelBeenUpdated = true;
			}

			if (!_model.getPhonePattern().equals(matchingPhonePattern))
			{
				_model.setPhonePattern(matchingPhonePattern);
				hasModelBeenUpdated = true;
			}
		}

		if (hasModelBeenUpdated)
		{
			_userData.setAccountCreationModel(_model.serialize());
		}

		// Focus goes to the first invalid field, email before phone.
		if (isFinished) {
			if (!emailAddressIsVaid)
				_emailAddress.requestFocus();
			else if (!phoneIsVaid) 
				_phone.requestFocus();
		}
		
		boolean isEverythingFilledIn = (emailAddressIsVaid && phoneIsVaid); 

		// The button state changes only on a real transition, and the root view's drawable state
		// is refreshed after each change.
		if ((!isEverythingFilledIn) && _resendButton.isEnabled())
		{
			_resendButton.setState(false);
			_rootView.refreshDrawableState();
		}
		else if (isEverythingFilledIn && (_resendButton.isEnabled() == false))
		{
			_resendButton.setState(true);
			_rootView.refreshDrawableState();
		}
	}

	@Override
	public void onDestroyView() {
		// the view has left the window here: the listener is on the window's observer
		if (_layoutListener != null && getActivity() != null) {
			getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(_layoutListener);
		}
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloaded from _userData so the fields show the latest serialized values, including those
		// saved by the spinner listener.
		_model = new AccountCreationModel(_userData.getAccountCreationModel());
		
		// update email
		if (_model.hasEmail())
			if (_emailAddress != null) {

				_emailAddress.setText(_model.getEmail());
				activateResendButton(EMAIL, true);
			}

		if(_selectCountrySpinner != null)
		{
			// Repeats the spinner selection from onCreateView using the reloaded model's country.
			_selectedCountry = _countryMapper.getCountry(_model.getPhoneCountry());

			// Loop through array of countries and set selected item to the region set
			final String longName = _selectedCountry.getLongCountryCode();
			final ArrayList<String> countryNames = _countryMapper.getCountrySelectionList();
			int loopIndex = 0;
			for(String value : countryNames)
			{
				if(value.startsWith(longName))
				{
					_selectCountrySpinner.setSelection(loopIndex);
					break;
				}
				loopIndex++;
			}
		}

		/// update phone
		if (_model.hasPhone())
			if (_phone != null) {

				_countryPhonePrefixLabel.setText(_model.getPhonePrefix());
				// Filling the prefix and the formatted number, then running a finishing check,
				// updates both the model and the Resend button.
				_phone.setText(
						_model.generatedFormattedPhone(
								false));
				activateResendButton(PHONE, true);
			}
	}
}
