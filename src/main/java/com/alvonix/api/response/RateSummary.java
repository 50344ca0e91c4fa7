/*
 * Describes a station's pricing and turns it into a localized text for display. getRatePlanDisplay
 * picks either a time-of-day rate or a tiered time-span rate, each with an optional second rate
 * joined by a plus label. It then adds a closing period, an optional tax line and optional idle
 * and maximum-parking fee notes. Unit words come from getUnitDisplay, and unitIsNotSession helps
 * decide whether a tier's duration phrase is shown. All text comes from the fragment's string
 * resources and the branded application's currency formatting, so the fragment passed in must be
 * able to resolve strings.
 */
package com.alvonix.api.response;

import androidx.fragment.app.Fragment;

import com.ambuenergy.R;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.OpConnectApplication;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class RateSummary {

    public boolean rateByTimeOfDay;
    public boolean rateByTimeSpan;
    public float timeOfDayCost1;
    public float timeOfDayCost2;
    public String rateUnitType1;
    public String rateUnitType2;
    /**
     * Tier lists for the first and second rate; each tier is an hour length and a cost, read in
     * list order.
     */
    public List<TimeSpanTier> timeSpanTiers1 = new ArrayList<TimeSpanTier>();
    public List<TimeSpanTier> timeSpanTiers2 = new ArrayList<TimeSpanTier>();
    public boolean idleParkingFeeSet;
    /**
     * Idle and maximum-parking values are shown only when their matching Set flag is true.
     */
    public int idleGracePeriodMins;
    public float idleFeePerMin;
    public boolean maxParkingLimitSet;
    public int maxParkingHourLimit;
    public float maxParkingFeePerMin;
    /**
     * A plain percent number, so 7 means 7%; it is divided by 100 before percent formatting.
     */
    public float taxPercentageRate;

    private static final String SESSION = "Session";
    private static final String HOUR = "Hour";
    private static final String MINUTE = "Minute";
    private static final String SPACE = " ";
    private static final String NEWLINE = "\n";

    /**
     * Falls back to the kWh label when the unit is null, empty, or not session, hour or minute,
     * compared without regard to case.
     */
    private String getUnitDisplay(Fragment frag, String unit) {
        String unitValue = frag.getString(R.string.kWhLabel);
        if (unit != null && unit.isEmpty() == false) {
            if (unit.equalsIgnoreCase(SESSION))
                unitValue = frag.getString(R.string.sessionLabel);
            else if (unit.equalsIgnoreCase(HOUR))
                unitValue = frag.getString(R.string.hourLabel);
            else if (unit.equalsIgnoreCase(MINUTE))
                unitValue = frag.getString(R.string.minuteLabel);
        }
        return unitValue;
    }

    /**
     * A null unit counts as a session here, so it never forces a duration phrase.
     */
    private boolean unitIsNotSession(String unit) {
        return unit != null && (unit.equalsIgnoreCase(SESSION) == false);
    }

    public String getRatePlanDisplay(Fragment frag) {
        String display = "";

        BrandedApplication brandedApplication = new BrandedApplication(OpConnectApplication.applicationType);

        String perLabel = SPACE + frag.getString(R.string.perLabel) + SPACE;
        String plusLabel = SPACE + frag.getString(R.string.plusLabel) + SPACE;
        String forLabel = SPACE + frag.getString(R.string.forLabel) + SPACE;
        String hoursLabel = SPACE + frag.getString(R.string.hoursAndPhrase) + SPACE;
        String afterwardsLabel = SPACE + frag.getString(R.string.afterwardsLabel);

        String defaultUnitDisplay = getUnitDisplay(frag, rateUnitType1);

        // Time-of-day mode shows the first price per the first unit and, when a second unit type
        // exists, a plus label and the second price; the tier lists are ignored.
        if ( rateByTimeOfDay ) {
            display += brandedApplication.getCurrencyDisplay(timeOfDayCost1) + perLabel + defaultUnitDisplay;
            if (rateUnitType2 != null)
                display += plusLabel + brandedApplication.getCurrencyDisplay(timeOfDayCost2) + perLabel + getUnitDisplay(frag, rateUnitType2);
        }
        else if ( rateByTimeSpan ) {
            if (timeSpanTiers1 != null) {
                int tier = 0;
                String hourValue = "";
                String tierWord = "";
                // each tier's duration phrase is written before the next tier's price
                for (TimeSpanTier t: timeSpanTiers1) {
                    // Example with kWh tiers of 2 hours at 1.00 and 3 hours at 2.00: the first
                    // pass writes the first price and sets the first-tier phrase; the second pass
                    // puts that phrase before the second price and sets a next-tier phrase. After
                    // the loop only the afterwards label is added, so the last tier's own length
                    // is never written.
                    display += hourValue + brandedApplication.getCurrencyDisplay(t.cost) + perLabel + defaultUnitDisplay;

                    if (tier == 0)
                        tierWord = frag.getString(R.string.firstLabel);
                    else if (tier == 1)
                        tierWord =  frag.getString(R.string.nextLabel);
                    else if (tier > 1)
                        tierWord = frag.getString(R.string.subsequentLabel);

                    // Session-priced tiers of 24 hours or more get no duration phrase, which also
                    // keeps the afterwards label off when the last tier is one of them.
                    if (unitIsNotSession(rateUnitType1) || t.hourLength < 24) {
                        hourValue = forLabel + tierWord + SPACE + t.hourLength + hoursLabel;
                    }
                    else {
                        hourValue = "";
                    }

                    tier++;
                }
                if (tier > 1 && hourValue.isEmpty() == false) {
                    display += afterwardsLabel;
                }
            }

            if (rateUnitType2 != null && timeSpanTiers2 != null) {
                display += plusLabel;
                int tier = 0;
                String hourValue = "";
                String firstPhrase = "";
                for (TimeSpanTier t: timeSpanTiers2) {
                    // A free opening tier is not priced; it becomes an after-the-first phrase
                    // attached to the next price, and that tier's duration phrase is skipped. It
                    // still counts as a tier, so later tiers take the next or subsequent word.
                    if (t.cost == 0 && tier == 0) {
                        firstPhrase = SPACE + frag.getString(R.string.afterTheFirstPhrase) + SPACE + t.hourLength + SPACE + frag.getString(R.string.hoursLabel);
                        tier++;
                        continue;
                    }

                    display += hourValue + brandedApplication.getCurrencyDisplay(t.cost) + perLabel + getUnitDisplay(frag, rateUnitType2);
                    if (firstPhrase != null && firstPhrase.isEmpty() == false) {
                        display += firstPhrase;
                        firstPhrase = "";
                        hourValue = "";
                    }
                    else if (unitIsNotSession(rateUnitType2) == false &&
                             t.hourLength >= 24) {
                        hourValue = "";
                    }
                    else {
                        String hourWord = "";
                        if (tier == 0)
                            hourWord = frag.getString(R.string.firstLabel);
                        else if (tier == 1)
                            hourWord = frag.getString(R.string.nextLabel);
                        else if (tier > 1)
                            hourWord = frag.getString(R.string.subsequentLabel);

                        hourValue = forLabel + hourWord + SPACE + t.hourLength + hoursLabel;
                    }

                    tier++;
                }

                if (tier > 1 && hourValue.isEmpty() == false) {
                    display += afterwardsLabel;
                }
            }
        }

        // The period is always added, so with neither rate mode set the text is just a period.
        display += ".";

        if (taxPercentageRate > 0) {
            // The percent formatter follows the device locale, so a rate of 7 becomes 0.07 and is
            // shown as a percentage.
            NumberFormat formatter = NumberFormat.getPercentInstance();
            display += NEWLINE + frag.getString(R.string.taxBefore) + SPACE + formatter.format(taxPercentageRate/100) + SPACE + frag.getString(R.string.taxAfter);
        }

        // Each fee note starts on its own line with the note label.
        String note = NEWLINE + frag.getString(R.string.noteColonLabel) + SPACE;

        if (idleParkingFeeSet) {
            String feeValue = brandedApplication.getCurrencyDisplay(idleFeePerMin) + SPACE + frag.getString(R.string.perMinuteAssessPhrase);
            display += note + idleGracePeriodMins + SPACE + frag.getString(R.string.minutesNotifiedFeeSentence) + SPACE + feeValue;
        }

        if (maxParkingLimitSet) {
            String feeValue = brandedApplication.getCurrencyDisplay(maxParkingFeePerMin) + SPACE + frag.getString(R.string.perMinuteAssessPhrase);
            display += note + frag.getString(R.string.ifChargingOrParkingingPhrase) + SPACE + maxParkingHourLimit + SPACE + frag.getString(R.string.hoursFeePhrase) + SPACE + feeValue;
        }

        return display;
    }
}
