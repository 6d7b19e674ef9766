/*
 * Collects either a number of variables or an equation over the letters A to Z, keeps a truth
 * table of per-row ones and dontCares flags, and starts MapActivity with that table. In count
 * mode, opening the drawer resizes the two arrays to 2^n rows, and each tap on a row cycles it
 * through 0, 1 and d via click. In equation mode, checkEquation validates the text, initSolve
 * resets the table and header for the letters found, and an EquationSolver task solves the renamed
 * equation off the UI thread and then replaces ones. The fields count, var_count, ones, dontCares
 * and x_eqution are shared by these paths and read by the intent that launches the map.
 */
package com.zalnovex.kmap;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovex.kmap.TruthTable.Listener;
import com.zalnovex.kmap.TruthTable.TableAdapter;

import java.util.Locale;

public class MainActivityCX extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Lookup tables indexed directly by character code, each code having its entry.
     */
    static boolean[] bracket_start = new boolean[65536], bracket_end = new boolean[65536];
    /**
     * Parallel per-row flags. A row shows d when its dontCares entry is set and 1 when only its
     * ones entry is set. They are sent as the "d" and "b" extras.
     */
    boolean[] ones, dontCares;
    /**
     * Number of table rows, 2 to the power of the variable count. It is forced to 2 when the typed
     * count is refused.
     */
    int count;
    EditText input;
    Button create;
    CheckBox eq_check;
    EditText equation;
    EquationSolver equationSolver;
    boolean ERROR_CODE = false;
    /**
     * Last equation a solve was started for, so reopening the drawer with unchanged text does not
     * solve again.
     */
    String x_eqution = "";

    /**
     * True only for 'A' to 'Z' once the static block has run, so lowercase letters are not vars
     * and callers uppercase the equation first. Sized like the bracket tables, so any char indexes
     * it.
     */
    static boolean[] valid_char = new boolean[65536];

    static
    {
        // The three bracket kinds are only counted, not matched by kind, so "(A]" passes the
        // balance check.
        bracket_start['('] = true;
        bracket_start['{'] = true;
        bracket_start['['] = true;
        bracket_end[')'] = true;
        bracket_end['}'] = true;
        bracket_end[']'] = true;
        //Adding A-Z
        for (int i = 'A'; i <= 'Z'; i++)
            valid_char[i] = true;
    }

    /**
     * Last variable count, from the input box or from an equation. It is sent as the "var" extra
     * when an equation launches the map.
     */
    int var_count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_view);

        //ToolBar
        Toolbar toolbar = findViewById(R.id.toolbar);
        final DrawerLayout drawerLayout = findViewById(R.id.drawer);
        setSupportActionBar(toolbar);
        // Ties the toolbar's home button to the drawer. syncState then sets the icon to the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Four entries until the first drawer opening or equation solve replaces them with arrays
        // of count entries.
        ones = new boolean[4];
        dontCares = new boolean[4];

        //Getting elements
        input = findViewById(R.id.input_var);
        create = findViewById(R.id.button);
        eq_check = findViewById(R.id.eq_check);
        equation = findViewById(R.id.equation);
        create.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // In equation mode the map starts only from the solver's onFinish, after the table
                // has been computed.
                if (eq_check.isChecked())
                {
                    solveEquationAndLaunch(equation.getText().toString(), null);
                    return;
                }
                try
                {
                    // Accepted counts run from 2 to 20 inclusive. An empty or non-numeric entry
                    // throws NumberFormatException, which the catch reports. The current ones and
                    // dontCares arrays are sent as they stand.
                    int var = Integer.parseInt(input.getText().toString());
                    if (var > 20)
                        T("Please Enter <=20");
                    else if (var >= 2)
                    {
                        Intent intent = new Intent(MainActivityCX.this, MapActivity.class);
                        intent.putExtra("var", var);
                        intent.putExtra("data", true);
                        intent.putExtra("d", dontCares);
                        intent.putExtra("b", ones);
                        intent.putExtra(titles, prepareIndex(var));
                        startActivity(intent);
                    } else
                        T("Please enter more than 2...");
                } catch (Exception e)
                {
                    T("Please check input number...");
                }
            }
        });

        RecyclerView list = findViewById(R.id.truth_table);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with count still 0. It gets each row's text from getValue and
        // forwards taps to click.
        adapter = new TableAdapter(count, new Listener()
        {
            @Override
            public void onClick(int index)
            {
                click(index);
            }

            @Override
            public String onGetValue(int index)
            {
                return getValue(index);
            }
        }, false);
        list.setAdapter(adapter);
        textView = findViewById(R.id.text);
        table_button = findViewById(R.id.table_button);
        table_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener()
        {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {

            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                // solveEquation skips the work when the uppercased text equals x_eqution.
                if (eq_check.isChecked())
                    solveEquation(equation.getText().toString(), null);
                else
                {
                    int old_count = count;
                    try
                    {
                        var_count = Integer.parseInt(input.getText().toString());
                        // Worked case: entering 3 gives count 8. Entering 0 gives 1, and a
                        // negative entry gives a fraction that casts to 0, so both land in the
                        // "more than 2" branch and fall back to 2 rows.
                        count = (int) Math.pow(2, var_count);
                        if (count < 2)
                        {
                            T("Please enter more than 2...");
                            count = 2;
                        } else if (var_count > 20)
                        {
                            T("Please Enter <=20");
                            count = 2;
                        }
                    } catch (Exception e)
                    {
                        T("Please check input number...");
                        count = 2;
                    }
                    // Resizing keeps the leading rows. Going from 8 to 4 keeps rows 0 to 3. Going
                    // from 4 to 8 keeps rows 0 to 3, and rows 4 to 7 start at 0. With an equal
                    // count the arrays are left as they are.
                    if (old_count > count)//Decrease!
                    {
                        boolean temp_dontCares[] = dontCares;
                        boolean temp_ones[] = ones;
                        dontCares = new boolean[count];
                        ones = new boolean[count];
                        for (int i = 0; i < count; i++)
                        {
                            dontCares[i] = temp_dontCares[i];
                            ones[i] = temp_ones[i];
                        }
                    } else if (count > old_count)//Increase !
                    {
                        boolean temp_dontCares[] = dontCares;
                        boolean temp_ones[] = ones;
                        dontCares = new boolean[count];
                        ones = new boolean[count];
                        for (int i = 0; i < old_count; i++)
                        {
                            dontCares[i] = temp_dontCares[i];
                            ones[i] = temp_ones[i];
                        }
                    }
                    // From count alone, as var_count may be a refused entry.
                    textView.setText(prepareTitle(count));
                    adapter.setCount(count);
                    // The rows no longer hold the last equation's table.
                    x_eqution = "";

                }
                // Runs on both paths. The equation path refreshes again from onFinish once the
                // solver's result replaces ones.
                adapter.notifyDataSetChanged();

            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
            }

            @Override
            public void onDrawerStateChanged(int newState)
            {

            }
        });

    }

    /**
     * Intent extra key under which the array of header letters is sent.
     */
    public static String titles = "titles";

    /**
     * Builds the same header as prepareTitle(int), then shows it and refreshes the table for count
     * rows.
     */
    public void updateDrawer(int count)
    {
        int id_index = 0;
        String title = "" + count;
        int n = title.length();
        String top = "n";
        for (int i = 1; i < n; i++)
            top = ' ' + top;
        top += ' ';
        n = Integer.toBinaryString(count - 1).length();
        for (int i = 0; i < n; i++)
            top += (char) (id_index++ + 'A');
        textView.setText(" " + top + " ");
        adapter.setCount(count);
        adapter.notifyDataSetChanged();
    }

    TextView textView;
    TableAdapter adapter;
    Button table_button;

    /**
     * Cycles a row 0 to 1 to d and back to 0. The d step sets dontCares but leaves ones true, and
     * getValue checks dontCares first so the row still shows d. The third tap clears both flags.
     */
    public void click(int index)
    {
        if (dontCares[index])
        {
            dontCares[index] = false;
            ones[index] = false;
        }
        else if (ones[index])
            dontCares[index] = true;
        else
            ones[index] = true;

        adapter.notifyDataSetChanged();
    }

    /**
     * An index past the arrays' ends falls into the catch and shows " 0 ", which covers an adapter
     * count larger than the arrays.
     */
    public String getValue(int index)
    {
        try
        {
            if (dontCares[index])
                return " d ";
            if (ones[index])
                return " 1 ";
        } catch (Exception e)
        {
        }
        return " 0 ";
    }

    public void T(String text)
    {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * For var 3 this gives ['A','B','C'], the default header letters for a typed count.
     */
    public char[] prepareIndex(int var)
    {
        char indexes[] = new char[var];
        for (int i = 0; i < var; i++)
            indexes[i] = (char) ('A' + i);
        return indexes;
    }

    /**
     * Same layout as prepareTitle(int), but the letters come from index. That array needs one
     * entry per bit of count - 1, which initSolve ensures: for count 2^k, count - 1 has k bits.
     */
    public String prepareTitle(int count, char index[])
    {
        String title = "" + count;
        int n = title.length();
        String top = "n";
        for (int i = 1; i < n; i++)
            top = ' ' + top;
        top += ' ';
        n = Integer.toBinaryString(count - 1).length();
        for (int i = 0; i < n; i++)
            top += index[i];
        return " " + top + " ";
    }

    /**
     * Pads "n" on the left to the width of count's decimal digits, then adds one letter per bit of
     * count - 1. For count 16: "16" has two digits, so top is " n "; 15 is "1111", which adds
     * "ABCD"; the result is "  n ABCD ".
     */
    public String prepareTitle(int count)
    {
        int id_index = 0;
        String title = "" + count;
        int n = title.length();
        String top = "n";
        for (int i = 1; i < n; i++)
            top = ' ' + top;
        top += ' ';
        n = Integer.toBinaryString(count - 1).length();
        for (int i = 0; i < n; i++)
            top += (char) (id_index++ + 'A');
        return " " + top + " ";
    }


    /**
     * Cancelling the previous task keeps its onPostExecute from running, as AsyncTask calls
     * onCancelled instead. So a stale result never overwrites ones.
     */
    public void solveEquation(String equation, char index[])
    {
        equation = equation.toUpperCase(Locale.ROOT);
        if (checkEquation(equation) && !equation.equals(x_eqution))
        {
            if (index == null)
                index = initSolve(equation, null);
            else
                initSolve(equation, index);
            if (equationSolver != null)
                equationSolver.cancel(true);
            equationSolver = new EquationSolver(index)
            {
                @Override
                void onFinish()
                {
                    adapter.notifyDataSetChanged();
                }
            };
            equationSolver.execute(equation);
            x_eqution = equation;
        }
    }


    /**
     * No x_eqution check here, so pressing the button with an unchanged equation solves again
     * before launching.
     */
    public void solveEquationAndLaunch(String equation, char index[])
    {
        equation = equation.toUpperCase(Locale.ROOT);
        if (checkEquation(equation))
        {
            if (index == null)
                index = initSolve(equation, null);
            else
                initSolve(equation, index);

            if (equationSolver != null)
                equationSolver.cancel(true);
            // index is reassigned above, so it is not effectively final. This copy lets the
            // anonymous class capture it.
            final char[] finalIndex = index;
            equationSolver = new EquationSolver(index)
            {
                @Override
                void onFinish()
                {
                    Intent intent = new Intent(MainActivityCX.this, MapActivity.class);
                    intent.putExtra("var", var_count);
                    intent.putExtra("data", true);
                    intent.putExtra("d", dontCares);
                    intent.putExtra("b", ones);
                    intent.putExtra(titles, finalIndex);
                    startActivity(intent);
                }
            };
            equationSolver.execute(equation);
        }
    }

    /**
     * Clears ones and dontCares to 2^var_count rows, so don't-cares set by hand are lost when an
     * equation is solved. When no letters are supplied, they come from the equation in
     * alphabetical order.
     */
    public char[] initSolve(String equation, char index[])
    {
        var_count = getVarCount(equation);
        count = (int) Math.pow(2, var_count);
        ones = new boolean[count];
        dontCares = new boolean[count];
        adapter.setCount(count);
        adapter.notifyDataSetChanged();
        if (index == null)
            index = getCharIndex(equation, var_count);
        textView.setText(prepareTitle(count, index));
        return index;
    }

    /**
     * Rejects input with no A to Z letter, then checks the brackets for balance.
     */
    public boolean checkEquation(String equation)
    {
        // Constants alone have no var for a map.
        if (getVarCount(equation) > 0)
        {
            int n = equation.length();
            int bracket_count = 0;
            for (int i = 0; i < n; i++)
            {
                // The check sits at the top of the loop, so a count that goes negative is caught
                // on the next character. For ")A(" it becomes -1 at index 0 and fails at index 1,
                // even though it would end at 0. A string that goes negative only at its last
                // character, such as "A)", is caught by the final check instead.
                if (bracket_count < 0)
                {
                    T("Please check var bracket!");
                    return false;
                }
                if (bracket_start[equation.charAt(i)])
                    bracket_count++;
                else if (bracket_end[equation.charAt(i)])
                    bracket_count--;
            }
            if (bracket_count != 0)
            {
                T("Please check var bracket!");
                return false;
            }
            return true;
        } else
        {
            T("You have not entered any var!");
            return false;
        }
    }

    //Variable counts
    public int getVarCount(String equation)
    {
        boolean add_var[] = new boolean[65536];
        int n = equation.length(), var_count = 0;
        for (int i = 0; i < n; i++)
        {
            char t;
            if (valid_char[(t = equation.charAt(i))])
            {
                if (!add_var[t])
                {
                    var_count++;
                    add_var[t] = true;
                }
            }
        }
        return var_count;
    }

    /**
     * Returns the distinct letters in alphabetical order, not the order they appear in: "C+A"
     * gives ['A','C']. The array size comes from var_count, which callers take from getVarCount on
     * the same string.
     */
    public char[] getCharIndex(String equation, int var_count)
    {
        Log.d("***", "Var count: " + var_count);
        final int n = equation.length();
        boolean add_var[] = new boolean[26];
        for (int i = 0; i < n; i++)
        {
            int t;
            if (valid_char[t = equation.charAt(i)])
                add_var[t - 'A'] = true;
        }
        char index[] = new char[var_count];
        int id = 0;
        for (int i = 0; i < 26; i++)
            if (add_var[i])
                index[id++] = (char) (i + 'A');
        return index;
    }

    //Convert equation
    public String correctEquation(String x, char index[])
    {
        char char_index[] = new char[26];
        boolean enter[] = new boolean[256];
        boolean eq_var[] = new boolean[256];
        final int var_count = index.length;
        Log.d("***", "Var Index  " + new String(index));
        for (int i = 0; i < var_count; i++)
        {
            char_index[index[i] - 'A'] = (char) (i + 'A');
            enter[index[i]] = true;
        }
        final int n = x.length();
        StringBuilder equation = new StringBuilder(x);
        //Making correction!
        for (int i = 0; i < n; i++)
            if (enter[equation.charAt(i)])
            {
                eq_var[equation.charAt(i)] = true;
                equation.setCharAt(i, char_index[equation.charAt(i) - 'A']);
            }

        String y = equation.toString();
        //Adding provided index vars missing from the equation
        for (int i : index)
            if (!eq_var[i])
                y += "+" + char_index[i - 'A'];
        return y;
    }

    /**
     * Subclasses supply onFinish, which runs on the UI thread only after a solve without errors
     * has replaced ones.
     */
    abstract class EquationSolver extends AsyncTask<String, Integer, Void>
    {
        char var_index[];
        // Each solver has its own flag, so a cancelled one that fails later leaves a newer one be.
        boolean ERROR_CODE = false;
        // Filled away from the rows that taps change; it becomes ones on the UI thread.
        boolean result[] = new boolean[count];

        /**
         * Runs on the UI thread before execute. It writes var_count into the input box, so a
         * later drawer opening sizes the table to match.
         */
        EquationSolver(char index[])
        {
            // Writing the count into the input box means the next drawer opening in count mode
            // keeps the same number of rows.
            this.var_index = index;
            input.setText("" + var_count);
        }

        @Override
        protected Void doInBackground(String... strings)
        {
            try
            {
                Log.d("***", "First " + strings[0]);
                Log.d("***", "Corrected: " + correctEquation(strings[0], var_index) + "   " + var_index.length + "  " + ones.length);

                // count is read when the task runs. initSolve has already set it, and result's
                // size, for this equation.
                com.zalnovex.kmap.TruthTable.EquationSolver.solve(correctEquation(strings[0], var_index), result, count);
            } catch (Exception e)
            {
                ERROR_CODE = true;
                Log.d("***", "Error: " + e.getMessage());
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            // On error, ones keeps the zeros that initSolve set, so the table shows all 0 and the
            // map is not launched.
            if (ERROR_CODE)
                T("Please check your var!");
            else
            {
                ones = result;
                onFinish();
            }
        }

        abstract void onFinish();

    }

    /**
     * Returns true for every item, so each selection counts as handled while nothing else happens.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        return true;
    }
}
