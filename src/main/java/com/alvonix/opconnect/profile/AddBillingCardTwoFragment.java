/*
 * Collects a card's number, expiry, CVC, name, billing country and postal code, checks them on
 * each keystroke and enables Save only when all pass, then sends the card to the back office with
 * the rest of the address taken from the last billing entry. onCreate must run before
 * onCreateView, because the view setup reads the address model, country mapper and validator built
 * there. On acceptance the funding profile and last billing address are written back to
 * AccountCreationData. During the sign-up card stage the new card's ID is recorded, the stage
 * advances and the tab returns to FundingProfileFragment; otherwise this fragment is popped. On
 * refusal or network failure a toast appears and Save is re-enabled.
 */
package com.alvonix.opconnect.profile;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.alvonix.api.OpconnectApi;
import com.alvonix.api.data.BillingCard;
import com.alvonix.countries.CountryMapper;
import com.alvonix.countries.ICountry;
import com.alvonix.manager.BillingManager;
import com.alvonix.manager.UserAccountService;
import com.alvonix.model.AccountResponseModel;
import com.alvonix.model.FundingProfileModel;
import com.alvonix.model.LastBillingAddressModel;
import com.alvonix.opconnect.BackOfficeReachableStatusChangeService;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.ui_extension.CountryFlagSpinnerListAdapter;
import com.alvonix.opconnect.ui_extension.EditTextValidator;
import com.alvonix.opconnect.ui_extension.LimitedSpinner;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SpinnerStringListAdapter;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Adds a payment card to the account through the back office: from the card list, or while the
 * funding is set up at sign-up (stage 42), which then goes on with the funding (stage 45).
 */
public class AddBillingCardTwoFragment extends Fragment {

	/**
	 * Set through numberOfCardsKnown before a card is added; if it is never called it stays 0,
	 * which makes the new card primary.
	 */
	private int _numberOfCardsKnown = 0;
	private AccountCreationData _userData;
	/**
	 * Working copy of the stored funding profile, filled in addCard and serialized back only once
	 * the back office accepts the card.
	 */
	private FundingProfileModel _model;
	/**
	 * Supplies the street, city and subdivision of the new card and prefills the postal code and
	 * country; on success it is updated with the country and postal code used.
	 */
	private LastBillingAddressModel _lastBillingAddress;
	private BillingManager _billingManager;
	private UserAccountService _accountService;
	private EditTextValidator _editTextValidator;
	private CountryMapper _countryMapper;
	/**
	 * Country whose postal-code rules the validator applies; replaced on each spinner selection.
	 */
	private ICountry _selectedCountry;

	private EditText _cardNumber;
	private Spinner _expirationMonth;
	private Spinner _expirationYear;
	private EditText _cvc;
	private EditText _nameOnCard;
	private EditText _postalCode;
	private PrimaryButton _saveButton;

	public AddBillingCardTwoFragment() {
	}

	/**
	 * The number of cards the account has already; the first card becomes the primary one.
	 */
	public void numberOfCardsKnown(int numberOfCards) {
		_numberOfCardsKnown = numberOfCards;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// An exception here is only printed; the view setup depends on every helper built in this
		// block.
		try {
			super.onCreate(savedInstanceState);
			_userData = new AccountCreationData();
			// Both models are rebuilt from the serialized strings that AccountCreationData holds.
			_model = new FundingProfileModel(_userData.getFundingProfileModel());
			_lastBillingAddress = new LastBillingAddressModel(_userData.getLastBillingAddressModel());
			_billingManager = new BillingManager();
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
			View rootView = inflater.inflate(R.layout.add_billing_card_two, container, false);

			BrandedApplication brandedApplication = new BrandedApplication(OpConnectApplication.applicationType);
			ImageView logo = rootView.findViewById(R.id.addBillingCardLogo);
			logo.setImageResource(brandedApplication.getLogoImage());

			_cardNumber = rootView.findViewById(R.id.addBillingCardNumberEditText);
			_cvc = rootView.findViewById(R.id.addBillingCardCvcEditText);
			_nameOnCard = rootView.findViewById(R.id.addBillingCardNameEditText);
			_postalCode = rootView.findViewById(R.id.addBillingCardPostalCodeEditText);
			_postalCode.setText(_lastBillingAddress.getPostalCode());

			_expirationMonth = rootView.findViewById(R.id.addBillingCardExpirationMonthSpinner);
			_expirationMonth.setAdapter(new SpinnerStringListAdapter(requireActivity().getApplicationContext(), BillingManager.getMonthList()));
			_expirationYear = rootView.findViewById(R.id.addBillingCardExpirationYearSpinner);
			_expirationYear.setAdapter(new SpinnerStringListAdapter(requireActivity().getApplicationContext(), BillingManager.getYearList()));

			// Billing country: its postal code format is checked
			LimitedSpinner countrySpinner = rootView.findViewById(R.id.addBillingCardCountrySpinner);
			final ArrayList<String> countryNames = _countryMapper.getCountrySelectionList();
			countrySpinner.setAdapter(new CountryFlagSpinnerListAdapter(requireActivity().getApplicationContext(), countryNames));
			// A saved billing country is used when present, otherwise the mapper's default;
			// setBillingCountry follows so the validator and hint match it before the first check.
			_selectedCountry = _lastBillingAddress.hasBillingCountry() ?
					_countryMapper.getCountry(_lastBillingAddress.getBillingCountry()) : _countryMapper.getDefaultCountry();
			setBillingCountry();
			final String longName = _selectedCountry.getLongCountryCode();
			// Spinner entries begin with the long country code, so the first entry starting with
			// it is selected.
			for (int index = 0; index < countryNames.size(); index++) {
				if (countryNames.get(index).startsWith(longName)) {
					countrySpinner.setSelection(index);
					break;
				}
			}
			countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The selected string is mapped back to a country, then every field is
					// re-checked without showing errors, since a postal code valid for one country
					// may fail for another.
					_selectedCountry = _countryMapper.getCountry((String) parent.getItemAtPosition(position));
					setBillingCountry();
					checkCard(null);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			_saveButton = rootView.findViewById(R.id.addBillingCardSaveButton);
			// The button's own click handling runs first, then the keyboard is hidden and the card
			// is sent.
			_saveButton.setOnClickListener(v -> {
				_saveButton.onButtonClicked();
				MainActivity.getFragmentTabManager().hideKeyboard();
				addCard();
			});

			// Only the four text fields are watched; the expiry spinners are not validated here.
			for (EditText field : new EditText[]{_cardNumber, _cvc, _nameOnCard, _postalCode})
				watchField(field);
			// This first check shows no errors and sets Save's state, with only the prefilled
			// postal code possibly valid.
			checkCard(null);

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
		field.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Null means every field is validated and none shows its errors.
				checkCard(null);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Errors for this field appear only when focus leaves it.
		field.setOnFocusChangeListener((v, hasFocus) -> {
			if (!hasFocus)
				checkCard(field);
		});
		field.setOnEditorActionListener((v, actionId, event) -> {
			checkCard(field);
			// Returning false leaves the keyboard action unconsumed, so its default behaviour
			// still happens.
			return false;
		});
	}

	private void setBillingCountry() {
		_editTextValidator.setCountryReference(_selectedCountry);
		String[] postalCodeLabels = getResources().getStringArray(R.array.postalCodeLabelList);
		// The country's postal-code label is turned into an index into postalCodeLabelList to pick
		// the hint.
		_postalCode.setHint(postalCodeLabels[_countryMapper.getPostalStringArrayOffice(_selectedCountry.getPostalCodeLabel())]);
	}

	/**
	 * Checks the card's fields (errors shown for the given field) and enables Save when all are valid.
	 */
	private void checkCard(EditText shown) {
		// The number must pass the field's format check and then BillingManager's check on its
		// digits alone; if the format check fails, the second is skipped.
		boolean number = _editTextValidator.validateField(EditTextValidator.CREDIT_CARD_NUMBER_ENTRY, _cardNumber, shown == _cardNumber)
				&& BillingManager.validateCardNumber(_editTextValidator.getNumericCharactersOnly(_cardNumber));
		boolean cvc = _editTextValidator.validateField(EditTextValidator.CVC_ENTRY, _cvc, shown == _cvc);
		boolean name = _editTextValidator.validateField(EditTextValidator.NAME_ON_CARD_ENTRY, _nameOnCard, shown == _nameOnCard);
		boolean postalCode = _editTextValidator.validateField(EditTextValidator.POSTAL_CODE_ENTRY, _postalCode, shown == _postalCode);
		// The four checks are separate statements, so all of them run and the shown field always
		// gets its errors; Save is active only when all four pass.
		_saveButton.testForActiveState(number && cvc && name && postalCode);
	}

	private void addCard() {
		// The busy spinner is shown only while attached; both callback paths hide it again.
		if (getActivity() != null)
			((MainActivity) getActivity()).enableSpinner();

		// Only the digits are sent, so any spaces or dashes typed are dropped.
		_model.setCardNumber(_editTextValidator.getNumericCharactersOnly(_cardNumber));
		_model.setExpireMonth((String) _expirationMonth.getSelectedItem());
		_model.setExpireYear((String) _expirationYear.getSelectedItem());
		_model.setCvc(_cvc.getText().toString().trim());
		_model.setNameOnCard(_nameOnCard.getText().toString().trim());
		// Country and postal code are captured now because the callback saves these values, not
		// whatever the views hold later.
		final String countryCode = _selectedCountry.getShortCountryCode();
		final String postalCode = _postalCode.getText().toString().trim();

		BillingCard card = new BillingCard();
		card.setCardNumber(_model.getCardNumber());
		card.setCardSecVal(_model.getCvc());
		card.setCardName(_model.getNameOnCard());
		card.setExpirationDate(_model.getExpirationForBackOffice());
		// The first card, or one added while no card is primary, becomes the primary card
		card.setPrimaryForCharging(_numberOfCardsKnown == 0 || !_billingManager.havePrimaryCard());
		// Only the country and postal code come from this screen; the other address parts come
		// from the last billing entry.
		card.setBillingAddress(_lastBillingAddress.getAddressLine1(), _lastBillingAddress.getAddressLine2(), _lastBillingAddress.getCity(),
				countryCode, _lastBillingAddress.getSubdivision(), postalCode);

		// The request runs asynchronously; requireActivity in each callback throws if the fragment
		// is detached, and the outer catch logs that.
		OpconnectApi.getOpconnectClient().CreatePaymentCard(_accountService.getUserAuthorization(), card).enqueue(new Callback<BillingCard>() {
			@Override
			public void onResponse(@NonNull Call<BillingCard> call, @NonNull Response<BillingCard> response) {
				try {
					requireActivity().runOnUiThread(() -> {
						try {
							if (getActivity() != null)
								((MainActivity) getActivity()).disableSpinner();

							int status = response.code();
							BillingCard addedCard = response.body();
							if (!OpConnectApplication.isRelease)
								Log.d("AddBillingCard", "CreatePaymentCard status -->" + status);

							// Success needs status 200 and a parsed body; any other status or an
							// empty body goes to the refusal branch.
							if (status == 200 && addedCard != null) {
								// Keep only the hidden number of the accepted card
								_model.cardWasAcceptedByBackOffice();
								// The stored profile and address change only here, so a refused
								// card leaves them as they were.
								_userData.setFundingProfileModel(_model.serialize());
								_lastBillingAddress.setBillingCountry(countryCode);
								_lastBillingAddress.setPostalCode(postalCode);
								_userData.setLastBillingAddressModel(_lastBillingAddress.serialize());

								// In the sign-up card stage the funding is charged to this new
								// card, so its ID goes into the account response.
								if (_userData.isStage(AccountCreationData.ADD_CREDIT_CARD)) {
									// Sign-up: the funding is charged to this card
									AccountResponseModel accountResponse = new AccountResponseModel(_userData.getAccountResponseModel());
									accountResponse.setBillingCardId(addedCard.getID());
									_userData.setAccountResponseModel(accountResponse.serialize());
									_userData.setStage(AccountCreationData.FUNDING_SECOND_HALF_STAGE);
									MainActivity.getFragmentTabManager().popBackStackToNamedFragment(MainActivity.getCurrentTab(), FundingProfileFragment.class.getName());
								} else {
									MainActivity.getFragmentTabManager().popFragment();
								}
							} else {
								// A 404 shows the card-denied text, any other code the try-again
								// text; Save is re-enabled for another attempt.
								Toast.makeText(getActivity(), getString(status == 404 ? R.string.cardDeniedPhrase : R.string.dataNotAcceptedTryAgainSentence), Toast.LENGTH_LONG).show();
								_saveButton.setState(true);
							}
						} catch (Exception e) {
							// Exceptions here, such as getString on a detached fragment, are only
							// logged.
							Log.e("detached", e.toString());
						}
					});
				} catch (Exception e) {
					Log.e("detached", e.toString());
				}
			}

			@Override
			public void onFailure(@NonNull Call<BillingCard> call, @NonNull Throwable t) {
				try {
					requireActivity().runOnUiThread(() -> {
						try {
							if (getActivity() != null)
								((MainActivity) getActivity()).disableSpinner();
							// Only connection and unknown-host errors mark the back office
							// unreachable, and the change is broadcast once, on the switch from
							// reachable.
							if (t instanceof ConnectException || t instanceof UnknownHostException) {
								if (OpConnectApplication.getBackOfficeIsReachable()) {
									OpConnectApplication.setBackOfficeIsReachable(false);
									BackOfficeReachableStatusChangeService.emitBackOfficeChange();
								}
							}
							// Every failure shows the network toast and re-enables Save.
							MainActivity.displayNetworkProblemToast(getActivity());
							_saveButton.setState(true);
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
