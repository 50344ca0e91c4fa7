/*
 * Reads one billing transaction from an Android JsonReader and can write it back as JSON text
 * through toString. The record holds an id/title/URI item, the amount billed, a recurring flag,
 * payment card and user items, a date and record text. The constructor first fills every field
 * with defaults, then reads the object key by key. Equality is by id only, and the hash comes from
 * the serialized text.
 */
package com.alvonix.api.data;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.alvonix.opconnect.OpConnectApplication;

import java.io.IOException;

public class BillingHistory {

    /**
     * Prefix for log tags.
     */
    private static final String _CLASS = "BillingHistory";
    private static final String EMPTY_STRING = "";

    private static final String BILLED_STR = "AmountBilled";
    private static final String RECURRING_STR = "IsRecurring";
    private static final String PAYMENT_STR = "PaymentCard";
    private static final String USER_STR = "User";
    private static final String BILL_DATE_STR = "TransactionDate";
    private static final String RECORD_STR = "TransactionRecord";


    private JsonItem _item;
    private float _amountBilled;
    private boolean _recurring;
    private JsonItem _paymentCard;
    private JsonItem _user;
    private JsonDate _transactionDate;
    private String _transactionRecord;


    /**
     * Sets non-null defaults so getters and toString work when keys are missing or reading stops
     * early; _recurring keeps Java's default of false.
     */
    private void initialize() {
        _item = new JsonItem();
        setAmountBilled(0);
        _paymentCard = new JsonItem();
        _user = new JsonItem();
        _transactionDate = new JsonDate();
        setTransactionRecord(EMPTY_STRING);
    }

    public BillingHistory(JsonReader reader) {
        initialize();
        try {
            String str;
            reader.beginObject();
            while (reader.hasNext()) {
                str = reader.nextName();

                // Key names match case-insensitively, and each key is accepted only when the next
                // token has the expected type. A key with any other type, such as ID given as a
                // string, goes to the skip branch and keeps its default.
                if (str.equalsIgnoreCase("ID") && reader.peek() == JsonToken.NUMBER) {
                    _item.setId(reader.nextInt());

                } else if (str.equalsIgnoreCase("Title") &&
                        reader.peek() == JsonToken.STRING) {
                    _item.setTitle(reader.nextString());

                } else if (str.equalsIgnoreCase("URI") && reader.peek() == JsonToken.STRING) {
                    _item.setUri(reader.nextString());

                } else if (str.equalsIgnoreCase(BILLED_STR) && reader.peek() == JsonToken.NUMBER) {
                    setAmountBilled((float) reader.nextDouble());

                } else if (str.equalsIgnoreCase(RECURRING_STR) && reader.peek() == JsonToken.BOOLEAN) {
                    setIsRecurring(reader.nextBoolean());

                } else if (str.equalsIgnoreCase(PAYMENT_STR) &&
                        reader.peek() == JsonToken.BEGIN_OBJECT) {
                    // Nested objects are read by JsonItem's own reader constructor, which advances
                    // this reader past them.
                    _paymentCard = new JsonItem(reader);

                } else if (str.equalsIgnoreCase(USER_STR) && reader.peek() == JsonToken.BEGIN_OBJECT) {
                    _user = new JsonItem(reader);

                } else if (str.equalsIgnoreCase(BILL_DATE_STR) && reader.peek() == JsonToken.STRING) {
                    _transactionDate = new JsonDate(reader.nextString());

                } else if (str.equalsIgnoreCase(RECORD_STR) && reader.peek() == JsonToken.STRING) {
                    setTransactionRecord(reader.nextString());

                } else {    // Skip unknown JSON field
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IllegalStateException ise) {
            if (!OpConnectApplication.isRelease) {
                Log.v(_CLASS + ".ctor()", "Unable to retrieve web page. URL may be invalid. " + ise.toString());
            }
        } catch (IOException ioe) {
            if (!OpConnectApplication.isRelease) {
                Log.v(_CLASS + ".ctor()", "Unable to retrieve web page. URL may be invalid. " + ioe.toString());
            }
        }
    }

    protected int getId() {
        return _item.getId();
    }

    protected String getTitle() {
        return _item.getTitle();
    }

    public String getUri() { return _item.getUri(); }

    protected float getAmount() {
        return _amountBilled;
    }

    /**
     * Formats with the default locale, e.g. 12.5 becomes $12.50 where the decimal separator is a
     * dot.
     */
    public String getAmountBilled() { return String.format("$%.2f", _amountBilled); }

    protected boolean isRecurring() {
        return _recurring;
    }

    public String getIsReccuring() { return _recurring ? "Yes" : "No"; }

    public String getPaymentCard() {
        return _paymentCard.getTitle();
    }

    protected String getUser() { return _user.getTitle(); }

    public String getTransactionDate() { return _transactionDate.getDateString(); }

    public String getTransactionRecord() {
        return _transactionRecord;
    }

    /**
     * The private setters trim their input, so a null argument throws NullPointerException.
     */
    private void setTitle(String title) {
        _item.setTitle(title.trim());
    }

    private void setUri(String Uri) {
        _item.setUri(Uri.trim());
    }

    private void setAmountBilled(float amtBilled) { _amountBilled = amtBilled; }

    private void setIsRecurring(boolean recurring) { _recurring = recurring; }

    private void setTransactionRecord(String record) { _transactionRecord = record.trim(); }

    /**
     * Two histories are equal when they have the same class and the same id, whatever their other
     * fields hold.
     */
    @Override
    public boolean equals(Object object) {
        boolean sameMember = false;
        BillingHistory history;  // The response to compare

        if (object == null) {
            return false;
        }

        if (this == object) {
            return true;
        }

        if (object.getClass() != getClass()) {
            return false;
        }

        history = (BillingHistory) object;
        if (getId() == history.getId()) {
            sameMember = true;
        }

        return sameMember;
    }

    /**
     * Writes fields in a fixed order as JSON text. Title, URI and record are placed between quotes
     * as they stand, the nested items and the date use their own toString, and a null item is
     * written as null.
     */
    @Override
    public String toString() {
        String str = "{";
        // Write the ID
        str += "\"ID\":";
        str += String.valueOf(getId());
        // Write the Title
        str += ",\"Title\":\"";
        str += getTitle() + "\"";
        // Write the URI
        str += ",\"URI\":\"";
        str += getUri() + "\"";
        // Write the Amount Billed
        str += ",\"" + BILLED_STR + "\":";
        str += String.valueOf(getAmount());
        // Write the Recurring flag
        str += ",\"" + RECURRING_STR + "\":";
        str += String.valueOf(isRecurring());
        // Write the Payment Card
        str += ",\"" + PAYMENT_STR + "\":";
        str = (_paymentCard == null) ? str + "null" : str + _paymentCard.toString();
        // Write the User
        str += ",\"" + USER_STR + "\":";
        str = (_user == null) ? str + "null" : str + _user.toString();
        // Write the Transaction Date
        str += ",\"" + BILL_DATE_STR + "\":";
        str += _transactionDate.toString();
        // Write the Transaction Record
        str += ",\"" + RECORD_STR + "\":\"";
        str += getTransactionRecord() + "\"";
        // Finished!
        str += "}";
        return str;
    }

    /**
     * The hash is taken from the full toString text.
     */
    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
