/*
 * Tests the screen that combines a variable count, an equation used when the eq_check box is
 * ticked, and a truth table in a drawer, and opens the map from them. Opening the drawer builds
 * the table from the count, or by solving the equation when the box is ticked, and the main button
 * does the same before starting the map. Tests hold background work and call Screens.finish or
 * slideDrawer before reading results. They then open the map through Screens.openMap to check its
 * cells and its simplified equation.
 */
package com.zalnovex.kmap;

import static com.zalnovex.kmap.Screens.rows;
import static com.zalnovex.kmap.Screens.tapRow;
import static com.zalnovex.kmap.Screens.text;
import static com.zalnovex.kmap.Screens.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityCXTest {

    /**
     * Joins the trimmed values of the map's cells 0 to count-1, read through getValue, into one
     * string such as "01100000".
     */
    static String mapCells(ActivityController<MapActivity> map, int count) {
        String cells = "";
        for (int i = 0; i < count; i++)
            cells += map.get().getValue(i).trim();
        return cells;
    }

    @Test
    public void countOpensTheMapWithTheRowsSetInTheDrawer() {
        Screens.holdBackground();
        MainActivityCX home = Robolectric.setupActivity(MainActivityCX.class);
        type(home, R.id.input_var, "3");
        home.findViewById(R.id.table_button).performClick();
        // The header and table are read only after the drawer has slid open and the held work has
        // run.
        Screens.slideDrawer(home);
        assertEquals(" n ABC ", text(home, R.id.text));
        RecyclerView table = (RecyclerView) home.findViewById(R.id.truth_table);
        tapRow(table, 1);
        tapRow(table, 2);
        // Rows 1 (001) and 2 (010) are set by the taps.
        assertEquals("01100000", rows(table));

        home.findViewById(R.id.button).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertArrayEquals("ABC".toCharArray(), intent.getCharArrayExtra("titles"));
        ActivityController<MapActivity> map = Screens.openMap(intent);
        assertEquals("01100000", mapCells(map, 8));
        // Rows 1 and 2 are not adjacent, so the map keeps two full terms, !AB!C and !A!BC.
        assertEquals("!AB!C+!A!BC", text(map.get(), R.id.equation));
        map.pause();
    }

    @Test
    public void equationIsSolvedBeforeTheMapOpens() {
        Screens.holdBackground();
        MainActivityCX home = Robolectric.setupActivity(MainActivityCX.class);
        ((CheckBox) home.findViewById(R.id.eq_check)).setChecked(true);
        type(home, R.id.equation, "a.b+c");
        home.findViewById(R.id.button).performClick();
        // With the box ticked, the click starts nothing until the held solving work runs. After
        // that, the count field shows the equation's 3 letters.
        assertNull(shadowOf(home).getNextStartedActivity());
        Screens.finish();
        assertEquals("3", text(home, R.id.input_var));
        ActivityController<MapActivity> map = Screens.openMap(shadowOf(home).getNextStartedActivity());
        // Lowercase letters are accepted: AB+C is true at rows 1, 3, 5, 6 and 7.
        assertEquals("01010111", mapCells(map, 8));
        assertEquals("AB+C", text(map.get(), R.id.equation));
        map.pause();
    }

    @Test
    public void openingTheDrawerSolvesTheTickedEquation() {
        Screens.holdBackground();
        MainActivityCX home = Robolectric.setupActivity(MainActivityCX.class);
        ((CheckBox) home.findViewById(R.id.eq_check)).setChecked(true);
        type(home, R.id.equation, "C*(B+D)");
        home.findViewById(R.id.table_button).performClick();
        Screens.slideDrawer(home);
        // The letters are listed as BCD and * is xor, so C xor (B+D) gives "01101100": for
        // example, row 3 has C=1 and D=1, so it is 1 xor 1 = 0.
        assertEquals(" n BCD ", text(home, R.id.text));
        RecyclerView table = (RecyclerView) home.findViewById(R.id.truth_table);
        assertEquals("01101100", rows(table));

        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer);
        drawer.closeDrawer(GravityCompat.START, false);
        ((CheckBox) home.findViewById(R.id.eq_check)).setChecked(false);
        type(home, R.id.input_var, "2");
        drawer.openDrawer(GravityCompat.START, false);
        Screens.finish();
        // With the box cleared, reopening builds a table from the count of 2, and its rows match
        // the first four of the solved table.
        assertEquals("0110", rows(table));
        drawer.closeDrawer(GravityCompat.START, false);
        ((CheckBox) home.findViewById(R.id.eq_check)).setChecked(true);
        drawer.openDrawer(GravityCompat.START, false);
        Screens.finish();
        // Ticking the box again and reopening solves the equation again, back to eight rows.
        assertEquals("01101100", rows(table));
    }

    @Test
    public void mistakesAreReported() {
        Screens.holdBackground();
        MainActivityCX home = Robolectric.setupActivity(MainActivityCX.class);
        type(home, R.id.input_var, "1");
        home.findViewById(R.id.button).performClick();
        // A count of 1 is refused.
        assertEquals("Please enter more than 2...", ShadowToast.getTextOfLatestToast());
        type(home, R.id.input_var, "three");
        home.findViewById(R.id.button).performClick();
        assertEquals("Please check input number...", ShadowToast.getTextOfLatestToast());
        type(home, R.id.input_var, "0");
        home.findViewById(R.id.table_button).performClick();
        Screens.slideDrawer(home);
        assertEquals("Please enter more than 2...", ShadowToast.getTextOfLatestToast());
        // Opening the drawer with a count of 0 shows the same toast, and the header falls back to
        // the single letter A.
        assertEquals(" n A ", text(home, R.id.text));

        ((CheckBox) home.findViewById(R.id.eq_check)).setChecked(true);
        home.findViewById(R.id.button).performClick();
        // The box is ticked but the equation is empty.
        assertEquals("You have not entered any var!", ShadowToast.getTextOfLatestToast());
        type(home, R.id.equation, "A.(B+C))");
        home.findViewById(R.id.button).performClick();
        assertEquals("Please check var bracket!", ShadowToast.getTextOfLatestToast());
        type(home, R.id.equation, "1+0");
        home.findViewById(R.id.button).performClick();
        // "1+0" has no letter, so it gets the same message as an empty equation.
        assertEquals("You have not entered any var!", ShadowToast.getTextOfLatestToast());
        type(home, R.id.equation, "\u03b1+b");
        home.findViewById(R.id.button).performClick();
        Screens.finish();
        // A non-Latin letter is reported once the held work has run.
        assertEquals("Please check your var!", ShadowToast.getTextOfLatestToast());
        // None of the failed clicks started the map.
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
