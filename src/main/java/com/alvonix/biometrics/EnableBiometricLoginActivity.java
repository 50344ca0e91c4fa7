/*
 * Turns on biometric login for a user by first checking the typed email and password with the
 * server, then encrypting a token built from them behind a biometric prompt. A click on authorize
 * sends a login request through the account service and Retrofit. A response with HTTP 200 and
 * authorization code 1 stores the token in a static field and opens the prompt. Once the prompt
 * succeeds, the callback gets back the cipher, encrypts that token and writes it to private shared
 * preferences, then closes the activity. Every other outcome shows a Toast and leaves the user on
 * the form.
 */
package com.alvonix.biometrics;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import com.ambuenergy.R;
import com.alvonix.api.OpconnectApi;
import com.alvonix.api.request.LoginRequest;
import com.alvonix.api.response.SessionResponse;
import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;

import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.crypto.Cipher;

import kotlin.Unit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EnableBiometricLoginActivity extends AppCompatActivity {

    /**
     * Static, so it is shared by all instances. It carries the credential-derived token from the
     * network callback to the prompt callback and stays null until a login with code 1 succeeds.
     */
    private static String _authToken;

    private UserAccountService _accountService;
    /**
     * Set only when biometrics are available; encryptAndStoreServerToken uses this same instance
     * to encrypt and persist, so it must be assigned before the prompt is shown.
     */
    private CryptographyManager cryptographyManager;

    public EnableBiometricLoginActivity() {
    }

    /**
     * Called only after a successful login, just before the prompt is shown, so the prompt
     * callback can read the token.
     */
    private synchronized void setAuthToken(String authToken) {
        _authToken = authToken;
    }

    private synchronized String getAuthToken() {
        return _authToken;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enable_biometric_login);

        /** Initialize the Account Service - it is used to login. **/
        _accountService = new UserAccountService();

        // Both fields are captured by the lambdas below and read again when the response arrives,
        // not only when authorize is clicked.
        TextView email = findViewById(R.id.username);
        TextView password = findViewById(R.id.password);

        final Button cancelBtn = findViewById(R.id.cancel);
        cancelBtn.setBackgroundResource(R.drawable.charli_primary_button);
        cancelBtn.setTextColor(Color.WHITE);
        cancelBtn.setOnClickListener(v -> {
            finish();
        });

        final Button authorize = findViewById(R.id.authorize);
        authorize.setBackgroundResource(R.drawable.charli_primary_button);
        authorize.setTextColor(Color.WHITE);
        final EnableBiometricLoginActivity thisActivity = this;
        // When the back office is flagged unreachable, the click does nothing at all: no request
        // is sent and no message is shown.
        authorize.setOnClickListener(v -> {
            if (OpConnectApplication.getBackOfficeIsReachable()) {
                MainActivity.getFragmentTabManager().hideKeyboard();

                // The service records the trimmed input, and its getters then fill the
                // LoginRequest, so the request carries whatever the service stored.
                _accountService.userInterfaceLoginRequest(email.getText().toString().trim(), password.getText().toString().trim(), true);

                LoginRequest userLogin = new LoginRequest(_accountService.getEmail(), _accountService.getPassword());

                // Log the user into the system
                Call<SessionResponse> call = OpconnectApi.getOpconnectClient().loginSession(userLogin);

                // Execute the call asynchronously. Get a positive or negative callback.
                call.enqueue(new Callback<SessionResponse>() {

                    @Override
                    public void onResponse(Call<SessionResponse> call, final Response<SessionResponse> response) {
                        try {
                            // On the UI Thread - process the response received from the Server.
                            runOnUiThread(() -> {
                                try {
                                    // The status is the HTTP code; the body is read only in the
                                    // 200 branch. If a 200 arrives with a null body, the exception
                                    // is caught and logged below.
                                    int status = response.code();
                                    SessionResponse sessionResponse = response.body();

                                    if (!OpConnectApplication.isRelease) Log.d("LoginFrag", "1 status -->" + status);

                                    // Process the LoginResponse in the Account Service
                                    _accountService.receiveLoginResponse(status, sessionResponse);

                                    // Act on the Authorization Code.
                                    if (status == 200) {
                                        // Code 1 means the login was accepted. The reachable flag
                                        // is set again in case it was cleared while the call was
                                        // in flight.
                                        if (sessionResponse.authorizationCode == 1) {
                                            if (!OpConnectApplication.getBackOfficeIsReachable()) {
                                                OpConnectApplication.setBackOfficeIsReachable(true);
                                            }
                                            setAuthToken(email.getText().toString().trim() +
                                                    "uijk1~!2@3#4$5%6^7&8*9(0)-_=+wmnd" +
                                                    password.getText().toString().trim());

                                            // Must come after setAuthToken, because the prompt
                                            // callback reads the token.
                                            showBiometricPromptForEncryption();
                                        } else if (sessionResponse.authorizationCode == 2) {
                                            // Field Username
                                            email.setText("");
                                            email.requestFocus();
                                            Toast.makeText(thisActivity, getString(R.string.emailInvalidSentence), Toast.LENGTH_LONG).show();
                                        } else if (sessionResponse.authorizationCode == 3) {
                                            // Field Password
                                            password.setText("");
                                            password.requestFocus();
                                            Toast.makeText(thisActivity, getString(R.string.passwordInvalidSentence), Toast.LENGTH_LONG).show();
                                        } else if (sessionResponse.authorizationCode == 4) {
                                            Toast.makeText(thisActivity, getString(R.string.invalidAccountSentence), Toast.LENGTH_LONG).show();
                                        } else if (sessionResponse.authorizationCode == 5) {
                                            Toast.makeText(thisActivity, getString(R.string.accountNotVerifiedSentence), Toast.LENGTH_LONG).show();
                                        } else {
                                            // Any authorization code other than 1 to 5 falls
                                            // through to this generic network message.
                                            Toast.makeText(thisActivity, getString(R.string.networkProblemTryAgainSentence), Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        // Login input was not accepted - resubmit
                                        password.setText("");
                                        // Every non-200 status, such as 401 or 500, ends here; the
                                        // password field is cleared and takes focus.
                                        password.requestFocus();
                                        Toast.makeText(thisActivity, getString(R.string.dataNotAcceptedTryAgainSentence), Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception e) {
                                    // Exceptions thrown while the response is handled are only
                                    // logged, and the form stays as it is.
                                    Log.e("detached", e.toString());
                                }
                            });
                        } catch (Exception e) {
                            Log.e("detached", e.toString());
                        }
                    }

                    @Override
                    public void onFailure(Call<SessionResponse> call, final Throwable throwable) {
                        try {
                            // On the UI Thread - process the failure to connect to the server.
                            runOnUiThread(() -> {
                                try {
                                    // ConnectException and UnknownHostException are ignored
                                    // without any UI change. Other failures, such as a timeout,
                                    // clear the password and show the network toast.
                                    if (!(throwable instanceof ConnectException) && !(throwable instanceof UnknownHostException)) {

                                        // Update the Account Service
                                        if (OpConnectApplication.getBackOfficeIsReachable()) {
                                            // The account service is told 404 only while the
                                            // reachable flag is still set.
                                            _accountService.receiveLoginResponse(404, null);
                                        }

                                        // Update the UI
                                        password.setText("");
                                        email.requestFocus();

                                        // Display Toast Message
                                        MainActivity.displayNetworkProblemToast(thisActivity);
                                    }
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
        });
    }

    /**
     * When biometrics are available, builds an encryption cipher and opens the prompt with it;
     * otherwise it shows a Toast for the reason.
     */
    private void showBiometricPromptForEncryption() {
        BiometricManager biometricManager = BiometricManager.from(getApplicationContext());
        // Device credential, strong and weak biometrics are all accepted, so any one that is set
        // up yields BIOMETRIC_SUCCESS.
        int result = biometricManager.canAuthenticate(BiometricManager.Authenticators.DEVICE_CREDENTIAL | BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.BIOMETRIC_WEAK);
        if (result == BiometricManager.BIOMETRIC_SUCCESS) {  // This value is 0
            cryptographyManager = new CryptographyManagerImpl();
            String enLetters = "k24E5s66V7le2Ei5mNd3kW68s";
            // The literal is passed to the manager as is. The cipher goes into the prompt as a
            // CryptoObject and comes back in the AuthenticationResult.
            Cipher cipher = cryptographyManager.getInitializedCipherForEncryption(enLetters);
            // On success the prompt calls encryptAndStoreServerToken.
            BiometricPrompt biometricPrompt = BiometricPromptUtils.INSTANCE.createBiometricPrompt(this, this::encryptAndStoreServerToken, this);
            BiometricPrompt.PromptInfo promptInfo = BiometricPromptUtils.INSTANCE.createPromptInfo(this);
            biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
        } else {
            // All of the below return an integer result
            if (result == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) { // This value is 1
                Toast.makeText(this, getString(R.string.biometricError4), Toast.LENGTH_LONG).show();
            } else if (result == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) { // This value is 11
                Toast.makeText(this, getString(R.string.biometricError6), Toast.LENGTH_LONG).show();
            } else if (result == BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED) { // This value is 15
                Toast.makeText(this, getString(R.string.biometricError7), Toast.LENGTH_LONG).show();
            } else if (result == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) { // This value is 12
                Toast.makeText(this, getString(R.string.biometricError5), Toast.LENGTH_LONG).show();
            } else if (result == BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED) { // This value is -2
                Toast.makeText(this, getString(R.string.biometricError8), Toast.LENGTH_LONG).show();
            } else if (result == BiometricManager.BIOMETRIC_STATUS_UNKNOWN) { // This value is -1
                Toast.makeText(this, getString(R.string.biometricError9), Toast.LENGTH_LONG).show();
            } else {
                // Codes not listed above get the generic message with the raw number appended; for
                // example, a result of 7 shows the message followed by " [7]".
                Toast.makeText(this, getString(R.string.biometricError10) + " [" + result + "]", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns kotlin Unit to match the callback type createBiometricPrompt expects; Unit.INSTANCE
     * is that value in Java.
     */
    private Unit encryptAndStoreServerToken(BiometricPrompt.AuthenticationResult authResult) {
        // Without a cipher in the result, nothing is encrypted or stored, but the activity still
        // closes.
        if (authResult != null && authResult.getCryptoObject() != null &&
                authResult.getCryptoObject().getCipher() != null) {
            Cipher cipher = authResult.getCryptoObject().getCipher();
            String cipherData = getAuthToken();
            CiphertextWrapper ciphertextWrapper = cryptographyManager.encryptData(cipherData, cipher);
            // Written under preference file "biometric_prefs" and key "ciphertext_wrapper";
            // whatever reads it back must use the same two names.
            cryptographyManager.persistCiphertextWrapperToSharedPrefs(ciphertextWrapper, getApplicationContext(),
                    "biometric_prefs", Context.MODE_PRIVATE, "ciphertext_wrapper");
        }

        // Runs whether or not anything was stored, so one successful prompt always ends the
        // screen.
        finish();

        return Unit.INSTANCE;
    }
}
