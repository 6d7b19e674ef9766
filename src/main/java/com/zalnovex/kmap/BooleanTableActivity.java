/*
 * Builds an editable truth table for 2 to 20 variables and hands it to MapActivity. createTable
 * reads a variable count, a string of variable letters or both, and reconciles them. It then
 * resizes the shared arrays d and b to 2^n rows, keeping earlier rows, and gives the TableAdapter
 * the new row count. The adapter asks getValue for each cell's text and reports taps to click,
 * which cycles a row through 0, 1 and d; the zero, one and inverse buttons rewrite every row of b.
 * createMap reruns createTable and, on success, sends the count, the letters and, for 15 or fewer
 * variables, both arrays.
 */
package com.zalnovex.kmap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovex.kmap.TruthTable.Listener;
import com.zalnovex.kmap.TruthTable.TableAdapter;

import java.util.ArrayList;
import java.util.Locale;

public class BooleanTableActivity extends AppCompatActivity {

    EditText var, index;
    TextView text;
    RecyclerView table_view;
    Button plotte, zero, one, inverse, create_map;
    TableAdapter adapter;
    // x_count starts at 2, the variables of the first four rows, so a new table keeps them.
    int var_count, x_count = 2;

    /**
     * Distinct variable letters in entry order; they become the column title and are sent to
     * MapActivity under the titles key.
     */
    char[] vin = new char[0];
    /**
     * Cleared by createMap and set only when createTable finishes a table.
     */
    boolean success = false;
    /**
     * d marks rows shown as d and b marks rows shown as 1; a row with d set shows d whatever b
     * holds. Both start with four rows, matching the adapter's initial count and the two-variable
     * default.
     */
    boolean[] d = new boolean[4];
    boolean[] b = new boolean[4];

    /**
     * Used as the intent extra key for the letter array.
     */
    public static String titles = "titles";

    static boolean[] bracket_start = new boolean[256];
    static boolean[] bracket_end = new boolean[256];
    /**
     * Indexed directly by char, so only codes below 256 can be looked up. valid_char admits only A
     * to Z, which is why the index field is upper-cased before it is read.
     */
    static boolean[] valid_char = new boolean[256];

    static {
        bracket_start['('] = true;
        bracket_start['{'] = true;
        bracket_start['['] = true;

        bracket_end[')'] = true;
        bracket_end['}'] = true;
        bracket_end[']'] = true;

        for (int i = 'A'; i <= 'Z'; i++) {
            valid_char[i] = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.table_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        plotte = findViewById(R.id.solve_button);
        create_map = findViewById(R.id.create_button);

        var = findViewById(R.id.equation);
        text = findViewById(R.id.text);
        index = findViewById(R.id.var_index);

        table_view = findViewById(R.id.table);

        zero = findViewById(R.id.zero);
        one = findViewById(R.id.one);
        inverse = findViewById(R.id.inverse);

        plotte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createTable();
            }
        });

        create_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createMap();
            }
        });


        table_view.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with four rows, matching the initial size of d and b.
        adapter = new TableAdapter(4, new Listener() {
            @Override
            public void onClick(int position) {
                click(position);
            }

            @Override
            public String onGetValue(int position) {
                return getValue(position);
            }
        }, true);
        table_view.setAdapter(adapter);

        zero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int len = b.length;
                for (int i = 0; i < len; i++)
                    b[i] = false;
                adapter.notifyDataSetChanged();
            }
        });
        one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int len = b.length;
                for (int i = 0; i < len; i++)
                    b[i] = true;
                adapter.notifyDataSetChanged();
            }
        });
        // Flips only b, so rows marked d still show d.
        inverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int len = b.length;
                for (int i = 0; i < len; i++)
                    b[i] = !b[i];
                adapter.notifyDataSetChanged();
            }
        });

    }


    public boolean createTable() {
        try {
            String text = var.getText().toString();
            String temp_index = index.getText().toString().toUpperCase(Locale.ROOT);

            // A non-numeric count makes parseInt throw, and the catch below reports it. An index
            // alone gives the count, and neither may pass 20.
            if (text.length() <= 0 && temp_index.length() <= 0) {
                Toast.makeText(this, "Please Enter Variable Count!", Toast.LENGTH_SHORT).show();
                return false;
            } else if ((text.length() > 0 && Integer.parseInt(text) > 20) || getVarCountFrom(temp_index) > 20) {
                Toast.makeText(this, "Please Enter <=20", Toast.LENGTH_SHORT).show();
                return false;
            } else {

                if (text.length() <= 0 && temp_index.length() <= 0) {
                    T("Please enter var count or index!");
                } else {
                    if (text.length() == 0) {  // var count is not input
                        T("Var count is modifying automatically");
                        vin = makeIndex(temp_index);
                        var_count = vin.length;
                        var.setText("" + var_count);
                    } else if (temp_index.length() == 0) { // var index is not input
                        T("Generating var index");
                        var_count = Integer.parseInt(text);
                        vin = makeIndex(var_count);
                        index.setText(generateIndex(var_count));
                    } else {
                        // When both fields are filled, the letters win: a count of 3 with index AB
                        // sets the count field to 2.
                        int varCountFrom = getVarCountFrom(temp_index);
                        if (varCountFrom == Integer.parseInt(text)) {
                            var_count = varCountFrom;
                            vin = makeIndex(temp_index);
                        } else {// both fields disagree, so correct the var count from the index field
                            T("Modifying var count");
                            var_count = varCountFrom;
                            var.setText("" + varCountFrom);
                            vin = makeIndex(temp_index);
                        }
                    }

                    // Above 15 the table is still built, but createMap sends no row data.
                    if (var_count > 15) {
                        T("Warning: Data will not be passed for 15+");
                    }

                    if (var_count < 2) {
                        T("Please enter more than 1");
                    } else {
                        // Example: going from 2 to 3 variables gives table 8 and a local x_count
                        // of 4 (the old row count). Rows 0–3 keep their marks and rows 4–7 start
                        // at 0. The local x_count shadows the field, which is reached as
                        // BooleanTableActivity.this.x_count.
                        int table = (int) Math.pow(2, var_count);
                        int x_count = (int) Math.pow(2, this.x_count);

                        // Shrinking keeps the first table rows; an equal count leaves both arrays
                        // untouched.
                        if (BooleanTableActivity.this.x_count > var_count) {
                            boolean[] _d = d, _b = b;
                            d = new boolean[table];
                            b = new boolean[table];
                            for (int i = 0; i < table; i++) {
                                d[i] = _d[i];
                                b[i] = _b[i];
                            }
                        } else if (var_count > BooleanTableActivity.this.x_count) {
                            Log.d("***", "second step");
                            boolean[] _d = this.d, _b = this.b;
                            d = new boolean[table];
                            b = new boolean[table];
                            for (int i = 0; i < x_count; i++) {
                                d[i] = _d[i];
                                b[i] = _b[i];
                            }
                            Log.d("***", "second step complete");
                        }
                        Log.d("***", "Table: " + table);

                        this.text.setText(prepareTitle(var_count, vin));
                        adapter.setCount(table);
                        adapter.notifyDataSetChanged();
                        success = true;
                        // Recording the new count makes the next resize copy from this table's
                        // size.
                        BooleanTableActivity.this.x_count = var_count;
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            Log.d("***", "" + ex.getMessage());
            T("Please check input data!");
        }

        return false;
    }

    public void createMap() {
        // Cleared first so that only this run of createTable can set it.
        success = false;
        if (createTable() && success) {
            Intent intent = new Intent(this, MapActivity.class);
            intent.putExtra("var", var_count);
            if (var_count > 15) {
                intent.putExtra("data", false);
            } else {
                intent.putExtra("data", true);
                intent.putExtra("d", d);
                intent.putExtra("b", b);
            }
            intent.putExtra(titles, vin);
            hideSoftKeyboard(var);
            startActivity(intent);
        }
    }

    /**
     * Returns the first n letters, so 3 gives ABC, the same letters as makeIndex(int).
     */
    public String generateIndex(int n) {
        String index = "";
        for (int i = 0; i < n; i++) {
            index += (char) (i + 'A');
        }
        return index;
    }

    /**
     * Counts distinct A–Z letters and ignores repeats and other characters, so B1AB gives 2. For
     * the same input this equals the length of makeIndex(String).
     */
    public int getVarCountFrom(String index) {
        boolean[] exist = new boolean[256];
        int len = index.length();
        int count = 0;
        for (int i = 0; i < len; i++) {
            char x = index.charAt(i);
            if (valid_char[x] && !exist[x]) {
                count++;
                exist[x] = true;
            }
        }
        return count;
    }

    /**
     * Cycles a row 0 → 1 → d → 0: an unset row gains b, a row with only b gains d, and a row with
     * d clears both.
     */
    public void click(int a) {
        if (d[a]) {
            d[a] = false;
            b[a] = false;
        } else if (b[a]) {
            d[a] = true;
        } else {
            b[a] = true;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * An index past the arrays throws inside the try and falls through to " 0 ", so such rows read
     * as 0.
     */
    public String getValue(int a) {
        try {

            if (d[a])
                return " d ";
            else if (b[a])
                return " 1 ";
        } catch (Exception ex) {

        }
        return " 0 ";
    }

    public void T(String x) {
        Toast.makeText(this, x, Toast.LENGTH_SHORT).show();
    }


    public char[] makeIndex(int x) {
        char[] c = new char[x];
        for (int i = 0; i < x; i++) {
            c[i] = (char) (i + 'A');
        }
        return c;
    }

    /**
     * Keeps the first appearance of each A–Z letter in entry order, so BAB1C gives B, A, C.
     */
    public char[] makeIndex(String str) {
        boolean[] exist = new boolean[256];
        int len = str.length();
        ArrayList<Character> title = new ArrayList<Character>();
        for (int i = 0; i < len; i++) {
            char x = str.charAt(i);
            if (valid_char[x] && !exist[x]) {
                title.add(x);
                exist[x] = true;
            }
        }
        len = title.size();
        char[] result = new char[len];
        for (int i = 0; i < len; i++)
            result[i] = title.get(i);
        return result;
    }

    /**
     * Pads the n header to the digit count of 2^var_count so it lines up with the row numbers. For
     * example, var_count 4 gives 16, which has two digits, and with letters ABCD the result is "
     * n ABCD ". vin must hold at least var_count letters.
     */
    public String prepareTitle(int var_count, char[] vin) {
        int len = ("" + (int) Math.pow(2, var_count)).length();
        String title;
        title = "n";
        for (int i = 1; i < len; i++)
            title = " " + title;
        title = title + " ";

        for (int i = 0; i < var_count; i++)
            title += vin[i];

        return " " + title + " ";
    }

    /**
     * Same layout, but the columns are A, B, C… instead of the letters in vin.
     */
    public String prepareTitle(int var_count) {
        int len = ("" + (int) Math.pow(2, var_count)).length();
        String title;
        title = "n";
        for (int i = 1; i < len; i++)
            title = " " + title;
        title = title + " ";

        for (int i = 0; i < var_count; i++)
            title += (char) ('A' + i);

        return " " + title + " ";
    }


    /**
     * Hides the keyboard using the given view's window token and does nothing if the input service
     * is unavailable.
     */
    public void hideSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }


}
