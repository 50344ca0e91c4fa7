/*
 * Robolectric tests of the Likes tab, each starting from likes already in the store, or in the old
 * preferences, then opening MainActivity on tab 2. The helpers read the tab's ListView through the
 * fragment tab manager: shown() gives what is drawn, and stored() gives what the store returns.
 * drag() and touch() move a row by its handle with synthetic touch events. Store contents are
 * checked only after the main controller is paused, the point where the tests expect the order and
 * deletions to have been written.
 */
package com.alvonix.opconnect.likes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.opconnect.map.ChargingStationDetailFragment;
import com.alvonix.opconnect.objectbox.FavoriteLocations;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

// The Likes tab: the liked locations, opened, dragged into another order, deleted, and kept in the store.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FavoriteLocationTest {
    /**
     * Titles are paired with location ids 401, 404 and 406 in the like() calls, and both shown()
     * and stored() are compared against them.
     */
    private static final String MAIN_STREET = "Hebron Main Street";
    private static final String ELEVATOR = "Hebron Grain Elevator";
    private static final String MOTEL = "Hebron Motel";

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        TestApp.backOfficeWasReachable();
        // a new process: MainActivity makes its list of likes from the store again
        Field list = MainActivity.class.getDeclaredField("_favoriteList");
        list.setAccessible(true);
        // The field is static, so the target object passed to set is null.
        list.set(null, null);
    }

    @After
    public void tearDown() {
        TestApp.closeMain();
        TestApp.stopStandIns();
    }

    @Test
    public void theLikesTabListsTheLikesAndOpensOne() {
        // Likes are put in this order before start, and the screen shows them in the same order.
        MainActivity main = startOnLikes(like(401, MAIN_STREET), like(404, ELEVATOR), like(406, MOTEL));
        assertEquals(List.of(MAIN_STREET, ELEVATOR, MOTEL), shown());

        // Row 1 is the Elevator like (location 404), so its detail page must show that location's
        // address.
        TestApp.tap(row(1).findViewById(R.id.FavoriteListDetailStationName));
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ChargingStationDetailFragment
                && TestApp.screenTexts().contains("1 Elevator Road"));
        // The detail page opens inside the Likes tab, so the current tab is still 2.
        assertEquals(2, MainActivity.getCurrentTab());
    }

    @Test
    public void aLikeDraggedByItsHandleMovesAndTheOrderIsKept() {
        MainActivity main = startOnLikes(like(401, MAIN_STREET), like(404, ELEVATOR), like(406, MOTEL));
        TestApp.click(main, R.id.favoriteStationEditButton);
        // Edit mode shows the drag handles, and settling lays them out so drag() can read their
        // positions.
        settle();

        // Main Street's handle is dragged down to row 2's middle, so Main Street goes from first
        // to last: [Elevator, Motel, Main Street].
        drag(row(0).findViewById(R.id.reorderFavoriteStationButton), row(2));
        assertEquals(List.of(ELEVATOR, MOTEL, MAIN_STREET), shown());
        TestApp.mainController.pause();
        assertEquals(List.of(ELEVATOR, MOTEL, MAIN_STREET), stored());

        // the list goes on from its new order
        TestApp.mainController.resume();
        // Edit mode is still on after the resume, and deleting row 0 (Elevator) leaves [Motel,
        // Main Street].
        TestApp.tap(row(0).findViewById(R.id.deleteFavoriteStationButton));
        assertEquals(List.of(MOTEL, MAIN_STREET), shown());
        // A drag upward, from row 1 to row 0, swaps the two remaining likes.
        drag(row(1).findViewById(R.id.reorderFavoriteStationButton), row(0));
        assertEquals(List.of(MAIN_STREET, MOTEL), shown());
        TestApp.mainController.pause();
        assertEquals(List.of(MAIN_STREET, MOTEL), stored());
    }

    @Test
    public void aDeletedLikeLeavesTheListAndTheStore() {
        MainActivity main = startOnLikes(like(401, MAIN_STREET), like(404, ELEVATOR), like(406, MOTEL));
        TestApp.click(main, R.id.favoriteStationEditButton);
        settle();

        // Deleting row 1 removes the middle like, Elevator, and keeps the others in order.
        TestApp.tap(row(1).findViewById(R.id.deleteFavoriteStationButton));
        assertEquals(List.of(MAIN_STREET, MOTEL), shown());

        TestApp.mainController.pause();
        assertEquals(List.of(MAIN_STREET, MOTEL), stored());
    }

    @Test
    public void editTogglesTheDeleteAndDragControlsAndOlderLikesAreMovedIntoTheStore() {
        // likes saved by an older version of the app, in its preferences
        RuntimeEnvironment.getApplication().getSharedPreferences("OpConnect", Context.MODE_PRIVATE).edit()
                .putInt("OpConnect_FavoriteSize", 2)
                .putString("OpConnect_FavoriteUri_0", "StationLocations/406").putString("OpConnect_FavoriteDescription_0", MOTEL)
                .putString("OpConnect_FavoriteUri_1", "StationLocations/401").putString("OpConnect_FavoriteDescription_1", MAIN_STREET)
                .commit();
        MainActivity main = startOnLikes();
        // Old entries keep their index order, so index 0 (Motel) comes first.
        assertEquals(List.of(MOTEL, MAIN_STREET), shown());
        assertEquals(List.of(MOTEL, MAIN_STREET), stored());
        // After the old likes move into the store, the size key reads 0.
        assertEquals(0, main.getSharedPreferences("OpConnect", Context.MODE_PRIVATE).getInt("OpConnect_FavoriteSize", 0));

        // Delete controls stay hidden until edit mode is on.
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.deleteFavoriteStationButton).getVisibility());
        TestApp.click(main, R.id.favoriteStationEditButton);
        settle();
        // In edit mode the Edit button reads "Save".
        assertEquals("Save", ((TextView) TestApp.view(main, R.id.favoriteStationEditButton)).getText().toString());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.deleteFavoriteStationButton).getVisibility());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.reorderFavoriteStationButton).getVisibility());
    }

    /**
     * Builds an unsaved entity whose URI has the same form as the old preferences entries, e.g.
     * 401 gives "StationLocations/401".
     */
    private static FavoriteLocations like(int locationId, String title) {
        FavoriteLocations like = new FavoriteLocations();
        like.favoriteURI = "StationLocations/" + locationId;
        like.favoriteDesc = title;
        return like;
    }

    /** Starts the app with these likes left in the store by an earlier run, on the Likes tab. */
    private static MainActivity startOnLikes(FavoriteLocations... likes) {
        // The likes go into the store before TestApp.start(), so the app finds them when it
        // starts.
        for (FavoriteLocations like : likes) {
            TestApp.store().boxFor(FavoriteLocations.class).put(like);
        }
        MainActivity main = TestApp.start();
        // Tab index 2 is the Likes tab here, the same index that list() and getCurrentTab() use.
        main.switchTab(2);
        settle();
        return main;
    }

    /** Lets the screen be laid out and drawn (frames need the clock to go on). */
    private static void settle() {
        // Runs main-looper tasks while moving the clock forward 100 ms, so posted layout and frame
        // work can run.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static ListView list() {
        return MainActivity.getFragmentTabManager().findFragment(2, FavoriteLocationFragment.class.getName())
                .getView().findViewById(R.id.listFavoriteStationStatus);
    }

    private static View row(int position) {
        // getChildAt counts from the first visible row, so the position is shifted by it, and a
        // row off screen gives null.
        return list().getChildAt(position - list().getFirstVisiblePosition());
    }

    /** The titles on screen, top to bottom. */
    private static List<String> shown() {
        // Settling first makes changes to the adapter show up as drawn rows before they are read.
        settle();
        List<String> titles = new ArrayList<>();
        // Only the child views on screen are read, not the adapter's count.
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(((TextView) list().getChildAt(i).findViewById(R.id.FavoriteListDetailStationName)).getText().toString());
        }
        return titles;
    }

    private static List<String> stored() {
        List<String> titles = new ArrayList<>();
        // The query sets no order, so the assertions rely on the order the store returns the rows
        // in.
        for (FavoriteLocations like : TestApp.store().boxFor(FavoriteLocations.class).query().build().find()) {
            titles.add(like.favoriteDesc);
        }
        return titles;
    }

    /** A finger on the handle, moved down to the middle of the target row, lifted. */
    private static void drag(View handle, View target) {
        ListView list = list();
        int[] listAt = new int[2];
        int[] handleAt = new int[2];
        list.getLocationInWindow(listAt);
        handle.getLocationInWindow(handleAt);
        // Handle centre relative to the list: for example, a handle at window y 300 with the list
        // at 100 and a height of 48 gives y = 224.
        float x = handleAt[0] - listAt[0] + handle.getWidth() / 2f;
        float y = handleAt[1] - listAt[1] + handle.getHeight() / 2f;
        // getTop() is already relative to the list, so no window offset is needed for the target.
        float to = target.getTop() + target.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(list, down, MotionEvent.ACTION_DOWN, x, y);
        // The finger moves by way of the midpoint before reaching the target, so the list gets
        // more than one move.
        touch(list, down, MotionEvent.ACTION_MOVE, x, (y + to) / 2);
        touch(list, down, MotionEvent.ACTION_MOVE, x, to);
        touch(list, down, MotionEvent.ACTION_UP, x, to);
        settle();
        // The list is still shown, so the drag did not leave the tab.
        assertTrue(list.isShown());
    }

    private static void touch(ListView list, long down, int action, float x, float y) {
        // Every event of one gesture shares the same down time, and meta state 0 means no modifier
        // keys.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(event);
        // The event goes back to the MotionEvent pool once the list has handled it.
        event.recycle();
    }
}
