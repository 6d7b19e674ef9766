/*
 * Drives the About screen under Robolectric by clicking the second, third and fourth children of
 * the content view's first child and checking the intent each click starts. The second child
 * starts a wrapped mailto intent with a "Feedback" subject, and the other two open the facebook
 * and twitter strings as page data.
 */
package com.zalnovex.kmap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void buttonsSendFeedbackAndOpenThePages() {
        About about = Robolectric.setupActivity(About.class);
        ViewGroup page = (ViewGroup) about.findViewById(android.R.id.content);
        ViewGroup buttons = (ViewGroup) page.getChildAt(0);

        buttons.getChildAt(1).performClick();
        // The mail intent is read from EXTRA_INTENT of the started intent, so the click starts a
        // wrapper around it rather than the mail intent itself.
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + about.getString(R.string.gmail), mail.getDataString());
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        buttons.getChildAt(2).performClick();
        assertEquals(about.getString(R.string.facebook), shadowOf(about).getNextStartedActivity().getDataString());
        buttons.getChildAt(3).performClick();
        assertEquals(about.getString(R.string.twitter), shadowOf(about).getNextStartedActivity().getDataString());

        // checkActivities(true) makes a start that no installed activity resolves throw, so the
        // next click ends in the error toast checked below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        buttons.getChildAt(3).performClick();
        assertEquals("Sorry, unable to connect", ShadowToast.getTextOfLatestToast());
    }
}
