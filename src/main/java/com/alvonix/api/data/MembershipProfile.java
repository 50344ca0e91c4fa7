package com.alvonix.api.data;

/** Class used to hold the user's profile information. */
public class MembershipProfile {

	/**
	 * Minimum field lengths that callers can use for input checks. Nothing in this class enforces
	 * them.
	 */
	public static final int MIN_FIRST_NAME_SIZE = 1;
	public static final int MIN_LAST_NAME_SIZE = 2;
	public static final int MIN_EMAIL_SIZE = 4;
	public static final int MIN_CONTACT_PHONE_SIZE = 10;
	public static final int MIN_ADDRESS1_SIZE = 2;
	public static final int MIN_CITY_SIZE = 2;
	public static final int MIN_STATE_SIZE = 2;
	public static final int MIN_ZIP_CODE_SIZE = 5;
	public static final int MIN_PASSWORD_SIZE = 6;
	/**
	 * A longer password minimum held alongside MIN_PASSWORD_SIZE (10 versus 6). This class does
	 * not pick between them.
	 */
	public static final int SOC2_MIN_PASSWORD_SIZE = 10;

	/**
	 * The fields are public, so direct access bypasses the getters and setters below. The only
	 * declared constructor is the copy constructor, so Java supplies no no-argument one.
	 */
	public int ID;

	public String Title;

	public String URI;

	public String LastName;

	public String MiddleName;

	public String FirstName;

	public String Email;

	public String ContactPhone;

	public String ContactPhoneExt;

	public String ST;

	public String Province;

	public String City;

	public String Zip;

	public String Address2;

	public String Address1;

	public String SMSPhone;

	public String Password;

	public CellProvider CellProvider;

	public String TimeZone;

	public boolean FleetAccount;
	
	public String CountryCode;

	/**
	 * Ctor accepting a MembershipProfile
	 * 
	 * @param profileCopy
	 *            Class to copy
	 */
	public MembershipProfile(MembershipProfile profileCopy) {
		// Copy each of the elements
		this.ID = profileCopy.ID;
		// Every public field is copied by hand. A new field must be added here as well, or copies
		// silently lose it.
		this.Title = profileCopy.Title;
		this.URI = profileCopy.URI;
		this.Address1 = profileCopy.Address1;
		this.Address2 = profileCopy.Address2;
		// The CellProvider reference is shared, not cloned, so changes made through it show in
		// both profiles.
		this.CellProvider = profileCopy.CellProvider;
		this.City = profileCopy.City;
		this.ContactPhone = profileCopy.ContactPhone;
		this.ContactPhoneExt = profileCopy.ContactPhoneExt;
		this.Email = profileCopy.Email;
		this.FirstName = profileCopy.FirstName;
		this.FleetAccount = profileCopy.FleetAccount;
		this.LastName = profileCopy.LastName;
		this.MiddleName = profileCopy.MiddleName;
		this.SMSPhone = profileCopy.SMSPhone;
		this.ST = profileCopy.ST;
		this.Province = profileCopy.Province;
		this.TimeZone = profileCopy.TimeZone;
		this.Zip = profileCopy.Zip;
		this.Password = profileCopy.Password;
		this.CountryCode = profileCopy.CountryCode;
	}
	

	/**
	 * @return the password
	 */
	public String getPassword() {
		return this.Password;
	}

	/**
	 * @param password
	 *            the Password to set
	 */
	public void setPassword(String password) {
		this.Password = password;
	}

	/**
	 * @return the SMSPhone
	 */
	public String getSMSPhone() {
		return this.SMSPhone;
	}

	/**
	 * @param SMSPhone
	 *            the SMSPhone to set
	 */
	public void setSMSPhone(String SMSPhone) {
		this.SMSPhone = SMSPhone;
	}

	/**
	 * @return the ST
	 */
	public String getST() {
		return this.ST;
	}

	/**
	 * @param ST
	 *            the ST to set
	 */
	public void setST(String ST) {
		this.ST = ST;
	}

	/**
	 * @return the TimeZone
	 */
	public String getTimeZone() {
		return this.TimeZone;
	}

	/**
	 * @param TimeZone
	 *            the TimeZone to set
	 */
	public void setTimeZone(String TimeZone) {
		this.TimeZone = TimeZone;
	}

	/**
	 * @return the Title
	 */
	public String getTitle() {
		return this.Title;
	}

	/**
	 * @param Title
	 *            the Title to set
	 */
	public void setTitle(String Title) {
		this.Title = Title;
	}

	/**
	 * @return the URI
	 */
	public String getURI() {
		return this.URI;
	}

	/**
	 * @param URI
	 *            the URI to set
	 */
	public void setURI(String URI) {
		this.URI = URI;
	}

	/**
	 * @return the Zip
	 */
	public String getZip() {
		return this.Zip;
	}

	/**
	 * @param Zip
	 *            the Zip to set
	 */
	public void setZip(String Zip) {
		this.Zip = Zip;
	}

	/**
	 * @return the Address1
	 */
	public String getAddress1() {
		return this.Address1;
	}

	/**
	 * @param Address1
	 *            the Address1 to set
	 */
	public void setAddress1(String Address1) {
		this.Address1 = Address1;
	}

	/**
	 * @return the Address2
	 */
	public String getAddress2() {
		return this.Address2;
	}

	/**
	 * @param Address2
	 *            the Address2 to set
	 */
	public void setAddress2(String Address2) {
		this.Address2 = Address2;
	}

	/**
	 * @return the CellProvider
	 */
	public CellProvider getCellProvider() {
		return this.CellProvider;
	}

	/**
	 * @param CellProvider
	 *            the CellProvider to set
	 */
	public void setCellProvider(CellProvider CellProvider) {
		this.CellProvider = CellProvider;
	}

	/**
	 * @return the City
	 */
	public String getCity() {
		return this.City;
	}

	/**
	 * @param City
	 *            the City to set
	 */
	public void setCity(String City) {
		this.City = City;
	}

	/**
	 * @return the ContactPhone
	 */
	public String getContactPhone() {
		return this.ContactPhone;
	}

	/**
	 * @param ContactPhone
	 *            the ContactPhone to set
	 */
	public void setContactPhone(String ContactPhone) {
		this.ContactPhone = ContactPhone;
	}

	/**
	 * @return the ContactPhoneExt
	 */
	public String getContactPhoneExt() {
		return this.ContactPhoneExt;
	}

	/**
	 * @param ContactPhoneExt
	 *            the ContactPhoneExt to set
	 */
	public void setContactPhoneExt(String ContactPhoneExt) {
		this.ContactPhoneExt = ContactPhoneExt;
	}

	/**
	 * @return the Email
	 */
	public String getEmail() {
		return this.Email;
	}

	/**
	 * @param Email
	 *            the Email to set
	 */
	public void setEmail(String Email) {
		this.Email = Email;
	}

	/**
	 * @return the FirstName
	 */
	public String getFirstName() {
		return this.FirstName;
	}

	/**
	 * @param FirstName
	 *            the FirstName to set
	 */
	public void setFirstName(String FirstName) {
		this.FirstName = FirstName;
	}

	/**
	 * @return the FleetAccount
	 */
	public boolean isFleetAccount() {
		return this.FleetAccount;
	}

	/**
	 * @param FleetAccount
	 *            the FleetAccount to set
	 */
	public void setFleetAccount(boolean FleetAccount) {
		this.FleetAccount = FleetAccount;
	}

	/**
	 * @return the ID
	 */
	public int getID() {
		return this.ID;
	}

	/**
	 * @param ID
	 *            the ID to set
	 */
	public void setID(int ID) {
		this.ID = ID;
	}

	/**
	 * @return the LastName
	 */
	public String getLastName() {
		return this.LastName;
	}

	/**
	 * @param LastName
	 *            the LastName to set
	 */
	public void setLastName(String LastName) {
		this.LastName = LastName;
	}

	/**
	 * @return the MiddleName
	 */
	public String getMiddleName() {
		return this.MiddleName;
	}

	/**
	 * @param MiddleName
	 *            the MiddleName to set
	 */
	public void setMiddleName(String MiddleName) {
		this.MiddleName = MiddleName;
	}	
	
	
	/**
	 * @return the countryCode
	 */
	public String getCountryCode() {
		return this.CountryCode;
	}


	/**
	 * @param countryCode
	 *            the CountryCode to set
	 */
	public void setCountryCode(String countryCode) {
		this.CountryCode = countryCode;
	}


	/**
	 * @return the Province
	 */
	public String getProvince() {
		return this.Province;
	}

	/**
	 * @param stateOrProvince
	 *            the Province to set
	 */
	public void setProvince(String stateOrProvince) {
		// Only Province is set; ST is a separate field with its own setter.
		this.Province = stateOrProvince;
	}
}
