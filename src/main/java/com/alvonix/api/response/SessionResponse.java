/*
 * Session login result; the auth token and authorization code stay null until set, while the role
 * and company values default to zero.
 */
package com.alvonix.api.response;

public class SessionResponse {
    public String authToken = null;
    public Integer authorizationCode = null;
    public Integer userRole = 0;
    public Integer companyId = 0;
    public Integer companyType = 0;
}
