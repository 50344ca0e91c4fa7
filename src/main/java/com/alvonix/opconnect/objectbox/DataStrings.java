/*
 * ObjectBox entity holding five text fields for session, user and auto-terminate data, a salt and
 * an initial vector, each starting as an empty string rather than null.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class DataStrings {
    @Id
    public long id;
    public String sessionDataString;
    public String userDataString;
    public String autoTerminateDataString;
    public String salt;
    public String initialVector;

    public DataStrings() {
        sessionDataString = "";
        userDataString = "";
        autoTerminateDataString = "";
        salt = "";
        initialVector = "";
    }
}
