/*
 * Tests EquationSolver on its own: getVarCount sizes the result array and solve fills it, with
 * rows written as 0s and 1s and A the highest bit. The cases cover operator precedence, brackets,
 * constants, an AND inserted between adjacent operands, and a time bound for 17 variables.
 */
package com.zalnovex.kmap.TruthTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnovex.kmap.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EquationSolverTest {

    /** The truth table's rows as 0s and 1s, A the highest bit. */
    static String rows(String equation) {
        boolean[] result = new boolean[1 << EquationSolver.getVarCount(equation)];
        return Screens.bits(EquationSolver.solve(equation, result, result.length));
    }

    @Test
    public void precedenceIsNotThenAndThenXorThenOr() {
        assertEquals("0100", rows("!A.B"));
        // AND binds before xor: A xor (B.C) is 0001 for A=0 and the inverse, 1110, for A=1.
        assertEquals("00011110", rows("A*B.C"));
        // Xor binds before OR: A + (B xor C) is 0110 for A=0 and all ones for A=1.
        assertEquals("01101111", rows("A+B*C"));
        assertEquals("01010111", rows("A.B+C"));
    }

    @Test
    public void bracketsAfterOtherOperands() {
        assertEquals("0000011111111111", rows("A+B.(C+D)"));
        assertEquals("00001000", rows("A.!(B+C)"));
        assertEquals("00010101", rows("(A+B).C"));
        assertEquals("0101010101111111", rows("A.(B+C)+D"));
    }

    @Test
    public void constantsAndTheInsertedAnd() {
        assertEquals("00", rows("A.0"));
        assertEquals("11", rows("A+1"));
        // Adjacent operands with no operator between them are ANDed, so AB+C reads as A.B+C.
        assertEquals("01010111", rows("AB+C"));
        assertEquals("0010", rows("A!B"));
        assertEquals("0010", rows("A !B"));
        assertEquals("00000111", rows("A(B+C)"));
        assertEquals("0001", rows("(A)B"));
        assertEquals("0001", rows("(A)(B)"));
        assertEquals("0010", rows("(A)!B"));
    }

    @Test
    public void manyVariablesSolveInTime() {
        long start = System.nanoTime();
        // Seventeen variables give 131072 rows, which must be solved in under ten seconds.
        boolean[] result = EquationSolver.solve("A+B+C+D+E+F+G+H+I+J+K+L+M+N+O+P+Q", new boolean[1 << 17], 1 << 17);
        assertTrue((System.nanoTime() - start) / 1000000 < 10000);
        // Row 0 has no variable set, rows 1 and 2 set Q and P, and row 1<<16 sets A alone, so only
        // row 0 is false.
        assertEquals("0111", Screens.bits(new boolean[]{result[0], result[1], result[2], result[1 << 16]}));
    }
}
