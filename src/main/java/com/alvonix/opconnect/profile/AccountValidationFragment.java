/*
 * Shows the progress of email and SMS pin validation for an account being created, and lets the
 * user resend, change their contact details, or proceed to biometric sign-in. Each method reloads
 * the shared response model from _userData and writes changes back before calling redraw, which
 * updates views on the UI thread. onResume decides whether to poll and starts a monitor thread
 * that checks status every fifteen seconds. The loop runs while _pollingActive is set and it is
 * still _pollingThread. The pause, stop and destroy callbacks, and redraw on success or a bad user
 * id, clear that flag.
 */
package com.alvonix.opconnect.profile;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.syrorex.TimeCounter;
import com.alvonix.api.OpconnectApi;
import com.alvonix.api.request.LoginRequest;
import com.alvonix.api.request.SelfValidationRequest;
import com.alvonix.api.response.SelfValidationResponse;
import com.alvonix.api.response.SessionResponse;
import com.alvonix.api.response.ValidationStatusResponse;
import com.alvonix.manager.UserAccountService;
import com.alvonix.model.AccountCreationModel;
import com.alvonix.model.AccountResponseModel;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.IFragmentManagement;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressWarnings({"ResultOfMethodCallIgnored", "FieldCanBeLocal", "TryFinallyCanBeTryWithResources"})
public class AccountValidationFragment extends Fragment {
//region Variables
	private final static long ONE_SECOND = 1000;
	// Pause between polling cycles; the monitor sleeps this long after each status check.
	private final static long FIFTEEN_SECONDS = ONE_SECOND * 15;
	private final static long ONE_MINUTE = 60 * ONE_SECOND;
	private final static long ONE_HOUR = 60 * ONE_MINUTE;
	// Validation window measured from the stored start time: 24 * 60 * 60 * 1000 = 86,400,000 ms.
	// Past it, getValidationStatus stores an expired error instead of calling the server.
	private final static long EXPIRE_INTERVAL = 24 * ONE_HOUR;
	// redraw enables resend and change only once _cycleWaitCount exceeds this, so the count must
	// reach 5; with 15-second sleeps that is about 75 seconds of polling after a reset.
	private final static long MAX_WAIT_CYCLES = 4;

	private TextView _validationStatus;
	private PrimaryButton _proceedButton;
	private SecondaryButton _resendButton;
	private SecondaryButton _changeButton;
	private TextView _emailLabel;
	private TextView _emailValue;
	private TextView _phoneLabel;
	private TextView _phoneValue;
	// Holds the flow's serialized models and stage; _model and _response are rebuilt from it and
	// written back after each change, so it is the shared source of truth here.
	private AccountCreationData _userData;
	private AccountCreationModel _model;
	private AccountResponseModel _response;
	private UserAccountService _accountService;
	// Email and phone as they were before the change screen opened; resendValidationRequest
	// compares current values against these to decide which channel to re-trigger.
	private String _originalEmail;
	private String _originalPhone;
	// Loop flag for the monitor; volatile because the UI thread and callbacks write it while the
	// polling thread reads it.
	private volatile boolean _pollingActive;
	// The monitor loop exits once it is no longer this thread, so starting a new thread in
	// onResume retires an older one still sleeping.
	private volatile Thread _pollingThread;
	// Completed 15-second sleeps since the last reset; reset by the resend button and by the
	// bad-user-id path in redraw.
	private volatile long _cycleWaitCount;
//endregion

//region Lifecycle Override
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			_userData = new AccountCreationData();
			// Working copies are built from stored data here, and the current email and phone
			// become the baseline for detecting later changes.
			_model = new AccountCreationModel(_userData.getAccountCreationModel());
			_originalEmail = _model.getEmail();
			_originalPhone = _model.phoneNumberToBackOffice();
			_response = new AccountResponseModel(_userData.getAccountResponseModel());
			_accountService = new UserAccountService();
			_pollingActive = false;
			_cycleWaitCount = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
	                         ViewGroup container,
	                         Bundle savedInstanceState) {
		try {
			final View view = inflater.inflate(R.layout.account_validation, container, false);

			BrandedApplication branding = new BrandedApplication(OpConnectApplication.applicationType);

			//find and set the logo display
			//--------------------------------------------------------------------------------------
			ImageView logo = view.findViewById(R.id.accountValidationLogo);
			logo.setImageResource(branding.getLogoImage());

			//status
			//--------------------------------------------------------------------------------------
			_validationStatus = (TextView) view.findViewById(R.id.accountValidationStatus);
			_validationStatus.setText("");
			_validationStatus.setVisibility(View.VISIBLE);

			//resend button
			//--------------------------------------------------------------------------------------
			_resendButton = (SecondaryButton) view.findViewById(R.id.accountValidationResendButton);
			// Resend and change start disabled; redraw turns them on only after the wait limit
			// passes.
			_resendButton.setState(false);
			_resendButton.setOnClickListener(v -> {
				_resendButton.onButtonClicked();
				_changeButton.setState(false);
				// Resetting the counter keeps redraw from re-enabling the buttons until five more
				// cycles have passed.
				_cycleWaitCount = 0;
				resendValidationRequest();
			});

			//change button
			//--------------------------------------------------------------------------------------
			_changeButton = (SecondaryButton) view.findViewById(R.id.accountValidationChangeButton);
			_changeButton.setState(false);
			_changeButton.setOnClickListener(v -> {
			//disable buttons
			//--------------------------------
			_changeButton.onButtonClicked();
			_resendButton.setState(false);

			//stash original data in case of change
			//--------------------------------
			_originalEmail = _model.getEmail();
			_originalPhone = _model.phoneNumberToBackOffice();

			//display change page
			//--------------------------------
			ChangeContactInformationFragment fragNext = new ChangeContactInformationFragment();
			MainActivity.getFragmentTabManager().pushFragment(MainActivity.getCurrentTab(), fragNext, ChangeContactInformationFragment.class.getName());
			});

			//proceed button
			//--------------------------------------------------------------------------------------
			_proceedButton = (PrimaryButton) view.findViewById(R.id.accountValidationProceedButton);
			_proceedButton.setState(false);
			// Enabled by redraw only when both pin statuses are 2. It starts a background login if
			// the service lacks authorization, then, without waiting for it, resets the response
			// model, sets the biometric stage and swaps screens.
			_proceedButton.setOnClickListener(v -> {
			_proceedButton.onButtonClicked();

			//data model setup
			//--------------------------------
			//try API/Session
			if(!_accountService.hasUserAuthorization())
				new Thread(null, userLoginOnce, "UserLogin").start();

			//convert to facial
			//--------------------------------
			_response.resetModel();
			_userData.setAccountResponseModel(_response.serialize());
			_userData.setStage(AccountCreationData.BIOMETRIC_STAGE);

			// This fragment is popped before the next is pushed, so the biometric screen replaces
			// it on the current tab.
			MainActivity.getFragmentTabManager().popFragment();
			BiometricDataSignInFragment fragNext = new BiometricDataSignInFragment();
			MainActivity.getFragmentTabManager().pushFragment(MainActivity.getCurrentTab(), fragNext, BiometricDataSignInFragment.class.getName());
			});

			//email display
			//--------------------------------------------------------------------------------------
			_emailLabel = (TextView) view.findViewById(R.id.accountValidationEmailLabel);
			// Contact details stay hidden until redraw shows them with enabled resend/change
			// buttons or a bad user id.
			_emailLabel.setVisibility(View.INVISIBLE);
			_emailValue = (TextView) view.findViewById(R.id.accountValidationEmailValue);
			_emailValue.setText(_model.getEmail());
			_emailValue.setVisibility(View.INVISIBLE);

			//phone display
			//--------------------------------------------------------------------------------------
			_phoneLabel = (TextView) view.findViewById(R.id.accountValidationPhoneLabel);
			_phoneLabel.setVisibility(View.INVISIBLE);
			_phoneValue = (TextView) view.findViewById(R.id.accountValidationPhoneValue);
			_phoneValue.setText(_model.generatedFormattedPhone(true));
			_phoneValue.setVisibility(View.INVISIBLE);

			//contract us text
			//--------------------------------------------------------------------------------------
			TextView contractUs = (TextView) view.findViewById(R.id.accountValidationContractUs);
			ArrayList<String> contactArray = new ArrayList<String>();
			Collections.addAll(contactArray, getResources().getStringArray(R.array.accountValidationContactArray));
			// Uses entries 0, 2 and 4 of the string array with the brand's phone and email between
			// them: entries A, x, B, y, C give "A phone B email C". The array needs at least five
			// entries, or get throws and the catch returns null.
			String start = contactArray.get(0) + " " + branding.getPhoneContact() + " ";
			String mid = contactArray.get(2) + " " + branding.getEmailContact();
			String end = " " + contactArray.get(4);
			String both = start + mid + end;
			contractUs.setText(both);

			return view;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void onResume() {
		try {
			super.onResume();

			//determine if we should be polling: 1 if yes
			//------------------------------------------------------------------------------
			int polling = 0;

			//did we fail before and get no user id?
			//------------------------------------------------------------------------------
			if (_response.getUserId() != -1) {
				//contact information was changed: resend the validation request
				if (_userData.isStage(27)) {
					_userData.setStage(20);
					resendValidationRequest();
					polling = 1;
				}
				//still waiting on a pin
				else if ((_response.getEmailPinStatus() != 2) || (_response.getSmsPinStatus() != 2))
					polling = 1;
				//maybe we just need the one time update
				else
					polling = 0;
			}

			//update status indicators
			redraw();

			//start the automatic
			if (polling == 1) {
				// Each resume starts a fresh thread; assigning _pollingThread makes any earlier
				// monitor exit at its next loop check.
				_pollingActive = true;
				_pollingThread = new Thread(null, accountValidateMonitor, "ValidMon");
				_pollingThread.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

// Reloads _response from _userData, then posts the view work to the UI thread, so it can be called
// from the polling thread and network callbacks. View null checks cover calls before onCreateView;
// when detached, requireActivity throws and the catch drops the redraw.
private void redraw() {
	try {
		//get latest data
		_response = new AccountResponseModel(_userData.getAccountResponseModel());
		//now request the safe UI thread do the rest
		requireActivity().runOnUiThread(() -> {
			//normal data
			//----------------------------------------------
			if (_response.getUserId() != -1) {
				//waited too long: allow resend or change
				//----------------------------------------------
				if (_cycleWaitCount > MAX_WAIT_CYCLES) {
					// Both buttons are enabled once the counter passes 4; nothing in redraw
					// disables them again.
					if (_resendButton != null)
						_resendButton.setState(true);
					if (_changeButton != null)
						_changeButton.setState(true);
				}

				//show contact info when the buttons are up
				//----------------------------------------------
				if (((_resendButton != null) && (_resendButton.isEnabled())) ||
						((_changeButton != null) && (_changeButton.isEnabled()))) {
					if ((_emailLabel != null) && (_emailValue != null)) {
						_emailLabel.setVisibility(View.VISIBLE);
						_emailValue.setVisibility(View.VISIBLE);
					}
					if ((_phoneLabel != null) && (_phoneValue != null)) {
						_phoneLabel.setVisibility(View.VISIBLE);
						_phoneValue.setVisibility(View.VISIBLE);
					}
				} else {
					if ((_emailLabel != null) && (_emailValue != null)) {
						_emailLabel.setVisibility(View.INVISIBLE);
						_emailValue.setVisibility(View.INVISIBLE);
					}
					if ((_phoneLabel != null) && (_phoneValue != null)) {
						_phoneLabel.setVisibility(View.INVISIBLE);
						_phoneValue.setVisibility(View.INVISIBLE);
					}
				}

				//status
				//----------------------------------------------
				if (_validationStatus != null) {
					//error
					//----------------------------------
					if (_response.hasErrorMsg()) {
						// Any stored error is shown in place of pin status text.
						_validationStatus.setText(_response.getErrorMsg());
					}

					//waiting
					//----------------------------------
					else {
						//properly formatted values
						int emailPinStatus = _response.getEmailPinStatus();
						int smsPinStatus = _response.getSmsPinStatus();

						// Status pairs map to messages: 0/0 initial processing, 1/1 sent, 2/1
						// waiting for phone, 1/2 waiting for email. Other pairs, such as 0/1 or
						// 0/2, leave the text unchanged.
						if ((emailPinStatus == 0) && (smsPinStatus == 0)) {
							_validationStatus.setText(getResources().getText(R.string.processingInitialRequestPhrase));
						} else if ((emailPinStatus == 1) && (smsPinStatus == 1)) {
							_validationStatus.setText(getResources().getText(R.string.requestHasBeenSentPhrase));
						} else if ((emailPinStatus == 2) && (smsPinStatus == 1)) {
							_validationStatus.setText(getResources().getText(R.string.waitingForPhonePhrase));
						} else if ((emailPinStatus == 1) && (smsPinStatus == 2)) {
							_validationStatus.setText(getResources().getText(R.string.waitingForEmailPhrase));
						} else if ((emailPinStatus == 2) && (smsPinStatus == 2)) {
							// Both at 2 enables proceed and clears the loop flag, so the monitor
							// exits after its current sleep.
							if (_proceedButton != null)
								_proceedButton.setState(true);
							_validationStatus.setText(getResources().getText(R.string.accountValidatedPhrase));
							_pollingActive = false;
						}
					}
				}
			}

			//bad user id
			//----------------------------------------------
			else {
				// With no user id, contact info and the contact-us text are shown and polling
				// stops; onResume will not restart it while the id stays -1.
				if ((_emailLabel != null) && (_emailValue != null)) {
					_emailLabel.setVisibility(View.VISIBLE);
					_emailValue.setVisibility(View.VISIBLE);
				}
				if ((_phoneLabel != null) && (_phoneValue != null)) {
					_phoneLabel.setVisibility(View.VISIBLE);
					_phoneValue.setVisibility(View.VISIBLE);
				}
				_validationStatus.setText(getResources().getText(R.string.pleaseContactUsBadUserIdPhrase));
				//give up with the polling
				_pollingActive = false;
				_cycleWaitCount = 0;
			}
		});
	} catch (Exception e) {
		e.printStackTrace();
	}
}

	@Override
	public void onPause() {
		// The thread sees the cleared flag only after its current sleep ends.
		_pollingActive = false;
		super.onPause();
	}

	@Override
	public void onDestroy() {
		_pollingActive = false;
		super.onDestroy();
	}

	@Override
	public void onStop() {
		_pollingActive = false;
		super.onStop();
	}
//endregion

//region Polling Thread
	private final Runnable accountValidateMonitor = new Runnable() {
		@Override
		public void run() {
			// The status call runs only when tab 3 has focus, but the sleep and counter increment
			// happen either way, so the wait limit advances while another tab shows.
			IFragmentManagement fragmentTabManager = MainActivity.getFragmentTabManager();
			while (_pollingActive && (Thread.currentThread() == _pollingThread)) {
				//get has focus
				//----------------------------------------------------------------------------------
				if (fragmentTabManager.tabHasFocus(3))
					getValidationStatus();

				//sleep until the next cycle
				//----------------------------------------------------------------------------------
				try {
					TimeCounter.sleepCounter(FIFTEEN_SECONDS);
					// Counted only after a full sleep; if the sleep throws, the cycle is not
					// counted and the loop re-checks its condition at once.
					_cycleWaitCount++;
				} catch (Exception e) {
					//token exception
				}
			}
		}
		//----------------------------------------------------------------------------------------------
	};
//endregion

//region Validation Request
	private void getValidationStatus() {
		//stored data
		//--------------------------------------------------------------------------------------
		_response = new AccountResponseModel(_userData.getAccountResponseModel());

		//check if we started this cycle
		//--------------------------------------------------------------------------------------
		long now = new Date().getTime();
		// The first check stamps and saves the start time, so the window begins at the first poll
		// unless a start time is already stored.
		if (!_response.hasStartValidationTime()) {
			_response.setStartValidationTime(now);
			_userData.setAccountResponseModel(_response.serialize());
		}

		//only allow this to go on for 24 hours
		//--------------------------------------------------------------------------------------
		long elapsed = now - _response.getStartValidationTime();
		//24 hours has lapsed, consider email link expired and self validation stale
		if (elapsed > EXPIRE_INTERVAL) {
			String text = getResources().getText(R.string.validationExpiredSentence).toString();
			_response.setErrorMsg(text);
			_userData.setAccountResponseModel(_response.serialize());
			redraw();
		}
		//check for good user id
		//--------------------------------------------------------------------------------------
		else if (_response.hasUserId() && (_response.getUserId() != -1)) {
			//display the spinner
			if (getActivity() != null)
				((MainActivity) getActivity()).enableSpinnerFromBackground();

			//do the call
			OpconnectApi.getOpconnectClient().ValidationStatus(_response.getUserId(), _accountService.getGenericAuthorization()).enqueue(new Callback<ValidationStatusResponse>() {
				@Override
				public void onResponse(@NonNull Call<ValidationStatusResponse> call, @NonNull final Response<ValidationStatusResponse> response) {
					try {
						//dealing with detached fragment requires the full check, context is not enough
						if (response.code() == 200) {
							//unpack
							ValidationStatusResponse resBody = response.body();

							//remove loading spinner
							if (getActivity() != null)
								((MainActivity) getActivity()).disableSpinnerFromBackground();

							if (!OpConnectApplication.isRelease)
								Log.d("AcctValFrag", "received: {EmailPinStatus:" + resBody.EmailPinStatus + ", SMSPinStatus:" + resBody.SMSPinStatus + "}");

							//update data
							//------------------------------------------
							_response.setEmailPinStatus(resBody.EmailPinStatus);
							_response.setSmsPinStatus(resBody.SMSPinStatus);
							_userData.setAccountResponseModel(_response.serialize());
							redraw();
						}
						//non-200 return result
						else {
							//remove loading spinner
							if (getActivity() != null)
								((MainActivity) getActivity()).disableSpinnerFromBackground();
						}
					} catch (Exception e) {
						Log.e("detached", e.toString());
					}
				}
				//----------------------------------------------------------------------------------------------

				@Override
				public void onFailure(@NonNull Call<ValidationStatusResponse> call, @NonNull Throwable t) {
					try {
						//remove loading spinner
						if (getActivity() != null)
							((MainActivity) getActivity()).disableSpinnerFromBackground();

						// A network failure stores an error message, which redraw then shows
						// instead of the pin status text.
						String network = getResources().getText(R.string.serverNotReachedSentence).toString();
						_response.setErrorMsg(network);
						_userData.setAccountResponseModel(_response.serialize());
						redraw();
						MainActivity.displayNetworkProblemToast(getActivity());
					} catch (Exception e) {
						Log.e("detached", e.toString());
					}
				}
				//----------------------------------------------------------------------------------------------
			});
		}
	}

	// Reloads both models, decides per channel whether to re-trigger, resets those statuses to 0
	// and sends a request only when at least one channel qualifies.
	private void resendValidationRequest() {
		//data
		//--------------------------------------------------------------------------------------
		_model = new AccountCreationModel(_userData.getAccountCreationModel());
		_response = new AccountResponseModel(_userData.getAccountResponseModel());

		//display the spinner
		if (getActivity() != null)
			((MainActivity) getActivity()).enableSpinnerFromBackground();

		//critical data
		//--------------------------------------------------------------------------------------
		String email = _model.getEmail();
		String country = _model.getPhoneCountry().toUpperCase();
		String phone = _model.phoneNumberToBackOffice();

		//figure out what's changed to re-trigger
		//--------------------------------------------------------------------------------------
		boolean emailChanged = true;
		// A channel is skipped only when its value is unchanged since the stash and its status is
		// already 2. Example: same email at status 2 and same phone at status 1 give emailChanged
		// false and smsChanged true, so only SMS is reset and re-sent.
		if (_originalEmail.equals(_model.getEmail()) && (_response.getEmailPinStatus() == 2))
			emailChanged = false;
		boolean smsChanged = true;
		if (_originalPhone.equals(_model.phoneNumberToBackOffice()) && (_response.getSmsPinStatus() == 2))
			smsChanged = false;

		//update data to models
		//--------------------------------------------------------------------------------------
		if (emailChanged)
			_response.setEmailPinStatus(0);
		if (smsChanged)
			_response.setSmsPinStatus(0);

		// Both unchanged and done: return before saving or calling the server.
		if (!emailChanged && !smsChanged)
			return;

		// Reset statuses are saved before the call; when both were reset, redraw shows the
		// initial-request text while the resend is in flight.
		_userData.setAccountResponseModel(_response.serialize());

		//----------------------------------------------------------------------------------------------
		SelfValidationRequest sendInfo = new SelfValidationRequest(
				email, //updated or not
				country,
				phone, //updated or not
				emailChanged,
				smsChanged);

		// A 200 reply matters only when its Error is non-empty; new statuses arrive through later
		// polling.
		OpconnectApi.getOpconnectClient().ResendValidation(_response.getUserId(), _accountService.getGenericAuthorization(), sendInfo).enqueue(new Callback<SelfValidationResponse>() {
			@Override
			public void onResponse(@NonNull Call<SelfValidationResponse> call, @NonNull final Response<SelfValidationResponse> response) {
				try {
					//status code
					if (response.code() == 200) {
						//unpack
						SelfValidationResponse resBody = response.body();

						//remove loading spinner
						if (getActivity() != null)
							((MainActivity) getActivity()).disableSpinnerFromBackground();

						//response has an error
						if ((resBody.Error != null) && (!resBody.Error.isEmpty())) {
							_response.setErrorMsg(resBody.Error);
							_userData.setAccountResponseModel(_response.serialize());
							redraw();
						}
					} else {
						//remove loading spinner
						if (getActivity() != null)
							((MainActivity) getActivity()).disableSpinnerFromBackground();
					}
				} catch (Exception e) {
					Log.e("detached", e.toString());
				}
			}
			//----------------------------------------------------------------------------------------------

			@Override
			public void onFailure(Call<SelfValidationResponse> call, Throwable t) {
				try {
					//remove loading spinner
					if (getActivity() != null)
						((MainActivity) getActivity()).disableSpinnerFromBackground();

					String network = getResources().getText(R.string.serverNotReachedSentence).toString();
					_response.setErrorMsg(network);
					_userData.setAccountResponseModel(_response.serialize());
					redraw();
					MainActivity.displayNetworkProblemToast(getActivity());
				} catch (Exception e) {
					Log.e("detached", e.toString());
				}
			}
			//----------------------------------------------------------------------------------------------
		});
	}
//endregion

//region Task Threads
	private final Runnable userLoginOnce = new Runnable() {
		@Override
		public void run() {
			{
				LoginRequest loginReq = new LoginRequest(_model.getEmail(), _model.getPassword());
				if (!OpConnectApplication.isRelease)
					Log.d("AcctValFrag", "loginOnce API API/Session.svc/MobileSession( " + _model.getEmail() + ")");

				OpconnectApi.getOpconnectClient().loginSession(loginReq).enqueue(new Callback<SessionResponse>() {
					@Override
					public void onResponse(@NonNull Call<SessionResponse> call, @NonNull Response<SessionResponse> response) {
						// receiveLoginResponse gets the status code and body for every response,
						// not only 200; the 200 branch only logs in debug builds.
						int statusCode = response.code();
						SessionResponse response_body = response.body();

						if (statusCode == 200) {
							if (response_body.authorizationCode.intValue() == 1) {
								if (!OpConnectApplication.isRelease)
									Log.d("AcctValFrag", "loginOnce userAuthToken: " + response_body.authToken);
							}
						}
						//NEXT: process session response
						_accountService.receiveLoginResponse(statusCode, response_body);
					}

					@Override
					public void onFailure(@NonNull Call<SessionResponse> call, @NonNull Throwable t) {
						// Failures are only printed; the account service is not told, so its
						// authorization stays as it was.
						t.printStackTrace();
					}
				});
			}
		}
	};
//endregion
}
