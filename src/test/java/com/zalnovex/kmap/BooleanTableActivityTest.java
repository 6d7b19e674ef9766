/*
 * Exercises the truth-table screen, where a variable count or a typed letter order builds a table
 * of 2^n rows. Tests type into the count and index fields, press solve or create, and read or tap
 * rows through the Screens helpers. Create starts the map with the var, data, b, d and titles
 * extras. The checks cover toggling rows, the all-ones and inverse buttons, rows kept when the
 * table is resized, the index overriding the count, and the toast for each input mistake.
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
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BooleanTableActivityTest {

    @Test
    public void countBuildsTheTableWhichKeepsItsRowsWhenResizedAndCreateOpensTheMap() {
        BooleanTableActivity screen = Robolectric.setupActivity(BooleanTableActivity.class);
        RecyclerView table = (RecyclerView) screen.findViewById(R.id.table);
        type(screen, R.id.equation, "3");
        screen.findViewById(R.id.solve_button).performClick();
        assertEquals("ABC", text(screen, R.id.var_index));
        assertEquals(" n ABC ", text(screen, R.id.text));
        // A count of 3 gives 8 rows, all 0, and fills the index field with the first three
        // letters.
        assertEquals("00000000", rows(table));

        screen.findViewById(R.id.one).performClick();
        // After "one" sets every row to 1, taps cycle 1 to d to 0: row 1 is tapped once and ends
        // at d, and row 2 is tapped twice and ends at 0.
        tapRow(table, 1);
        tapRow(table, 2);
        tapRow(table, 2);
        assertEquals("1d011111", rows(table));
        screen.findViewById(R.id.inverse).performClick();
        // Inverse swaps 0 and 1 but leaves d rows alone, so "1d011111" becomes "0d100000".
        assertEquals("0d100000", rows(table));

        type(screen, R.id.equation, "4");
        type(screen, R.id.var_index, "");
        screen.findViewById(R.id.solve_button).performClick();
        // Growing to 4 variables keeps the first eight rows as they were and adds eight new rows
        // at 0; the index is cleared so the count decides the size.
        assertEquals("0d10000000000000", rows(table));
        type(screen, R.id.equation, "2");
        type(screen, R.id.var_index, "");
        screen.findViewById(R.id.create_button).performClick();
        // Create with a count of 2 shrinks the table to its first four rows before the map is
        // started.
        assertEquals("0d10", rows(table));

        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(2, map.getIntExtra("var", 0));
        assertTrue(map.getBooleanExtra("data", false));
        // b marks the 1 rows and d the don't-care rows: in "0d10" row 2 is 1 and row 1 is d.
        assertArrayEquals(new boolean[]{false, false, true, false}, map.getBooleanArrayExtra("b"));
        assertArrayEquals(new boolean[]{false, true, false, false}, map.getBooleanArrayExtra("d"));
        assertArrayEquals("AB".toCharArray(), map.getCharArrayExtra("titles"));
    }

    @Test
    public void theIndexWinsOverTheCount() {
        BooleanTableActivity screen = Robolectric.setupActivity(BooleanTableActivity.class);
        type(screen, R.id.equation, "2");
        type(screen, R.id.var_index, "cab");
        screen.findViewById(R.id.create_button).performClick();
        assertEquals("3", text(screen, R.id.equation));
        assertEquals(" n CAB ", text(screen, R.id.text));
        assertArrayEquals("CAB".toCharArray(), shadowOf(screen).getNextStartedActivity().getCharArrayExtra("titles"));

        // With the count field empty, the index "ba" alone sets the count to 2.
        type(screen, R.id.equation, "");
        type(screen, R.id.var_index, "ba");
        screen.findViewById(R.id.solve_button).performClick();
        assertEquals("2", text(screen, R.id.equation));
        assertEquals(" n BA ", text(screen, R.id.text));
    }

    @Test
    public void mistakesAreReported() {
        BooleanTableActivity screen = Robolectric.setupActivity(BooleanTableActivity.class);
        // Nothing is typed yet, so the count is reported as missing.
        screen.findViewById(R.id.create_button).performClick();
        assertEquals("Please Enter Variable Count!", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.equation, "21");
        screen.findViewById(R.id.create_button).performClick();
        assertEquals("Please Enter <=20", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.equation, "2");
        // Twenty-one index letters trip the same limit as a count of 21.
        type(screen, R.id.var_index, "ABCDEFGHIJKLMNOPQRSTU");
        screen.findViewById(R.id.create_button).performClick();
        assertEquals("Please Enter <=20", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.var_index, "");
        type(screen, R.id.equation, "1");
        screen.findViewById(R.id.create_button).performClick();
        assertEquals("Please enter more than 1", ShadowToast.getTextOfLatestToast());
        // A count that is not a number is reported as bad input.
        type(screen, R.id.equation, "two");
        screen.findViewById(R.id.create_button).performClick();
        assertEquals("Please check input data!", ShadowToast.getTextOfLatestToast());
        // None of the failed creates in this test started the map.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
