/*
 * Runs a two-step password recovery: the user enters an email and sends a request, then the screen
 * watches for the emailed validation. A background thread asks the back office for the validation
 * status at least fifteen seconds apart. All flow state lives in the inner storage object, which
 * serializes itself as JSON into AccountCreationData whenever a value changes, so a pending
 * request at stage 100 is restored when the fragment is recreated. Send clicks and network
 * callbacks change the storage and then call redraw. redraw reads the storage to pick the visible
 * half, re-send, return to the first half with an alert, or open EnterNewPasswordFragment. A
 * global layout listener compares the visible frame height to detect the soft keyboard closing,
 * which triggers a delayed validation of the email field.
 */
package com.alvonix.opconnect.profile;

import android.app.AlertDialog;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syrorex.TimeCounter;
import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.alvonix.api.OpconnectApi;
import com.alvonix.api.request.ForgotPasswordRequest;
import com.alvonix.api.response.SelfForgotPasswordResponse;
import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.BackOfficeReachableStatusChangeService;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.IFragmentManagement;
import com.alvonix.opconnect.IOnBackOfficeIsReachableChange;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.ui_extension.EditTextValidator;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/*
    Shows the two halves of the forgot-password flow: entering the email, then waiting for its validation.
 */
public class ForgotPasswordTwoFragment extends Fragment implements IOnBackOfficeIsReachableChange {

    /**
     * Bundle key for an email already typed by the caller; onResume reads it only when the email
     * field is still empty and the flow is not at stage 100.
     */
    public final static String FP2F_ENTERED_EMAIL_STR   = "fp2f_enteredEmail";
    /**
     * Bundle key for a tab index; onResume copies it into _loginTab, the tab that receives the
     * new-password screen and whose focus gates status polling.
     */
    public final static String FP2F_LOGIN_TAB_STR       = "fp2f_loginTag";

    private final static long ONE_SECOND                = 1000;
    private final static long ONE_MINUTE                = 60 * ONE_SECOND;
    private final static long ONE_HOUR                  = 60 * ONE_MINUTE;
    /**
     * EXPIRE_INTERVAL = 24 * 60 * 60 * 1000 = 86,400,000 ms; redraw compares the time since the
     * last back-office response with it and with ONE_MINUTE.
     */
    private final static long EXPIRE_INTERVAL           = 24 * ONE_HOUR;

    /**
     * Minimum gap between two status requests made by the monitor loop.
     */
    private final static long FIFTEEN_SECONDS           = 15 * ONE_SECOND;

    /**
     * Only these two values are accepted by setDisplayState; anything else is ignored.
     */
    private final static int FIRST_HALF                 = 1;
    private final static int SECOND_HALF                = 2;

    /**
     * Milliseconds handed to TimeCounter.sleepCounter between passes of the monitor loop; actual
     * status requests still happen only every FIFTEEN_SECONDS.
     */
    private final static long SHORT_PAUSE               = 250;

    /**
     * Supplies the generic authorization passed with the forgot-password request.
     */
    private UserAccountService              _accountService;

    /**
     * Set to this fragment in onCreate; registered with the reachability service in onResume and
     * unregistered in onPause.
     */
    private IOnBackOfficeIsReachableChange  _backOfficeChange;

    /**
     * Holds the persisted storage JSON and the flow stage: stage 100 is set once a request is
     * accepted, and onCreate and onResume test it to restore state and restart the monitor.
     */
    private AccountCreationData             _userData;
    private EditTextValidator               _editTextValidator;
    /**
     * Replaced by a fresh instance on cancel and after a successful validation; the fresh
     * constructor overwrites the persisted JSON.
     */
    private ForgotPasswordStorage           _storage;


    /**
     * Static, so every instance of this fragment shares it; text changes and editor actions set
     * it, and the layout listener flips it to detect the keyboard closing.
     */
    private static volatile boolean _isKeyboardShowing = false;
    /**
     * Static: the first keyboard close in the process validates the field without showing errors,
     * and every later close shows them.
     */
    private static volatile boolean _onFirstTime = true;
    /**
     * Volatile because the monitor thread reads it to check tab focus.
     */
    private volatile int _loginTab;

    private View            _rootView;

    /**
     * Bottom of the visible frame measured when the view is created; later layout passes compare
     * against it.
     */
    private int _screenHeight;
    /**
     * Kept so onDestroyView can remove the same listener instance.
     */
    private ViewTreeObserver.OnGlobalLayoutListener _layoutListener;

    private TextView        _headerText;
    private EditText        _emailAddress;

    private SecondaryButton _cancelButton;
    private PrimaryButton   _rightButton;
    private TextView        _forgotPasswordStatus;

    /**
     * Created in onCreate; reachability callbacks reach backOfficeIsReachableChange between
     * onResume and onPause.
     */
    BackOfficeReachableStatusChangeService _backOfficeReachableStatusChangeService = null;

    /**
     * Acts as the monitor's identity check: a loop keeps running only while its own thread is
     * stored here, so storing null or a newer thread stops older loops without interrupting them.
     */
    private volatile Thread _emailCheckMonitorThread = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            _backOfficeReachableStatusChangeService = new BackOfficeReachableStatusChangeService();
            _backOfficeChange = this;

            _accountService = new UserAccountService();

            _userData = new AccountCreationData();
            // JSON written by a previous ForgotPasswordStorage, possibly from an earlier instance
            // of this fragment.
            String storageData = _userData.getForgotPasswordStorageData();

            // Old state is restored only when some JSON exists and the stage is 100, meaning a
            // request was accepted; otherwise the new storage's constructor writes defaults over
            // the stored JSON.
            if (storageData.isEmpty() || !_userData.isStage(100))
                _storage = new ForgotPasswordStorage();
            else
                _storage = new ForgotPasswordStorage(storageData);

            // Default tab; onResume may replace it with the tab passed in the arguments.
            _loginTab = MainActivity.getCurrentTab();

            _editTextValidator = new EditTextValidator(getResources());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater,
                              final ViewGroup   container,
                              Bundle savedInstance) {
        try {
            super.onCreateView(inflater, container, savedInstance);

            // Captured for the editor-action lambda, which needs it to reach the
            // InputMethodManager.
            final Context context = requireContext();

            _rootView = inflater.inflate(R.layout.forgot_password_two_fragment, container, false);

            BrandedApplication brandedApplication = new BrandedApplication(OpConnectApplication.applicationType);

            ImageView logo = _rootView.findViewById(R.id.forgotPasswordLogo);
            logo.setImageResource(brandedApplication.getLogoImage());

            _headerText = _rootView.findViewById(R.id.forgotPasswordHeaderText);

            _emailAddress = _rootView.findViewById(R.id.forgotPasswordEmail);
            // Done, Next and Previous all end entry: the field is validated with errors shown and
            // the keyboard is hidden.
            _emailAddress.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_PREVIOUS) {

                    // Cleared before hiding the keyboard, so the layout listener sees no
                    // showing-to-hidden change and does not validate a second time.
                    _isKeyboardShowing = false;
                    _storage.enableEmailValidation();
                    activateSendButton(true);

                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(container.getWindowToken(), 0);
                    return true;
                }

                return false;
            });
            _emailAddress.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each keystroke re-enables validation and clears any send-button block set by
                    // redraw, then re-checks the field without showing errors.
                    _isKeyboardShowing = true;
                    _storage.enableEmailValidation();
                    _storage.enableSendEmailButton();
                    activateSendButton(false);
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            _cancelButton = _rootView.findViewById(R.id.forgotPasswordCancelButton);
            _cancelButton.setOnClickListener(v -> {
                _cancelButton.onButtonClicked();
                // In the first half Cancel leaves the flow back to LoginFragment; in the second
                // half it abandons the pending request and returns to email entry.
                if (_storage.getDisplayState() == FIRST_HALF)
                    MainActivity.getFragmentTabManager().popToNamedFragment(MainActivity.getCurrentTab(),
                            LoginFragment.class.getName());
                else {
                    // The email is read from the old storage before that storage is replaced two
                    // lines below.
                    _emailAddress.setText(_storage.getEmail());
                    _userData.setStage(70);
                    // The fresh storage has error code -1 and user id 0, so the checks in
                    // resetToFirstHalf raise no alert after a cancel.
                    _storage = new ForgotPasswordStorage();
                    resetToFirstHalf();
                }
            });

            _rightButton = _rootView.findViewById(R.id.forgotPasswordRightButton);
            // Starts disabled until activateSendButton finds a valid email.
            _rightButton.setState(false);
            _rightButton.setOnClickListener(v -> {
                _rightButton.onButtonClicked();
                // Only a press from the first half records the email and switches halves; later
                // presses (Resend) reuse the stored email, and addEmail resets the attempt count
                // only when the email differs.
                if (_storage.getDisplayState() == FIRST_HALF) {
                    _storage.addEmail(_emailAddress.getText().toString().trim());
                    _storage.setDisplayState(SECOND_HALF);
                }
                // The count rises before sending. On a fourth press sendForgotPasswordMobile
                // records error 404 instead of sending; redraw then sees code 404, returns to the
                // first half, and resetToFirstHalf raises the not-found alert.
                _storage.incrementNumberAttempts();
                sendForgotPasswordMobile(_storage.getSendAttempts());
                // Runs before the response arrives: with accepted false, error code -1, user id 0
                // and the time just stamped by setDisplayState, redraw reaches the final branch
                // and shows the processing text for email status 0.
                redraw();
            });

            _forgotPasswordStatus = _rootView.findViewById(R.id.forgotPasswordStatus);

            TextView supportContactText = _rootView.findViewById(R.id.supportContactPasswordText);
            ArrayList<String> forgotWhatArray = new ArrayList<>();
            Collections.addAll(forgotWhatArray, getResources().getStringArray(R.array.changePasswordContactArray));
            // Uses array entries 0, 2 and 4 with the branded phone and email between them, giving
            // "entry0 phone entry2 email entry4"; entries 1 and 3 are not read here.
            String rawSupportContactString = forgotWhatArray.get(0) + " " +
                    brandedApplication.getPhoneContact() + " ";
            rawSupportContactString += forgotWhatArray.get(2) + " " +
                    brandedApplication.getEmailContact();
            rawSupportContactString += " " + forgotWhatArray.get(4);
            supportContactText.setText(rawSupportContactString);
            supportContactText.setLines(4);

            final Rect rect = new Rect();  // don't create repeatedly

            _rootView.getWindowVisibleDisplayFrame(rect);
            // Taken once when the view is created; each later layout pass compares the current
            // frame bottom to this value.
            _screenHeight = rect.bottom;

            _rootView.getViewTreeObserver().addOnGlobalLayoutListener(_layoutListener = () -> {
                _rootView.getWindowVisibleDisplayFrame(rect);
                // Example: a bottom of 2000 that drops to 1200 gives a difference of 800, above
                // 2000 * 0.15 = 300, so the keyboard counts as showing.
                int heightDiff = _screenHeight - rect.bottom;
                if (heightDiff > _screenHeight * 0.15) { // if more than 15% of the screen is off
                    if (!_isKeyboardShowing) {
                        _isKeyboardShowing = true;
                        // keyboard probably just became visible
                    }
                } else {
                    // Only the showing-to-hidden change calls onKeyboardClosing, so repeated
                    // layout passes with the keyboard hidden do nothing.
                    if (_isKeyboardShowing) {
                        _isKeyboardShowing = false;
                        // keyboard is probably now hidden
                        onKeyboardClosing();
                    }
                }
            });
            return _rootView;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // On any failure the fragment gets no view.
            return null;
        }
    }

    private void onKeyboardClosing() {
       // Created on the calling thread, which is the UI thread here because the layout listener
       // calls this method; the validation runs 100 ms later on that thread.
       Handler handler = new Handler();

        Runnable validateOnKeyboardClose = () -> {
            // On the first close in the process no errors are shown; the static flag then turns
            // errors on for every later close.
            activateSendButton(!_onFirstTime);
            _onFirstTime = false;
        };

       handler.postDelayed(validateOnKeyboardClose, 100);
    }

    /**
     * Shared by Cancel and by redraw's rejection branches: it restores the first-half controls,
     * decides whether to alert, and redraws.
     */
    private void resetToFirstHalf() {
        _storage.setDisplayState(FIRST_HALF);
        _emailAddress.setVisibility(View.VISIBLE);
        _cancelButton.setState(true);
        _rightButton.setState(false);
        _rightButton.setText(getResources().getText(R.string.sendEmailPhrase));
        // Codes 400 to 499 other than 401 (the 400 and 404 set by sendForgotPasswordMobile) mean
        // the email was not found: faults are cleared and the alert shown. Code 401 (other HTTP
        // errors) and 500 (network failure) only enable the send button and keep the code.
        if (_storage.getErrorCode() >= 400) {
            if (_storage.getErrorCode() < 500 && _storage.getErrorCode() != 401) {
                _storage.clearFaults();
                raiseBadEmailAlert();
            }
            else {
                _rightButton.setState(true);
            }

         } else {
            // Without an HTTP error, user id -1, or not accepted with error code 0, marks a
            // rejected email and gets the same alert; clearFaults then sets user id 0 and code -1
            // so the next redraw does not land here again.
            if (_storage.getUserId() == -1 || (!_storage.isAccepted() && _storage.getErrorCode() == 0)) {
                _storage.clearFaults();
                raiseBadEmailAlert();
            }

        }

        redraw();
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

            // Arguments matter only when no pending validation exists and the field is still
            // empty.
            Bundle bundle = getArguments();

            // The storage is persisted, so a pending validation resumes its status monitor here.
            if (_userData.getStage() == 100)
                launchPasswordStatusThread(true);
            else
                if (bundle != null && _emailAddress.getText().toString().isEmpty()) {
                    String emailAddress = bundle.getString(FP2F_ENTERED_EMAIL_STR);
                    // A tab passed by the caller replaces the one read in onCreate.
                    _loginTab = bundle.getInt(FP2F_LOGIN_TAB_STR);
                    // A non-empty email fills the field and is checked with errors shown; an empty
                    // one turns validation off, so activateSendButton keeps the button disabled
                    // without showing an error.
                    if (!emailAddress.isEmpty()) {
                        _emailAddress.setText(emailAddress);
                        activateSendButton(true);
                    }
                    else
                        _storage.disableEmailValidation();
                }

            // Runs in every case; in the second half it re-evaluates the restored state, which may
            // re-send a request or move to the next screen.
            redraw();
            // Paired with the unregister call in onPause.
            _backOfficeReachableStatusChangeService.registerForBackOfficeIsReachableChanges(_backOfficeChange);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void launchPasswordStatusThread(boolean firstLaunch) {
        // From onResume, firstLaunch forces a new thread, because restored storage can carry a
        // monitor flag of true left by a thread that no longer runs. From a send response, a
        // thread starts only when the flag is false.
        if (!_storage.isMonitorActive() || firstLaunch) {
            _storage.enableMonitor();
            Thread emailCheckMonitorThread =  new Thread(null, emailValidateMonitor, "EmailMon");
            // Storing the new thread makes any older monitor loop exit at its next check.
            _emailCheckMonitorThread = emailCheckMonitorThread;
            emailCheckMonitorThread.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The running loop sees it is no longer the current thread and exits without clearing the
        // monitor flag, so the persisted flag stays true for the next onResume.
        _emailCheckMonitorThread = null;
        _backOfficeReachableStatusChangeService.unregisterForBackOfficeIsReachableChanges(_backOfficeChange);
    }

    /**
     * showErrors decides whether field errors are displayed (only in the first half) and whether
     * an invalid field takes focus. With validation turned off the email counts as invalid, so the
     * button ends up disabled.
     */
    private void activateSendButton(boolean showErrors) {
        boolean emailAddressIsValid = false;

        if(_storage.isEmailValidationEnabled()) {
            boolean showFieldErrors = showErrors && _storage.getDisplayState() == FIRST_HALF;

            emailAddressIsValid = _editTextValidator.validateField("eMail",
                    _emailAddress,
                    showFieldErrors);

            if (showErrors && !emailAddressIsValid)
                _emailAddress.requestFocus();
        }

        // A send-button block set by redraw wins over validity; otherwise the button changes only
        // when its enabled state disagrees with the result, and the view is refreshed only on a
        // change.
        if (_storage.isSendEmailButtonDisabled()) {
            _rightButton.setState(false);
            _rootView.refreshDrawableState();
        }
        else if (!emailAddressIsValid && _rightButton.isEnabled()) {
            _rightButton.setState(false);
            _rootView.refreshDrawableState();
        }
        else if (emailAddressIsValid && !_rightButton.isEnabled()) {
            _rightButton.setState(true);
            _rootView.refreshDrawableState();
        }
    }

    private void redraw() {
        try {
            // Called from network callbacks and lifecycle methods; runOnUiThread runs the block at
            // once on the UI thread and posts it from any other thread.
            requireActivity().runOnUiThread(() -> {
                if (_storage.getDisplayState() == FIRST_HALF) {
                    _headerText.setText(getResources().getText(R.string.pleaseSendPasswordEmailSentence));
                    _rightButton.setText(getResources().getText(R.string.sendEmailPhrase));
                    _emailAddress.setVisibility(View.VISIBLE);
                    activateSendButton(true);
                } else {
                    _headerText.setText(getResources().getText(R.string.pleaseMonitorEmailSentence));
                    _rightButton.setText(getResources().getText(R.string.resendLabel));
                    _emailAddress.setVisibility(View.GONE);

                    // Second-half branches are tested in order and the first match wins; user id
                    // -1, or not accepted with error code 0, is a rejection that blocks the send
                    // button and returns to email entry.
                    if (_storage.getUserId() == -1) {
                        _storage.disableSendEmailButton();
                        resetToFirstHalf();
                    } else if (!_storage.isAccepted() && _storage.getErrorCode() == 0) {
                        _storage.disableSendEmailButton();
                        resetToFirstHalf();
                    } else if (!_storage.isAccepted() && _storage.getErrorCode() == 1) {
                        _forgotPasswordStatus.setText(getResources().getText(R.string.waitingForEmailPhrase));
                        _storage.incrementNumberAttempts();
                        sendForgotPasswordMobile(_storage.getSendAttempts());
                    } else if (_storage.getErrorCode() >= 400) {
                        _storage.disableSendEmailButton();
                        resetToFirstHalf();
                    } else if (_storage.hasErrorMessage()){
                        _forgotPasswordStatus.setText(_storage.getErrorMessage());
                        _rightButton.setState(true);
                    } else {
                        // Example: a response 90,000 ms ago exceeds ONE_MINUTE, so Resend is
                        // enabled; past 86,400,000 ms the expired text is shown and Resend
                        // disabled. Under a minute the button state is left as it is.
                        long currentTime = new Date().getTime();
                        long diff =  currentTime - _storage.getResponseReceivedTime();
                        if (diff > EXPIRE_INTERVAL) {
                            _forgotPasswordStatus.setText(getResources().getText(R.string.validationExpiredSentence));
                            _rightButton.setState(false);
                        } else if (diff > ONE_MINUTE) {
                            _rightButton.setState(true);
                        }

                        // Email status comes from the monitor's polls: 0 shows the processing
                        // text, 1 the waiting text, and 2 the validated text, after which the flow
                        // moves to the next screen.
                        if (_storage.getEmailStatus() == 0) {
                            _forgotPasswordStatus.setText(getResources().getText(R.string.processingInitialRequestPhrase));
                        }
                        else if (_storage.getEmailStatus() == 1) {
                            _forgotPasswordStatus.setText(getResources().getText(R.string.waitingForEmailPhrase));
                        }
                        else if (_storage.getEmailStatus() == 2) {
                            _forgotPasswordStatus.setText(getResources().getText(R.string.accountValidatedPhrase));
                            _rootView.refreshDrawableState();
                            // Copied out before the storage is replaced, because the fresh storage
                            // overwrites the persisted request.
                            String email = _storage.getEmail();
                            String accessCode = _storage.getAccessCode();
                            int userId = _storage.getUserId();
                            _storage = new ForgotPasswordStorage();
                            _userData.signalEmailValidated();

                            // Then move on to the next screen and actually do the password reset
                            IFragmentManagement fragmentManager = MainActivity.getFragmentTabManager();
                            EnterNewPasswordFragment newPasswordFragment = new EnterNewPasswordFragment();
                            Bundle argument=new Bundle();
                            argument.putString("enpf_emailUsed", email);
                            argument.putString("enpf_accessCode", accessCode);
                            argument.putInt("enpf_userId", userId);
                            newPasswordFragment.setArguments(argument);
                            // The new-password screen gets the email, access code and user id
                            // under the enpf_ keys and is pushed on the tab this flow runs in.
                            fragmentManager.pushFragment(_loginTab, newPasswordFragment, EnterNewPasswordFragment.class.getName());

                        }
                    }
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void raiseBadEmailAlert() {
        // Cannot be cancelled by touching outside; only the OK button closes it.
        AlertDialog.Builder makeAlert = new AlertDialog.Builder(getActivity());
        makeAlert.setMessage(getResources().getString(R.string.forgotPasswordEmailNotFoundSentence));
        makeAlert.setCancelable(false);

        makeAlert.setPositiveButton(
                getString(R.string.okLabel),
                (dialog, id) -> dialog.cancel());

        makeAlert.show();
    }

    /**
     * whichAttempt is the storage's attempt count after its increment.
     */
    private void sendForgotPasswordMobile(int whichAttempt) {

        // Example: the fourth attempt has count 4, which is more than 3, so error 404 is recorded
        // and no request is sent.
        if (whichAttempt > 3) {
            _storage.raiseErrorMessage(404, getResources().getString(R.string.forgotPasswordEmailNotFoundSentence));
            return;
        }

        // The spinner stays up for the request; both callbacks hide it again.
        if (getActivity() != null)
            ((MainActivity) getActivity()).enableSpinner();

        ForgotPasswordRequest queryMessage = new ForgotPasswordRequest( _storage.getEmail());

        Call<SelfForgotPasswordResponse> OpcConnectAPI =
                OpconnectApi.getOpconnectClient().sendForgotPasswordConfirmEmail(_accountService.getGenericAuthorization(), queryMessage);
        (OpcConnectAPI).enqueue(new Callback<SelfForgotPasswordResponse>() {
            @Override
            public void onResponse(Call<SelfForgotPasswordResponse> call,
                                   Response<SelfForgotPasswordResponse> response) {
                try {
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).disableSpinner();
                    int code = response.code();

                    // On 200 the body is merged into storage; if accepted with a real user id,
                    // stage 100 is persisted so the pending validation can be restored, and the
                    // monitor starts unless it already runs.
                    if (code == 200) {
                        // send that response back into storage for processing
                        _storage.receiveBackOfficeResponse(response.body());
                        if (_storage.isAccepted() && _storage.getUserId() != -1) {
                            if (!_userData.isStage(100)){
                                _userData.setStage(100);
                            }
                            launchPasswordStatusThread(false);
                        }
                    } else if (code == 400 || code == 404) {
                        _storage.raiseErrorMessage(code, getResources().getString(R.string.forgotPasswordEmailNotFoundSentence));
                    } else { // everything else is trouble
                        _storage.raiseErrorMessage(401, getResources().getString(R.string.forgotPasswordErrorSentence));
                    }

                    redraw();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            @Override
            public void onFailure(Call<SelfForgotPasswordResponse> call, Throwable t) {
                try {
                    // requireActivity throws when the fragment is detached; the outer catch only
                    // prints that.
                    requireActivity().runOnUiThread(() -> {
                        try {
                            if (getActivity() != null)
                                ((MainActivity) getActivity()).disableSpinner();
                            // Code 500 sends redraw down the error branch, and resetToFirstHalf
                            // then enables the send button for a retry.
                            _storage.raiseErrorMessage( 500, getResources().getText(R.string.serverNotReachedSentence).toString());
                            redraw();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Called from the monitor thread, hence the background spinner call; nothing is sent while the
     * user id is -1.
     */
    private void getValidationStatus() {
        if (_storage.getUserId() != -1) {
            if (getActivity() != null)
                ((MainActivity) getActivity()).enableSpinnerFromBackground();
            Call<Integer> OpcConnectAPI = OpconnectApi.getOpconnectClient().
                    confirmPasswordEmailStatus(_storage.getUserId(), _storage.getAccessCode());
            (OpcConnectAPI).enqueue(new Callback<Integer>() {
                @Override
                public void onResponse(Call<Integer> call, Response<Integer> response) {
                    try {
                        if (getActivity() != null)
                            ((MainActivity) getActivity()).disableSpinner();
                        // A response arriving after the monitor stopped, or after Cancel replaced
                        // the storage, is ignored.
                        if (_storage.isMonitorActive() && response.code() == 200) {
                            int responseStatus = response.body();
                            // Clears any message from an earlier failed poll so redraw leaves its
                            // error branch.
                            _storage.raiseErrorMessage("");
                            _storage.receiveEmailStatus(responseStatus);
                            // Status 2 stops the monitor; the loop then exits.
                            if (responseStatus == 2) {
                                _storage.disableMonitor();
                            }
                            redraw();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                @Override
                public void onFailure(Call<Integer> call, Throwable t) {
                    try {
                        if (getActivity() != null)
                            ((MainActivity) getActivity()).disableSpinnerFromBackground();
                        // Raised without a code, so redraw shows it in the status line and enables
                        // Resend while the monitor keeps polling.
                        _storage.raiseErrorMessage(getResources().getText(R.string.serverNotReachedSentence).toString());
                        redraw();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void backOfficeIsReachableChange() {
        // Leaves this screen when the back office becomes unreachable.
        if (!OpConnectApplication.getBackOfficeIsReachable())
            MainActivity.getFragmentTabManager().popFragment();
    }

    /**
     * Inner class so that write can reach _userData. Mutators persist the whole state only when a
     * value actually changes, except incrementNumberAttempts, which always writes; display state
     * and monitor flag use synchronized access because the monitor thread reads them.
     */
    private class ForgotPasswordStorage {
        private final static String FPS_EMAIL_STR               = "fpsEmail";
        private final static String FPS_ACCEPTED_STR            = "fpsAccepted";
        private final static String FPS_ERROR_CODE_STR          = "fpsErrorCode";
        private final static String FPS_ACCESS_CODE_STR         = "fpsAccessCode";
        private final static String FPS_USER_ID_STR             = "fpsUserId";
        private final static String FPS_ERROR_MESSAGE_STR       = "fpsErrorMessage";
        private final static String FPS_EMAIL_STATUS_STR        = "fpsEmailStatus";

        private final static String FPS_DISPLAY_STATE_STR       = "fpsDisplayState";

        private final static String FPS_RESPONSE_RECEIVED_STR   = "fpsResponseReceivedTime";
        private final static String FPS_MONITOR_ACTIVE_STR      = "fpsMonitorActive";

        private final static String FPS_EMAIL_VALIDATE_STR      = "fpsEmailCheck";
        private final static String FPS_DISABLE_SEND_BUTTON_STR = "fpsDisableSendButton";

        private final static String FPS_NUM_ATTEMPTS_STR        = "fpsNumAttempts";

        /**
         * Alternative key names accepted when reading, spelled the same as the response object's
         * fields.
         */
        private final static String ACCEPTED_STR                = "Accepted";
        private final static String ERROR_CODE_STR              = "ErrorCode";
        private final static String ACCESS_CODE_STR             = "AccessCode";
        private final static String USER_ID_STR                 = "UserId";

        private String              _email;
        private boolean             _accepted;
        private int                 _errorCode;
        private String              _accessCode;
        private int                 _userId;
        private String              _errorMessage;

        private int                  _emailStatus;

        private int                 _displayState;

        private long                _responseReceivedTime;
        private boolean             _emailMonitorActive;

        private boolean             _enableEmailValidation;
        private boolean             _disableSendEmailButton;
        private int                 _numAttempts;

        /**
         * Error code -1 and user id 0 mean no response yet; they differ from the rejection values
         * (user id -1, error code 0) that redraw tests, so a fresh storage never looks rejected.
         */
        private void initialize() {
            _email                      = "";
            _accepted                   = false;
            _errorCode                  = -1;
            _accessCode                 = "";
            _userId                     = 0;
            _errorMessage               = "";

            _emailStatus                = 0;
            _displayState               = FIRST_HALF;

            _responseReceivedTime       = 0;
            _emailMonitorActive         = false;

            _enableEmailValidation      = true;
            _disableSendEmailButton     = false;

            _numAttempts                = 0;
        }

        /**
         * Persists the defaults at once, replacing any stored JSON.
         */
        private ForgotPasswordStorage() {
            initialize();
            write();
        }

        /**
         * Starts from defaults so missing keys keep them; reads until peekAtNextToken returns 0
         * and skips unknown names or wrong types. Nothing is written back here.
         */
        private ForgotPasswordStorage(String jsonStorage) {
            initialize();

            JsonParser parser = new JsonParser(jsonStorage);

            for (int token = parser.peekAtNextToken(); token != 0; token = parser.peekAtNextToken()) {
                JsonToken nextToken = parser.read();

                if (nextToken.isName(FPS_EMAIL_STR) && nextToken.isStringType()) {
                    _email = nextToken.getStringValue();
                } else if ((nextToken.isName(FPS_ACCEPTED_STR) || nextToken.isName(ACCEPTED_STR)) && nextToken.isBooleanType()) {
                    _accepted = nextToken.getBooleanValue();
                } else if ((nextToken.isName(FPS_ERROR_CODE_STR) || nextToken.isName(ERROR_CODE_STR))  && nextToken.isNumericType()) {
                    _errorCode = nextToken.getIntegerValue();
                } else if ((nextToken.isName(FPS_ACCESS_CODE_STR) || nextToken.isName(ACCESS_CODE_STR)) && nextToken.isStringType()) {
                    _accessCode = nextToken.getStringValue();
                } else if ((nextToken.isName(FPS_USER_ID_STR)  || nextToken.isName(USER_ID_STR))&& nextToken.isNumericType()) {
                    _userId = nextToken.getIntegerValue();
                } else if (nextToken.isName(FPS_ERROR_MESSAGE_STR) && nextToken.isStringType()) {
                    _errorMessage = nextToken.getStringValue();
                } else if (nextToken.isName(FPS_EMAIL_STATUS_STR) && nextToken.isNumericType()) {
                    _emailStatus= nextToken.getIntegerValue();

                } else if (nextToken.isName(FPS_DISPLAY_STATE_STR) && nextToken.isNumericType()) {
                    _displayState= nextToken.getIntegerValue();

                } else if (nextToken.isName(FPS_RESPONSE_RECEIVED_STR) && nextToken.isNumericType()) {
                    _responseReceivedTime = nextToken.getLongValue();

                } else if (nextToken.isName(FPS_MONITOR_ACTIVE_STR) && nextToken.isBooleanType()) {
                    _emailMonitorActive = nextToken.getBooleanValue();
                } else if (nextToken.isName(FPS_EMAIL_VALIDATE_STR) && nextToken.isBooleanType()) {
                    _enableEmailValidation = nextToken.getBooleanValue();
                } else if (nextToken.isName(FPS_DISABLE_SEND_BUTTON_STR) && nextToken.isBooleanType()) {
                    _disableSendEmailButton = nextToken.getBooleanValue();
                } else if (nextToken.isName(FPS_NUM_ATTEMPTS_STR) && nextToken.isNumericType()) {
                    _numAttempts = nextToken.getIntegerValue();
                }
            }
        }

        private String getEmail()                                   { return _email; }
        private boolean isAccepted()                                { return _accepted; }
        private int getErrorCode()                                  { return _errorCode; }
        private String getAccessCode()                              { return _accessCode; }
        private int getUserId()                                     { return _userId; }
        private boolean hasErrorMessage()                           { return !_errorMessage.isEmpty(); }
        private String getErrorMessage()                            { return _errorMessage; }
        private int getEmailStatus()                                { return _emailStatus; }
        private synchronized int getDisplayState()                  { return _displayState; }
        private long getResponseReceivedTime()                      { return _responseReceivedTime; }
        private synchronized boolean isMonitorActive()              { return  _emailMonitorActive; }
        private boolean isEmailValidationEnabled()                  { return _enableEmailValidation; }
        private boolean isSendEmailButtonDisabled()                 { return _disableSendEmailButton; }
        private int getSendAttempts()                               { return _numAttempts; }

        /**
         * A new email resets the attempt count; entering the same email again keeps it, so the
         * three-attempt limit still applies.
         */
        protected void addEmail(String email) {
            if (!email.equals(_email)) {
                _email = email;
                _numAttempts = 0;
                write();
            }
        }

        /**
         * The four fields are copied and the receipt time stamped only when one differs, so an
         * identical repeated response does not restart redraw's one-minute and 24-hour clocks.
         */
        protected void receiveBackOfficeResponse(SelfForgotPasswordResponse backOfficeResponse) {
            boolean storageChanged;
            storageChanged = _accepted != backOfficeResponse.Accepted ||
                    _errorCode != backOfficeResponse.ErrorCode ||
                    !_accessCode.equals(backOfficeResponse.AccessCode) ||
                    _userId != backOfficeResponse.UserId;
            if (storageChanged) {
                _accepted = backOfficeResponse.Accepted;
                _errorCode = backOfficeResponse.ErrorCode;
                _accessCode = backOfficeResponse.AccessCode;
                _userId = backOfficeResponse.UserId;
                _responseReceivedTime = new Date().getTime();
                write();
            }
        }

        /**
         * Leaves the error code unchanged, so redraw reaches its message branch and not its
         * HTTP-error branch.
         */
        protected void raiseErrorMessage(String errorMessage) {
            if (!errorMessage.equals(_errorMessage)) {
                _errorMessage = errorMessage;
                write();
            }
        }

        /**
         * Writes only when the code or the message differs.
         */
        protected void raiseErrorMessage(int errorCode, String errorMessage) {
            if (errorCode != _errorCode || !errorMessage.equals(_errorMessage)) {
                _errorCode = errorCode;
                _errorMessage = errorMessage;
                write();
            }
        }

        /**
         * Returns to the no-response values, so redraw and resetToFirstHalf stop treating the
         * state as a failure.
         */
        private void clearFaults() {
            _errorCode = -1;
            _userId = 0;
            _errorMessage = "";
            write();
        }

        protected void receiveEmailStatus(int emailStatus) {
            if (emailStatus != _emailStatus) {
                _emailStatus = emailStatus;
                write();
            }
        }

        /**
         * Entering the second half stamps the time, so the one-minute Resend clock starts when the
         * first request is sent.
         */
        protected synchronized void setDisplayState(int displayState) {
            if ((displayState == FIRST_HALF || displayState == SECOND_HALF) &&
                    displayState != _displayState) {
                if (displayState == SECOND_HALF)
                    _responseReceivedTime = new Date().getTime();
                _displayState = displayState;
                write();
            }
        }

        /**
         * Synchronized because the monitor thread also reads and clears this flag.
         */
        protected synchronized void enableMonitor() {
            if (!_emailMonitorActive) {
                _emailMonitorActive = true;
                write();
            }
        }

        protected synchronized void disableMonitor() {
            if (_emailMonitorActive) {
                _emailMonitorActive = false;
                write();
            }
        }

        private void enableEmailValidation() {
            if (!_enableEmailValidation) {
                _enableEmailValidation = true;
                write();
            }
        }

        private void disableEmailValidation() {
            if (_enableEmailValidation) {
                _enableEmailValidation = false;
                write();
            }
        }

        private void enableSendEmailButton() {
            if (_disableSendEmailButton) {
                _disableSendEmailButton = false;
                write();
            }
        }

        private void disableSendEmailButton() {
            if (!_disableSendEmailButton) {
                _disableSendEmailButton = true;
                write();
            }
        }
        private void incrementNumberAttempts() {
            _numAttempts = _numAttempts + 1;
            write();
        }

        /**
         * Serializes all thirteen fields under the FPS keys; it runs on whichever thread made the
         * change, including the monitor thread when it clears its flag.
         */
        private void write() {
            JsonBuilder writer = new JsonBuilder();

            writer.addStringField(FPS_EMAIL_STR, getEmail());
            writer.addBooleanField(FPS_ACCEPTED_STR, isAccepted());
            writer.addIntegerField(FPS_ERROR_CODE_STR, getErrorCode());
            writer.addStringField(FPS_ACCESS_CODE_STR, getAccessCode());
            writer.addIntegerField(FPS_USER_ID_STR, getUserId());
            writer.addStringField(FPS_ERROR_MESSAGE_STR, getErrorMessage());
           writer.addIntegerField(FPS_EMAIL_STATUS_STR, getEmailStatus());
            writer.addIntegerField(FPS_DISPLAY_STATE_STR, getDisplayState());
            writer.addLongField(FPS_RESPONSE_RECEIVED_STR, getResponseReceivedTime());
            writer.addBooleanField(FPS_MONITOR_ACTIVE_STR, isMonitorActive());
            writer.addBooleanField(FPS_EMAIL_VALIDATE_STR, isEmailValidationEnabled());
            writer.addBooleanField(FPS_DISABLE_SEND_BUTTON_STR, isSendEmailButtonDisabled());
            writer.addIntegerField(FPS_NUM_ATTEMPTS_STR, getSendAttempts());
            _userData.setForgotPasswordStorageData(writer.serialize());
        }
    }

    // polls the email validation status while the monitor is active
    private final Runnable emailValidateMonitor = new Runnable() {
        // startTime 0 makes the first pass poll immediately if the tab has focus. After that a
        // poll happens on the first pass at least 15,000 ms later, and only while the tab has
        // focus, with a 250 ms pause between passes.
        @Override
        public void run() {
            long startTime;
            startTime = 0;

            IFragmentManagement fragmentManager = MainActivity.getFragmentTabManager();
            while (_storage.isMonitorActive() && Thread.currentThread() == _emailCheckMonitorThread) {
                long now = new Date().getTime();

                if (now - startTime >= FIFTEEN_SECONDS && fragmentManager.tabHasFocus(_loginTab)) {
                    getValidationStatus();
                    startTime = now;
                }

                if (_storage.isMonitorActive()) {
                    try {
                        TimeCounter.sleepCounter(SHORT_PAUSE);
                    } catch (Exception ign) {
                        ign.printStackTrace();
                    }
                }
            }
            // Only the current thread clears the flag; a thread displaced by onPause or a relaunch
            // leaves it set so onResume can start a new monitor.
            if (Thread.currentThread() == _emailCheckMonitorThread)
                _storage.disableMonitor();
        }
    };
}
