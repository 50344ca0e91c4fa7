/*
 * Checks that accepting the terms and choosing Proceed, without any login, opens MainActivity with
 * four tabs. It asserts the tab labels in strip order. It also prints every visible text of the
 * window.
 */
package com.alvonix.opconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
    }

    @After
    public void tearDown() {
        TestApp.stopStandIns();
    }

    @Test
    public void termsAcceptedThenProceedLeadsToTheFourTabs() {
        TermsOfUse terms = TestApp.acceptTerms();
        MainActivity main = TestApp.choose(terms, R.id.registerLoginProceedButton);
        System.out.println("MAIN: " + TestApp.visibleTexts(main.getWindow().getDecorView()));
        ViewGroup strip = main.findViewById(R.id.mainTabStrip);
        // The count checks the strip's direct children, while the texts below are collected from
        // its whole view tree.
        assertEquals(4, strip.getChildCount());
        List<String> tabs = TestApp.visibleTexts(strip);
        assertEquals(List.of("Map", "Charge", "Likes", "Profile"), tabs);
    }
}
