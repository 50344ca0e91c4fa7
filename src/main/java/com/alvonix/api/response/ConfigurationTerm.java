/*
 * One configuration key and its value, as listed in a configuration change.
 */
package com.alvonix.api.response;

public class ConfigurationTerm {
    public String configKey;
    public String configValue;
}
