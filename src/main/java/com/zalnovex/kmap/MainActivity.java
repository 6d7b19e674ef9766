/*
 * Home screen: a toolbar with a drawer, two panels that open EquationActivity and
 * BooleanTableActivity, and a floating button that asks for a variable count and opens an empty
 * MapActivity. As long as no answer is stored, a dialog shows text in a bundled font and saves
 * whether it was readable under the preference key "font". Drawer items close the drawer and open
 * the about screen, the store page, a share sheet or a feedback mail.
 */
package com.zalnovex.kmap;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    LinearLayout equation, table;
    FloatingActionButton fab;
    static String font = "font";
    /**
     * Answer given in the font dialog during this session; the stored preference is what persists.
     */
    boolean abl_font = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer);
        setSupportActionBar(toolbar);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // Keeps the toggle's icon in step with the drawer; syncState sets its first state.
        drawer.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
        final NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        equation = findViewById(R.id.equation);
        table = findViewById(R.id.table);
        fab = findViewById(R.id.fab);

        equation.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                launchEquation();
            }
        });

        table.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchTable();
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchMap();
            }
        });
        // Called from every onCreate, but launchDialog only shows the dialog while the preference
        // is unset.
        launchDialog();
    }

    /**
     * The dialog cannot be cancelled, so it closes only through yes or no. Each button stores its
     * answer with apply, which writes in the background, and so ends the first-run check.
     */
    public void launchDialog(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if(!preferences.contains(font)){
            final Dialog popup = new Dialog(this);
            popup.setCancelable(false);
            popup.setTitle("Can You See The Text?");
            popup.setContentView(R.layout.font_test);
            TextView textView = popup.findViewById(R.id.text);
            // Loads the font from the app's assets to test how it renders; createFromAsset throws
            // if the file is missing.
            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/san.ttf");
            textView.setTypeface(typeface);
            popup.show();

            // Both buttons are looked up in the dialog's own layout, set above with
            // setContentView.
            final Button yes = popup.findViewById(R.id.yes_button);
            Button no = popup.findViewById(R.id.no_button);

            yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    abl_font = true;
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                    editor.putBoolean(font, abl_font);
                    editor.apply();
                    popup.dismiss();
                }
            });
            no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    abl_font = false;
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                    editor.putBoolean(font, abl_font);
                    editor.apply();
                    popup.dismiss();
                }
            });
        }
    }

    public void launchEquation(){
        startActivity(new Intent(this, EquationActivity.class));
    }

    public void launchTable(){
        startActivity(new Intent(this, BooleanTableActivity.class));
    }

    //Asks for the number of variables and opens an empty map
    public void launchMap(){
        final Dialog map = new Dialog(this);
        map.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        map.setContentView(R.layout.catch_var);
        final EditText input = map.findViewById(R.id.input_var);
        Button create = map.findViewById(R.id.create);
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    hideSoftKeyboard(input);
                    // A parse failure, or a negative count that makes getNtitles throw on the
                    // array size, ends in the catch; counts from 0 to 20 open the map.
                    int n = Integer.parseInt(input.getText().toString());
                    if (n <= 20) {
                        Intent intent = new Intent(MainActivity.this, MapActivity.class);
                        // No row data is sent, only the count and the letters from A, under the
                        // same "titles" key that EquationActivity.titles holds.
                        intent.putExtra("data", false);
                        intent.putExtra("var", Integer.parseInt(input.getText().toString()));
                        intent.putExtra("titles", getNtitles(Integer.parseInt(input.getText().toString())));
                        startActivity(intent);
                        map.dismiss();
                    } else Toast.makeText(MainActivity.this, "Please Enter <=20", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "Please Check Input Number!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        map.show();
    }

    //Hiding the soft keyboard
    public void hideSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Returns the first n letters from A, the same letters EquationActivity.prepareIndex gives.
     */
    public char [] getNtitles(int n){
        char [] index = new char[n];
        for(int i = 0;i<n;i++)
            index[i] = (char)(i+'A');
        return index;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        DrawerLayout drawer = findViewById(R.id.drawer);
        drawer.closeDrawer(Gravity.START);
        switch (id){
            case R.id.about:
                launchAbout();
                break;
            case R.id.rate:
                launchRate();
                break;
            case R.id.share:
                launchShare();
                break;
            case R.id.feedback:
                launchFeedbackEmail();
                break;
        }
        return true;
    }

    public void launchAbout(){
        startActivity(new Intent(this, About.class));
    }

    /**
     * Sends, through a chooser, a plain-text message with the app name and a store link built from
     * this package name.
     */
    public void launchShare(){
        try {
            Intent shareIntent = new Intent(
                    android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            String shareMessage = "Download " + getString(R.string.app_name) + " from PlayStore\n\n";
            shareMessage = shareMessage + "http://play.google.com/store/apps/details?id=" + getPackageName()+"\n\n";
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(Intent.createChooser(shareIntent, "Choose One"));
        } catch(Exception e) {
            Toast.makeText(MainActivity.this, "Sorry, unable to connect", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offers any app that takes message/rfc822 content, prefilled with a recipient, a subject and
     * a body.
     */
    public void launchFeedback(){
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "FeedBack");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Write your feedback here!");

        try {
            startActivity(Intent.createChooser(emailIntent, "Choose mail"));
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, "Sorry, unable to connect", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses ACTION_SENDTO with a mailto URI whose address comes from a string resource.
     */
    public void launchFeedbackEmail(){
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"+getString(R.string.gmail))); // only email apps should handle this
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Your feedback!");
        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail using..."));
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, "Sorry, unable to connect", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the market URI for this package; when no app handles it, startActivity throws and a
     * toast shows instead.
     */
    public void launchRate() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (Exception e) {
            Toast.makeText(this, "Sorry, unable to open PlayStore", Toast.LENGTH_SHORT).show();
        }
    }
}
