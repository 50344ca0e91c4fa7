/*
 * Screen where a user types a new password twice, submits it, and is then signed in with it. Both
 * fields feed activateSignInButton. Each keystroke re-checks with the flag false and toggles the
 * sign-in button. Closing the keyboard, detected from the visible-frame height, or pressing an IME
 * done/next/previous key re-checks with the flag set, which also moves focus and can set a
 * mismatch error. Three static volatile flags (keyboard showing, last edited field, first close)
 * are shared by the text watchers, editor actions, layout listener and every instance of the
 * fragment. The user id, email and access code come from the arguments in onResume and, with the
 * first field's text, form the request sendUpdatedPassword enqueues.
 */
package com.alvonix.opconnect.profile;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;

import com.alvonix.api.OpconnectApi;
import com.alvonix.api.request.UpdatePasswordRequest;
import com.alvonix.api.response.SessionResponse;
import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.BackOfficeReachableStatusChangeService;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.ui_extension.CustomizedSwitch;
import com.alvonix.opconnect.ui_extension.EditTextValidator;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;

import java.net.ConnectException;
import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EnterNewPasswordFragment extends Fragment {
    /**
     * Argument keys; onResume reads the email, access code and user id under these names, so the
     * caller must put them in the fragment's Bundle.
     */
    public static final String ENPF_EMAIL_USED_KEY = "enpf_emailUsed";
    public static final String ENPF_ACCESS_CODE_KEY = "enpf_accessCode";
    public static final String ENPF_USER_ID_KEY = "enpf_userId";

    private View _rootView;
    private CustomizedSwitch _rememberMeSwitch;
    private SecondaryButton _cancelButton;
    private PrimaryButton _signInButton;

    /**
     * Set true by typing or by a layout with the keyboard open, and cleared by an IME action or a
     * keyboard-closed layout; the layout listener only validates on a true-to-false change.
     */
    private static volatile boolean _isKeyboardShowing;
    /**
     * Static, so the value carries over to later instances; -1 means neither field has changed
     * yet.
     */
    protected static volatile int _lastTouchedEditView = -1;  // the password EditText whose text changed last
    /**
     * Static, so only the first keyboard close in the process validates with the flag false; later
     * closes, in this or any later instance, pass true.
     */
    private static volatile boolean _onFirstTime = true;

    /**
     * Field ids for activateSignInButton; PASSWORD2 must stay above PASSWORD1 because the '>=
     * PASSWORD1' test there matches both fields.
     */
    private static final int PASSWORD1 = 41;
    private static final int PASSWORD2 = 42;

    private EditTextValidator _editTextValidator;
    private UserAccountService _accountService;

    private EditText _password1, _password2;
    private ImageView _eye1Icon, _eye2Icon;
    private boolean _eye1State, _eye2State;
    private int _screenHeight;
    private ViewTreeObserver.OnGlobalLayoutListener _layoutListener;

    private String _emailUsed, _accessCode;
    private int _userId;

    /**
     * Constant false, so both eye-icon blocks in onCreateView always run.
     */
    private static final boolean HIDE = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // If either constructor throws, the exception is only printed and the field stays
            // null.
            _accountService = new UserAccountService();

            _editTextValidator = new EditTextValidator(getResources());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        try {
            super.onCreateView(inflater, container, savedInstanceState);
            // Captured once so the editor-action lambdas can look up the input method service.
            final Context context = requireContext();

            _rootView = inflater.inflate(R.layout.enter_new_password_fragment, container, false);

            BrandedApplication brand = new BrandedApplication(OpConnectApplication.applicationType);
            ImageView mainLogo = _rootView.findViewById(R.id.enterPasswordLogo);
            mainLogo.setImageResource(brand.getLogoImage());

            // Main Password EditText and the validation
            _password1 = _rootView.findViewById(R.id.enterPassword1EditText);
            _password1.setTransformationMethod(new PasswordTransformationMethod());
            // Handles done/next/previous only when this field was the last one edited; otherwise
            // it returns false so the IME's default action runs. _isKeyboardShowing is cleared
            // before the keyboard is hidden, so the layout listener sees no open-to-closed change
            // and does not validate a second time.
            _password1.setOnEditorActionListener((textView, action, event) -> {
                if (_lastTouchedEditView == PASSWORD1 && (action == EditorInfo.IME_ACTION_DONE || action == EditorInfo.IME_ACTION_NEXT || action == EditorInfo.IME_ACTION_PREVIOUS)) {
                    _isKeyboardShowing = false;
                    activateSignInButton(PASSWORD1, true);
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(container.getWindowToken(), 0);
                    return true;
                }
                return false;
            });

            _password1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Every edit marks this field as last edited and the keyboard as showing, then
                    // re-checks with the flag false. The button tracks the text, no focus moves
                    // and no mismatch error is set.
                    _lastTouchedEditView = PASSWORD1;
                    _isKeyboardShowing = true;
                    activateSignInButton(PASSWORD1, false);
                }

                @Override
                public void afterTextChanged(Editable charSequence) {
                }
            });


            // Eye icon to view main password
            _eye1Icon = _rootView.findViewById(R.id.enterPassword1EyeIcon);

            if (!HIDE) {
                _eye1State = false;
                _eye1Icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.hide_eye));

                // Toggles between masked and plain text; a null transformation method shows the
                // raw characters. setSelection puts the cursor back at the end of the text after
                // the swap.
                _eye1Icon.setOnClickListener(v -> {
                    _eye1State = !_eye1State;
                    if (!_eye1State) {
                        _password1.setTransformationMethod(new PasswordTransformationMethod());
                        _eye1Icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.hide_eye));
                    } else {
                        _password1.setTransformationMethod(null);
                        _eye1Icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.view_eye));
                    }
                    _password1.setSelection(_password1.getText().length());
                });
            }

            // Re-Enter Password EditText and the validation
            _password2 = _rootView.findViewById(R.id.enterPassword2EditText);
            _password2.setTransformationMethod(new PasswordTransformationMethod());
            // Same rules as the first field's editor listener, keyed to PASSWORD2.
            _password2.setOnEditorActionListener((textView, action, event) -> {
                if (_lastTouchedEditView == PASSWORD2 && (action == EditorInfo.IME_ACTION_DONE || action == EditorInfo.IME_ACTION_NEXT || action == EditorInfo.IME_ACTION_PREVIOUS)) {
                    _isKeyboardShowing = false;
                    activateSignInButton(PASSWORD2, true);
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(container.getWindowToken(), 0);
                    return true;
                }
                return false;
            });

            _password2.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Same as the first field's watcher, marking PASSWORD2 as last edited.
                    _lastTouchedEditView = PASSWORD2;
                    _isKeyboardShowing = true;
                    activateSignInButton(PASSWORD2, false);
                }

                @Override
                public void afterTextChanged(Editable charSequence) {
                }
            });


            // Eye icon to view second password
            _eye2Icon = _rootView.findViewById(R.id.enterPassword2EyeIcon);

            if (!HIDE) {
                _eye2State = false;
                _eye2Icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.hide_eye));

                // Same toggle as the first eye icon, for the second field.
                _eye2Icon.setOnClickListener(v -> {
                    _eye2State = !_eye2State;
                    if (!_eye2State) {
                        _password2.setTransformationMethod(new PasswordTransformationMethod());
                        _eye2Icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.hide_eye));
                    } else {
                        _password2.setTransformationMethod(null);
                        _eye2Icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.view_eye));
                    }
                    _password2.setSelection(_password2.getText().length());
                });
            }

            // Customized 'Remember me' switch in the signing in page, which is default on.
            _rememberMeSwitch = _rootView.findViewById(R.id.enterPasswordRememberMeSwitch);
            // The checked state is read in sendUpdatedPassword and passed to the login call.
            _rememberMeSwitch.setChecked(true);
            _rememberMeSwitch.setThumbColor(getContext(), brand.getHighlightColor());


            // Cancel the current sign in page jumps to the login page
            _cancelButton = _rootView.findViewById(R.id.enterPasswordCancelButton);
            _cancelButton.setOnClickListener(v -> {
                _cancelButton.onButtonClicked();
                // Pops the current tab's back stack down to the LoginFragment entry.
                MainActivity.getFragmentTabManager().popToNamedFragment(MainActivity.getCurrentTab(), LoginFragment.class.getName());
            });

            // Regular sign-in button
            _signInButton = _rootView.findViewById(R.id.enterPasswordSigninButton);
            // Starts disabled; only activateSignInButton and the request's error paths enable it.
            _signInButton.setState(false);
            _signInButton.setOnClickListener(v -> {
                _signInButton.onButtonClicked();
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).enableSpinner();
                }
                sendUpdatedPassword();
            });


            // Find the screen height for judge whether the keyboard appears or closes in order to validate the EditText views
            Rect rect = new Rect();
            // The bottom of the visible frame at creation is the reference height that later
            // layouts compare against.
            _rootView.getWindowVisibleDisplayFrame(rect);

            _screenHeight = rect.bottom;

            // Example: with _screenHeight 2000 and a keyboard leaving the frame bottom at 1200,
            // the difference 800 is above 300 (15%), so the keyboard counts as open. Once the
            // bottom returns near 2000, the difference drops under 300, and if _isKeyboardShowing
            // was true it is cleared and the delayed validation is scheduled. The same rect is
            // refilled on every layout, and the listener is stored so onDestroyView can remove it.
            _rootView.getViewTreeObserver().addOnGlobalLayoutListener(_layoutListener = () -> {
                _rootView.getWindowVisibleDisplayFrame(rect);
                // the size altered by the keyboard
                int heightDifference = _screenHeight - rect.bottom;

                /* if the keyboard is on, the heightDifference will be over 15% of the screen height. Otherwise, it is the signal
                   of keyboard closed, then validate the passwords*/
                if(heightDifference > (_screenHeight * 0.15)) { // keyboard is opened.
                    if( !_isKeyboardShowing ){
                        _isKeyboardShowing = true;
                    }
                } else { // keyboard is closed.
                    if(_isKeyboardShowing) {
                        _isKeyboardShowing = false;
                        onKeyboardClosing();
                    }
                }
            });

            return _rootView;

        } catch (Exception ex) {
            ex.printStackTrace();
            // Any exception while building the view yields a null view.
            return null;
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

    private void onKeyboardClosing() {
        // Delay execution
        new Handler().postDelayed(validateOnKeyboardClose, 100);
    }
    
    /**
     * @description The delayed execution task when the keyboard is closed
     */
    private final Runnable validateOnKeyboardClose = () -> {
        // Uses whichever field was last edited when the runnable runs. With -1 (nothing edited)
        // the early-return check passes, but neither field gets the flag, since -1 is below
        // PASSWORD1.
        activateSignInButton(_lastTouchedEditView, !_onFirstTime);
        _onFirstTime = false;
    };


    /**
     * @param editTextViewIndex The identification number of the EditText that triggers the validation; ignored unless it is
     *                          the last touched EditText.
     * @param isJustClosedKeyboard The flag indicating whether triggering the validation or not
     * @description Validate whether the password EditText views match the length and pattern requirement and each other. Then decide
     *              which EditText to focus on due to the validation results, set the appearance of the regular sign-in button,
     *              and generate error messages.
     */
    private void activateSignInButton(int editTextViewIndex, boolean isJustClosedKeyboard){
        // Only the last edited field can trigger a check; a call naming the other field returns
        // here with nothing changed.
        if( editTextViewIndex != _lastTouchedEditView ) {
            return;
        }

        boolean isPassword1Valid, isPassword2Valid;
        boolean canActivateSignInButtonOrNot;

        // Both fields are checked every time. The flag goes to the first field whenever either was
        // last edited, since both ids are >= PASSWORD1, and to the second only when it was.
        // Example: a keyboard close after editing the second field passes true for both; after
        // editing the first, true only for the first.
        isPassword1Valid = _editTextValidator.validateField("Password", _password1, isJustClosedKeyboard && (editTextViewIndex >= PASSWORD1));
        isPassword2Valid = _editTextValidator.validateField("Password", _password2, isJustClosedKeyboard && (editTextViewIndex == PASSWORD2));
        canActivateSignInButtonOrNot = isPassword1Valid && isPassword2Valid;

        // Equality is tested only when both fields pass the validator. The mismatch error is set
        // on the second field only on a keyboard close after editing that field.
        if( canActivateSignInButtonOrNot
                && !(_password1.getText().toString().equals(_password2.getText().toString())) ) {
            canActivateSignInButtonOrNot = false;
            if( isJustClosedKeyboard && (editTextViewIndex == PASSWORD2) ) {
                _password2.setError(getString(R.string.errorPasswordsDontMatchSentence));
            }
        }

        // On a keyboard close, focus goes to the first invalid field, with the first field taking
        // priority; a mismatch alone moves no focus.
        if( isJustClosedKeyboard ) {
            if( !isPassword1Valid ) {
                _password1.requestFocus();
            } else {
                if( !isPassword2Valid ) {
                    _password2.requestFocus();
                }
            }
        }

        // The button and drawable state change only when the result differs from the button's
        // current enabled state.
        if (!canActivateSignInButtonOrNot && _signInButton.isEnabled()) {
            _signInButton.setState(false);
            _rootView.refreshDrawableState();
        } else if (canActivateSignInButtonOrNot && !_signInButton.isEnabled()) {
            _signInButton.setState(true);
            _rootView.refreshDrawableState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Arguments are read on each resume; getInt yields 0 when the user id key is absent.
        Bundle bundle = getArguments();
        if( bundle != null ) {
            _emailUsed = bundle.getString(ENPF_EMAIL_USED_KEY);
            _accessCode = bundle.getString(ENPF_ACCESS_CODE_KEY);
            _userId = bundle.getInt(ENPF_USER_ID_KEY);
        }
    }

    /**
     * @description The function to handle the set-up-new-password actions
     */
    private void sendUpdatedPassword() {
        // Header value for the request comes from the account service's generic authorization.
        String auth = _accountService.getGenericAuthorization();

        if(getActivity() != null) {
            ((MainActivity) getActivity()).enableSpinner();
        }
        // Leading and trailing whitespace is trimmed from the first field's text. The switch is
        // read now, so the callback uses its value at click time.
        final String passwordToUse = _password1.getText().toString().trim();
        final boolean isChecked = _rememberMeSwitch.isChecked();

        // The call is asynchronous; Retrofit on Android delivers the callback below on the main
        // thread.
        OpconnectApi.getOpconnectClient().sendNewPassword(auth, new UpdatePasswordRequest(_userId, _emailUsed, passwordToUse, _accessCode)).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).disableSpinner();
                    }
                    int resultCode = response.code();
                    // Only status 200 counts as success; any other code re-enables the button and
                    // shows a toast.
                    if( resultCode == 200 ) {
                        try {
                            // The new credentials go through the account service's login path. The
                            // response body becomes the session's auth token with
                            // authorizationCode 1, and the fragment is popped; an exception here
                            // is printed and the fragment stays.
                            _accountService.userInterfaceLoginRequest(_emailUsed, passwordToUse, isChecked);
                            SessionResponse loginResponse = new SessionResponse();
                            loginResponse.authToken = response.body();
                            loginResponse.authorizationCode = 1;
                            _accountService.receiveLoginResponse(resultCode, loginResponse);
                            MainActivity.getFragmentTabManager().popFragment();
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        _signInButton.setState(true);
                        _rootView.refreshDrawableState();
                        MainActivity.displayProblemToast(getActivity(), getString(R.string.forgotPasswordErrorSentence));
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                try {
                    // Work is moved to the UI thread; requireActivity throws if the fragment is
                    // detached, and the outer catch absorbs that.
                    requireActivity().runOnUiThread(() -> {
                        try {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).disableSpinner();
                            }
                            // A refused connection or an unresolvable host marks the back office
                            // unreachable, emitting the change only on a reachable-to-unreachable
                            // switch. This branch leaves the button as is; any other failure
                            // re-enables it.
                            if (t instanceof ConnectException || t instanceof UnknownHostException) {
                                if (OpConnectApplication.getBackOfficeIsReachable()) {
                                    OpConnectApplication.setBackOfficeIsReachable(false);
                                    BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                }
                            } else {
                                _signInButton.setState(true);
                                _rootView.refreshDrawableState();
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    });
                } catch( Exception ex ) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
