/*
 * Turns an equation typed over the letters A to Z into an editable truth table, and then hands
 * that table to MapActivity. solve upper-cases the equation and the variable order and builds the
 * order with makeIndex. It then checks the brackets, renames the variables to A, B, C… in that
 * order through correctEquation, and starts an EquationSolver task that fills the row values in
 * the background. Rows live in the shared arrays b and d: the adapter reads them through getValue,
 * and click and the zero, one and inverse buttons change them. create needs a finished solve, so
 * it solves again after any edit, waits for the task, and then starts MapActivity with the
 * variable count, the order and, up to 15 variables, both arrays.
 */
package com.zalnovex.kmap;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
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

public class EquationActivity extends AppCompatActivity {
    Button solve, create, inverse, one, zero;
    /**
     * Lookup tables indexed by char code, each code having its entry. Only A to Z count as
     * variables, and input is upper-cased before it reaches them.
     */
    static boolean[] bracket_start = new boolean[65536], bracket_end = new boolean[65536];
    static boolean[] valid_char = new boolean[65536];
    /**
     * True once solveEquation has started a solver for the current text of both boxes; the shared
     * watcher clears it on every edit.
     */
    boolean is_solved = false;
    EditText equation, index_input;
    RecyclerView table_view;
    TextView text;
    /**
     * Intent extra key under which the variable order is sent to MapActivity.
     */
    public static String titles = "titles";
    TableAdapter adapter;
    /**
     * Text of the order box as last read by solve, upper-cased; it is written back to the box when
     * a solve fails.
     */
    String temp_index = "";
    /**
     * Variable order of the current table: entry i is the letter the user placed at position i,
     * which correctEquation renames to 'A'+i.
     */
    char[] index;
    int count; //No of rows
    /**
     * Per-row state read by getValue: a row with d set shows " d ", else one with b set shows " 1
     * ", else " 0 ". Both start with 4 entries, the same number the adapter is built with.
     */
    boolean [] d = new boolean[4], b = new boolean[4];

    boolean ERROR_CODE = false;

    static{
        bracket_start['('] = bracket_start['{'] = bracket_start['['] = true;
        bracket_end[')'] = bracket_end['}'] = bracket_end[']'] = true;
        for(int c='A'; c<='Z';c++)
            valid_char[c] = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.equation_activity_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        solve = findViewById(R.id.solve_button);
        create = findViewById(R.id.create_button);
        equation = findViewById(R.id.equation);
        index_input = findViewById(R.id.var_index);

        table_view = findViewById(R.id.table);
        text = findViewById(R.id.text);

        zero = findViewById(R.id.zero);
        one = findViewById(R.id.one);
        inverse = findViewById(R.id.inverse);
        table_view.setLayoutManager(new LinearLayoutManager(this));

        // Taps on a row and the text of each row go to click and getValue, so the row values are
        // the arrays b and d held here.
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

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit of the equation or the order invalidates the last solve, so create()
                // solves again first.
                is_solved = false;
            }
        };
        equation.addTextChangedListener(watcher);
        index_input.addTextChangedListener(watcher);

        solve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                solve();
            }
        });

        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    create();
            }
        });

        // Zero, one and inverse rewrite every entry of b but leave d alone, so rows marked d still
        // show " d " because getValue checks d first.
        zero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i=0, l=b.length;i<l;i++)
                    b[i] = false;
                adapter.notifyDataSetChanged();
            }
        });
        one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i=0, l=b.length;i<l;i++)
                    b[i] = true;
                adapter.notifyDataSetChanged();
            }
        });
        inverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i=0, l=b.length;i<l;i++)
                    b[i] = !b[i];
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Only rejects an empty equation box; bracket and letter checks come later, in checkEquation
     * and solveEquation.
     */
    public boolean isValidData(){
        if(equation.getText().length()==0) {
            Toast.makeText(this, "Please enter an Equation!", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Starts a solve. The resulting flag means the background task was started, not that it has
     * finished.
     */
    public void solve(){
        if(isValidData()) {
            String equation_ = equation.getText().toString().toUpperCase(Locale.ROOT);
            temp_index = index_input.getText().toString().toUpperCase(Locale.ROOT);
            // is_solved is assigned after makeIndex runs, so the reset that the watcher makes when
            // makeIndex calls setText on the order box does not stick.
            is_solved = solveEquation(equation_, makeIndex(temp_index, equation_));
            // On failure the order box gets back the upper-cased text read above, replacing any
            // letters makeIndex appended to it.
            if(!is_solved)
                index_input.setText(temp_index);
        }
    }

    /**
     * Variable count of the last corrected equation; solveEquation, solveEquationAndLaunch and
     * initSolve set it, and it is sent to MapActivity as "var".
     */
    int var_count = 0;
    /**
     * Opens MapActivity for the current equation, solving first when the text has changed since
     * the last solve.
     */
    public void create(){
        try {
            if (isValidData()) {
                if(!is_solved)
                    solve();
                // Waits for the solve and takes its rows, so the map gets them; a failed solve
                // opens no map.
                if(is_solved) {
                    equationSolver.get();
                    // The task's own error flag decides here: a solve that threw in the background
                    // still lets get() return, but it opens nothing.
                    is_solved = !equationSolver.ERROR_CODE;
                    if(is_solved)
                        b = equationSolver.result;
                }
                if(is_solved){
                    Intent intent = new Intent(this, MapActivity.class);
                    intent.putExtra("var", var_count);
                    // Above 15 variables only the count and the order are sent, with "data" false,
                    // and the arrays stay here.
                    if(var_count>15)
                        intent.putExtra("data", false);
                    else {
                        intent.putExtra("data", true);
                        intent.putExtra("d", d);
                        intent.putExtra("b", b);
                    }
                    intent.putExtra(titles, index);
                    hideSoftKeyboard(equation);
                    startActivity(intent);
                }
            }
        }
        catch (Exception e){
            // get() can throw if the wait is interrupted or the task was cancelled or failed; any
            // such exception, like any other in this block, ends in this message.
            T("Please check your equation!");
        }
    }


    /**
     * Cycles a row on each tap. 0 (both false) becomes 1 (b set); 1 becomes d (d set, b kept); d
     * goes back to 0 (both cleared).
     */
    public void click(int position){
        if(d[position]) {
            d[position] = false;
            b[position] = false;
        }
        else if(b[position])
            d[position] = true;
        else b[position] = true;
        adapter.notifyDataSetChanged();
    }

    /**
     * Maps a row to its cell text, with d taking precedence over b. A position past either array
     * ends in the catch and shows " 0 ".
     */
    public String getValue(int position){
        try {
            if (d[position])
                return " d ";
            if (b[position])
                return " 1 ";
        }
        catch (Exception e){

        }
        return " 0 ";
    }

    /**
     * Short toast helper used for the error messages of the solve path.
     */
    public void T(String msg){
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the first n letters from A, so prepareIndex(3) gives A, B, C; a negative n throws
     * from the array allocation.
     */
    public char [] prepareIndex(int n){
        char[] index = new char[n];
        for(int i=0;i<n;i++)
            index[i]=(char)('A'+i);
        return index;
    }

    /**
     * Builds the table header for n rows and stores the given order as the current one. The "n"
     * column is padded to the digit count of n, and as many order letters follow as n-1 has bits.
     * So n = 16 with order CABD gives "  n CABD ", with two leading spaces. The order must hold at
     * least that many letters.
     */
    public String prepareTitle(int n, char [] index){
        this.index = index;
        int total_digits = (n+"").length();
        String title = "n";
        for(int i=1;i<total_digits;i++)
            title = " "+title;
        title += " ";
        // Bits needed to write the largest row number, n-1; for n = 16 that is 4, for n = 1 none.
        int input_digits = 32-Integer.numberOfLeadingZeros(n-1);
        for(int i=0;i<input_digits;i++)
            title += this.index[i];

        title = " "+title+" ";
        return title;
    }

    /**
     * Same header, but with letters from A instead of a stored order. The letter count comes from
     * the binary length of n-1, which is 1 for n = 1 where the other overload gives 0; for n = 8
     * both give three letters.
     */
    public String prepareTitle(int n){
        int total_digits = (n+"").length();
        String title = "n";
        for(int i=1;i<total_digits;i++)
            title = " "+title;
        title += " ";
        int input_digits = Integer.toBinaryString(n-1).length();
        for(int i=0;i<input_digits;i++)
            title += (char)('A'+i);
        title = " "+title+" ";
        return title;
    }

    /**
     * Checks the brackets, renames the variables to A… in the given order, resets the table to
     * 2^var_count rows and starts a background solver. It returns true once the solver has
     * started; zero variables, or more than 20, return false with a toast.
     */
    public boolean solveEquation(String equation, char [] index){
        this.index = index;
        if(!checkEquation(equation))
            return false;
        // An empty order is rebuilt from the equation's letters in alphabetical order. makeIndex
        // leaves it empty only when neither box holds a letter from A to Z.
        if(this.index.length==0) {
            var_count = getVarCount(equation);
            count = (int) Math.pow(2, var_count);
            this.index = getCharIndex(equation, var_count);
        }
        final String equation_corrected = correctEquation(equation, this.index);
        // Counted again on the corrected text. With an order from makeIndex, which holds every
        // letter of the equation, this equals the order's length.
        var_count = getVarCount(equation_corrected);
        // Constants alone give no variable to map.
        if(var_count==0){
            T("Please check your equation!");
            return false;
        }
        // 20 variables, or 1048576 rows, is the largest table accepted.
        if(var_count<=20){
            count = (int) Math.pow(2, var_count);
            // Fresh arrays sized to the new row count; the solver's rows replace b, and d starts all
            // false.
            b = new boolean[count];
            d = new boolean[count];
            adapter.setCount(count);
            adapter.notifyDataSetChanged();

            if(var_count>15)
                T("Warning: Data will not be passed for 15+");

            text.setText(prepareTitle(count, this.index));
            // A still-running older solver is cancelled. AsyncTask then skips its onPostExecute,
            // so it never writes b.
            if(equationSolver!=null)
                equationSolver.cancel(true);
            equationSolver = new EquationSolver(this.index) {
                @Override
                void onFinish() {
                    adapter.notifyDataSetChanged();
                }
            };
            equationSolver.execute(equation_corrected);
            x_eqution = equation_corrected;
            return true;
        }
        else Toast.makeText(this,"Please Enter <=20",Toast.LENGTH_SHORT).show();
        return false;
    }
    /**
     * Corrected text of the last started solve; solveEquationAndLaunch compares its input with it
     * to avoid solving again.
     */
    String x_eqution = "";

    /**
     * Solves and then opens MapActivity from the solver's onFinish. When the equation equals the
     * last corrected one, it opens MapActivity at once with the current b and d instead. Since the
     * comparison is with corrected text, only an equation already in A… form can match.
     */
    public void solveEquationAndLaunch(String equation, final char [] var_index){
        this.index = var_index;
        if(!checkEquation(equation))
            return;
        if(!equation.equals(x_eqution)) {
            // Here index is the field just set from var_index, so a null order is rebuilt
            // alphabetically from the equation.
            if(index==null) {
                var_count = getVarCount(equation);
                count = (int) Math.pow(2, var_count);
                index = getCharIndex(equation, var_count);
            }
            final String equation_corrected = correctEquation(equation, index);
            var_count = getVarCount(equation_corrected);
            // At most 20 variables, as in solveEquation.
            if(var_count>20){
                T("Please Enter <=20");
                return;
            }
            count = (int) Math.pow(2, var_count);
            b = new boolean[count];
            d = new boolean[count];
            adapter.setCount(count);
            adapter.notifyDataSetChanged();

            text.setText(prepareTitle(count, this.index));
            if(equationSolver!=null)
                equationSolver.cancel(true);
            final char [] final_index = index;
            equationSolver = new EquationSolver(final_index) {
                @Override
                void onFinish() {
                    Intent intent = new Intent(EquationActivity.this, MapActivity.class);
                    intent.putExtra("var", var_count);
                    // As in create(), the rows go only up to 15 variables.
                    intent.putExtra("data", var_count<=15);
                    if(var_count<=15) {
                        intent.putExtra("d", d);
                        intent.putExtra("b", b);
                    }
                    intent.putExtra(titles, final_index);
                    startActivity(intent);
                }
            };

            x_eqution = equation_corrected;
            equationSolver.execute(equation_corrected);
        }
        else {
            // The equation is the corrected one of the last solve, so its letters are that
            // solve's var_count letters from A, and b and d are kept.
            if(index==null)
                index = getCharIndex(equation, var_count);
            Intent intent = new Intent(EquationActivity.this, MapActivity.class);
            intent.putExtra("var", var_count);
            intent.putExtra("data", var_count<=15);
            if(var_count<=15) {
                intent.putExtra("d", d);
                intent.putExtra("b", b);
            }
            intent.putExtra(titles, index);
            startActivity(intent);
        }
    }

    /**
     * Resets the table and the header without starting a solver. With a given non-empty order,
     * count is kept from the last solve, so the arrays and the header keep the previous size.
     */
    public char [] initSolve(String equation, char [] index){
        this.index = index;
        // A missing index is built from the equation's variables
        if(this.index==null || this.index.length==0) {
            var_count = getVarCount(equation);
            count = (int) Math.pow(2, var_count);
            this.index = getCharIndex(equation, var_count);
        }
        b = new boolean[count];
        d = new boolean[count];
        adapter.setCount(count);
        adapter.notifyDataSetChanged();

        text.setText(prepareTitle(count, this.index));
        return this.index;
    }

    /**
     * The latest solver: create waits on it, and solveEquation cancels it before starting the next
     * one.
     */
    EquationSolver equationSolver;
    //Fills the truth table from the equation in the background
    abstract class EquationSolver extends AsyncTask<String, Integer, Void> {
        char [] var_index;
        // Each solver has its own flag, so a cancelled one that fails later leaves a newer one be.
        boolean ERROR_CODE = false;
        // The rows are filled here, away from the table that taps change, and become b on the UI
        // thread.
        boolean [] result = new boolean[count];
        EquationSolver(char [] var_index){
            this.var_index = var_index;
        }

        @Override
        protected Void doInBackground(String... arg) {
            try {
                Log.d("***", "First "+arg[0]);
                Log.d("***", "Corrected: "+correctEquation(arg[0], var_index)+"   "+var_index.length+"  "+b.length);
                // Fills result for count rows; d is not touched.
                com.zalnovex.kmap.TruthTable.EquationSolver.solve(arg[0], result, count);
            }
            catch (Exception e){
                ERROR_CODE = true;
                Log.d("***", "Error: " +e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread. On success, result becomes b, so later taps change the solver's
         * array too, and then the subclass hook runs. On error, b keeps the fresh empty array that
         * solveEquation set.
         */
        @Override
        protected void onPostExecute(Void nothing) {
            super.onPostExecute(nothing);
            if(ERROR_CODE)
                T("Please check your equation!");
            else {
                b = result;
                onFinish();
            }
        }

        /**
         * Called only after a successful solve, once b has been replaced.
         */
        abstract void onFinish();
    }

    /**
     * Builds the variable order. Letters typed in the order box keep their typed order, with
     * duplicates and non-letters dropped, and equation letters missing from it follow in
     * alphabetical order. For order "CA" and equation "A+B.C+D" the result is C, A, B, D.
     */
    public char[] makeIndex(String input_index, String equation){
        Log.d("***", "From Make index");
        boolean [] exist_check = new boolean[65536];
        int input_index_count = input_index.length();
        ArrayList<Character> index_array = new ArrayList<>();

        for(int i = 0;i<input_index_count;i++){
            char character = input_index.charAt(i);
            if(valid_char[character]&&!exist_check[character]){
                index_array.add(character);
                exist_check[character] = true;
            }
        }

        int equation_count = equation.length();
        final int index_same_length = index_array.size(), new_index_length;
        boolean [] add = new boolean[26];

        for(int i = 0;i<equation_count;i++){
            char character = equation.charAt(i);
            if(valid_char[character]&&!exist_check[character]){
                add[character-'A'] = true;
                exist_check[character] = true;
            }
        }

        for(int i=0;i<26;i++)
            if(add[i])
                index_array.add((char)(i+'A'));
        new_index_length = index_array.size();

        char [] new_index = new char[new_index_length];
        // Nothing was appended, so the box is left as typed, even if it held duplicates or other
        // characters.
        if(index_same_length==new_index_length) {
            for (int i = 0; i < new_index_length; i++)
                new_index[i] = index_array.get(i);
        }
        else {
            String input_index_corrected = "";
            for (int i = 0; i < new_index_length; i++) {
                char character = index_array.get(i);
                input_index_corrected += character;
                new_index[i] = character;
            }
            Log.d("***", input_index_corrected);
            // When letters were appended, the box is rewritten with the full order, e.g. "CA"
            // becomes "CABD"; this fires the watcher.
            index_input.setText(input_index_corrected);
        }
        Log.d("***", "Index:  "+new String(new_index));
        return new_index;
    }

    /**
     * Checks that the equation's brackets are balanced
     */
    public boolean checkEquation(String equation){
        if(equation.length()>0) {
            int i = 0, n = equation.length(), bracket_eq = 0;
            while (i < n) {
                // A closer ahead of its opener drives the count below zero, which is caught on the
                // next step. The three bracket kinds are counted together, not matched by kind.
                if (bracket_eq < 0) {
                    T("Please check var bracket!");
                    return false;
                } else if(bracket_start[equation.charAt(i)])
                    bracket_eq++;
                else if(bracket_end[equation.charAt(i)])
                    bracket_eq--;
                i++;
            }
            // A nonzero count at the end covers both unclosed openers and a final stray closer.
            if (bracket_eq == 0)
                return true;
            else T("Please check var bracket!");
        }
        else {
            T("You have not entered any equation!");
        }
        return false;
    }

    /**
     * Counts the distinct letters A to Z. Other characters, lower case included, are ignored, so
     * callers upper-case first.
     */
    public int getVarCount(String equation){
        boolean [] exist_check = new boolean[65536];
        int count = 0, len = equation.length();
        for (int i = 0;i<len;i++){
            char current_char = equation.charAt(i);
            if(valid_char[current_char]&&!exist_check[current_char]){
                count++;
                exist_check[current_char] = true;
            }
        }
        return count;
    }

    /**
     * Lists the letters present, in alphabetical order, into an array of length n. n must equal
     * getVarCount of the same text: more letters would overflow the array, and fewer leave
     * trailing zero chars.
     */
    public char[] getCharIndex(String equation, int n){
        Log.d("***", "Var count: "+n);
        int count = equation.length();
        boolean [] add = new boolean[26];

        for(int i = 0;i<count;i++){
            char character = equation.charAt(i);
            if(valid_char[character])
                add[character-'A'] = true;
        }
        char[] index = new char[n];
        int k=0;
        for(int i=0;i<26;i++)
            if(add[i])
                index[k++] = (char)(i+'A');
        return index;
    }

    /**
     * Renames each VAR letter to the letter at its position, so VAR[i] becomes 'A'+i, and leaves
     * other characters alone. It then appends a zero term for each VAR letter the equation lacks.
     * VAR must hold only letters A to Z.
     */
    public String correctEquation(String equation, char [] VAR){
        char [] alphabets = new char[26];
        boolean [] alpha_exist = new boolean[65536];
        boolean [] exist = new boolean[65536];
        int index_len = VAR.length;
        int i = 0;
        Log.d("***", "Var Index  "+new String(VAR));
        while (i<index_len) {
            alphabets[VAR[i] - 'A'] = (char) ('A' + i);
            alpha_exist[VAR[i]] = true;
            i++;
        }
        int n = equation.length();

        StringBuilder original = new StringBuilder(equation);
        for (int j = 0; j < n; j++) {
            // Each position is visited once and changed at most once, so a letter renamed into
            // another VAR letter is not renamed again.
            if (alpha_exist[original.charAt(j)]) {
                exist[original.charAt(j)] = true;
                original.setCharAt(j, alphabets[original.charAt(j) - 'A']);
            }
        }
        equation = original.toString();
        // Each VAR letter absent from the equation is appended in a term that is always 0, so
        // getVarCount still counts it and the function stays. For example, VAR "CABD" with "C+A.B"
        // gives "A+B.C+D.!D".
        for(int j=0;j<index_len;j++)
            if(!exist[VAR[j]]){
                equation = equation+"+"+alphabets[VAR[j]-'A']+".!"+alphabets[VAR[j]-'A'];
            }
        return equation;
    }

    //Hiding the soft keyboard
    public void hideSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
