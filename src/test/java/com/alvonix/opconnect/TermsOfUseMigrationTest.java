/*
 * Checks that TermsOfUse moves settings kept in the "OpConnect" shared preferences into the object
 * store. The test writes the preference keys, starts the activity, and then reads the UserLogin
 * and InitialStartUp rows. It also checks that the login key is gone from the preferences.
 */
package com.alvonix.opconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alvonix.opconnect.objectbox.InitialStartUp;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.opconnect.objectbox.UserLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

// An older version kept the accepted terms and the login in shared preferences: TermsOfUse moves them into the store.
@RunWith(RobolectricTestRunner.class)
public class TermsOfUseMigrationTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
    }

    @After
    public void tearDown() {
        TestApp.stopStandIns();
    }

    @Test
    public void legacyLoginAndTermsMoveIntoTheStore() {
        // commit() writes synchronously, so the keys are in place before the activity reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("OpConnect", Context.MODE_PRIVATE).edit()
                .putBoolean("terms_of_use_key", true)
                .putString("LOGIN_EMAIL", TestApp.DRIVER_EMAIL)
                .putString("LOGIN_PASSWD", TestApp.DRIVER_PASSWORD)
                .putBoolean("LOGIN_REMEMBER", true)
                .putBoolean("preference_pay_tab", true)
                .commit();

        // setup() runs create, start and resume, so the move has already happened when this
        // returns.
        Robolectric.buildActivity(TermsOfUse.class).setup().get();

        List<UserLogin> logins = ObjectBox.get().boxFor(UserLogin.class).query().build().find();
        // clearStore left one empty login row, and the moved login is expected in the first row.
        assertEquals(TestApp.DRIVER_EMAIL, logins.get(0).loginEmail);
        assertTrue(logins.get(0).rememberMe);
        InitialStartUp startUp = ObjectBox.get().boxFor(InitialStartUp.class).query().build().find().get(0);
        assertTrue(startUp.termsOfUse);
        assertTrue(startUp.payPreference);
        // Only LOGIN_EMAIL is checked for removal, and the other keys are not checked.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("OpConnect", Context.MODE_PRIVATE)
                .contains("LOGIN_EMAIL"));
    }
}
