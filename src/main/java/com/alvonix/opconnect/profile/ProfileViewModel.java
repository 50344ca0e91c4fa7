/*
 * Holds first-name and company-name values as MutableLiveData; the getters return the live objects
 * themselves, so callers can both observe and post to them.
 */
package com.alvonix.opconnect.profile;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class ProfileViewModel extends ViewModel {

    private MutableLiveData<String> firstName = new MutableLiveData<>();
    private MutableLiveData<String> companyName = new MutableLiveData<>();

    public MutableLiveData<String> getFirstNameLiveData() {
        return firstName;
    }

    public MutableLiveData<String> getCompanyNameLiveData() {
        return companyName;
    }
}
