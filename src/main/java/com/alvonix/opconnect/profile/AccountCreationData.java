/*
 * Keeps one persisted onboarding record, an InitialStartUp entity in an ObjectBox box, and exposes
 * its fields through getters and setters. Every instance goes through a shared static _instance:
 * the first object built loads or creates the record, and later objects only read and write
 * through it. Stage queries use a cached volatile copy of the stage. The model getters decrypt
 * stored strings with EncryptUtils and store defaults when a field is empty. Each mutator changes
 * the record in memory and then saves it with writeToBox.
 */
package com.alvonix.opconnect.profile;

import com.alvonix.model.AccountCreationModel;
import com.alvonix.model.AccountResponseModel;
import com.alvonix.model.FundingProfileModel;
import com.alvonix.model.LastBillingAddressModel;
import com.alvonix.opconnect.objectbox.InitialStartUp;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.utilities.EncryptUtils;

import io.objectbox.Box;

import java.util.List;

@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class AccountCreationData {

	// Stage codes are spaced with gaps: CHANGE_INFO_STAGE (25) and RESEND_INFO_STAGE (27) sit
	// between VALIDATION_STAGE and BIOMETRIC_STAGE, and a newly created record starts at
	// CREATION_FIRST_HALF_STAGE (10), not NO_ACCOUNT_CREATION_STAGE.
	public static final int NO_ACCOUNT_CREATION_STAGE 						= 0;
	public static final int CREATION_FIRST_HALF_STAGE 						= 10;
	public static final int CREATION_SECOND_HALF_STAGE 						= 15;
	public static final int VALIDATION_STAGE 								= 20;
	public static final int BIOMETRIC_STAGE									= 30;
	public static final int FUNDING_FIRST_HALF_STAGE 						= 40;
	public static final int ADD_CREDIT_CARD 								= 42;
	public static final int FUNDING_SECOND_HALF_STAGE 						= 45;
	public static final int CONFIRM_FUNDING_STAGE 							= 50;
	public static final int FIRST_TIME_LOGIN_STAGE 							= 60;
	public static final int NORMAL_LOGIN_STAGE 								= 70;
	public static final int USER_REQUEST_LOGIN_STAGE 						= 80;
	public static final int FORGOT_PASSWORD_EMAIL_VALIDATION_STAGE 			= 100;

	public static final int CHANGE_INFO_STAGE								= 25;
	public static final int RESEND_INFO_STAGE								= 27;

	// Marker that signalEmailValidated writes into the forgot-password field;
	// getForgotPasswordStorageData returns it unchanged.
	public static final String EMAIL_VALIDATED = "emailValidated";

	// These fields are filled only on the object that became _instance; other instances leave them
	// null, which is why every method reads through _instance.
	private Box<InitialStartUp> _initialStartUpBox;
	private InitialStartUp _initialStartUp;
	private EncryptUtils _encryptUtils;

	private static AccountCreationData _instance;
	// Cached copy of the record's accountCreationStage, volatile so that isStage and getStage see
	// writes from other threads without taking the lock.
	private volatile int _accountStage;
	
	// Construction triggers the shared load; only the first instance does any work.
	public AccountCreationData () {

		getInstance();

	}
	
	// Synchronized so two threads constructing at once cannot both load the record; once _instance
	// is set, later calls return immediately.
	private synchronized void getInstance() {

		if (_instance == null) {

			_initialStartUpBox = ObjectBox.get().boxFor(InitialStartUp.class);

			// Every stored record is fetched but only the first is used; with none, a new one is
			// created at CREATION_FIRST_HALF_STAGE and saved.
			List<InitialStartUp> initialStartUpList = _initialStartUpBox.query().build().find();

			int size = initialStartUpList.size();

			boolean setToDefault = false;

			if (size == 0) {

				_initialStartUp = new InitialStartUp();
				_initialStartUp.accountCreationStage = CREATION_FIRST_HALF_STAGE;

				setToDefault = true;

			} else {

				_initialStartUp = initialStartUpList.get(0);

			}

			_accountStage = _initialStartUp.accountCreationStage;

			_encryptUtils = new EncryptUtils();

			// _instance must be assigned before writeToBox, because writeToBox reaches the box and
			// the record through _instance.
			_instance = this;

			if (setToDefault) writeToBox();

		}

	}

	// Compares against the cached stage rather than the stored record; for example, after
	// setStage(42), isStage(ADD_CREDIT_CARD) is true.
	@SuppressWarnings("WeakerAccess")
	public boolean isStage(int stage) {

		getInstance();

		return _instance._accountStage == stage;

	}

	@SuppressWarnings("WeakerAccess")
	public int getStage() {

		getInstance();

		return _instance._accountStage;

	}

	// Decrypts the stored account-creation text. If nothing is stored or decryption yields an
	// empty string, a default AccountCreationModel is serialized, stored encrypted and returned.
	// Any exception is printed, and the method returns whatever data held at that point, which is
	// "" if decryption threw.
	@SuppressWarnings("WeakerAccess")
	public String getAccountCreationModel() {

		String data = "";

		try {

			getInstance();

			String dbData = _instance._initialStartUp.accountCreationModel;

			if (dbData != null && !dbData.isEmpty()) {

				data = _instance._encryptUtils.decryptString(dbData);

			}

			if (data.isEmpty()) {

				AccountCreationModel accountCreationModel = new AccountCreationModel();

				data = accountCreationModel.serialize();

				_instance._initialStartUp.accountCreationModel = _instance._encryptUtils.encryptString(data);

				writeToBox();

			}

		} catch (Exception ex) {

			ex.printStackTrace();

		}

		return data;

	}

	// Same read-or-seed path as getAccountCreationModel, for the account response field.
	@SuppressWarnings("WeakerAccess")
	public String getAccountResponseModel() {

		String data = "";

		try {

			getInstance();

			String dbData = _instance._initialStartUp.accountResponseModel;

			if (dbData != null && !dbData.isEmpty()) {

				data = _instance._encryptUtils.decryptString(dbData);

			}

			if (data.isEmpty()) {

				AccountResponseModel accountResponseModel = new AccountResponseModel();

				data = accountResponseModel.serialize();

				_instance._initialStartUp.accountResponseModel = _instance._encryptUtils.encryptString(data);

				writeToBox();

			}

		} catch (Exception ex) {

			ex.printStackTrace();

		}

		return data;

	}

	// Same read-or-seed path as getAccountCreationModel, for the funding profile field.
	@SuppressWarnings("WeakerAccess")
	public String getFundingProfileModel() {

		String data = "";

		try {

			getInstance();

			String dbData = _instance._initialStartUp.fundingProfileModel;

			if (dbData != null && !dbData.isEmpty()) {

				data = _instance._encryptUtils.decryptString(dbData);

			}

			if (data.isEmpty()) {

				FundingProfileModel profile = new FundingProfileModel();

				data = profile.serialize();

				_instance._initialStartUp.fundingProfileModel = _instance._encryptUtils.encryptString(data);

				writeToBox();

			}

		} catch (Exception ex) {

			ex.printStackTrace();

		}

		return data;

	}


	// Same read-or-seed path as getAccountCreationModel, for the last billing address field.
	@SuppressWarnings("WeakerAccess")
	public String getLastBillingAddressModel() {

		String data = "";

		try {

			getInstance();

			String dbData = _instance._initialStartUp.lastBillingAddress;

			if (dbData != null && !dbData.isEmpty()) {

				data = _instance._encryptUtils.decryptString(dbData);

			}

			if (data.isEmpty()) {

				LastBillingAddressModel lastBillingAddressModel = new LastBillingAddressModel();

				data = lastBillingAddressModel.serialize();

				_instance._initialStartUp.lastBillingAddress = _instance._encryptUtils.encryptString(data);

				writeToBox();

			}

		} catch (Exception ex) {

			ex.printStackTrace();

		}

		return data;

	}

	// Returns the stored rating text as plain text. When the field is null, upgradeToVersion2_19
	// writes "" into all three plain fields, so this call returns "" and later null checks on
	// those fields no longer match.
	@SuppressWarnings("WeakerAccess")
	public String getApplicationRatingModel() {

		String data = "";

		try {

			getInstance();

			if (_instance._initialStartUp.applicationRatingModel == null) {

				upgradeToVersion2_19(data);

			} else {

				data = _instance._initialStartUp.applicationRatingModel;

			}

		} catch (Exception ex) {

			ex.printStackTrace();

		}

		return data;

	}

	// Sets applicationRatingModel, sessionRatingModel and forgotPasswordStorage to the same value
	// and saves. The getters pass "", which also overwrites any existing value in the other two
	// fields.
	private void upgradeToVersion2_19 (String data) {

		_instance._initialStartUp.applicationRatingModel = data;
		_instance._initialStartUp.sessionRatingModel = data;
		_instance._initialStartUp.forgotPasswordStorage = data;

		writeToBox();

	}

	// Same null-seeding path as getApplicationRatingModel, for the session rating field.
	@SuppressWarnings("WeakerAccess")
	public String getSessionRatingModel() {

		String data = "";

		try {

			getInstance();

			if (_instance._initialStartUp.sessionRatingModel == null) {

				upgradeToVersion2_19(data);

			} else {

				data = _instance._initialStartUp.sessionRatingModel;

			}

		} catch (Exception ex) {

			ex.printStackTrace();

		}

		return data;

	}

	// Same null-seeding path as getApplicationRatingModel, for the forgot-password field; after
	// signalEmailValidated this returns EMAIL_VALIDATED.
	@SuppressWarnings("WeakerAccess")
	public String getForgotPasswordStorageData() {

		String data = "";

		try {

			getInstance();

			if (_instance._initialStartUp.forgotPasswordStorage == null) {

				upgradeToVersion2_19(data);

			} else {

				data = _instance._initialStartUp.forgotPasswordStorage;

			}

		} catch (Exception ex) {

			ex.printStackTrace();

		}

		return data;

	}

	// Saves the whole shared record inside an ObjectBox transaction. Every mutator ends here, and
	// exceptions from this call propagate unless the caller's try block catches them.
	private void writeToBox() {

		ObjectBox.get().runInTx(() -> _instance._initialStartUpBox.put(_instance._initialStartUp));

	}

	// Updates both the record and the cached stage before saving.
	@SuppressWarnings("WeakerAccess")
	public void setStage(int stage) {

		getInstance();

		// For NORMAL_LOGIN_STAGE or USER_REQUEST_LOGIN_STAGE, the record is replaced by a new
		// InitialStartUp, so every other field reverts to that object's defaults before the stage
		// is set on it.
		if (stage == NORMAL_LOGIN_STAGE || stage == USER_REQUEST_LOGIN_STAGE)
			_instance._initialStartUp = new InitialStartUp();

		_instance._initialStartUp.accountCreationStage = stage;
		_instance._accountStage = stage;

		writeToBox();

	}

	// Stores the given text encrypted. The input is trimmed first, and blank input such as "   "
	// is replaced by a serialized default model. A null argument throws at trim; the catch prints
	// it and the record stays unchanged.
	@SuppressWarnings("WeakerAccess")
	public void setAccountCreationModel(String model) {

		try {

			getInstance();

			model = model.trim();

			if (model.isEmpty()) {

				AccountCreationModel accountCreationModel = new AccountCreationModel();

				model = accountCreationModel.serialize();

			}

			_instance._initialStartUp.accountCreationModel = _instance._encryptUtils.encryptString(model);

			writeToBox();

		} catch (Exception ex) {

			ex.printStackTrace();

		}

	}


	// Same trim, default and encrypt path as setAccountCreationModel, for the account response
	// field.
	@SuppressWarnings("WeakerAccess")
	public void setAccountResponseModel(String model) {

		try {

			getInstance();

			model = model.trim();

			if (model.isEmpty()) {

				AccountResponseModel accountResponseModel = new AccountResponseModel();

				model = accountResponseModel.serialize();

			}

			_instance._initialStartUp.accountResponseModel = _instance._encryptUtils.encryptString(model);

			writeToBox();

		} catch (Exception ex) {

			ex.printStackTrace();

		}

	}

	// Same trim, default and encrypt path as setAccountCreationModel, for the funding profile
	// field.
	@SuppressWarnings("WeakerAccess")
	public void setFundingProfileModel(String model) {

		try {

			getInstance();

			model = model.trim();

			if (model.isEmpty()) {

				FundingProfileModel profile = new FundingProfileModel();

				model = profile.serialize();

			}

			_instance._initialStartUp.fundingProfileModel = _instance._encryptUtils.encryptString(model);

			writeToBox();

		} catch (Exception ex) {

			ex.printStackTrace();

		}

	}


	// Same trim, default and encrypt path as setAccountCreationModel, for the last billing address
	// field.
	@SuppressWarnings("WeakerAccess")
	public void setLastBillingAddressModel(String model) {

		try {

			getInstance();

			model = model.trim();

			if (model.isEmpty()) {

				LastBillingAddressModel lastBillingAddressModel = new LastBillingAddressModel();

				model = lastBillingAddressModel.serialize();

			}

			_instance._initialStartUp.lastBillingAddress = _instance._encryptUtils.encryptString(model);

			writeToBox();

		} catch (Exception ex) {

			ex.printStackTrace();

		}

	}

	// Stores the value as given, with no trimming or encryption. Null is accepted, and it makes
	// the next getApplicationRatingModel reset all three plain fields to "".
	@SuppressWarnings("WeakerAccess")
	public void setApplicationRatingModel(String model) {

		try {

			getInstance();

			_instance._initialStartUp.applicationRatingModel = model;

			writeToBox();

		} catch (Exception ex) {

			ex.printStackTrace();

		}

	}


	// Stores the value as given, like setApplicationRatingModel, for the session rating field.
	@SuppressWarnings("WeakerAccess")
	public void setSessionRatingModel(String model) {

		try {

			getInstance();

			_instance._initialStartUp.sessionRatingModel = model;

			writeToBox();

		} catch (Exception ex) {

			ex.printStackTrace();

		}

	}

	// Stores the value as given, like setApplicationRatingModel, for the forgot-password field;
	// signalEmailValidated also writes to this field.
	@SuppressWarnings("WeakerAccess")
	public void setForgotPasswordStorageData(String data) {

		try {

			getInstance();

			_instance._initialStartUp.forgotPasswordStorage = data;

			writeToBox();

		} catch (Exception ex) {

			ex.printStackTrace();

		}

	}

	// Moves to NORMAL_LOGIN_STAGE without replacing the record, unlike
	// setStage(NORMAL_LOGIN_STAGE), so the stored models survive. It also records EMAIL_VALIDATED
	// in the forgot-password field.
	@SuppressWarnings("WeakerAccess")
	public void signalEmailValidated() {

		try {

			getInstance();

			_instance._initialStartUp.accountCreationStage = NORMAL_LOGIN_STAGE;
			_instance._accountStage = NORMAL_LOGIN_STAGE;

			_instance._initialStartUp.forgotPasswordStorage = EMAIL_VALIDATED;

			writeToBox();

		} catch (Exception ex) {

			ex.printStackTrace();

		}

	}

	// Resets the stage to NO_ACCOUNT_CREATION_STAGE and writes newly serialized default models
	// into the four model fields; the rating and forgot-password fields keep their values.
	public void removeAllUserData() {

		getInstance();

		_instance._initialStartUp.accountCreationStage = NO_ACCOUNT_CREATION_STAGE;
		_instance._accountStage = NO_ACCOUNT_CREATION_STAGE;

		AccountCreationModel accountCreationModel = new AccountCreationModel();

		String data = accountCreationModel.serialize();

		_instance._initialStartUp.accountCreationModel = data;

		AccountResponseModel accountResponseModel = new AccountResponseModel();

		data = accountResponseModel.serialize();

		_instance._initialStartUp.accountResponseModel = data;

		FundingProfileModel profile = new FundingProfileModel();

		data = profile.serialize();

		_instance._initialStartUp.fundingProfileModel = data;

		LastBillingAddressModel lastBillingAddressModel = new LastBillingAddressModel();

		data = lastBillingAddressModel.serialize();

		_instance._initialStartUp.lastBillingAddress = data;

		writeToBox();

	}

	// Works like removeAllUserData but sets FIRST_TIME_LOGIN_STAGE, and it also leaves
	// lastBillingAddress untouched along with the rating and forgot-password fields.
	public void advanceToFirstTimeLoginStage() {

		getInstance();

		_instance._initialStartUp.accountCreationStage = FIRST_TIME_LOGIN_STAGE;
		_instance._accountStage = FIRST_TIME_LOGIN_STAGE;

		AccountCreationModel accountCreationModel = new AccountCreationModel();

		String data = accountCreationModel.serialize();

		_instance._initialStartUp.accountCreationModel = data;

		AccountResponseModel accountResponseModel = new AccountResponseModel();

		data = accountResponseModel.serialize();

		_instance._initialStartUp.accountResponseModel = data;

		FundingProfileModel profile = new FundingProfileModel();

		data = profile.serialize();

		_instance._initialStartUp.fundingProfileModel = data;

		writeToBox();

	}

}
