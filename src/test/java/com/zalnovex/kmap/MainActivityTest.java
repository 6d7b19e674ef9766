package com.zalnovex.kmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartAsksForTheFontOnceAndStoresTheAnswer() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(home.getSupportActionBar());
        assertTrue(home.findViewById(R.id.toolbar) instanceof Toolbar);
        assertTrue(home.findViewById(R.id.nav_view) instanceof NavigationView);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.yes_button).performClick();
        assertFalse(dialog.isShowing());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(home);
        assertTrue(preferences.getBoolean(MainActivity.font, false));

        Robolectric.setupActivity(MainActivity.class);
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }
}
