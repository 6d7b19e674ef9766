/*
 * Shows a map view built from the intent's variable count, a strip of group chips, the resulting
 * equation, and a truth table in a navigation drawer, and keeps them in step. The MapView calls
 * back through onReset, onAddGroup and onDeliverEquation to rebuild the chips and the equation
 * text. A click on a truth-table row goes to mapView.click and then rebinds every row, whose text
 * is read back through getValue. Tapping a chip focuses its group in the map and pulses its color
 * once, and a long press pulses it repeatedly. All chips share one ObjectAnimator, so starting a
 * highlight cancels the running one and restores the previous chip's color first.
 */
package com.zalnovex.kmap;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovex.kmap.TruthTable.Listener;
import com.zalnovex.kmap.TruthTable.TableAdapter;
import com.zalnovex.kmap.view.GroupView;
import com.zalnovex.kmap.view.MapView;

public class MapActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    DrawerLayout drawerLayout;
    LinearLayout container;
    GroupView animattion_view;
    TextView equation;
    MapView mapView;
    int var_count;
    LinearLayout mapHolder;
    LinearLayout layout;
    ObjectAnimator hilight_animation;
    /**
     * RGB of the highlighted chip with its alpha byte cleared; each animation frame ORs a fresh
     * alpha into it.
     */
    int backup_color;
    TableAdapter adapter;
    float dx = 5;
    TextView textView;
    /**
     * True when the custom font preference is set; equations are then shown as given rather than
     * rewritten by transform.
     */
    boolean is_font = false;
    /**
     * True while the "Solving..." placeholder is the container's first child; addGroup removes it
     * once the first real group arrives.
     */
    boolean first = true;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Number of variables, 2 when the extra is absent; it sizes the map, the truth table
        // (2^var_count rows) and the drawer header.
        var_count = intent.getIntExtra("var", 2);

        setContentView(R.layout.activity_main);
        mapHolder = findViewById(R.id.map_view);

        container = findViewById(R.id.group_container);

        // The anonymous subclass routes the map's three callbacks into this activity's chip strip
        // and equation text.
        mapView = new MapView(this, mapHolder, var_count, getIntent().getCharArrayExtra(MainActivityCX.titles)) {
            @Override
            public void onDeliverEquation(String e) {
                setEquation(e);
            }

            @Override
            public void onReset() {
                MapActivity.this.resetGroup();
            }

            @Override
            public void onAddGroup(String s, int color, int id) {
                MapActivity.this.addGroup(s, color, id);
            }
        };
        // Cell data from the "d" and "b" arrays is restored only when the "data" flag is set.
        if (intent.getBooleanExtra("data", false)) {
            mapView.setDatas(intent.getBooleanArrayExtra("d"), intent.getBooleanArrayExtra("b"));
        }

        equation = findViewById(R.id.equation);
        // The asset font is applied only when the preference is set; without it, setEquation
        // spells negation out with "!".
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(MainActivity.font, false)) {
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/san.ttf");
            equation.setTypeface(font);
            is_font = true;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer);

        setSupportActionBar(toolbar);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.setDrawerListener(toggle);

        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        textView = findViewById(R.id.text);

        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

                // Header row of the truth table: index column followed by variable names
                int len = (int) (Math.pow(2, var_count) - 1);
                // With var_count 4: len is 15, max is 2, and the loop below adds
                // Integer.toBinaryString(14).length() = 4 letters, giving "  n ABCD ", the same
                // widths as the adapter's row labels such as "  5 0101 ".
                int max = ("" + len).length();
                String s = "n";
                for (int i = 1; i < max; i++) {
                    s = " " + s;
                }
                s += " ";
                for (int i = 0, L = Integer.toBinaryString(len - 1).length(); i < L; i++) {
                    s += (char) ('A' + i);
                }
                textView.setText(" " + s + " ");
                // Rows are rebound each time the drawer opens so they show the map's current
                // values.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        RecyclerView truth_table_view = findViewById(R.id.truth_table);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        truth_table_view.setLayoutManager(manager);

        // One row per input combination; each bind asks getValue for its text, and a click on a
        // row's value goes back through click().
        truth_table_view.setAdapter(adapter = new TableAdapter((int) Math.pow(2, var_count), new Listener() {
            @Override
            public void onClick(int id) {
                click(id);
            }

            @Override
            public String onGetValue(int i) {
                return getValue(i);
            }
        }, false));

        // The animator drives salpha by property name through the public getSalpha/setSalpha pair,
        // covering one full sine period per second.
        hilight_animation = ObjectAnimator.ofFloat(this, "salpha", 0, (float) (2 * Math.PI));
        hilight_animation.setDuration(1000);
        hilight_animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                try {
                    // Pulse the alpha channel of the highlighted group's color
                    int a = (int) (160 - Math.sin(salpha) * 95);
                    // a runs from 65 to 255: 160 at the start and end of a period, 65 at a
                    // quarter, 255 at three quarters; it is shifted into the alpha byte above the
                    // stored RGB.
                    int color = a << 24 | backup_color;
                    animattion_view.setAnimateColor(color);
                } catch (Exception e) {

                }
            }
        });

    }

    /**
     * Forwards the row index to the map, then rebinds every row so the table reads the updated
     * values.
     */
    public void click(int id) {
        mapView.click(id);
        adapter.notifyDataSetChanged();
    }

    /**
     * Called from the map's onReset: clears all chips and shows a white "Solving..." placeholder
     * until addGroup replaces it.
     */
    public void resetGroup() {
        Log.d("***", "From onReset");
        container.removeAllViews();
        GroupView groupView = new GroupView(this);
        groupView.setText(" Solving... ");
        groupView.setColor(0xffffffff);
        container.addView(groupView);
        first = true;
    }

    /**
     * The view id carries the group id so both click handlers can pass it to focusGroup. The first
     * chip after a reset is added behind the placeholder, which then leaves index 0.
     */
    public void addGroup(String s, int color, int id) {
        GroupView group = new GroupView(this);
        group.setText(" " + s + " ");
        group.setColor(color);
        group.setId(id);
        group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapView.focusGroup(v.getId(), false);
                startHighlighting((GroupView) v);
            }
        });
        group.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mapView.focusGroup(v.getId(), true);
                startLongHighlight((GroupView) v);
                return true;
            }
        });
        container.addView(group);
        if (first) {
            container.removeViewAt(0);
            first = false;
        }
    }

    /**
     * Animation phase in radians, 0 to 2π; written by the animator through setSalpha and read in
     * the update listener.
     */
    public float salpha = 0;

    public float getSalpha() {
        return salpha;
    }

    public void setSalpha(float a) {
        salpha = a;
    }

    /**
     * Repeat count 0 plays the 1000 ms period once; any running pulse is cancelled and the
     * previous chip's color reset before the new chip's RGB is stored.
     */
    public void startHighlighting(GroupView groupView) {
        if (hilight_animation.isRunning()) {
            hilight_animation.cancel();
        }
        if (animattion_view != null) {
            animattion_view.resetColor();
        }
        hilight_animation.setRepeatCount(0);
        animattion_view = groupView;
        backup_color = groupView.getColor() & 0x00ffffff;
        hilight_animation.start();
    }

    /**
     * Works like startHighlighting, but repeat count 100 plays the period 101 times.
     */
    public void startLongHighlight(GroupView gView) {
        if (hilight_animation.isRunning()) {
            hilight_animation.cancel();
        }
        if (hilight_animation.isRunning()) {
            hilight_animation.cancel();
        }
        if (animattion_view != null) {
            animattion_view.resetColor();
        }
        hilight_animation.setRepeatCount(100);
        animattion_view = gView;
        backup_color = gView.getColor() & 0x00ffffff;
        hilight_animation.start();
    }

    /**
     * Pads the map's value with a space on each side for the table cell.
     */
    public String getValue(int id) {
        return " " + mapView.getValue(id) + " ";
    }

    public void setEquation(String eq) {
        if (is_font) {
            equation.setText(eq);
        } else {
            equation.setText(transform(eq));
        }
    }

    // Lowercase letters denote negated variables; render them as "!" plus the uppercase letter
    public String transform(String s) {
        char str[] = s.toCharArray();
        int l = str.length;
        String s1 = "";
        for (int i = 0; i < l; i++) {
            char c = str[i];
            if (c >= 'a' && c <= 'z') {
                // Subtracting 'a' - 'A' maps 'a'..'z' onto 'A'..'Z', so "aB+c" becomes "!AB+!C".
                c -= 'a' - 'A';
                s1 += '!' + String.valueOf(c);
            } else {
                s1 += String.valueOf(c);
            }
        }
        return s1;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume are passed on to the map, and on resume the rows are rebound to pick up
        // any change.
        mapView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.resume();
        adapter.notifyDataSetChanged();
    }

    /**
     * Drawer menu items are reported as handled without any further action.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return true;
    }
}
