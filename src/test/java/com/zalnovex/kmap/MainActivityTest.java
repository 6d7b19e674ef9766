/*
 * Tests the home screen: the first-start dialog asking whether the text is readable, the cards
 * that open the equation and table screens, the floating button's dialog that opens an empty map
 * of a typed size, and the drawer's about, rate, share and feedback items. Each test builds the
 * activity with Robolectric and checks the intent it started or the latest dialog or toast.
 */
package com.zalnovex.kmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Types into the ask-for-variables dialog and presses its Create. */
    static void typeIn(Dialog dialog, String text) {
        ((TextView) dialog.findViewById(R.id.input_var)).setText(text);
        dialog.findViewById(R.id.create).performClick();
    }

    @Test
    public void firstStartAsksForTheFontOnceAndStoresTheAnswer() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(home.getSupportActionBar());
        assertTrue(home.findViewById(R.id.drawer) instanceof DrawerLayout);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Can You See The Text?", shadowOf(dialog).getTitle());
        dialog.findViewById(R.id.yes_button).performClick();
        assertFalse(dialog.isShowing());
        // Answering yes closes the dialog and stores true under MainActivity.font in the default
        // shared preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getBoolean(MainActivity.font, false));

        Robolectric.setupActivity(MainActivity.class);
        // A second start finds the stored answer and shows no new dialog, so the latest dialog is
        // still the first one.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void cardsOpenTheEquationAndTableScreens() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        home.findViewById(R.id.equation).performClick();
        assertEquals(EquationActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.table).performClick();
        assertEquals(BooleanTableActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void floatingButtonOpensAnEmptyMapOfTheGivenSize() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        home.findViewById(R.id.fab).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();

        // Neither 21, over the limit, nor "three", not a number, closes the dialog.
        typeIn(ask, "21");
        assertEquals("Please Enter <=20", ShadowToast.getTextOfLatestToast());
        typeIn(ask, "three");
        assertEquals("Please Check Input Number!", ShadowToast.getTextOfLatestToast());
        assertTrue(ask.isShowing());

        // A size of 3 starts MapActivity with var 3, data false and titles ABC, and closes the
        // dialog.
        typeIn(ask, "3");
        Intent map = shadowOf(home).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(3, map.getIntExtra("var", 0));
        assertFalse(map.getBooleanExtra("data", true));
        assertArrayEquals("ABC".toCharArray(), map.getCharArrayExtra("titles"));
        assertFalse(ask.isShowing());
    }

    @Test
    public void drawerOpensAboutRateShareAndFeedback() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        NavigationView drawer = (NavigationView) home.findViewById(R.id.nav_view);

        drawer.getMenu().performIdentifierAction(R.id.about, 0);
        assertEquals(About.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        drawer.getMenu().performIdentifierAction(R.id.rate, 0);
        // Rate opens the app's market page as the intent data.
        assertEquals("market://details?id=com.zalnovex.kmap", shadowOf(home).getNextStartedActivity().getDataString());

        drawer.getMenu().performIdentifierAction(R.id.share, 0);
        // The share intent is read from EXTRA_INTENT, so it is started inside a wrapper; it
        // carries plain text with the app name as subject.
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        String name = home.getString(R.string.app_name);
        assertEquals(name, share.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Download " + name) && text.contains("details?id=com.zalnovex.kmap"));

        drawer.getMenu().performIdentifierAction(R.id.feedback, 0);
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Feedback is an ACTION_SENDTO intent to a mailto address, also started inside a wrapper.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + home.getString(R.string.gmail), mail.getDataString());

        // With activity checks on, the unresolved market intent fails, so rate shows a toast
        // instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        drawer.getMenu().performIdentifierAction(R.id.rate, 0);
        assertEquals("Sorry, unable to open PlayStore", ShadowToast.getTextOfLatestToast());
    }
}
