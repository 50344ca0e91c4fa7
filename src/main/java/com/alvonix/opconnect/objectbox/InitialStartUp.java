/*
 * Keeps app start-up and account-setup state as one ObjectBox entity: an ID, six boolean flags, a
 * long timer, an int stage and nine string fields.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class InitialStartUp {
    /**
     * The ID stays 0 until the first put; the cursor then writes the assigned ID back here.
     */
    @Id
    public long id;
    public boolean termsOfUse = false;
    public boolean payPreference = false;
    public boolean appRated = false;
    /**
     * Strings default to empty rather than null, so the cursor writes them instead of skipping
     * them.
     */
    public String appVersion = "";
    public long ratingTimer = 0;
    public boolean isBackOfficeReachable = false;
    public boolean bleSupport = false;
    public boolean accountCreationInProgress = false;
    public String ratingTrigger = "";
    public int accountCreationStage = 0;
    public String accountCreationModel = "";
    public String accountResponseModel = "";
    public String fundingProfileModel = "";
    public String lastBillingAddress = "";
    public String applicationRatingModel = "";
    public String sessionRatingModel = "";
    public String forgotPasswordStorage = "";
}
