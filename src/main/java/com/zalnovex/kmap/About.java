/*
 * Shows the about screen and turns three click handlers into outside intents. One opens a chooser
 * of mail apps with a feedback message addressed to a string resource; the other two view links
 * read from string resources. Each handler takes a View so it fits a click callback, and any
 * exception from starting the activity becomes a short toast instead of a crash.
 */
package com.zalnovex.kmap;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

public class About extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        // Shows the up arrow in the action bar; getSupportActionBar returns null when the theme
        // has no action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void launchFeedbackEmail(View view) {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle the mailto
        // scheme.
        Intent mail = new Intent(Intent.ACTION_SENDTO);
        mail.setData(Uri.parse("mailto:" + getString(R.string.gmail)));
        mail.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
        mail.putExtra(Intent.EXTRA_TEXT, "Your feedback!");

        try {
            // let the user pick an installed mail app
            startActivity(Intent.createChooser(mail, "Send mail using..."));
        } catch (Exception ex) {
            Toast.makeText(this, "Sorry, unable to connect", Toast.LENGTH_SHORT).show();
        }
    }

    public void launchFacebook(View view) {
        Uri uri = Uri.parse(getString(R.string.facebook));
        Intent launchFB = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(launchFB);
        } catch (Exception ex) {
            Toast.makeText(this, "Sorry, unable to connect", Toast.LENGTH_SHORT).show();
        }

    }

    public void launchTwitter(View view) {
        Uri uri = Uri.parse(getString(R.string.twitter));
        Intent launchTwit = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(launchTwit);
        } catch (Exception ex) {
            Toast.makeText(this, "Sorry, unable to connect", Toast.LENGTH_SHORT).show();
        }
    }
}
