/*
 * Robolectric tests that open MapActivity from intents built out of row strings, then check the
 * cells, group chips and equation shown, drive the MapView with synthetic touches and pinches, and
 * check that pausing and resuming stops the drawing thread and starts a new one. The static
 * helpers open a map, find its MapView and chip container, and build the motion events. Each test
 * pauses its controller before returning.
 */
package com.zalnovex.kmap.view;

import static com.zalnovex.kmap.Screens.rows;
import static com.zalnovex.kmap.Screens.tapRow;
import static com.zalnovex.kmap.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.zalnovex.kmap.MapActivity;
import com.zalnovex.kmap.R;
import com.zalnovex.kmap.Screens;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    /** Opens a map of n variables whose rows are the given 0s, 1s and ds. */
    static ActivityController<MapActivity> open(int n, String rows) {
        Screens.holdBackground();
        // Each character sets at most one flag: '1' sets b, 'd' sets d, and anything else leaves
        // both false, so "0d00" gives b all false and d true only at index 1; an empty string
        // gives empty arrays.
        boolean[] b = new boolean[rows.length()], d = new boolean[rows.length()];
        for (int i = 0; i < rows.length(); i++) {
            b[i] = rows.charAt(i) == '1';
            d[i] = rows.charAt(i) == 'd';
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class);
        intent.putExtra("var", n);
        intent.putExtra("data", true);
        intent.putExtra("b", b);
        intent.putExtra("d", d);
        // Titles are the first n letters, so n above 8 makes substring throw; n = 3 gives A, B and
        // C.
        intent.putExtra("titles", "ABCDEFGH".substring(0, n).toCharArray());
        return Screens.openMap(intent);
    }

    static MapView mapView(MapActivity activity) {
        // The MapView is taken as the first child of the map_view container.
        return (MapView) ((ViewGroup) activity.findViewById(R.id.map_view)).getChildAt(0);
    }

    static ViewGroup chips(MapActivity activity) {
        return (ViewGroup) activity.findViewById(R.id.group_container);
    }

    static void touch(MapView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event whose down time and event time are the same instant, with no meta
        // state.
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Builds one two-finger ACTION_MOVE whose pointers, ids 0 and 1, sit on y = 100 and are
     * distance pixels apart horizontally, so two calls compare the finger spans.
     */
    static void pinch(MapView view, float distance) {
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        fingers[1].id = 1;
        at[0].x = at[0].y = at[1].y = 100;
        at[1].x = 100 + distance;
        long now = SystemClock.uptimeMillis();
        // After the pointer count of 2 and the arrays come meta state 0, button state 0, x and y
        // precision 1, then device id, edge flags, source and flags, all 0.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void showsTheMapItsGroupsAndTheMinimalEquation() {
        ActivityController<MapActivity> map = open(3, "01110101");
        MapView view = mapView(map.get());
        String cells = "";
        for (int i = 0; i < 8; i++)
            cells += view.getValue(i);
        assertEquals("01110101", cells);
        assertEquals(2, chips(map.get()).getChildCount());
        // With the "font" preference off, negation is shown as '!'; after it is set to true below,
        // the same map gives "aB+C", a lowercase letter in place of "!A".
        assertEquals("!AB+C", text(map.get(), R.id.equation));
        GroupView chip = (GroupView) chips(map.get()).getChildAt(0);
        // Setting new text on a laid-out chip must request a fresh layout.
        assertFalse(chip.isLayoutRequested());
        chip.setText(" !A.B.C.D ");
        assertTrue(chip.isLayoutRequested());
        map.pause();

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("font", true).commit();
        map = open(3, "01110101");
        assertEquals("aB+C", text(map.get(), R.id.equation));
        map.pause();
    }

    @Test
    public void anEmptyMapHasNoGroup() {
        ActivityController<MapActivity> map = open(2, "0d00");
        assertEquals(1, chips(map.get()).getChildCount());
        // A map with no 1s still shows a single chip, with id -1, and the equation "0"; the
        // don't-care at index 1 forms no group of its own.
        assertEquals(-1, chips(map.get()).getChildAt(0).getId());
        assertEquals("0", text(map.get(), R.id.equation));
        map.pause();
    }

    @Test
    public void chipsPulseOnceOnTapAndLongOnLongPress() {
        ActivityController<MapActivity> map = open(3, "01110101");
        MapView view = mapView(map.get());
        chips(map.get()).getChildAt(1).performClick();
        assertTrue(view.hilight_animation.isRunning());
        // A tap pulses the highlight once (repeat count 0), while a long press below repeats it
        // 100 times.
        assertEquals(0, view.hilight_animation.getRepeatCount());
        chips(map.get()).getChildAt(0).performLongClick();
        assertTrue(view.hilight_animation.isRunning());
        assertEquals(100, view.hilight_animation.getRepeatCount());
        map.pause();
    }

    @Test
    public void tappingACellOrATableRowCyclesItAndSolvesAgain() {
        ActivityController<MapActivity> map = open(3, "01110101");
        MapView view = mapView(map.get());
        // The centre of the first cell lies half a step in from each boundary start; tapping it
        // cycles cell 0 from 0 to 1.
        float x = view.boundaryX_start + view.step / 2, y = view.boundaryY_start + view.step / 2;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        Screens.finish();
        assertEquals("1", view.getValue(0));
        assertEquals("!A+C", text(map.get(), R.id.equation));

        DrawerLayout drawer = (DrawerLayout) map.get().findViewById(R.id.drawer);
        drawer.openDrawer(GravityCompat.START, false);
        Screens.finish();
        assertEquals(" n ABC ", text(map.get(), R.id.text));
        RecyclerView table = (RecyclerView) map.get().findViewById(R.id.truth_table);
        assertEquals("11110101", rows(table));
        // Tapping row 4 cycles it 0 to 1 to d: "11110101" becomes "11111101", then "1111d101", and
        // the equation returns to "!A+C" once that cell is a don't-care.
        tapRow(table, 4);
        Screens.finish();
        assertEquals("11111101", rows(table));
        assertEquals("!A+!B+C", text(map.get(), R.id.equation));
        tapRow(table, 4);
        Screens.finish();
        assertEquals("1111d101", rows(table));
        assertEquals("!A+C", text(map.get(), R.id.equation));
        map.pause();
    }

    @Test
    public void dragFlingAndPinchScrollAndZoom() {
        // Eight variables with an empty rows string gives empty value arrays.
        ActivityController<MapActivity> map = open(8, "");
        MapView view = mapView(map.get());
        float x = view.boundaryX_start + 3.5f * view.step, y = view.boundaryY_start + view.step;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // Dragging left by 1.5 steps from 3.5 steps in is expected to set startX to 2.
        touch(view, MotionEvent.ACTION_MOVE, x - 1.5f * view.step, y);
        assertEquals(2, view.startX);
        touch(view, MotionEvent.ACTION_UP, x - 1.5f * view.step, y);
        // Idling the main looper for three seconds lets the fling keep scrolling past the drag's
        // final position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(view.startX > 2);

        float step = view.step;
        // The span doubles from 100 to 200 pixels between the two pinches, so the cell step must
        // double too.
        pinch(view, 100);
        pinch(view, 200);
        assertEquals(2 * step, view.step, 0.01);
        map.pause();
    }

    @Test
    public void pauseAndResumeStopAndRestartTheDrawingThread() throws Exception {
        // Built without the map extras that open supplies.
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).create().start().resume();
        MapView view = mapView(map.get());
        Thread drawing = view.main_thread;
        // Gives the drawing thread a second to run before the pause.
        Thread.sleep(1000);
        // A drawing thread that does not see the pause would block it for good: after two
        // seconds the watchdog interrupts the wait, and the test fails instead of hanging.
        final Thread test = Thread.currentThread();
        Thread watchdog = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    test.interrupt();
                } catch (InterruptedException e) {
                }
            }
        });
        watchdog.start();
        long start = System.nanoTime();
        map.pause();
        watchdog.interrupt();
        // Pause must return within 500 ms, well before the watchdog fires.
        assertTrue((System.nanoTime() - start) / 1000000 < 500);
        assertFalse(drawing.isAlive());
        map.resume();
        // Resume must start a new thread object rather than restart the old one.
        assertNotSame(drawing, view.main_thread);
        assertTrue(view.main_thread.isAlive());
        map.pause();
        assertFalse(view.main_thread.isAlive());
    }
}
