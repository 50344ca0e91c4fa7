/*
 * Serializable payment card record with public fields and bean-style accessors.
 * getSecureCardNumber masks the number for display, and setCard copies every field from another
 * card. The size constants are length limits for card fields and are not used within this class.
 */
package com.alvonix.api.data;

import java.io.Serializable;

public class BillingCard implements Serializable {

    public static final int MIN_CARD_NAME_SIZE       = 3;
    public static final int MAX_CARD_NUMBER_SIZE     = 16;
    public static final int MIN_CARD_NUMBER_SIZE     = 12;
    public static final int MAX_CVC_SIZE             = 4;
    public static final int MIN_CVC_SIZE             = 3;
    public static final int MAX_EXPIRATION_DATE_SIZE = 7;
    public static final int MIN_EXPIRATION_DATE_SIZE = 4;

	/**
	 * ID, Title and URI identify the card record; the remaining fields hold the card details.
	 */
	public int    ID;
	public String Title;
	public String URI;

	public String CardName;
	public String CardNumber;
	public String CardSecVal;
	public String ExpirationDate;

	public boolean IsPrimaryForAds;
	public boolean IsPrimaryForCharging;

	/**
	 * Starts non-null; setBillingAddress recreates it if it has since been set to null.
	 */
	public BillingAddress BillingAddress = new BillingAddress();

	/**
	 * With asInput true it returns CardNumber unchanged. Otherwise every character but the last
	 * four becomes an asterisk, so 1234567890123456 becomes twelve asterisks followed by 3456.
	 */
	private String getCardNumber(boolean asInput) {
		String retVal = "";
		int len = 0;
		int begin = 0;
        if (asInput) {
           retVal = CardNumber;
        } else {
            if (!CardNumber.isEmpty()) {
                len = CardNumber.length() - 4;
            }
            // Numbers of four characters or fewer get no asterisks and come back whole, and an
            // empty number gives an empty result.
            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    retVal = retVal + "*";
                }
                begin = len;
            }

            retVal += CardNumber.substring(begin);
        }

		return retVal;
	}

	public String getSecureCardNumber() {
		return getCardNumber(false);
	}

	public String getCardName() {
		return CardName;
	}

	@SuppressWarnings("unused")
	public void setCardName(String cardName) {
		this.CardName = cardName;
	}

	@SuppressWarnings("unused")
    public String getCardNumber() {
		return CardNumber;
	}

	@SuppressWarnings("unused")
	public void setCardNumber(String cardNumber) {
		this.CardNumber = cardNumber;
	}

	@SuppressWarnings("unused")
    public String getCardSecVal() {
		return CardSecVal;
	}

	@SuppressWarnings("unused")
	public void setCardSecVal(String cardSecVal) {
		this.CardSecVal = cardSecVal;
	}

	public String getExpirationDate() {
		return ExpirationDate;
	}

	@SuppressWarnings("unused")
	public void setExpirationDate(String expirationDate) {
		this.ExpirationDate = expirationDate;
	}

	public int getID() {
		return ID;
	}

	@SuppressWarnings("unused")
	public void setID(int ID) {
		this.ID = ID;
	}

	public boolean isPrimaryForAds() {
		return IsPrimaryForAds;
	}

	@SuppressWarnings("unused")
	public void setPrimaryForAds(boolean isPrimaryForAds) {
		this.IsPrimaryForAds = isPrimaryForAds;
	}

	public boolean isPrimaryForCharging() {
		return IsPrimaryForCharging;
	}

	@SuppressWarnings("unused")
    public void setPrimaryForCharging(boolean isPrimaryForCharging) {
		this.IsPrimaryForCharging = isPrimaryForCharging;
	}

	public String getTitle() {
		return Title;
	}

	@SuppressWarnings("unused")
	public void setTitle(String title) {
		this.Title = title;
	}

	public String getURI() {
		return URI;
	}

	@SuppressWarnings("unused")
	public void setURI(String uri) {
		this.URI = uri;
	}

	public void setBillingAddress(String address1, String address2, String city, String countryCode,
                                  String state, String zip)
	{
		if (BillingAddress == null) {
			BillingAddress = new BillingAddress();
		}
		BillingAddress.Address1    = address1;
		BillingAddress.Address2    = address2;
		BillingAddress.City        = city;
		BillingAddress.CountryCode = countryCode;
		BillingAddress.State       = state;
		BillingAddress.Zip         = zip;
	}

	/**
	 * Copies field by field from clone. The address is taken by reference, so both cards then
	 * share one BillingAddress object and an edit through either shows in both; when clone has no
	 * address this card keeps its own.
	 */
	public void setCard(BillingCard clone) {
		if (clone.BillingAddress != null) {
			BillingAddress = clone.BillingAddress;
		}

		this.ID                   = clone.ID;
		this.Title                = clone.Title;
		this.URI                  = clone.URI;

		this.CardName             = clone.CardName;
		this.CardNumber           = clone.CardNumber;
		this.CardSecVal           = clone.CardSecVal;
		this.ExpirationDate       = clone.ExpirationDate;

		this.IsPrimaryForAds      = clone.IsPrimaryForAds;
		this.IsPrimaryForCharging = clone.IsPrimaryForCharging;
	}
}
