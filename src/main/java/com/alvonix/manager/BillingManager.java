/*
 * Holds billing-card state shared across the app and offers static helpers for card entry. The
 * first BillingManager constructed becomes the shared instance, and every getter and setter on any
 * later instance routes through getInstance to that first object's fields, so a value set through
 * one instance is seen through all. The static helpers check a card number with the Luhn digit sum
 * and build month and expiry-year choices.
 */
package com.alvonix.manager;

import com.alvonix.api.data.BillingCard;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class BillingManager
{
    private static BillingManager _instance = null;
    private boolean _have_primary;
    private int _numCards;
    private BillingCard _billingCard = null;

    private static final String[] MONTH_STR =
            new String[]{"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};

    private static final int NUM_YEARS = 10;

    public BillingManager() {
        getInstance();
    }

    /**
     * Only the first call across all instances sets the fields and stores this object; later
     * instances keep their own fields unused.
     */
    private synchronized void getInstance()
    {
        if(_instance == null)
        {
            _have_primary = false;
            _numCards = 0;
            _billingCard = null;
            _instance = this;
        }
    }

    public boolean havePrimaryCard() {
        getInstance();
        return _instance._have_primary;
    }

    public void setHave_primary(boolean havePrimary)
    {
        getInstance();
        _instance._have_primary = havePrimary;
    }

    public int howManyCards() {
        getInstance();
        return _instance._numCards;
    }

    public void setNumCards(int numCards)
    {
        getInstance();
        _instance._numCards = numCards;
    }

    public static boolean validateCardNumber(String cardNumber)
    {
        boolean result;

        // Numbers shorter than 12 or longer than 16 characters are rejected before any digit is
        // read.
        if(cardNumber.length() < 12 || cardNumber.length() > 16)
        {
            result = false;
        }
        else
        {
            int nSum = 0;
            boolean isSecond = false;

            // Walks right to left, doubling every second digit starting with the one left of the
            // last; for example 000000000018 gives 8 plus 1 doubled to 2, a sum of 10, so it
            // passes.
            for (int i = cardNumber.length() - 1; i >= 0; i--) {

                try
                {
                    int d = Character.getNumericValue(cardNumber.toCharArray()[i]);

                    if (isSecond)
                        d = d * 2;

                    // values with more than one digit contribute the sum of their digits
                    if (d > 9)
                    {
                        // A doubled digit such as 7 becomes 14, which counts as 1 plus 4, so 5.
                        int digitSum = 0;
                        for (char c : Integer.toString(d).toCharArray())
                            digitSum += Character.getNumericValue(c);
                        d = digitSum;
                    }
                    nSum += d;

                    isSecond = !isSecond;
                }
                catch(Exception e)
                {
                    return false;  // un-parse-able number
                }
            }
            result = ((nSum % 10) == 0);
        }

        return result;
    }

    public BillingCard getDetailBillingCard()
    {
        getInstance();
        return _instance._billingCard;
    }

    public void setDetailBillingCard(BillingCard billingCard)
    {
        getInstance();
        _instance._billingCard = billingCard;
    }

    public static ArrayList<String> getMonthList()
    {
        // Returns a new modifiable list on each call, so callers cannot alter MONTH_STR.
        return new ArrayList<>(Arrays.asList(MONTH_STR));
    }

    public static ArrayList<String> getYearList()
    {
        ArrayList<String> yearList = new ArrayList<>();
        Date _date = new Date();
        SimpleDateFormat dt1 = new SimpleDateFormat("yyyy", Locale.US);
        // The current year, formatted in US locale so the digits parse as an integer, starts a run
        // of NUM_YEARS consecutive years, ten values from this year onward.
        int y = Integer.parseInt(dt1.format(_date.getTime()));

        for (int i = 0; i < NUM_YEARS; i++) {
            yearList.add(String.valueOf(y));
            y++;
        }
        return yearList;
    }
}
