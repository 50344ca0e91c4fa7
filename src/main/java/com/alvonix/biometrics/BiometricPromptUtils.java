/*
 * Creates the AndroidX biometric prompt that unlocks the key of the stored credentials, through
 * one shared INSTANCE. createBiometricPrompt wires a callback that runs on the activity's main
 * executor and hands only a successful result to the caller's function. createPromptInfo supplies
 * the title and the cancel button. The caller pairs the two when authenticating.
 */
package com.alvonix.biometrics;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.ambuenergy.R;
import com.alvonix.opconnect.OpConnectApplication;

import java.util.concurrent.Executor;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Builds the biometric prompt that guards the key of the stored login credentials.
 */
public class BiometricPromptUtils {
    private static final String TAG = "BiometricPromptUtils";

    /**
     * The only instance, since the constructor is private.
     */
    public static final BiometricPromptUtils INSTANCE = new BiometricPromptUtils();

    private BiometricPromptUtils() {
    }

    /**
     * @param activity       the activity the prompt is shown over
     * @param processSuccess called with the result (holding the authenticated cipher) once the user is recognised
     * @param context        where an authentication error is shown
     */
    public BiometricPrompt createBiometricPrompt(FragmentActivity activity,
                                                 Function1<BiometricPrompt.AuthenticationResult, Unit> processSuccess,
                                                 Context context) {
        // The main executor makes the callbacks, and the Toast they show, run on the UI thread.
        Executor executor = ContextCompat.getMainExecutor(activity);

        BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                if (!OpConnectApplication.isRelease) Log.d(TAG, "errorCode is " + errorCode + " and errString is: " + errString);
                // Also shown when the user presses the cancel button, because BiometricPrompt
                // reports that as an authentication error.
                Toast.makeText(context, errString, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // The prompt stays open after a rejected attempt, so the user can try again and no
                // message is shown.
                if (!OpConnectApplication.isRelease) Log.d(TAG, "User biometric rejected.");
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                if (!OpConnectApplication.isRelease) Log.d(TAG, "Authentication was successful");
                // The only path to the caller: errors and rejections never reach processSuccess.
                processSuccess.invoke(result);
            }
        };

        return new BiometricPrompt(activity, executor, callback);
    }

    public BiometricPrompt.PromptInfo createPromptInfo(FragmentActivity activity) {
        // A negative button text is required when device credentials are not offered, and
        // setConfirmationRequired(false) lets passive biometrics such as face finish without an
        // extra tap.
        return new BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.useBiometricsText))
                .setConfirmationRequired(false)
                .setNegativeButtonText(activity.getString(R.string.cancelLabel))
                .build();
    }
}
