/*
 * Request body for a new account, with name, email, phone, password, country code and the Company
 * the account joins. The two constructors that fill in fields differ in their country code and
 * SelfValidate settings, so the choice of constructor decides whether self-validation is
 * requested.
 */
package com.alvonix.api.request;

import com.alvonix.api.data.Company;

public class CreateAccount
{
    public String LastName = null;
    public String FirstName = null;
    public String Email = null;
    public String CountryCode = null;
    public String ContactPhone = null;
    public String Password = null;
    public boolean SelfValidate = false;
    public Company Company = null;

    public CreateAccount()
    {
        LastName = null;
        FirstName = null;
        Email = null;
        CountryCode = null;
        ContactPhone = null;
        Password = null;
        SelfValidate = false;
        // No constructor leaves Company null, so companyid can be set right after construction.
        Company = new Company();
    }

    public CreateAccount(String lastname,
                         String firstname,
                         String email,
                         String contactPhone,
                         String password,
                         int companyID)
    {
        // Company is created before the other fields so that companyid can be written at the end.
        Company = new Company();

        this.LastName = lastname;
        this.FirstName = firstname;
        this.Email = email;
        // This form fixes the country code to "US" and turns SelfValidate off.
        this.CountryCode = "US";
        this.ContactPhone = contactPhone;
        this.Password = password;
        this.SelfValidate = false;
        Company.companyid = companyID;
    }


    public CreateAccount(String lastname,
                         String firstname,
                         String email,
                         String countryCode,
                         String contactPhone,
                         String password,
                         int companyID)
    {
        Company = new Company();

        this.LastName = lastname;
        this.FirstName = firstname;
        this.Email = email;
        this.CountryCode = countryCode;
        this.ContactPhone = contactPhone;
        this.Password = password;
        // Passing a country code also turns SelfValidate on.
        this.SelfValidate = true;
        Company.companyid = companyID;
    }



}
