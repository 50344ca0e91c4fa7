/*
 * Holds a validation error string, which is null when none was set.
 */
package com.alvonix.api.response;

public class SelfValidationResponse {
    public String Error = null;
}
