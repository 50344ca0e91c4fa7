/*
 * Seeds charger WP100234 with two more allowed users, then drives the owner's user list. One edit,
 * one removal, one block and one addition are made on screen, and only Done sends them; the back
 * office's allowed and blocked lists are then checked. A second round edits a user and then
 * removes that same row. enter() types into the single shared e-mail box and presses the
 * keyboard's Done. row() scrolls the list until the user's text is laid out.
 */
package com.alvonix.opconnect.users;

import static com.alvonix.opconnect.chargers.HomeChargerSteps.homeCharger;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.opconnect.chargers.HomeChargerSteps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

// The owner edits who may use the charger: a user's e-mail changed, one removed, one blocked, a new one
// added by e-mail (an address without "@" or of 7 characters or fewer is not taken); sent on Done.
@RunWith(RobolectricTestRunner.class)
public class ManageUsersTest {
    private static final String OWEN = "owner@ambu.example";
    private static final String KIM = "kim@ambu.example";
    private static final String LEE = "lee@ambu.example";

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        // The shared back office state is changed only under its own lock.
        synchronized (TestApp.backOffice.getState()) {
            homeCharger("WP100234").allowed.addAll(List.of(KIM, LEE));
        }
    }

    @After
    public void tearDown() {
        TestApp.stopStandIns();
    }

    @Test
    public void editsRemovesBlocksAndAddsUsers() {
        MainActivity main = HomeChargerSteps.openMyChargers(TestApp.DRIVER_EMAIL, TestApp.DRIVER_PASSWORD);
        TestApp.waitFor(() -> TestApp.screenTexts().contains("WP100234"));
        TestApp.click(main, R.id.manageUserAccessButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof MyUserManagementFragment
                && UserAccessTest.users(main).equals(List.of(OWEN, KIM, LEE)));
        TestApp.click(main, R.id.userAuthButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ManageUserListFragment
                && TestApp.screenTexts().contains(OWEN));

        // Choosing edit copies the row's address into the single edit box, which the assertion
        // checks before anything is typed.
        TestApp.tap(row(main, OWEN).findViewById(R.id.existingUserEditRadioButton));
        EditText email = TestApp.view(main, R.id.updatedUserEditText);
        assertEquals(OWEN, email.getText().toString());
        enter(email, "owen.hart@ambu.example");
        TestApp.tap(row(main, KIM).findViewById(R.id.existingUserDeletedRadioButton));
        TestApp.tap(row(main, LEE).findViewById(R.id.existingUserBlockRadioButton));
        enter(email, "pat@a.b");
        enter(email, "patambu.example");
        enter(email, "pat@ambu.example");
        TestApp.idle();

        TestApp.click(main, R.id.updateUserDoneButton);
        TestApp.waitFor(() -> homeCharger("WP100234").blocked.contains(LEE));
        // The owner's entry now carries the edited address, KIM is gone, LEE has moved to blocked,
        // and the new address comes last.
        assertEquals(List.of("owen.hart@ambu.example", "pat@ambu.example"), homeCharger("WP100234").allowed);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof MyUserManagementFragment
                && UserAccessTest.users(main).equals(List.of("owen.hart@ambu.example", "pat@ambu.example")));

        // a user whose e-mail is edited and who is then removed is the one removed
        TestApp.click(main, R.id.userAuthButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ManageUserListFragment
                && TestApp.screenTexts().contains("pat@ambu.example"));
        TestApp.tap(row(main, "pat@ambu.example").findViewById(R.id.existingUserEditRadioButton));
        enter(TestApp.view(main, R.id.updatedUserEditText), "pat.new@ambu.example");
        // After the edit, the row shows the new address, so it has to be looked up by that text
        // for the removal.
        TestApp.tap(row(main, "pat.new@ambu.example").findViewById(R.id.existingUserDeletedRadioButton));
        TestApp.idle();
        TestApp.click(main, R.id.updateUserDoneButton);
        TestApp.waitFor(() -> !homeCharger("WP100234").allowed.contains("pat@ambu.example"));
        // The removal wins over the edit: neither the old address nor the new one is left.
        assertEquals(List.of("owen.hart@ambu.example"), homeCharger("WP100234").allowed);
    }

    /** Types the e-mail and presses Done on the keyboard. */
    private static void enter(EditText email, String text) {
        email.setText(text);
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Lets the screen react to the editor action before the next step.
        TestApp.idle();
    }

    /** The list row of this user, scrolled to. */
    private static View row(MainActivity main, String user) {
        ListView list = TestApp.view(main, R.id.existing_user_list);
        View text = HomeChargerSteps.findText(list, user);
        // Scrolls one position at a time while the text has not been found. If it never is,
        // text.getParent() below throws a NullPointerException.
        for (int i = 0; text == null && i < list.getCount(); i++) {
            list.setSelection(i);
            TestApp.idle();
            text = HomeChargerSteps.findText(list, user);
        }
        // The row is the text's parent view, and its radio buttons are looked up there.
        return (View) text.getParent();
    }
}
