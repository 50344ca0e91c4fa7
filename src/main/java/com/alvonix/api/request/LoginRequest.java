/*
 * Holds the email and password for a login; the no-argument form leaves both null.
 */
package com.alvonix.api.request;

public class LoginRequest 
{
	 public String		email;
	 public String		password;
	 
	 public LoginRequest()
	 {
		 this.email		= null;
		 this.password	= null;
	 }

	 public LoginRequest(String email, String password)
	 {
		 this.email		= email;
		 this.password	= password;
	 }
}
