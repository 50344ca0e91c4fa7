/*
 * Holds the current rate summary and throttling details, and builds display text from the rate
 * plan plus an optional throttling note.
 */
package com.alvonix.api.response;

import androidx.fragment.app.Fragment;

import com.ambuenergy.R;

public class SessionPropsResponse {
    public RateSummary currentRateSummary;
    public boolean isThrottable;
    public float throttableLikelihood;

    public String getRatePlanDisplay(Fragment frag) {
        String display = "";
        // With no rate summary the text starts empty; with no throttling either, an empty string
        // is returned.
        if (currentRateSummary != null) {
            display += currentRateSummary.getRatePlanDisplay(frag);
        }
        if (isThrottable) {
            display += "\n" + frag.getString(R.string.noteColonLabel) + " " + frag.getString(R.string.yourChargingLimitedSentence);
        }
        return display;
    }
}
