/*
 * Stores one login record: email and password text, remember-me and success flags, user and
 * company numbers, two list strings and display settings. Every String starts as empty text and
 * every number or flag as 0 or false, so a new object has no null strings until a caller assigns
 * one.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class UserLogin {
    @Id
    public long id;
    public String loginEmail = "";
    public String loginPassword = "";
    public boolean rememberMe = false;
    public boolean loginSuccess = false;
    public int userId = 0;
    public String accessList = "";
    public String ownerWiFiStationsList = "";
    public boolean ownerWiFiStationsListIsSet = false;
    public int languageDisplay = 0;
    public int userRole = 0;
    public int companyId = 0;
    public int companyType = 0;
    public String firstName = "";
    public String companyName = "";

}
