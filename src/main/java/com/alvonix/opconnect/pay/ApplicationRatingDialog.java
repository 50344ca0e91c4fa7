/*
 * Shows the app-rating prompt: a non-cancelable dialog asking whether the user enjoys the branded
 * app, with a not-now option and a rate option that opens the store listing. The class extends
 * AlertDialog, but it shows a separate dialog built from its context and uses its own instance
 * only for the context and layout inflater. Either button closes the prompt through submitted,
 * which records the display and tells the rating subscription manager the popup has ended.
 */
package com.alvonix.opconnect.pay;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.alvonix.manager.RatingSubscriptionManager;
import com.alvonix.model.ApplicationRatingModel;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;

public class ApplicationRatingDialog extends AlertDialog {

    /**
     * Notified in submitted once either button closes the prompt.
     */
    private final ApplicationRatingModel _model = new ApplicationRatingModel ();

    public ApplicationRatingDialog (@NonNull Context context) {
        super (context);
    }

    @MainThread
    public void displayPopup (final Fragment fragment) {
        final Resources resources = super.getContext ().getResources ();
        final Context context = super.getContext ();
        final BrandedApplication app = new BrandedApplication (OpConnectApplication.applicationType);
        final String enjoyingYourExperience = resources.getString (R.string.enjoyingLabel) + " " + app.getApplicationName () + "?";

        fragment.requireActivity ().runOnUiThread (() -> {
            if (!fragment.requireActivity ().isFinishing ()) /* no errors if activity is no longer in foreground and is shutting down/going away */ {
                final View view = getLayoutInflater ().inflate (R.layout.rate_application_dialog, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder (context);
                builder.setView (view);
                // Not cancelable, so back presses and outside taps leave it open; only the two
                // buttons close it, both through submitted.
                builder.setCancelable (false);
                final AlertDialog dialog = builder.show ();

                //set logo next to enjoying your experience
                ImageView applicationLogo = view.findViewById (R.id.rateApplicationLogo);
                applicationLogo.setImageResource (app.getLogoImage ());
                TextView enjoying = view.findViewById (R.id.rateApplicationEnjoyLabel);
                enjoying.setText (enjoyingYourExperience);
                // From here down is for the two buttons found in dialog box
                TextView notNow = view.findViewById (R.id.rateChargeSessionNotNow);
                notNow.setTextColor (Color.BLUE);
                notNow.setOnClickListener (v ->
                    submitted (dialog)
                );
                final TextView doNow = view.findViewById (R.id.rateApplicationSubmitRate);
                doNow.setClickable (true);
                doNow.setOnClickListener (v -> {
                    /* preventing user from having multiple taps and stacking the market app */
                    doNow.setClickable (false);
                    // The store URI is built from the brand's company id.
                    final Uri uri = Uri.parse ("market://details?id=" + app.getCompanyURI ());
                    final Intent intent = new Intent (Intent.ACTION_VIEW, uri);
                    try {
                        context.startActivity (intent);
                    }
                    catch (ActivityNotFoundException anfe) {
                        // When no app can handle the URI, a toast explains and the prompt is still
                        // closed below.
                        Toast.makeText (context, resources.getString (R.string.unableToFindApplicationSentence), Toast.LENGTH_LONG).show ();
                    }

                    submitted (dialog);
                });
            }
        });
    }


    /**
     * Dismisses the dialog, records the display in the model, and tells a new
     * RatingSubscriptionManager that the popup has ended, the same call raiseTrigger makes when no
     * activity is present.
     */
    private void submitted (AlertDialog dialog) {
        dialog.dismiss ();
        _model.applicationRatingPopupDisplayed ();
        new RatingSubscriptionManager ().popupIsTerminated ();
    }
}
