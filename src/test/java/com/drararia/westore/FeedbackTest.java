/*
 * Drives the feedback screen (code 292): send types the phone and message, presses the action
 * bar's right button and returns the screen. A filled form finishes the screen, shows the
 * feedback_success toast and stores a feedback record. A form with either field empty leaves the
 * screen open and stores nothing.
 */
package com.drararia.westore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.veltanor.androidclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Feedback (292): sent with message and phone; an empty field sends nothing. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends ScreensTestBase {

	static Activity send(String phone, String message) {
		Activity a = open(292);
		type(a, R.id.feedback_phone_number, phone);
		type(a, R.id.feedback_content, message);
		((DoActivity) a).getDoActionBar().getRightButton().performClick();
		return a;
	}

	@Test
	public void feedbackIsSentThenThanksAndCloses() {
		final Activity a = send("13800000000", "希望多上新品");
		TestServer.waitFor("sent", () -> a.isFinishing());
		assertEquals(a.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
		// The record found by its comment must hold the typed phone number under subject.
		assertEquals("13800000000", server("feedback", "comment", "希望多上新品").optString("subject"));
	}

	@Test
	public void anEmptyFieldSendsNothing() {
		Activity a = send("", "希望多上新品");
		idle();
		assertFalse(a.isFinishing());
		assertEquals(0, count("feedback"));
		// Each field is checked on its own freshly opened screen, so a leftover value from the
		// first send can't fill the second.
		a = send("13800000000", "");
		idle();
		assertFalse(a.isFinishing());
		assertTrue(count("feedback") == 0);
	}
}
