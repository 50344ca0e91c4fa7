/*
 * Drives the sign-in screen. It inflates the login layout and wires the email and password fields
 * so that each edit or keyboard action runs validateLogin, which enables the sign-in button only
 * when both fields pass the validator. Credentials are stored in the account service first, then
 * sent in an asynchronous login call whose result is handled on the UI thread. On resume it
 * reloads credentials from the account service and may log in automatically when remember-me is
 * on. A biometric path decrypts stored credentials and feeds them into the same login flow. Static
 * flags shared by all instances track the last edited field and the keyboard state, and these
 * decide when full validation runs.
 */
package com.alvonix.opconnect.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;

import com.alvonix.api.OpconnectApi;
import com.alvonix.api.request.LoginRequest;
import com.alvonix.api.response.SessionResponse;
import com.alvonix.biometrics.BiometricPromptUtils;
import com.alvonix.biometrics.CiphertextWrapper;
import com.alvonix.biometrics.CryptographyManager;
import com.alvonix.biometrics.CryptographyManagerImpl;
import com.alvonix.biometrics.EnableBiometricLoginActivity;
import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.BackOfficeReachableStatusChangeService;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.IOnBackOfficeIsReachableChange;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.ui_extension.CustomizedSwitch;
import com.alvonix.opconnect.ui_extension.EditTextValidator;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;

import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.crypto.Cipher;

import kotlin.Unit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;



public class LoginFragment extends Fragment implements IOnBackOfficeIsReachableChange {
	/**
	 * Set true each time the view is created, and cleared by checkLastLogin when the back office
	 * is reachable.
	 */
	private boolean _firstTimeFragmentVisit = false;
	/**
	 * Static and volatile, so every instance and listener sees one value. It is set by edits and
	 * by the layout listener, and a change from true to false in that listener schedules
	 * validation.
	 */
	private static volatile boolean _isKeyboardShowing;
	/**
	 * Holds EMAIL, PASSWORD or -1 for none. validateLogin ignores any request whose index differs
	 * from this value.
	 */
	protected static volatile int _lastTouchedEditView = -1;
	/**
	 * Stays true until the first keyboard-close validation after opening, and is set back to true
	 * after a 200 login response or a resume with no stored credentials. While it is true, the
	 * keyboard-close pass runs partial validation only.
	 */
	private static volatile boolean _onOpenForFirstTime = true;
	/**
	 * The order EMAIL < PASSWORD matters, because validateLogin compares indices with >= to decide
	 * which fields get full validation.
	 */
	private static final int EMAIL = 23;
	private static final int PASSWORD = 24;
	private EditTextValidator _editTextValidator;
	private EditText _emailView;
	private EditText _passwordView;
	private boolean _hidePassword;
	private CustomizedSwitch _rememberMeSwitch;
	private UserAccountService _accountService;
	private AccountCreationData _userData;
	private PrimaryButton _signInButton;
	private View _rootView;
	private int _screenHeight;
	private ViewTreeObserver.OnGlobalLayoutListener _layoutListener;
	/**
	 * Used both as a stage value in the resume switch and as an index passed to validateLogin for
	 * stored-credential logins.
	 */
	private static final int STORED_DATA = 30;
	/**
	 * Registered in onResume and unregistered in onPause, each time with _backOfficeChange, which
	 * onCreate sets to this fragment.
	 */
	BackOfficeReachableStatusChangeService _backOfficeReachableStatusChangeService = null;
	private IOnBackOfficeIsReachableChange _backOfficeChange;
	CryptographyManager _cryptographyManager = new CryptographyManagerImpl();
	/**
	 * Loaded from shared preferences on each tap of the biometrics button. Null means nothing is
	 * stored, which opens the enabling activity instead of the prompt.
	 */
	CiphertextWrapper _ciphertextWrapper;

	public LoginFragment() {
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if (OpConnectApplication.getBackOfficeIsReachable() && _emailView != null && _passwordView != null && _rememberMeSwitch != null) {
			if (!_accountService.isLoggedIn()) {
				String email = _emailView.getText().toString();
				String password = _passwordView.getText().toString();
				boolean rememberMe = _rememberMeSwitch.isChecked();
				_accountService.provideCredentials(email, password, rememberMe);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			_backOfficeReachableStatusChangeService = new BackOfficeReachableStatusChangeService();
			_backOfficeChange = this;
			_accountService = new UserAccountService();
			_userData = new AccountCreationData();
			_hidePassword = true;
			_editTextValidator = new EditTextValidator(getResources());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// Any exception is printed, and the method then returns null instead of a view.
		try {
			_rootView = inflater.inflate(R.layout.login_fragment, container, false);
			final Context context = requireContext();

			// Accepts either strong biometrics or the device credential. Only BIOMETRIC_SUCCESS
			// shows the two biometric buttons. Any other status makes them INVISIBLE, which keeps
			// their layout space.
			int canAuthenticate = BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);

			AppCompatTextView useBiometricsButton = _rootView.findViewById(R.id.use_biometrics);
			AppCompatTextView deleteBiometricsButton = _rootView.findViewById(R.id.delete_biometrics);


			if (canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS) {
				useBiometricsButton.setVisibility(View.VISIBLE);
				useBiometricsButton.setOnClickListener(view -> {
					// Re-read on every tap, so a wrapper saved by the enabling activity is picked
					// up without recreating the view.
					_ciphertextWrapper = _cryptographyManager.getCiphertextWrapperFromSharedPrefs(context, "biometric_prefs", Context.MODE_PRIVATE, "ciphertext_wrapper");
					if (_ciphertextWrapper != null)
						showBiometricPromptForDecryption();
					else {
						Intent enableBiometricsIntent = new Intent(context, EnableBiometricLoginActivity.class);
						startActivity(enableBiometricsIntent);
					}
				});

				deleteBiometricsButton.setVisibility(View.VISIBLE);
				deleteBiometricsButton.setOnClickListener(view -> {
					// Removes the stored wrapper under the same preference file and key it is read
					// from, so the next tap goes to the enabling activity.
					_cryptographyManager.deleteCiphertextWrapperFromSharedPrefs(context, "biometric_prefs", Context.MODE_PRIVATE, "ciphertext_wrapper");
					Toast.makeText(getActivity(), getString(R.string.biometricDataDeleted), Toast.LENGTH_LONG).show();
				});
			} else {
				useBiometricsButton.setVisibility(View.INVISIBLE);
				deleteBiometricsButton.setVisibility(View.INVISIBLE);
			}


			_firstTimeFragmentVisit = true;
			// Branding chosen by the application type supplies the logo here and the switch
			// highlight color below.
			BrandedApplication appBranding = new BrandedApplication(OpConnectApplication.applicationType);
			ImageView opConnectLogo = _rootView.findViewById(R.id.opConnectLogo);
			opConnectLogo.setImageResource(appBranding.getLogoImage());

			_emailView = _rootView.findViewById(R.id.loginEmailEditText);
			_emailView.setOnEditorActionListener((v, actionId, event) -> {
				// Handles only Done, Next or Previous, and only when email was the last edited
				// field. It marks the keyboard closed, runs full validation and hides the keyboard
				// using the container's window token. Returning true consumes the action; false
				// leaves it to the default handling.
				if (_lastTouchedEditView == EMAIL && (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_PREVIOUS)) {
					_isKeyboardShowing = false;
					validateLogin(EMAIL, true);
					InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					keyboard.hideSoftInputFromWindow(container.getWindowToken(), 0);
					return true;
				}
				return false;
			});
			_emailView.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Every keystroke records the field, marks the keyboard as showing and runs
					// partial validation, so the button state follows the input as it is typed.
					_lastTouchedEditView = EMAIL;
					_isKeyboardShowing = true;
					validateLogin(EMAIL, false);
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			_passwordView = _rootView.findViewById(R.id.loginPasswordEditText);
			_passwordView.setOnEditorActionListener((v, actionId, event) -> {
				// Same handling as the email action listener, but keyed to PASSWORD, so both
				// fields get full validation.
				if (_lastTouchedEditView == PASSWORD && (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_PREVIOUS)) {
					_isKeyboardShowing = false;
					validateLogin(PASSWORD, true);
					InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					keyboard.hideSoftInputFromWindow(container.getWindowToken(), 0);
					return true;
				}
				return false;
			});

			_passwordView.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Marks the password as the last edited field, so later keyboard-close
					// validation uses the PASSWORD index.
					_lastTouchedEditView = PASSWORD;
					_isKeyboardShowing = true;
					validateLogin(PASSWORD, false);
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			final ImageView hideShowPasswordImage = _rootView.findViewById(R.id.loginShowPasswordIcon);
			// Starts with the hidden-eye icon to match _hidePassword being true from onCreate.
			hideShowPasswordImage.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.hide_eye));
			hideShowPasswordImage.setOnClickListener(v1 -> {
				if (!_hidePassword) {
					_passwordView.setTransformationMethod(new PasswordTransformationMethod());
					hideShowPasswordImage.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.hide_eye));
					_hidePassword = true;
				} else {

					// A null transformation method shows the password as plain text. Setting a
					// PasswordTransformationMethod masks it again.
					_passwordView.setTransformationMethod(null);
					hideShowPasswordImage.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.view_eye));
					_hidePassword = false;
				}
				// Puts the cursor back at the end of the text after the transformation change.
				_passwordView.setSelection(_passwordView.getText().length());
			});
			_rememberMeSwitch = _rootView.findViewById(R.id.rememberMeSwitch);
			// Remember-me defaults to on. checkLoginStatus may later set it to the stored choice.
			_rememberMeSwitch.setChecked(true);
			_rememberMeSwitch.setThumbColor(getContext(), (appBranding.getHighlightColor()));

			_signInButton = _rootView.findViewById(R.id.signInButton);
			// Sign-in starts disabled and is enabled only by validateLogin when both fields pass.
			_signInButton.setState(false);
			_signInButton.setOnClickListener(v -> {
				_signInButton.onButtonClicked();
				if (getActivity() != null)
					((MainActivity) getActivity()).enableSpinner();
				// The trimmed values must be stored in the account service before attemptLogin.
				// attemptLogin builds its request from the service's email and password, not from
				// the views.
				_accountService.userInterfaceLoginRequest(_emailView.getText().toString().trim(), _passwordView.getText().toString().trim(), _rememberMeSwitch.isChecked());
				attemptLogin();
			});

			final SecondaryButton createNewAccountButton = _rootView.findViewById(R.id.createNewAccountButton);
			// Pushes account creation onto tab 3, and switches tabs only when another tab is
			// current.
			createNewAccountButton.setOnClickListener(v -> {
				createNewAccountButton.onButtonClicked();


				AccountCreationFragment accountCreationFragment = new AccountCreationFragment();
				MainActivity.getFragmentTabManager().pushFragment(3, accountCreationFragment, AccountCreationFragment.class.getName());

				if (MainActivity.getCurrentTab() != 3) {
					((MainActivity) requireActivity()).switchTab(3);
				}
			});

			TextView forgotPasswordTextView = _rootView.findViewById(R.id.forgotPassword);
			forgotPasswordTextView.setTextColor(Color.BLUE);
			forgotPasswordTextView.setOnClickListener(view -> {
				ForgotPasswordTwoFragment forgotPasswordTwoFragment = new ForgotPasswordTwoFragment();
				Bundle arguments = new Bundle();
				// Passes the typed email and the current tab to the forgot-password screen under
				// the keys it reads.
				arguments.putString("fp2f_enteredEmail", _emailView.getText().toString().trim());
				arguments.putInt("fp2f_loginTag", MainActivity.getCurrentTab());
				forgotPasswordTwoFragment.setArguments(arguments);
				MainActivity.getFragmentTabManager().pushFragment(MainActivity.getCurrentTab(), forgotPasswordTwoFragment, ForgotPasswordTwoFragment.class.getName());
			});

			// Resume the account flow at the stage it was left in
			switch (_userData.getStage()) {
				// Stage 100 pushes the forgot-password screen without the email and tab arguments
				// that the link above supplies.
				case 100:
					ForgotPasswordTwoFragment forgotPasswordTwoFragment = new ForgotPasswordTwoFragment();
					MainActivity.getFragmentTabManager().pushFragment(MainActivity.getCurrentTab(), forgotPasswordTwoFragment, ForgotPasswordTwoFragment.class.getName());
					break;
				case 10:
				case 15:
					AccountCreationFragment accountCreationFragment = new AccountCreationFragment();
					MainActivity.getFragmentTabManager().pushFragment(MainActivity.getCurrentTab(), accountCreationFragment, AccountCreationFragment.class.getName());
					break;
				case 20:
				case 27:
					AccountValidationFragment accountValidationFragment = new AccountValidationFragment();
					MainActivity.getFragmentTabManager().pushFragment(MainActivity.getCurrentTab(), accountValidationFragment, AccountValidationFragment.class.getName());
					break;
				case 25:
					ChangeContactInformationFragment changeContactInformationFragment = new ChangeContactInformationFragment();
					MainActivity.getFragmentTabManager().pushFragment(MainActivity.getCurrentTab(), changeContactInformationFragment, ChangeContactInformationFragment.class.getName());
					break;
				// Stages 42 and 50 push FundingProfileFragment first, so the next screen sits
				// above it on the tab's stack. A stage matching no case pushes nothing.
				case 42:
					MainActivity.getFragmentTabManager().pushFragment(MainActivity.getCurrentTab(), new FundingProfileFragment(), FundingProfileFragment.class.getName());
					AddBillingCardTwoFragment addBillingCardTwoFragment = new AddBillingCardTwoFragment();
					MainActivity.getFragmentTabManager().pushFragment(MainActivity.getCurrentTab(), addBillingCardTwoFragment, AddBillingCardTwoFragment.class.getName());
					break;
				case 50:
					MainActivity.getFragmentTabManager().pushFragment(MainActivity.getCurrentTab(), new FundingProfileFragment(), FundingProfileFragment.class.getName());
					ConfirmFundingFragment confirmFundingFragment = new ConfirmFundingFragment();
					MainActivity.getFragmentTabManager().pushFragment(MainActivity.getCurrentTab(), confirmFundingFragment, ConfirmFundingFragment.class.getName());
					break;
				case 40:
				case 45:
					FundingProfileFragment fundingProfileFragment = new FundingProfileFragment();
					MainActivity.getFragmentTabManager().pushFragment(MainActivity.getCurrentTab(), fundingProfileFragment, FundingProfileFragment.class.getName());
					break;
				case STORED_DATA:
					BiometricDataSignInFragment biometricDataSignInFragment = new BiometricDataSignInFragment();
					MainActivity.getFragmentTabManager().pushFragment(MainActivity.getCurrentTab(), biometricDataSignInFragment, BiometricDataSignInFragment.class.getName());
					break;
			}

			Rect r = new Rect();
			// The frame bottom measured at creation is the baseline. The keyboard height is how
			// far the visible bottom later drops below it.
			_rootView.getWindowVisibleDisplayFrame(r);
			_screenHeight = r.bottom;
			// Treat a visible frame shrunk by more than 15% as an open soft keyboard
			_rootView.getViewTreeObserver().addOnGlobalLayoutListener(_layoutListener = () -> {
				Rect rect = new Rect();
				_rootView.getWindowVisibleDisplayFrame(rect);
				int keypadHeight = _screenHeight - rect.bottom;
				// Example: with a baseline of 2000, a visible bottom of 1200 gives 800 > 300, so
				// the keyboard counts as showing. A bottom of 1900 gives 100, which counts as
				// closed.
				if (keypadHeight > (_screenHeight * 0.15)) {
					if (!_isKeyboardShowing) {
						_isKeyboardShowing = true;
					}
				} else {
					// Only a change from showing to closed schedules validation, so repeated
					// layouts with the keyboard closed do nothing.
					if (_isKeyboardShowing) {
						_isKeyboardShowing = false;
						onKeyboardClosing();
					}
				}
			});
			return _rootView;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The first keyboard close after opening runs partial validation (full is false). Later closes
	 * run full validation. The flag is then cleared.
	 */
	private final Runnable validateOnKeyboardClose = () -> {
		validateLogin(_lastTouchedEditView, !_onOpenForFirstTime);
		_onOpenForFirstTime = false;
	};

	private void onKeyboardClosing() {
		// The Handler uses the looper of the calling thread, which is the UI thread for the layout
		// listener. Each close posts another run after 100 ms.
		Handler handler = new Handler();
		handler.postDelayed(validateOnKeyboardClose, 100);
	}

	private void checkLoginStatus() {
		// Runs from onResume only when a stored email or password is not empty. If the back office
		// is unreachable, it asks the activity to show its not-reachable screens instead.
		if (OpConnectApplication.getBackOfficeIsReachable()) {
			if (_accountService.getLoginSuccess() && !_accountService.isLoggedIn()) {
				// checkLastLogin may wipe the stored credentials. They are read after this call,
				// so a wiped state shows empty fields and skips auto-login.
				checkLastLogin();
				boolean rememberMe = _accountService.isRememberMeActive();
				String email = _accountService.getEmail();
				String password = _accountService.getPassword();
				if (_emailView != null)
					_emailView.setText(email);
				if (_passwordView != null)
					_passwordView.setText(password);
				if (_rememberMeSwitch != null) {
					// The stored remember-me choice is restored only when both values are present.
					// Otherwise the switch falls back to on.
					if (!email.isEmpty() && !password.isEmpty()) {
						_rememberMeSwitch.setChecked(rememberMe);
					} else {
						_rememberMeSwitch.setChecked(true);
					}

				}
				// Auto-login needs the switch on, both values non-empty, and no new-account flow
				// in progress on the activity.
				if (_rememberMeSwitch != null && _rememberMeSwitch.isChecked() && !email.isEmpty() && !password.isEmpty() && !MainActivity._createNewAccount)
					requireActivity().runOnUiThread(() -> {
						try {
							validateLogin(STORED_DATA, true);
							String authCode = _accountService.getUserAuthorization();
							// Start the stored-credentials login when no authorization is stored yet
							if (authCode == null || authCode.isEmpty()) {
								attemptLogin();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					});
				else if (_accountService.getLoginSuccess() && _accountService.isLoggedIn() && MainActivity._createNewAccount) {
					MainActivity._createNewAccount = false;
				}
			} else {
				// Clears both fields when the last login did not succeed or the user is already
				// logged in.
				if (_emailView != null)
					_emailView.setText("");
				if (_passwordView != null)
					_passwordView.setText("");
			}
		} else {
			if (getActivity() != null) {
				((MainActivity) getActivity()).backOfficeNotReachableFragments();
			}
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
		try {
			super.onResume();
			// The startup value 400 pushes account creation once. It is then changed to 200, so
			// later resumes skip this step.
			if (MainActivity._initialStartup == 400) {
				MainActivity._initialStartup = 200;
				AccountCreationFragment accountCreationFragment = new AccountCreationFragment();
				MainActivity.getFragmentTabManager().pushFragment(MainActivity.getCurrentTab(), accountCreationFragment, AccountCreationFragment.class.getName());
			}
			// Paired with the unregister call in onPause, so reachability callbacks arrive only
			// while the fragment is resumed.
			_backOfficeReachableStatusChangeService.registerForBackOfficeIsReachableChanges(_backOfficeChange);
			String email = _accountService.getEmail();
			String password = _accountService.getPassword();

			// With no stored credentials, it clears the fields and resets the static field and
			// keyboard flags, so the next open starts from the initial state.
			if (!email.isEmpty() || !password.isEmpty()) {
				checkLoginStatus();
			} else {
				if (_emailView != null)
					_emailView.setText("");
				if (_passwordView != null)
					_passwordView.setText("");
				_isKeyboardShowing = false;
				_lastTouchedEditView = -1;
				_onOpenForFirstTime = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		try {
			super.onPause();
			_backOfficeReachableStatusChangeService.unregisterForBackOfficeIsReachableChanges(_backOfficeChange);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void attemptLogin() {
		// Does nothing when the back office is unreachable: no spinner, call or message. Callers
		// must have stored credentials in the account service beforehand.
		if (OpConnectApplication.getBackOfficeIsReachable()) {
			MainActivity.getFragmentTabManager().hideKeyboard();
			if (getActivity() != null)
				((MainActivity) getActivity()).enableSpinner();
			LoginRequest loginRequest = new LoginRequest(_accountService.getEmail(), _accountService.getPassword());


			Call<SessionResponse> authRequest = OpconnectApi.getOpconnectClient().loginSession(loginRequest);
			// Retrofit runs the callback off the request thread. Each result is posted to the UI
			// thread through requireActivity, which throws if the fragment is detached. The outer
			// try catches that.
			authRequest.enqueue(new Callback<SessionResponse>() {
				@Override
				public void onResponse(@NonNull Call<SessionResponse> call, @NonNull final Response<SessionResponse> response) {
					try {
						requireActivity().runOnUiThread(() -> {
							try {
								final int authorizationCode;
								int status = response.code();
								final SessionResponse sessionResponse = response.body();

								if (getActivity() != null)
									((MainActivity) getActivity()).disableSpinner();

								if (!OpConnectApplication.isRelease)
									Log.d("LoginFrag", "1 status -->" + status);
								// On a 200 response, the flags are reset and the account service
								// receives the response before authorizationCode is read. Code 1
								// is the success path and marks the back office reachable. Codes 2
								// to 5 and any other value show their own message and re-enable
								// the button.
								if (status == 200) {
									_isKeyboardShowing = false;
									_lastTouchedEditView = -1;
									_onOpenForFirstTime = true;
									_accountService.receiveLoginResponse(status, sessionResponse);
									authorizationCode = sessionResponse.authorizationCode;
									if (authorizationCode == 1) {
										if (!OpConnectApplication.getBackOfficeIsReachable()) {
											OpConnectApplication.setBackOfficeIsReachable(true);
										}
									} else {
										if (authorizationCode == 2) {
											// Code 2 clears and focuses the email field. Code 3
											// does the same for the password.
											_emailView.setText("");
											_emailView.requestFocus();
											Toast.makeText(getActivity(), getString(R.string.emailInvalidSentence), Toast.LENGTH_LONG).show();
										} else if (authorizationCode == 3) {
											_passwordView.setText("");
											_passwordView.requestFocus();
											Toast.makeText(getActivity(), getString(R.string.passwordInvalidSentence), Toast.LENGTH_LONG).show();
										} else if (authorizationCode == 4) {
											Toast.makeText(getActivity(), getString(R.string.invalidAccountSentence), Toast.LENGTH_LONG).show();
										} else if (authorizationCode == 5) {
											Toast.makeText(getActivity(), getString(R.string.accountNotVerifiedSentence), Toast.LENGTH_LONG).show();
										} else {
											Toast.makeText(getActivity(), getString(R.string.networkProblemTryAgainSentence), Toast.LENGTH_LONG).show();
										}
										_signInButton.setState(true);
										if (getActivity() != null)
											((MainActivity) getActivity()).disableSpinner();
									}
								} else {
									// For any status other than 200, for example 401, the service
									// gets the status, only the password is cleared, and the
									// button is re-enabled.
									_accountService.receiveLoginResponse(status, sessionResponse);
									_passwordView.setText("");
									_passwordView.requestFocus();
									Toast.makeText(getActivity(), getString(R.string.dataNotAcceptedTryAgainSentence), Toast.LENGTH_LONG).show();
									_signInButton.setState(true);
									if (getActivity() != null)
										((MainActivity) getActivity()).disableSpinner();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}


				@Override
				public void onFailure(@NonNull Call<SessionResponse> call, @NonNull final Throwable e) {
					try {
						requireActivity().runOnUiThread(() -> {
							try {
								if (getActivity() != null)
									((MainActivity) getActivity()).disableSpinner();

								// A refused connection or an unknown host marks the back office
								// unreachable app-wide and notifies registered listeners,
								// including this fragment while it is resumed. Other failures
								// report status 404 to the account service, but only while the
								// back office is still marked reachable.
								if (e instanceof ConnectException || e instanceof UnknownHostException) {
									OpConnectApplication.setBackOfficeIsReachable(false);
									BackOfficeReachableStatusChangeService.emitBackOfficeChange();
									if (getActivity() != null) {
										((MainActivity) getActivity()).backOfficeNotReachableFragments();
									}
									MainActivity.displayNetworkProblemToast(getActivity());
								} else {

									if (OpConnectApplication.getBackOfficeIsReachable()) {
										_accountService.receiveLoginResponse(404, null);
									}
									_passwordView.setText("");
									_emailView.requestFocus();
									MainActivity.displayNetworkProblemToast(getActivity());
								}
								// Both failure branches re-enable the button, so the user can
								// retry.
								_signInButton.setState(true);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						});
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			});
		}
	}


	private void validateLogin(int editTextViewIndex, boolean fullValidation) {

		// Drops any call whose index is not the last edited field, so a keyboard close or watcher
		// for the other field does not re-validate.
		if (editTextViewIndex != _lastTouchedEditView) {
			return;
		}

		boolean emailFullValidation = false;
		// Example: index EMAIL (23) with full validation fully checks the email, but only
		// partially checks the password, since 23 >= 24 is false. Index PASSWORD (24) fully checks
		// both.
		if (fullValidation && (editTextViewIndex >= EMAIL))
			emailFullValidation = true;
		boolean emailCorrect = _editTextValidator.validateField("eMail", _emailView, emailFullValidation);

		boolean passwordFullValidation = false;
		if (fullValidation && (editTextViewIndex >= PASSWORD))
			passwordFullValidation = true;
		boolean passwordCorrect = _editTextValidator.validateField("LoginPassword", _passwordView, passwordFullValidation);

		// Focus moves only on full validation, and only to the first failing field, with email
		// checked before password.
		if (fullValidation) {
			if (!emailCorrect) {
				_emailView.requestFocus();
			} else if (!passwordCorrect) {
				_passwordView.requestFocus();
			}
		}

		boolean boolAnd = emailCorrect && passwordCorrect;

		// The button state and drawable refresh change only on a transition, so repeated
		// keystrokes with the same result leave the button untouched.
		if (!boolAnd && _signInButton.isEnabled())
		{
			_signInButton.setState(false);
			_rootView.refreshDrawableState();
		} else if (boolAnd && !_signInButton.isEnabled()) {
			_signInButton.setState(true);
			_rootView.refreshDrawableState();
		}
	}

	private void checkLastLogin() {
		// If the last login succeeded without remember-me, it wipes the stored credentials and the
		// success flag. The caller then reads empty values and does not auto-login.
		if (OpConnectApplication.getBackOfficeIsReachable()) {
			boolean lastLoginSucceeded = _accountService.getLoginSuccess();
			boolean rememberMe = _accountService.isRememberMeActive();
			if (lastLoginSucceeded && !rememberMe)
			{
				_accountService.provideCredentials("", "", false);
				_accountService.setLoginSuccess(false);
			}
			_firstTimeFragmentVisit = false;
		}
	}

	@Override
	public void backOfficeIsReachableChange() {
		if (!OpConnectApplication.getBackOfficeIsReachable())
			if (getActivity() != null)
				((MainActivity) getActivity()).backOfficeNotReachableFragments();
	}

	private void showBiometricPromptForDecryption() {
		// Builds a decryption cipher from the fixed string argument and the stored initialization
		// vector, then passes it to the prompt as a CryptoObject. On success,
		// decryptServerTokenFromStorage receives the authenticated cipher.
		if (_ciphertextWrapper != null) {
			Cipher cipher = _cryptographyManager.getInitializedCipherForDecryption(
					"k24E5s66V7le2Ei5mNd3kW68s", _ciphertextWrapper.getInitializationVector());
			BiometricPrompt biometricPrompt =
					BiometricPromptUtils.INSTANCE.createBiometricPrompt(
							(MainActivity) requireActivity(),
							this::decryptServerTokenFromStorage, requireContext());
			BiometricPrompt.PromptInfo promptInfo = BiometricPromptUtils.INSTANCE.createPromptInfo((MainActivity) requireActivity());
			biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
		}
	}

	private Unit decryptServerTokenFromStorage(BiometricPrompt.AuthenticationResult authResult) {
		// Returns Unit for the Kotlin callback. Any missing wrapper, result or cipher leaves the
		// state unchanged.
		if (_ciphertextWrapper != null && authResult != null && authResult.getCryptoObject() != null && authResult.getCryptoObject().getCipher() != null) {
			String plaintext = _cryptographyManager.decryptData(_ciphertextWrapper.getCiphertext(), authResult.getCryptoObject().getCipher());
			// Stored data is the email and the password joined by a 33-character separator
			int separatorIndex = plaintext.indexOf("uijk1~!2@3#4$5%6^7&8*9(0)-_=+wmnd");
			// Without the separator nothing happens, so malformed plaintext never starts a login.
			if (separatorIndex > -1) {
				String email = plaintext.substring(0, separatorIndex);
				// Skips the email and the separator. Example: a 10-character email puts the
				// password start at index 43.
				String password = plaintext.substring(email.length() + 33);
				// Skipped when the last login succeeded with remember-me on, the case
				// checkLoginStatus already covers with auto-login. Otherwise the credentials are
				// stored with remember-me forced on before attemptLogin reads them.
				if (!_accountService.getLoginSuccess() || !_accountService.isRememberMeActive()) {
					_accountService.userInterfaceLoginRequest(email, password, true);
					attemptLogin();
				}
			}
		}
		return Unit.INSTANCE;
	}
}
