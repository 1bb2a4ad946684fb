/*
 * Checks StatusBar against the decor view and window of a Robolectric activity. SetActive(true,
 * theme) should apply a fixed flag set per theme and clear fullscreen, while SetActive(false)
 * should make the window fullscreen. A system UI visibility change should reapply the stored
 * theme's flags, GetHeight should return the platform dimension, and LogNow should log the current
 * flags. Every test registers a fresh activity with InitializeActivity before making any other
 * call.
 */
package com.quanetra.aarfarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StatusBarTest {
	private static final int LIGHT = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
	/**
	 * Theme 1 expects the same flags as theme 0 plus SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.
	 */
	private static final int DARK = LIGHT | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		StatusBar.InitializeActivity(activity);
	}

	private int visibility() {
		// SetActive's effect is only visible after idling the main looper, so every read goes
		// through here.
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getWindow().getDecorView().getSystemUiVisibility();
	}

	private boolean fullscreen() {
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	@Test
	public void setActiveShowsTheBarWithTheFlagsOfTheTheme() {
		// Set first so the test can see SetActive(true) clear it.
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		StatusBar.SetActive(true, 0);
		assertEquals(LIGHT, visibility());
		assertFalse(fullscreen());

		StatusBar.SetActive(true, 1);
		assertEquals(DARK, visibility());
	}

	@Test
	public void visibilityChangeRestoresTheStoredFlagsNotTheOnesAppliedOnce() {
		View decor = activity.getWindow().getDecorView();
		StatusBar.SetActive(true, 0);
		assertEquals(LIGHT, visibility());
		// Read below without idling, so SetThemeStatusBar must apply its flags at once, while the
		// theme stored by SetActive stays 0.
		StatusBar.SetThemeStatusBar(1);
		assertEquals(DARK, decor.getSystemUiVisibility());

		// Simulates the system resetting the flags to 0; the listener puts back theme 0's flags,
		// not the theme 1 flags applied just before.
		decor.dispatchSystemUiVisibilityChanged(0);
		assertEquals(LIGHT, visibility());
	}

	@Test
	public void setInactiveMakesTheWindowFullscreen() {
		StatusBar.SetActive(false, 0);
		visibility();
		assertTrue(fullscreen());
	}

	@Test
	public void heightIsThePlatformsStatusBarHeight() {
		Resources res = activity.getResources();
		int expected = res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"));
		// Guards against GetHeight returning 0 and still matching.
		assertTrue(expected > 0);
		assertEquals(expected, StatusBar.GetHeight());
	}

	@Test
	public void logNowLogsTheDecorViewsVisibility() {
		StatusBar.SetActive(true, 1);
		StatusBar.LogNow();
		// LogNow's message only appears once the looper runs, so the log is read after this.
		visibility();
		assertTrue(ShadowLog.getLogsForTag("status bar").stream().anyMatch(l -> l.msg.equals("LogNow - " + DARK)));
		assertTrue(StatusBar.isCanShowStatusBar());
	}
}
