/*
 * Stand-in for the device's biometric sensor, behind android.hardware.biometrics.BiometricPrompt (which
 * androidx.biometric.BiometricPrompt shows on API 28+). A Robolectric shadow, so it lives with the tests
 * rather than in stubs/ (Robolectric is not on the app's classpath); register it with
 * @Config(shadows = BiometricSensor.class) or "shadows=com.alvonix.stubs.biometrics.BiometricSensor"
 * in robolectric.properties.
 *
 * Robolectric's own ShadowBiometricPrompt answers a successful touch with a result whose CryptoObject
 * is null, so an app that encrypts or decrypts with the cipher the prompt unlocked (as the app's
 * biometric login does) gets nothing to work with. Here the sensor keeps the CryptoObject the prompt
 * was started with and hands it back on success, as the device does.
 *
 * While a prompt is showing: touchEnrolledFinger() authenticates, touchUnknownFinger() is a rejected
 * attempt (the prompt stays up), error(code, message) ends the prompt with an error
 * (BiometricPrompt.BIOMETRIC_ERROR_*). The callbacks run on the prompt's executor (the main looper).
 */
package com.alvonix.stubs.biometrics;

import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.concurrent.Executor;

/**
 * BiometricPrompt exists from API 28, so the shadow applies only from P.
 */
@Implements(value = BiometricPrompt.class, minSdk = Build.VERSION_CODES.P)
public class BiometricSensor {

    /**
     * A session keeps what a later finger or error needs to answer the prompt.
     */
    private static final class Session {
        final BiometricPrompt.CryptoObject crypto;
        final Executor executor;
        final BiometricPrompt.AuthenticationCallback callback;

        Session(BiometricPrompt.CryptoObject crypto, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
            this.crypto = crypto;
            this.executor = executor;
            this.callback = callback;
        }
    }

    /**
     * Only one prompt is held at a time. A new authenticate replaces the previous one without
     * calling any of its callbacks. It is read and written under the class lock.
     */
    private static Session _session = null;

    @Implementation
    protected void authenticate(CancellationSignal cancel, Executor executor,
                                BiometricPrompt.AuthenticationCallback callback) {
        // Without a CryptoObject, a successful touch gives a result whose crypto is null.
        start(null, cancel, executor, callback);
    }

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
                                BiometricPrompt.AuthenticationCallback callback) {
        start(crypto, cancel, executor, callback);
    }

    private static void start(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
                              BiometricPrompt.AuthenticationCallback callback) {
        Session session = new Session(crypto, executor, callback);
        synchronized (BiometricSensor.class) {
            _session = session;
        }
        // The app dismissed the prompt: the sensor stops listening
        cancel.setOnCancelListener(() -> {
            synchronized (BiometricSensor.class) {
                // A cancel of an older prompt must not end a newer one.
                if (_session == session) {
                    _session = null;
                }
            }
        });
    }

    /** True while a prompt is waiting for a finger. */
    public static synchronized boolean isShowing() {
        // Being static synchronized, this uses the same class lock as start.
        return _session != null;
    }

    /** An enrolled finger: the prompt succeeds with the CryptoObject it was started with. */
    public static void touchEnrolledFinger() {
        // The session is cleared before the callback runs, so isShowing is false inside it. Throws
        // IllegalStateException when no prompt is showing.
        Session session = end();
        BiometricPrompt.AuthenticationResult result = new BiometricPrompt.AuthenticationResult(
                session.crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        // The callback runs on the prompt's executor. With the main looper as executor, it runs
        // only once the looper is idled.
        session.executor.execute(() -> session.callback.onAuthenticationSucceeded(result));
    }

    /** A finger that is not enrolled: the attempt is rejected and the prompt keeps waiting. */
    public static void touchUnknownFinger() {
        Session session;
        synchronized (BiometricSensor.class) {
            // current needs the class lock. The session is not cleared, so the prompt keeps
            // waiting.
            session = current();
        }
        session.executor.execute(session.callback::onAuthenticationFailed);
    }

    /** The prompt ends with an error, e.g. BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT. */
    public static void error(int errorCode, String message) {
        Session session = end();
        session.executor.execute(() -> session.callback.onAuthenticationError(errorCode, message));
    }

    @Resetter
    public static synchronized void reset() {
        _session = null;
    }

    private static synchronized Session end() {
        // Callers must hold the class lock.
        Session session = current();
        _session = null;
        return session;
    }

    private static Session current() {
        // Every finger or error call needs a showing prompt.
        if (_session == null) {
            throw new IllegalStateException("No biometric prompt is showing");
        }
        return _session;
    }
}
