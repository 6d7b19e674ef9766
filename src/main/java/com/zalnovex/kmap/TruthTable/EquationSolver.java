/*
 * Evaluates a boolean expression over every assignment of its variables to fill a truth table.
 * solve counts the distinct letters and turns the text into postfix through formatInputEquation
 * and infixToPostfix. For each row it then evaluates the postfix on a stack and steps the variable
 * values with generateValues. The tables filled in the static initializer give operator
 * membership, precedence (! above . above * above +) and the letters A–Z allowed as variables. In
 * the postfix each operand is an index into the values array: 0 and 1 for the constants, 2 upward
 * for letters.
 */
package com.zalnovex.kmap.TruthTable;

import android.util.Log;

import java.util.ArrayList;

public class EquationSolver {

    public static char operators[] = {'(', ')', '!', '.', '*', '+'};
    /**
     * Lookup tables indexed by character code: reserved and valid_char need codes below 256, and
     * every operator code fits within priority's 50 entries.
     */
    public static byte priority[] = new byte[50];
    public static boolean reserved[] = new boolean[256];
    public static boolean valid_char[] = new boolean[256];

    static {
        reserved['('] = true;
        reserved[')'] = true;
        reserved['!'] = true;
        reserved['.'] = true;
        reserved['*'] = true;
        reserved['+'] = true;

        priority['('] = 4;
        priority[')'] = 4;
        priority['!'] = 3;
        priority['.'] = 2;
        priority['*'] = 1;
        priority['+'] = 0;

        for (int i = 'A'; i <= 'Z'; i++) {
            valid_char[i] = true;
        }
    }

    // Advances the variable assignment in values[2..hi] like a binary counter
    public static void generateValues(int val, boolean values[], int hi) {
        // values[hi] is the lowest bit: each bit flips, and the loop moves left only while the bit
        // it flipped was true, so two variables go 00, 01, 10, 11, with A as the most significant
        // bit, and row i matches i in binary.
        boolean carry = true;
        for (int hi1 = hi; hi1 >= 2 && carry; hi1--) {
            carry = values[hi1];
            values[hi1] = !carry;
        }
    }

    /**
     * Fills result[0..2^n-1] for n distinct letters, row i holding the value for assignment i, and
     * returns the same array, which must have at least 2^n entries.
     */
    public static boolean[] solve(String s, boolean result[], int truth_table) {

        Log.d("***", "Equation: " + s);

        int var_count = getVarCount(s);

        // Index 0 holds constant 0, index 1 constant 1, variables start at index 2
        boolean values[] = new boolean[var_count + 2];

        values[1] = true;

        // Index 0 is the top of the stack.
        ArrayList<Boolean> stack = new ArrayList<>();
        ArrayList<Character> postfix = infixToPostfix(s);

        int max = (int) Math.pow(2, var_count);
        int hi = var_count + 1;

        Log.d("***", "Primary Complete");

        for (int i = 0; i < max; ) {
            // Each row starts on an empty stack, which keeps it short.
            stack.clear();
            for (char c : postfix) {
                boolean v1, v2;
                // ! negates the top; * is XOR, . is AND and + is OR, each popping two operands
                // whose order does not matter since all three are commutative.
                switch (c) {

                    case '!':
                        v1 = stack.get(0);
                        stack.remove(0);
                        stack.add(0, !v1);
                        break;
                    case '*':
                        v1 = stack.get(0);
                        stack.remove(0);
                        v2 = stack.get(0);
                        stack.remove(0);
                        stack.add(0, v1 ^ v2);
                        break;
                    case '.':
                        v1 = stack.get(0);
                        stack.remove(0);
                        v2 = stack.get(0);
                        stack.remove(0);
                        stack.add(0, v1 & v2);
                        break;
                    case '+':
                        v1 = stack.get(0);
                        stack.remove(0);
                        v2 = stack.get(0);
                        stack.remove(0);
                        stack.add(0, v1 | v2);
                        break;
                    default:
                        // An operand is already an index into values, so the constants 0 and 1
                        // read the two fixed entries.
                        stack.add(0, values[c]);
                }
            }

            result[i] = stack.get(0);

            i++;
            // Steps to the next assignment; after the last row it wraps to all false, which is
            // never evaluated.
            generateValues(i, values, hi);
        }

        return result;
    }

    /**
     * Counts distinct letters A–Z; digits, operators and spaces are not counted.
     */
    public static int getVarCount(String s) {
        boolean count[] = new boolean[256];
        int l = s.length();
        int char_count = 0;
        for (int i = 0; i < l; i++) {
            char c = s.charAt(i);
            if (valid_char[c])
                if (!count[s.charAt(i)]) {
                    char_count++;
                    count[s.charAt(i)] = true;
                }
        }

        return char_count;

    }

    /**
     * For "AB+C" the formatted input is "A.B+C" and the output is A, B, '.', C, '+', with letters
     * stored as their values indexes.
     */
    public static ArrayList<Character> infixToPostfix(String s) {
        ArrayList<Character> result = new ArrayList<>();
        infixToPostfix(formatInputEquation(s), result, 0);
        return result;
    }

    /**
     * Converts from start until a ')' or the end, appending to r, and returns the index where it
     * stopped (the ')' or len) so the caller's loop can step past the bracket. Operands wait in
     * variable, and operators wait in operator with the top at index 0.
     */
    public static int infixToPostfix(ArrayList<Character> equation, ArrayList<Character> r, int start) {

        ArrayList<Character> variable = new ArrayList<>();
        ArrayList<Character> operator = new ArrayList<>();

        int len = equation.size();
        int i;
        for (i = start; i < len; i++) {
            int c = equation.get(i);
            if (!reserved[c]) {
                // Operands become values indexes: '0' gives 0, '1' gives 1, 'A' gives 2, 'B' gives
                // 3, and so on.
                if (c == '0')
                    variable.add((char) 0);
                else if (c == '1')
                    variable.add((char) 1);
                else
                    variable.add((char) (c - 'A' + 2));
                continue;
            }
            if (c == '(') {
                // Operands read before the bracket go out first, so the operators waiting for
                // them take the bracket's value as their other operand.
                while (variable.size() > 0) {
                    r.add(variable.get(0));
                    variable.remove(0);
                }
                // The recursive call starts after '(' and returns at the matching ')', which the
                // outer loop's i++ then skips.
                i++;
                i = infixToPostfix(equation, r, i);
                continue;
            } else if (c == ')') {
                break;
            }
            // A stacked operator of higher priority is emitted before this one, after the operands
            // waiting for it; equal priority is not popped. In "A.B+C", '+' (0) pops '.' (2) after
            // A and B.
            int prio = priority[c];
            if (operator.size() > 0) {
                while (operator.size() > 0 && prio < priority[operator.get(0)]) {
                    while (variable.size() > 0) {
                        r.add(variable.get(0));
                        variable.remove(0);
                    }
                    r.add(operator.get(0));
                    operator.remove(0);
                }
            }
            operator.add(0, (char) c);
        }

        // Remaining operands go out before the remaining operators, which are emitted top first.
        if (variable.size() > 0 || operator.size() > 0) {

            while (variable.size() > 0) {
                r.add(variable.get(0));
                variable.remove(0);
            }
            while (operator.size() > 0) {
                r.add(operator.get(0));
                operator.remove(0);
            }
        }

        return i;
    }

    // Strips spaces and inserts an explicit AND between adjacent operands
    public static ArrayList<Character> formatInputEquation(String s) {
        ArrayList<Character> rr = new ArrayList<>();
        // flag is true when the last kept character ends an operand: a letter, a digit or ')'.
        boolean flag = false;
        int l = s.length();

        for (int i = 0; i < l; i++) {
            int c = s.charAt(i);
            if (!reserved[c]) {
                // Spaces are dropped without clearing flag, so "A B" becomes "A.B".
                if (c == ' ')
                    continue;
                if (flag) {
                    rr.add('.');
                }
                flag = true;
            } else {
                // An AND is inserted between an operand and a following '!' or '(': "A!B" gives
                // "A.!B".
                if (c == '!' || c == '(')
                    if (flag) {
                        rr.add('.');
                    }
                // A closed bracket is an operand too, so what follows it is ANDed: "(A)B" gives
                // "(A).B".
                flag = c == ')';
            }
            rr.add((char) c);
        }
        return rr;
    }
}
