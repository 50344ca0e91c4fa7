package com.alvonix.opconnect.profile;

import static com.alvonix.opconnect.TestApp.backOffice;
import static com.alvonix.opconnect.TestApp.click;
import static com.alvonix.opconnect.TestApp.topFragment;
import static com.alvonix.opconnect.TestApp.type;
import static com.alvonix.opconnect.TestApp.view;
import static com.alvonix.opconnect.TestApp.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.stubs.backoffice.BackOfficeState;

import org.robolectric.shadows.ShadowAlertDialog;

/** A person signing up through the screens, from the terms screen's "Register". */
final class SignUp {
    static final String PASSWORD = "Robin#2024go!";
    static final String PHONE = "701-555-0199";
    /** The phone as the back office keeps it (country prefix, digits only). */
    static final String BACK_OFFICE_PHONE = "+17015550199";
    static final String CARD_DECLINED = "Your card was declined. Press OK to enter a different billing card.";

    private SignUp() {
    }

    /** The app from its start to the registration screen. */
    static MainActivity start() {
        // Marks the back office reachable before the app starts, so the Register path below has a
        // back office to talk to.
        TestApp.backOfficeWasReachable();
        MainActivity main = TestApp.choose(TestApp.acceptTerms(), R.id.registerLoginRegisterButton);
        // The form is only filled once the app itself reports the back office reachable.
        waitFor(OpConnectApplication::getBackOfficeIsReachable);
        return main;
    }

    static void fillFirstHalf(MainActivity main, String email, String password) {
        type(main, R.id.accountCreationFirstNameEditText, "Robin");
        type(main, R.id.accountCreationLastNameEditText, "Fields");
        type(main, R.id.accountCreationEmailEditText, email);
        type(main, R.id.accountCreationPasswordEditText, password);
    }

    static void fillSecondHalf(MainActivity main, String phone) {
        type(main, R.id.accountCreationPhoneEditText, phone);
        ((CheckBox) view(main, R.id.accountCreationTermsCheckBox)).setChecked(true);
        ((CheckBox) view(main, R.id.accountCreationNotARobotCheckBox)).setChecked(true);
    }

    /** Registers and waits for the validation screen. */
    static MainActivity register(String email) {
        MainActivity main = start();
        fillFirstHalf(main, email, PASSWORD);
        click(main, R.id.accountCreationNextButton);
        fillSecondHalf(main, PHONE);
        click(main, R.id.accountCreationCreateButton);
        waitFor(() -> topFragment() instanceof AccountValidationFragment);
        return main;
    }

    /** Opens the validation links the back office sent to this email address or phone. */
    static void openLinksSentTo(String address) {
        for (String message : backOffice.messagesTo(address)) {
            // Everything after "code=" (5 characters) up to the end of the message is the code. A
            // message without "code=" gives indexOf -1, so substring(4) would pass the message
            // from its fifth character on.
            backOffice.confirm(message.substring(message.indexOf("code=") + 5));
        }
    }

    /** Registers, opens both links, comes back to the app and proceeds to the funding screen. */
    static MainActivity registerAndValidate(String email) {
        MainActivity main = register(email);
        openLinksSentTo(email);
        // The phone's messages are addressed to the back office's form of the number, not to PHONE
        // as typed.
        openLinksSentTo(BACK_OFFICE_PHONE);
        // After the links are opened, the Proceed button is waited for rather than assumed
        // enabled.
        TestApp.leaveAndComeBack();
        waitFor(() -> view(main, R.id.accountValidationProceedButton).isEnabled());
        click(main, R.id.accountValidationProceedButton);
        waitFor(() -> topFragment() instanceof BiometricDataSignInFragment);
        click(main, R.id.biometricDataSignInNextButton);
        waitFor(() -> topFragment() instanceof FundingProfileFragment);
        return main;
    }

    /** Adds a card (valid through two years from now) on the add-card screen. */
    static void addCard(MainActivity main, String number) {
        type(main, R.id.addBillingCardNumberEditText, number);
        type(main, R.id.addBillingCardCvcEditText, "123");
        type(main, R.id.addBillingCardNameEditText, "Robin Fields");
        type(main, R.id.addBillingCardPostalCodeEditText, "58638");
        ((Spinner) view(main, R.id.addBillingCardExpirationYearSpinner)).setSelection(2);
        click(main, R.id.addBillingCardSaveButton);
        waitFor(() -> topFragment() instanceof FundingProfileFragment);
    }

    /** Waits for the dialog showing this message. */
    static AlertDialog dialog(String message) {
        // A one-element array lets the lambda hand the dialog out, since it cannot assign a local.
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
                // The shown dialogs can include ones already dismissed, so only one still showing
                // counts. String.valueOf turns the CharSequence message, or null, into a string
                // that equals can compare.
                if (dialog.isShowing() && dialog instanceof AlertDialog
                        && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                    found[0] = (AlertDialog) dialog;
                    return true;
                }
            }
            return false;
        });
        // Holds whatever the last check found, and stays null only if waitFor returns without a
        // match.
        return found[0];
    }

    /** Waits until the new account is signed in: the profile menu greets it. */
    static void waitForProfileMenu() {
        // Tab 3's top entry is compared by class name.
        waitFor(() -> ProfileMenuFragment.class.getName().equals(MainActivity.getFragmentTabManager().peekOnTab(3)));
        // "Robin" is the first name fillFirstHalf types.
        waitFor(() -> TestApp.screenTexts().contains("Logged in as Robin"));
    }

    /** The account the back office keeps for this email address. */
    static BackOfficeState.Account account(String email) {
        for (BackOfficeState.Account account : backOffice.getState().accounts) {
            // The match ignores case. The result is null when no account has the address, and
            // callers read it without checking.
            if (account.email.equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }
}
