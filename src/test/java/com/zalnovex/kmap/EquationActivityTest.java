/*
 * Tests the equation screen, which solves a typed boolean equation into a truth table and opens
 * the map from it. Solving runs as background work, so tests that read results call
 * Screens.holdBackground before starting the screen and Screens.finish to run that work and the
 * main looper to the end. Besides the table and the map intent, the tests cover the letter order
 * typed into the index field, index letters missing from the equation, the toast for each mistake,
 * the 15+ warning and a Turkish default locale. The screen's helper methods are also called
 * directly.
 */
package com.zalnovex.kmap;

import static com.zalnovex.kmap.Screens.bits;
import static com.zalnovex.kmap.Screens.rows;
import static com.zalnovex.kmap.Screens.tapRow;
import static com.zalnovex.kmap.Screens.text;
import static com.zalnovex.kmap.Screens.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EquationActivityTest {

    @Test
    public void solveFillsTheRowsWhichTapsAndButtonsChangeAndCreateOpensTheMap() {
        Screens.holdBackground();
        EquationActivity screen = Robolectric.setupActivity(EquationActivity.class);
        RecyclerView table = (RecyclerView) screen.findViewById(R.id.table);
        type(screen, R.id.equation, "a+b.(c+d)");
        screen.findViewById(R.id.solve_button).performClick();
        Screens.finish();
        // Four letters give 16 rows with A the highest bit; A makes rows 8-15 true and B.(C+D)
        // makes rows 5-7 true, so the table is five 0s then eleven 1s.
        assertEquals("  n ABCD ", text(screen, R.id.text));
        assertEquals("0000011111111111", rows(table));

        // Tapping row 0 three times cycles it 0 to 1 to d and back to 0.
        tapRow(table, 0);
        assertEquals("1000", rows(table).substring(0, 4));
        tapRow(table, 0);
        assertEquals("d000", rows(table).substring(0, 4));
        tapRow(table, 0);
        assertEquals("0000", rows(table).substring(0, 4));
        // Two taps leave row 1 at d; the one button then sets every other row to 1 but keeps the
        // d.
        tapRow(table, 1);
        tapRow(table, 1);
        screen.findViewById(R.id.one).performClick();
        assertEquals("1d11111111111111", rows(table));
        screen.findViewById(R.id.inverse).performClick();
        assertEquals("0d00000000000000", rows(table));
        screen.findViewById(R.id.zero).performClick();
        screen.findViewById(R.id.inverse).performClick();

        screen.findViewById(R.id.create_button).performClick();
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(4, map.getIntExtra("var", 0));
        assertTrue(map.getBooleanExtra("data", false));
        // b and d are sent as separate arrays, and a row can be set in both, as row 1 is here.
        assertEquals("1111111111111111", bits(map.getBooleanArrayExtra("b")));
        assertEquals("0100000000000000", bits(map.getBooleanArrayExtra("d")));
        assertArrayEquals("ABCD".toCharArray(), map.getCharArrayExtra("titles"));
    }

    @Test
    public void createSendsTheRowsSolvedForTheEquationAndOrderTyped() {
        EquationActivity screen = Robolectric.setupActivity(EquationActivity.class);
        // Create solves without a prior solve press. Over 15 letters, A to L together cover 2^3 =
        // 8 rows and M.N.O covers 2^12 = 4096, and one row is in both, so 8 + 4096 - 1 = 4103
        // ones.
        type(screen, R.id.equation, "A.B.C.D.E.F.G.H.I.J.K.L+M.N.O");
        screen.findViewById(R.id.create_button).performClick();
        Intent map = shadowOf(screen).getNextStartedActivity();
        int ones = 0;
        for (boolean b : map.getBooleanArrayExtra("b"))
            if (b) ones++;
        assertEquals(4103, ones);

        type(screen, R.id.var_index, "");
        type(screen, R.id.equation, "A.!B");
        screen.findViewById(R.id.solve_button).performClick();
        // Retyping the index as BA makes create solve again in that order.
        type(screen, R.id.var_index, "BA");
        screen.findViewById(R.id.create_button).performClick();
        map = shadowOf(screen).getNextStartedActivity();
        // With B now the highest bit, A.!B is true only at B=0, A=1, which is row 1, giving
        // "0100".
        assertEquals("0100", bits(map.getBooleanArrayExtra("b")));
        assertArrayEquals("BA".toCharArray(), map.getCharArrayExtra("titles"));

        type(screen, R.id.var_index, "");
        type(screen, R.id.equation, "A+");
        // "A+" is incomplete, so create starts no map.
        screen.findViewById(R.id.create_button).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void indexLettersMissingFromTheEquationKeepTheFunction() {
        Screens.holdBackground();
        EquationActivity screen = Robolectric.setupActivity(EquationActivity.class);
        type(screen, R.id.equation, "A.B");
        type(screen, R.id.var_index, "ABC");
        screen.findViewById(R.id.solve_button).performClick();
        Screens.finish();
        assertEquals(" n ABC ", text(screen, R.id.text));
        assertEquals("00000011", rows((RecyclerView) screen.findViewById(R.id.table)));

        screen.findViewById(R.id.create_button).performClick();
        ActivityController<MapActivity> map = Screens.openMap(shadowOf(screen).getNextStartedActivity());
        assertEquals(3, map.get().var_count);
        // The map opens with all three variables but simplifies the rows to AB.
        assertEquals("AB", text(map.get(), R.id.equation));
        map.pause();
    }

    @Test
    public void mistakesAreReported() {
        Screens.holdBackground();
        EquationActivity screen = Robolectric.setupActivity(EquationActivity.class);
        // An empty equation on solve has its own message.
        screen.findViewById(R.id.solve_button).performClick();
        assertEquals("Please enter an Equation!", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.equation, "(A+B");
        // Create checks the brackets too.
        screen.findViewById(R.id.create_button).performClick();
        assertEquals("Please check var bracket!", ShadowToast.getTextOfLatestToast());
        // Twenty-one distinct letters are over the limit.
        type(screen, R.id.equation, "A+B+C+D+E+F+G+H+I+J+K+L+M+N+O+P+Q+R+S+T+U");
        screen.findViewById(R.id.solve_button).performClick();
        assertEquals("Please Enter <=20", ShadowToast.getTextOfLatestToast());
        // None of the failed attempts started the map.
        assertNull(shadowOf(screen).getNextStartedActivity());
        type(screen, R.id.equation, "1+0");
        // "1+0" has no variable and is reported as an equation error.
        screen.findViewById(R.id.solve_button).performClick();
        assertEquals("Please check your equation!", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.equation, "\u03b1.b");
        type(screen, R.id.var_index, "");
        screen.findViewById(R.id.solve_button).performClick();
        // finish runs the held solving work before the toast is read.
        Screens.finish();
        assertEquals("Please check your equation!", ShadowToast.getTextOfLatestToast());

        type(screen, R.id.equation, "A+B+C+D+E+F+G+H+I+J+K+L+M+N+O+P");
        screen.findViewById(R.id.solve_button).performClick();
        // Sixteen letters solve with a warning right away, and after the work finishes create
        // sends var 16 with data false, so the rows are not passed.
        assertEquals("Warning: Data will not be passed for 15+", ShadowToast.getTextOfLatestToast());
        Screens.finish();
        screen.findViewById(R.id.create_button).performClick();
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(16, map.getIntExtra("var", 0));
        assertFalse(map.getBooleanExtra("data", true));
    }

    @Test
    public void aLowercaseIIsTheLetterIInATurkishLocale() {
        Locale locale = Locale.getDefault();
        // In a Turkish locale, upper-casing "i" with the default locale gives a dotted capital I;
        // the test expects the plain letter I, with row 3 the only 1.
        Locale.setDefault(new Locale("tr"));
        try {
            Screens.holdBackground();
            EquationActivity screen = Robolectric.setupActivity(EquationActivity.class);
            type(screen, R.id.equation, "a.i");
            screen.findViewById(R.id.solve_button).performClick();
            Screens.finish();
            assertEquals(" n AI ", text(screen, R.id.text));
            assertEquals("0001", rows((RecyclerView) screen.findViewById(R.id.table)));
        } finally {
            // The previous default is restored so later tests do not run under the Turkish locale.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void helpersAsTheScreenUsesThem() {
        EquationActivity screen = Robolectric.setupActivity(EquationActivity.class);
        // makeIndex keeps the letters of "CA1C" once each in order, drops the digit and the second
        // C, then appends the equation's letters not yet listed, B and D. It also writes the
        // result into the index field.
        assertArrayEquals("CABD".toCharArray(), screen.makeIndex("CA1C", "A+B.D"));
        assertEquals("CABD", text(screen, R.id.var_index));
        // Each equation letter is renamed to the letter at its position in the index, so C, A and
        // B become A, B and C. D, listed but unused, is kept by an always-false D.!D term.
        assertEquals("A+B.C+D.!D", screen.correctEquation("C+A.B", "CABD".toCharArray()));
        // Letters are counted once each, so A, B and the repeated A give 2.
        assertEquals(2, screen.getVarCount("A+B*A"));
        // Square and round brackets count alike and only balance is checked. ")A+B(" fails because
        // a bracket closes before one opens.
        assertTrue(screen.checkEquation("[A+B).(C]"));
        assertFalse(screen.checkEquation(")A+B("));
        assertEquals("Please check var bracket!", ShadowToast.getTextOfLatestToast());
        // An empty equation here gives a different message than the solve button's.
        assertFalse(screen.checkEquation(""));
        assertEquals("You have not entered any equation!", ShadowToast.getTextOfLatestToast());
    }
}
