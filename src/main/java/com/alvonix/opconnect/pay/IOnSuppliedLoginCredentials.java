package com.alvonix.opconnect.pay;

/**
 * Callback handed a charging state text to choose a user option.
 */
public interface IOnSuppliedLoginCredentials {
    void launchUserOption(String chargingState);
}
