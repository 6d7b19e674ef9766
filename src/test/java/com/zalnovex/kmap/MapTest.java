/*
 * Plain JUnit tests of Map, which marks rows as 1 or don't-care by index, groups them in solveIt
 * and returns terms from getEquation. In those terms an uppercase title means the variable is true
 * and a lowercase one means it is false. solve wraps that call order and sorts the terms, so term
 * order does not matter.
 */
package com.zalnovex.kmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class MapTest {

    static final char[] TITLES = "ABCDEF".toCharArray();

    /** Solves a map of n variables and returns its terms, sorted. */
    static String[] solve(int n, int[] ones, int[] dontCares) {
        Map map = new Map(n, Arrays.copyOf(TITLES, n));
        map.setOnes(ones);
        map.setDCs(dontCares);
        map.solveIt();
        String[] terms = map.getEquation();
        Arrays.sort(terms);
        return terms;
    }

    @Test
    public void eachRowIndexLandsOnItsOwnCellAndMinterm() {
        // For every size from 2 to 6 and every row, a single 1 gives one minterm with the first
        // title as the highest bit. For example, n=3 and id=5 (101) give "AbC".
        for (int n = 2; n <= 6; n++) {
            for (int id = 0; id < 1 << n; id++) {
                Map map = new Map(n, Arrays.copyOf(TITLES, n));
                map.setOne(id);
                assertEquals(1, map.get(id));
                map.solveIt();
                String minterm = "";
                for (int bit = 0; bit < n; bit++) {
                    boolean set = (id >> (n - 1 - bit) & 1) == 1;
                    minterm += set ? TITLES[bit] : Character.toLowerCase(TITLES[bit]);
                }
                assertArrayEquals("n=" + n + " id=" + id, new String[]{minterm}, map.getEquation());
            }
        }
    }

    @Test
    public void groupsUseDontCaresAndWrapRoundTheEdges() {
        assertArrayEquals(new String[]{"B"}, solve(2, new int[]{1, 3}, new int[0]));
        // Rows 0, 2, 4 and 6 all have C=0, so one group "c" covers them.
        assertArrayEquals(new String[]{"c"}, solve(3, new int[]{0, 2, 4, 6}, new int[0]));
        // the four corners of a 4-variable map
        assertArrayEquals(new String[]{"bd"}, solve(4, new int[]{0, 2, 8, 10}, new int[0]));
        assertArrayEquals(new String[]{"CD", "aD"}, solve(4, new int[]{1, 3, 7, 11, 15}, new int[]{0, 2, 5}));
        // 01100 and 11100 sit in the two halves of a 5-variable map
        assertArrayEquals(new String[]{"BCde"}, solve(5, new int[]{12, 28}, new int[0]));
        // The odd rows below 16 are exactly those with A=0 and E=1, giving "aE".
        assertArrayEquals(new String[]{"aE"}, solve(5, new int[]{1, 3, 5, 7, 9, 11, 13, 15}, new int[0]));
        int[] bf = new int[16];
        // bf collects the 16 rows out of 64 with B set (value 16) and F clear (value 1); the
        // don't-care at row 1 does not join the group.
        for (int i = 0, k = 0; i < 64; i++)
            if ((i & 16) != 0 && (i & 1) == 0) bf[k++] = i;
        assertArrayEquals(new String[]{"Bf"}, solve(6, bf, new int[]{1}));
    }

    @Test
    public void allOnesIsOneAndNoOnesIsNoGroup() {
        // All eight rows set gives the constant term "1".
        assertArrayEquals(new String[]{"1"}, solve(3, new int[]{0, 1, 2, 3, 4, 5, 6, 7}, new int[0]));
        // Don't-cares alone produce no term.
        assertArrayEquals(new String[0], solve(4, new int[0], new int[]{3, 7}));
    }

    @Test
    public void clickCyclesZeroOneDontCare() {
        Map map = new Map(4);
        int[] seen = new int[4];
        for (int i = 0; i < 4; i++) {
            seen[i] = map.get(6);
            map.click(6);
        }
        // Each click moves row 6 from 0 to 1 to 2, the don't-care, and back to 0.
        assertArrayEquals(new int[]{0, 1, 2, 0}, seen);
        // row 6 (0110) is column 01, row 11 of the map
        map.click(1, 3);
        // The loop's fourth click left row 6 at 1, so this click by column and row moves it to 2.
        assertEquals(2, map.get(6));
    }
}
