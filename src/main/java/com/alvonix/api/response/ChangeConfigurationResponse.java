/*
 * Reports a reset flag, an id and a list of key-value configuration changes, which is empty by
 * default.
 */
package com.alvonix.api.response;

import java.util.ArrayList;
import java.util.List;

public class ChangeConfigurationResponse {
    public boolean reset;
    public int id;
    public List<ConfigurationTerm> changes = new ArrayList<ConfigurationTerm>();
}
