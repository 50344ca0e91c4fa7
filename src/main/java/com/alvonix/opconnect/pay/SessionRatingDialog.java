/*
 * Shows a modal prompt that asks the user to rate a finished charging session, then sends the
 * rating to the server. displayPopup posts a Runnable to the host activity's UI thread. The
 * Runnable's fields build the title, the station reference and the problem list from the brand and
 * the SessionRatingModel. run inflates the layout into a separate AlertDialog made with a Builder.
 * A rating of 3 or less reveals a problem spinner, whose last entry also reveals a free-text
 * field. "Not now" and every submit outcome end the same way: the dialog is dismissed, the model
 * marks the popup as displayed, and a new RatingSubscriptionManager is told the popup is over.
 */
package com.alvonix.opconnect.pay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.syrorex.ocpp.OcppDateTime;
import com.alvonix.api.OpconnectApi;
import com.alvonix.api.request.SessionRating;
import com.alvonix.api.response.SessionRatingResponse;
import com.alvonix.manager.RatingSubscriptionManager;
import com.alvonix.manager.UserAccountService;
import com.alvonix.model.SessionRatingModel;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SessionRatingDialog extends AlertDialog
{
	/**
	 * Kept as a field so its click listener can disable it after the first tap.
	 */
	private TextView _submitRate;
	private final SessionRatingModel _model = new SessionRatingModel();
	private final BrandedApplication _brand = new BrandedApplication(OpConnectApplication.applicationType);
	
	public SessionRatingDialog(Context context)
	{
		super(context);
	}
	
	public void displayPopup(Fragment hostFragment)
	{
		final Resources myResources = super.getContext().getResources();
		final Context myContext = super.getContext();
		
		hostFragment.requireActivity().runOnUiThread(new Runnable()
		{
			// These fields are initialised when the Runnable is created inside displayPopup, on
			// the caller's thread, so the station name is read from the model at that moment.
			final String[] PROBLEMS =
			{
				myResources.getString(R.string.problemWithScreenPhrase),
				myResources.getString(R.string.didntChargeEvPhrase),
				myResources.getString(R.string.cardReaderPaymentIssuePhrase),
				myResources.getString(R.string.connectorCablePhrase),
				myResources.getString(R.string.somethingElsePhrase)
			};
			final String TITLE = myResources.getString(R.string.enjoyChargingWithPhrase) + " " + _brand.getApplicationName() + "?";
			// Not final, because run appends the location and the start time to it.
			String STATION_REF = myResources.getString(R.string.tapAStarToRateSentence) + " " + _model.getStationName();
			// Gives the month abbreviation, a two-digit day, 12-hour time and an AM/PM marker;
			// Locale.US fixes the names to English.
			private final DateFormat DISPLAY_DATE_FORMAT = new SimpleDateFormat("MMM dd hh:mm a", Locale.US);
			
			@Override
			public void run()
			{
				// requireActivity throws if the fragment has been detached by the time this runs,
				// and a finishing activity gets no dialog.
				if ( !hostFragment.requireActivity().isFinishing() )
				{
					// getLayoutInflater here belongs to the outer dialog, but the inflated view
					// goes into a new AlertDialog, not into this SessionRatingDialog.
					View rateChargeSession = getLayoutInflater().inflate(R.layout.rate_charging_session_dialog, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
					builder.setView(rateChargeSession);
					// Back presses and outside taps cannot close it, so "Not now" and submit are
					// the only ways out.
					builder.setCancelable(false);
					// show() creates, displays and returns the dialog; the listeners below close
					// this returned instance.
					AlertDialog alertDialog = builder.show();
					
					final ImageView logo = rateChargeSession.findViewById(R.id.rateChargeSessionLogo);
					logo.setImageResource(_brand.getLogoImage());
					
					final TextView title = rateChargeSession.findViewById(R.id.rateChargeSessionEnjoyLabel);
					title.setText(TITLE);
					
					// Station and location
					final TextView tapLabel = rateChargeSession.findViewById(R.id.rateChargeSessionTapLabel);
					final String locationName = _model.getLocationName();
					if ( !locationName.isEmpty() )
					{
						STATION_REF = STATION_REF + " " + myResources.getString(R.string.atLocationPhrase) + " " + locationName;
					}
					// OcppDateTime.valueOf turns the start time into the millisecond value that
					// Date(long) takes.
					final Date startTime = new Date(OcppDateTime.valueOf(_model.getStartTime()));
					STATION_REF = STATION_REF + " " + myResources.getString(R.string.onLabel) + " " + DISPLAY_DATE_FORMAT.format(startTime);
					tapLabel.setText(STATION_REF);
					
					// Please rate us again
					final TextView pleaseRateUsLabel = rateChargeSession.findViewById(R.id.rateChargeSessionPleaseRateUsTextView);
					pleaseRateUsLabel.setTextColor(Color.BLACK);
					pleaseRateUsLabel.setVisibility(View.GONE);
					
					// Enter things into this EditText if "something else" is selected on the drop down.
					final EditText somethingElse = rateChargeSession.findViewById(R.id.rateChargeSessionSomethingElseEditText);
					somethingElse.setTextColor(Color.BLACK);
					// A single space, so choosing "something else" and typing nothing sends " " as
					// the comment.
					somethingElse.setText(" ");
					somethingElse.setVisibility(View.GONE);
					
					// Let us know what happened when you rate us 3 or less
					final Spinner problemSpinner = rateChargeSession.findViewById(R.id.rateChargeSessionBadRatingDropdownSpinner);
					problemSpinner.setPrompt(myResources.getString(R.string.pleaseLetUsKnowSentence));
					problemSpinner.setBackgroundColor(Color.LTGRAY);
					problemSpinner.setVisibility(View.GONE);
					problemSpinner.setActivated(false);
					
					ArrayAdapter<String> adapter = new ArrayAdapter<>(myContext, android.R.layout.simple_spinner_dropdown_item, PROBLEMS);
					problemSpinner.setAdapter(adapter);
					problemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
						{
							// position == 4 ==> "something else" which will require an edit text field.
							if ( position == PROBLEMS.length - 1 )
							{
								// With five problems the last index is 4. Only that choice shows
								// the text field; any other choice hides it and the keyboard.
								somethingElse.setVisibility(View.VISIBLE);
							}
							else
							{
								somethingElse.setVisibility(View.GONE);
								
								// Hide keyboard too
								MainActivity.getFragmentTabManager().hideKeyboard();
							}
						}
						
						@Override
						public void onNothingSelected(AdapterView<?> parent)
						{
						
						}
					});
					
					final RatingBar ratingBar = rateChargeSession.findViewById(R.id.rateChargeSessionRatingBar);
					// Max 5, starting at 4 and moving in whole stars, so the problem spinner
					// starts hidden and the int cast at submit loses nothing.
					ratingBar.setMax(5);
					ratingBar.setRating(4);
					ratingBar.setStepSize(1);
					LayerDrawable stars = (LayerDrawable)ratingBar.getProgressDrawable();
					// Tints the third layer (index 2) of the rating bar's layered progress
					// drawable with the brand highlight colour.
					stars.getDrawable(2).setColorFilter(_brand.getHighlightColor(), PorterDuff.Mode.SRC_ATOP);
					// The submit handler reads the spinner's activated state, not its visibility.
					// Raising the rating above 3 clears that state and resets the selection to the
					// first problem.
					ratingBar.setOnRatingBarChangeListener((myRatingBar, rating, fromUser) ->
					{
						// Show reason for lower rates in Spinner
						if ( rating <= 3 )
						{
							pleaseRateUsLabel.setVisibility(View.VISIBLE);
							problemSpinner.setVisibility(View.VISIBLE);
							problemSpinner.setActivated(true);
						}
						else if ( rating > 3 )
						{
							pleaseRateUsLabel.setVisibility(View.GONE);
							problemSpinner.setVisibility(View.GONE);
							problemSpinner.setActivated(false);
							problemSpinner.setSelection(0);
						}
					});
					
					TextView notNowLabel = rateChargeSession.findViewById(R.id.rateChargeSessionNotNow);
					notNowLabel.setTextColor(Color.BLUE);
					notNowLabel.setOnClickListener(view ->
					{
						// Closes without sending anything, but still marks the popup as displayed
						// and notifies the subscription manager.
						alertDialog.dismiss();
						_model.sessionRatingPopupDisplayed();
						new RatingSubscriptionManager().popupIsTerminated();
					});
					
					_submitRate = rateChargeSession.findViewById(R.id.rateChargeSessionSubmitRate);
					_submitRate.setClickable(true);
					_submitRate.setOnClickListener(view ->
					{
						// Disabled on the first tap so repeated taps cannot send the rating twice.
						_submitRate.setClickable(false);
						
						int rating = (int) ratingBar.getRating();
						// Problem 0 is sent both when no problem was asked for and when the first
						// problem was chosen.
						int problem = 0;
						String comment = "";
						
						if ( problemSpinner.isActivated() )
						{
							problem = problemSpinner.getSelectedItemPosition();
							
							// Comment is only possible if the problem is "something else"
							if ( problem == PROBLEMS.length - 1 )
							{
								comment = somethingElse.getText().toString();
							}
						}
						
						submitSessionRate(rating, problem, comment, alertDialog);
					});
				}
			}
			
			// Used by every submit outcome to dismiss the dialog, mark the popup as displayed on
			// the model and tell RatingSubscriptionManager the popup is over.
			private void submitted(AlertDialog dialog)
			{
				dialog.dismiss();
				_model.sessionRatingPopupDisplayed();
				
				RatingSubscriptionManager subscriber = new RatingSubscriptionManager();
				subscriber.popupIsTerminated();
			}
			
			private void submitSessionRate(int rating, int problem, String comment, AlertDialog alertDialog)
			{
				UserAccountService service = new UserAccountService();
				String accessToken = service.getUserAuthorization();
				
				int transactionId = _model.getTransactionId();
				int tokenAuthId = _model.getTokenAuthId();
				
				SessionRating request;
				
				// A transaction id other than -1 takes priority, then a positive token auth id.
				// The two SessionRating constructors take their arguments in different orders.
				// With neither id, nothing is sent and the dialog just closes.
				if ( transactionId != -1 )
				{
					request = new SessionRating(rating, transactionId, problem, comment);
				}
				else if ( tokenAuthId > 0 )
				{
					request = new SessionRating(rating, problem, comment, tokenAuthId);
				}
				else
				{
					submitted(alertDialog);
					return;
				}
				
				// Both callbacks only close the dialog, whatever the reply's status and also after
				// a network failure.
				OpconnectApi.getOpconnectClient().SessionRating(accessToken, request).enqueue(new Callback<SessionRatingResponse>()
				{
					@Override
					public void onResponse(Call<SessionRatingResponse> call, Response<SessionRatingResponse> response)
					{
						submitted(alertDialog);
					}
					
					@Override
					public void onFailure(Call<SessionRatingResponse> call, Throwable t)
					{
						submitted(alertDialog);
					}
				});
			}
		});
	}
}
