/*
 * Logs the fleet manager in, opens the Chargers tab and checks the company's site list and its
 * navigation against the stub back office's two sites. One test opens a site and goes back out;
 * one removes a site so the tab opens straight on the remaining site's chargers; one lets the
 * reload of the site list fail.
 */
package com.alvonix.opconnect.fm_chargers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The fleet manager's Chargers tab: the company's sites, one of which opens its chargers. */
@RunWith(RobolectricTestRunner.class)
public class CompanySiteListTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        TestApp.backOfficeWasReachable();
    }

    @After
    public void tearDown() {
        new UserAccountService().logOut();
        TestApp.closeMain();
        TestApp.stopStandIns();
    }

    @Test
    public void choosingASiteShowsItsChargers() {
        MainActivity main = FleetScreens.chargersTab();
        TestApp.waitFor(() -> TestApp.screenTexts().contains("Prairie Freight Ltd."));
        // Each siteItem row holds one text, the site's name.
        assertEquals(List.of(List.of("Depot North"), List.of("Depot South")), FleetScreens.rowTexts(main, R.id.siteItem));

        FleetScreens.openSite(main, "Depot South");
        TestApp.waitFor(() -> FleetScreens.rows(main, R.id.siteStationsListView).size() == 1);
        // a site of type 1 shows no energy management
        assertEquals(List.of("Depot South", "12 Rail Yard Lane, Hebron, ND 58638", "Sessions", "5613", "Offline", "Back"), TestApp.screenTexts());
        assertEquals(List.of(List.of("Sessions", "5613", "Offline")), FleetScreens.rowTexts(main, R.id.siteStationsListView));

        // Back returns to the sites; there Back stays (the sites are the tab's first screen)
        TestApp.click(main, R.id.selectedSiteBackButton);
        TestApp.click(main, R.id.companySiteBackButton);
        TestApp.waitFor(() -> TestApp.screenTexts().contains("Depot North"));
        // Back stays among the texts of the sites screen.
        assertEquals(List.of("Prairie Freight Ltd.", "Depot North", "Depot South", "Back"), TestApp.screenTexts());
    }

    @Test
    public void aCompanyWithOneSiteGoesStraightToItsChargers() {
        // Removing site 602 leaves Depot North as the company's only site.
        TestApp.backOffice.getState().sites.removeIf(site -> site.siteId == 602);
        MainActivity main = FleetScreens.chargersTab();
        // The site's charger list is on top of tab 1's stack without any site having been tapped.
        TestApp.waitFor(() -> ChargerSiteListFragment.class.getName().equals(MainActivity.getFragmentTabManager().peekOnTab(1)));
        TestApp.waitFor(() -> FleetScreens.rows(main, R.id.siteStationsListView).size() == 2);
        // Depot North, unlike Depot South, shows two energy lines: the mode and the maximum,
        // 80.0kW.
        assertEquals(List.of("Depot North", "300 Freight Road, Hebron, ND 58638", "Energy management: balanced",
                "Maximum available energy: 80.0kW"), TestApp.screenTexts().subList(0, 4));
    }

    @Test
    public void sitesThatCannotBeLoadedToastANetworkProblem() {
        MainActivity main = FleetScreens.chargersTab();
        FleetScreens.openSite(main, "Depot North");
        // Stubs stopped after the site opened, so going Back triggers a site-list load that fails;
        // afterwards no site is shown.
        TestApp.stopStandIns();
        ShadowToast.reset();
        TestApp.click(main, R.id.selectedSiteBackButton);
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Sorry, there was a network problem. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(TestApp.screenTexts().contains("Depot North"));
    }
}
