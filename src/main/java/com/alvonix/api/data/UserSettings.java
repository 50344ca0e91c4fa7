/*
 * Carries a user's notification preferences along with an ID, Title and URI; only the two
 * charging-complete flags have accessors.
 */
package com.alvonix.api.data;

public class UserSettings
{
    public int ID = 0;
    public String Title = null;
    public String URI = null;
    public boolean ChargingCompleteEmail = false;
    public boolean ChargingCompleteSMS = false;
    public boolean MobileNotifications = true;
    public boolean TransactionReceipts = true;

    /**
     * Turns the two charging-complete flags off again; the mobile-notification and receipt flags
     * keep their initial value of true.
     */
    public UserSettings()
    {
        ChargingCompleteEmail = false;
        ChargingCompleteSMS = false;
    }



    public boolean isChargingCompleteEmail() {
        return ChargingCompleteEmail;
    }

    public void setChargingCompleteEmail(boolean chargingCompleteEmail) {
        this.ChargingCompleteEmail = chargingCompleteEmail;
    }

    public boolean isChargingCompleteSMS() {
        return ChargingCompleteSMS;
    }

    public void setChargingCompleteSMS(boolean chargingCompleteSMS) {
        this.ChargingCompleteSMS = chargingCompleteSMS;
    }


}
