/*
 * Seeds the stored rating model as four days installed, never prompted and with one good start,
 * then starts two more QR sessions. The rating dialog must be absent after the first of them and
 * appear after the second. A fragment lifecycle callback stalls the second active sessions screen
 * to check that the prompt still comes up on a slow start. Tapping rate must then close the
 * dialog, launch a store view intent and bring no further popup.
 */
package com.alvonix.opconnect.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.alvonix.model.ModelConstants;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.opconnect.objectbox.InitialStartUp;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.syrorex.json.JsonBuilder;

import io.objectbox.Box;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

// The prompt to rate the app in the store: on the active sessions screen, once the app was installed 3 days ago,
// this version was never asked about, and the last charging sessions started well.
@RunWith(RobolectricTestRunner.class)
public class AppRatingTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        TestApp.backOfficeWasReachable();
        // installed four days ago, never asked, one session started well so far
        JsonBuilder model = new JsonBuilder();
        // 86400000 ms is one day, so the installation date lies four days back, past the three-day
        // threshold.
        model.addLongField(ModelConstants.INSTALLATION_DATE_STR, System.currentTimeMillis() - 4 * 86400000L);
        // Zero as the last prompt time stands for never asked.
        model.addLongField(ModelConstants.APPLICATION_RATING_POPUP_STR, 0);
        model.addStringField(ModelConstants.SOFTWARE_VERSION_STR, "");
        // One start now, so the test's two sessions make the second and third good starts.
        model.addIntegerField(ModelConstants.CHARGING_SESSION_STARTS_STR, 1);
        Box<InitialStartUp> box = ObjectBox.get().boxFor(InitialStartUp.class);
        // get(0) needs an InitialStartUp entity already in the store; the model replaces the one
        // held by the first entity found.
        InitialStartUp startUp = box.query().build().find().get(0);
        // The model is kept as serialized JSON in a string field and written back with put.
        startUp.applicationRatingModel = model.serialize();
        box.put(startUp);
    }

    @After
    public void tearDown() {
        QrSteps.endRun();
        TestApp.stopStandIns();
    }

    @Test
    public void theThirdGoodStartAsksForAStoreRating() {
        MainActivity main = QrSteps.driverOnChargeTab();
        QrSteps.startSession(main, 5601, 1);
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ActiveSessionsFragment);
        // After the second good start no prompt may appear yet.
        QrSteps.noPopupFor(3);

        TestApp.click(main, R.id.addNewChargingSessionButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof SelectChargingStationFragment);
        // The dialog showing now is kept so the rating prompt can be recognized as a newer one.
        Dialog before = ShadowDialog.getLatestDialog();
        // on a slow phone the new active sessions screen takes seconds to come up, while the rating checker looks on
        main.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentStarted(FragmentManager manager, Fragment fragment) {
                try {
                    // Only ActiveSessionsFragment is held back, 4500 ms on the thread starting it;
                    // any other fragment sleeps 0 ms.
                    Thread.sleep(fragment instanceof ActiveSessionsFragment ? 4500 : 0);
                } catch (InterruptedException e) {
                    // The callback cannot throw a checked exception, so an interruption becomes a
                    // test failure.
                    throw new AssertionError(e);
                }
            }
        }, true);
        QrSteps.startSession(main, 5609, 1);
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ActiveSessionsFragment);
        Dialog prompt = QrSteps.newDialog(before);
        List<String> texts = TestApp.visibleTexts(prompt.getWindow().getDecorView());
        // The order is checked too: title, then dismiss, then rate.
        assertEquals(List.of("Enjoying Ambu Energy?", "Not now", "Rate now"), texts);

        TestApp.tap(prompt.findViewById(R.id.rateApplicationSubmitRate));
        assertFalse(prompt.isShowing());
        // Robolectric records started activities; the first one taken here must be the store view
        // the rate tap launched.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ambuenergy", store.getDataString());
        // Once rated, no further prompt shows.
        QrSteps.noPopupFor(3);
    }
}
