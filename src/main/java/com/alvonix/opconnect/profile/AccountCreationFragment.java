/*
 * Collects the data for a new account across two halves of one layout, first name, email and
 * password, then phone country, number and two agreement checkboxes, and sends it to the back
 * office. Every edit is validated through EditTextValidator, copied into an AccountCreationModel
 * and written back serialized into AccountCreationData along with the current stage, so a
 * recreated screen resumes the same half with the same values. showStage picks the visible half
 * and rechecks it, which updates Next or Create. createAccount posts the request asynchronously;
 * on acceptance it stores the new user id with both PIN statuses pending, sets the validation
 * stage and replaces this screen with AccountValidationFragment.
 */
package com.alvonix.opconnect.profile;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;

import com.alvonix.api.OpconnectApi;
import com.alvonix.api.request.CreateAccount;
import com.alvonix.api.response.AddUserResponse;
import com.alvonix.countries.CountryMapper;
import com.alvonix.countries.ICountry;
import com.alvonix.manager.UserAccountService;
import com.alvonix.model.AccountCreationModel;
import com.alvonix.model.AccountResponseModel;
import com.alvonix.opconnect.BackOfficeReachableStatusChangeService;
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

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registration of a new account in two halves: name, email and password (stage 10), then the
 * phone and the agreements (stage 15). The back office creates the account, which then goes on
 * to the validation of its email and phone (stage 20).
 */
public class AccountCreationFragment extends Fragment {

	/**
	 * Holds the stage and the serialized model beyond this fragment: a new AccountCreationData in
	 * onCreate still reports the earlier stage and model.
	 */
	private AccountCreationData _userData;
	/**
	 * Working copy of the form, rebuilt from the stored serialization and serialized back after
	 * every change.
	 */
	private AccountCreationModel _model;
	private UserAccountService _accountService;
	private EditTextValidator _editTextValidator;
	private CountryMapper _countryMapper;
	/**
	 * Country whose prefix and rules apply to the phone field.
	 */
	private ICountry _selectedCountry;

	private View _firstHalf;
	private View _secondHalf;
	private EditText _firstName;
	private EditText _lastName;
	private EditText _email;
	private EditText _password;
	private ImageView _showPasswordIcon;
	private TextView _countryPhonePrefixLabel;
	private EditText _phone;
	private CheckBox _termsCheckBox;
	private CheckBox _notARobotCheckBox;
	private PrimaryButton _nextButton;
	private PrimaryButton _createButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			_userData = new AccountCreationData();

			// Resume the half that was left, otherwise start a new account
			if (!_userData.isStage(AccountCreationData.CREATION_FIRST_HALF_STAGE) && !_userData.isStage(AccountCreationData.CREATION_SECOND_HALF_STAGE)) {
				// Any other stage, none or validation alike, starts a fresh first half with a
				// cleared model.
				_userData.setStage(AccountCreationData.CREATION_FIRST_HALF_STAGE);
				_userData.setAccountCreationModel("");
			}
			// The model is rebuilt from whatever serialization is stored, fresh or resumed.
			_model = new AccountCreationModel(_userData.getAccountCreationModel());

			_accountService = new UserAccountService();
			_countryMapper = new CountryMapper(getResources(), getContext());
			_editTextValidator = new EditTextValidator(getResources());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			View rootView = inflater.inflate(R.layout.account_creation, container, false);

			BrandedApplication brandedApplication = new BrandedApplication(OpConnectApplication.applicationType);
			ImageView logo = rootView.findViewById(R.id.accountCreationLogo);
			logo.setImageResource(brandedApplication.getLogoImage());

			_firstHalf = rootView.findViewById(R.id.accountCreationFirstHalf);
			_secondHalf = rootView.findViewById(R.id.accountCreationSecondHalf);

			// First half: name, email and password
			_firstName = rootView.findViewById(R.id.accountCreationFirstNameEditText);
			_lastName = rootView.findViewById(R.id.accountCreationLastNameEditText);
			_email = rootView.findViewById(R.id.accountCreationEmailEditText);
			_password = rootView.findViewById(R.id.accountCreationPasswordEditText);
			_firstName.setText(_model.getFirstName());
			_lastName.setText(_model.getLastName());
			_email.setText(_model.getEmail());
			// Fields are filled from the model before watchField adds the watchers, so filling
			// them triggers no validation or saving.
			_password.setText(_model.getPassword());

			_showPasswordIcon = rootView.findViewById(R.id.accountCreationShowPasswordIcon);
			_showPasswordIcon.setOnClickListener(v -> {
				// Hide or show is part of the model, so it is saved and survives recreation.
				_model.toggleHidePassword();
				_userData.setAccountCreationModel(_model.serialize());
				showPassword();
			});
			showPassword();

			_nextButton = rootView.findViewById(R.id.accountCreationNextButton);
			_nextButton.setOnClickListener(v -> {
				_nextButton.onButtonClicked();
				// The stage change is saved so a recreated screen opens on the second half; the
				// first half's values stay in the model.
				_userData.setStage(AccountCreationData.CREATION_SECOND_HALF_STAGE);
				showStage();
			});

			SecondaryButton cancelButton = rootView.findViewById(R.id.accountCreationCancelButton);
			cancelButton.setOnClickListener(v -> {
				cancelButton.onButtonClicked();
				// Give up the new account and return to the login
				_userData.setAccountCreationModel("");
				_userData.setStage(AccountCreationData.NO_ACCOUNT_CREATION_STAGE);
				MainActivity.getFragmentTabManager().popFragment();
			});

			// Second half: phone country and number, the agreements
			_countryPhonePrefixLabel = rootView.findViewById(R.id.accountCreationCountryCodeLabel);
			_phone = rootView.findViewById(R.id.accountCreationPhoneEditText);
			_termsCheckBox = rootView.findViewById(R.id.accountCreationTermsCheckBox);
			_notARobotCheckBox = rootView.findViewById(R.id.accountCreationNotARobotCheckBox);
			_termsCheckBox.setChecked(_model.hasAgreedToTerms());
			_notARobotCheckBox.setChecked(_model.hasAgreeNotARobot());

			LimitedSpinner countrySpinner = rootView.findViewById(R.id.accountCreationCountrySpinner);
			final ArrayList<String> countryNames = _countryMapper.getCountrySelectionList();
			countrySpinner.setAdapter(new CountryFlagSpinnerListAdapter(requireActivity().getApplicationContext(), countryNames));
			// A phone country saved earlier takes precedence over the default country.
			_selectedCountry = _model.hasPhoneCountry() ? _countryMapper.getCountry(_model.getPhoneCountry()) : _countryMapper.getDefaultCountry();
			// Runs before the spinner listener exists, so this first setting triggers no
			// checkSecondHalf.
			setPhoneCountry();
			final String longName = _selectedCountry.getLongCountryCode();
			// Selects the entry whose text begins with the country's long code; the first match
			// wins, and with none the spinner keeps its initial entry.
			for (int index = 0; index < countryNames.size(); index++) {
				if (countryNames.get(index).startsWith(longName)) {
					countrySpinner.setSelection(index);
					break;
				}
			}
			countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Spinner items are the country selection strings, mapped back to a country.
					_selectedCountry = _countryMapper.getCountry((String) parent.getItemAtPosition(position));
					setPhoneCountry();
					// The phone's validity depends on the country, so the second half is rechecked
					// on every country change.
					checkSecondHalf(null);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			if (_model.hasPhone())
				_phone.setText(_model.getPhone());

			// Ticking or unticking either box rechecks the second half, which saves the agreements
			// and updates Create.
			_termsCheckBox.setOnCheckedChangeListener((button, isChecked) -> checkSecondHalf(null));
			_notARobotCheckBox.setOnCheckedChangeListener((button, isChecked) -> checkSecondHalf(null));

			SecondaryButton backButton = rootView.findViewById(R.id.accountCreationBackButton);
			backButton.setOnClickListener(v -> {
				// Back only changes the stage; the second half's values stay in the model.
				_userData.setStage(AccountCreationData.CREATION_FIRST_HALF_STAGE);
				showStage();
			});

			_createButton = rootView.findViewById(R.id.accountCreationCreateButton);
			_createButton.setOnClickListener(v -> {
				_createButton.onButtonClicked();
				MainActivity.getFragmentTabManager().hideKeyboard();
				createAccount();
			});

			// The phone gets the second-half check and the four others the first-half check.
			for (EditText field : new EditText[]{_firstName, _lastName, _email, _password, _phone})
				watchField(field);

			showStage();
			return rootView;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Validates quietly while typing; shows the field's errors when it is left or its keyboard
	 * action is pressed.
	 */
	private void watchField(final EditText field) {
		// Every field other than the phone belongs to the first half.
		final boolean firstHalf = (field != _phone);
		field.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// While typing, null is passed, so no field shows errors; only validity and the
				// stored values are updated.
				if (firstHalf)
					checkFirstHalf(null);
				else
					checkSecondHalf(null);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Leaving a field shows that field's errors.
		field.setOnFocusChangeListener((v, hasFocus) -> {
			if (!hasFocus) {
				if (firstHalf)
					checkFirstHalf(field);
				else
					checkSecondHalf(field);
			}
		});
		field.setOnEditorActionListener((v, actionId, event) -> {
			if (firstHalf)
				checkFirstHalf(field);
			else
				checkSecondHalf(field);
			// Returning false leaves the event unconsumed, so the editor's own action still runs.
			return false;
		});
	}

	private void showStage() {
		// Any stage other than the first half shows the second half.
		boolean firstHalf = _userData.isStage(AccountCreationData.CREATION_FIRST_HALF_STAGE);
		_firstHalf.setVisibility(firstHalf ? View.VISIBLE : View.GONE);
		_secondHalf.setVisibility(firstHalf ? View.GONE : View.VISIBLE);
		if (firstHalf)
			checkFirstHalf(null);
		else
			checkSecondHalf(null);
	}

	private void showPassword() {
		boolean hide = _model.getHidePassword();
		// A null transformation method shows the password as plain text.
		_password.setTransformationMethod(hide ? new PasswordTransformationMethod() : null);
		_showPasswordIcon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), hide ? R.drawable.hide_eye : R.drawable.view_eye));
		// Puts the cursor back at the end of the text after the transformation changes.
		_password.setSelection(_password.getText().length());
	}

	private void setPhoneCountry() {
		// The validator gets the country first, so later phone checks use its rules; the model
		// keeps the short code and prefix, saved at once.
		_editTextValidator.setCountryReference(_selectedCountry);
		_countryPhonePrefixLabel.setText(_selectedCountry.getPhonePrefix());
		_model.setPhoneCountry(_selectedCountry.getShortCountryCode());
		_model.setPhonePrefix(_selectedCountry.getPhonePrefix());
		_userData.setAccountCreationModel(_model.serialize());
	}

	/**
	 * Checks the first half's fields (errors shown for the given field), keeps the valid
	 * values and enables Next when all are valid.
	 */
	private void checkFirstHalf(EditText shown) {
		// All four fields are validated each time so the button reflects the whole half, but only
		// the field passed as shown displays errors. Example: leaving the email field passes
		// _email, so only an email error appears while the others are checked silently.
		boolean firstName = _editTextValidator.validateField(EditTextValidator.FIRST_NAME_ENTRY, _firstName, shown == _firstName);
		boolean lastName = _editTextValidator.validateField(EditTextValidator.LAST_NAME_ENTRY, _lastName, shown == _lastName);
		boolean email = _editTextValidator.validateField(EditTextValidator.EMAIL_ENTRY, _email, shown == _email);
		boolean password = _editTextValidator.validateField(EditTextValidator.PASSWORD_ENTRY, _password, shown == _password);

		// Only valid values overwrite the model, so an invalid edit leaves the last valid value
		// stored.
		if (firstName)
			_model.setFirstName(_firstName.getText().toString().trim());
		if (lastName)
			_model.setLastName(_lastName.getText().toString().trim());
		if (email)
			_model.setEmail(_email.getText().toString().trim());
		if (password)
			_model.setPassword(_password.getText().toString().trim());
		_userData.setAccountCreationModel(_model.serialize());

		boolean valid = firstName && lastName && email && password;
		_nextButton.testForActiveState(valid);
	}

	/**
	 * Checks the phone (errors shown when it is the given field) and the agreements, keeps them and enables
	 * the account creation when all are valid.
	 */
	private void checkSecondHalf(EditText shown) {
		boolean phone = _editTextValidator.validateField(EditTextValidator.PHONE_NUMBER_ENTRY, _phone, shown == _phone);
		if (phone) {
			_model.setPhone(_phone.getText().toString().trim());
			// The phone pattern the number matched is kept next to the number.
			_model.setPhonePattern(_editTextValidator.getMatchingPhonePattern(EditTextValidator.PHONE_NUMBER_ENTRY, _phone));
		}
		// Both agreements are saved whether or not the phone is valid.
		_model.setAcceptTerms(_termsCheckBox.isChecked());
		_model.setAcceptNotARobot(_notARobotCheckBox.isChecked());
		_userData.setAccountCreationModel(_model.serialize());

		// Example: a valid phone with terms ticked but the robot box unticked gives false, so
		// Create stays inactive.
		boolean valid = phone && _model.hasAgreedToTerms() && _model.hasAgreeNotARobot();
		_createButton.testForActiveState(valid);
	}

	private void createAccount() {
		if (getActivity() != null)
			((MainActivity) getActivity()).enableSpinner();

		// Built from the model, not the fields, so it holds the last valid values; the short
		// country code is upper-cased.
		CreateAccount account = new CreateAccount(_model.getLastName(), _model.getFirstName(), _model.getEmail(),
				_model.getPhoneCountry().toUpperCase(), _model.phoneNumberToBackOffice(), _model.getPassword(),
				OpConnectApplication.applicationType);

		// Sent with the account service's generic authorization; the callbacks can run after the
		// fragment is detached, which is why each step is wrapped in try blocks.
		OpconnectApi.getOpconnectClient().CreateAccount(_accountService.getGenericAuthorization(), account).enqueue(new Callback<AddUserResponse>() {
			@Override
			public void onResponse(@NonNull Call<AddUserResponse> call, @NonNull Response<AddUserResponse> response) {
				try {
					// requireActivity throws when the fragment is detached; the outer catch logs
					// it and the response is dropped.
					requireActivity().runOnUiThread(() -> {
						try {
							if (getActivity() != null)
								((MainActivity) getActivity()).disableSpinner();

							int status = response.code();
							AddUserResponse body = response.body();
							if (!OpConnectApplication.isRelease)
								Log.d("AcctCreateFrag", "CreateAccount status -->" + status);

							// Success needs all three: HTTP 200, a body and its Accepted flag;
							// anything else keeps the user on the form.
							if (status == 200 && body != null && body.Accepted) {
								// The validation screen polls with this user id (-1 makes it ask to contact us)
								AccountResponseModel accountResponse = new AccountResponseModel();
								accountResponse.setUserId(body.UserId);
								accountResponse.setEmailPinStatus(AccountResponseModel.PENDING_STATUS);
								accountResponse.setSmsPinStatus(AccountResponseModel.PENDING_STATUS);
								_userData.setAccountResponseModel(accountResponse.serialize());
								_userData.setStage(AccountCreationData.VALIDATION_STAGE);

								IFragmentManagement fragmentTabManager = MainActivity.getFragmentTabManager();
								// This screen is popped before the validation screen is pushed on
								// the current tab, so the form is not left beneath it.
								fragmentTabManager.popFragment();
								fragmentTabManager.pushFragment(MainActivity.getCurrentTab(), new AccountValidationFragment(), AccountValidationFragment.class.getName());
							} else {
								// The server's Error text is shown when present; a missing body or
								// a null or empty Error gives the generic sentence.
								String message = (body != null && body.Error != null && !body.Error.isEmpty()) ?
										body.Error : getString(R.string.dataNotAcceptedTryAgainSentence);
								Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
								// Create becomes usable again for another attempt.
								_createButton.setState(true);
							}
						} catch (Exception e) {
							Log.e("detached", e.toString());
						}
					});
				} catch (Exception e) {
					Log.e("detached", e.toString());
				}
			}

			@Override
			public void onFailure(@NonNull Call<AddUserResponse> call, @NonNull Throwable t) {
				try {
					requireActivity().runOnUiThread(() -> {
						try {
							if (getActivity() != null)
								((MainActivity) getActivity()).disableSpinner();
							// Only connection and host-lookup failures mark the back office
							// unreachable, and the change is emitted only if it was reachable, so
							// repeated failures emit once.
							if (t instanceof ConnectException || t instanceof UnknownHostException) {
								if (OpConnectApplication.getBackOfficeIsReachable()) {
									OpConnectApplication.setBackOfficeIsReachable(false);
									BackOfficeReachableStatusChangeService.emitBackOfficeChange();
								}
							}
							// Every failure, of any kind, shows the network problem toast and
							// re-enables Create.
							MainActivity.displayNetworkProblemToast(getActivity());
							_createButton.setState(true);
						} catch (Exception e) {
							Log.e("detached", e.toString());
						}
					});
				} catch (Exception e) {
					Log.e("detached", e.toString());
				}
			}
		});
	}
}
