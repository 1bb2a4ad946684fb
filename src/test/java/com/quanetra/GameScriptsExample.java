/*
 * Drives the plug-in the way the game's scripts would, inside a Robolectric-built activity. It
 * shows the status bar with a chosen theme and prints the resulting flags and bar height, then
 * schedules a notification through PushManager. Next it backgrounds the activity, moves the clock
 * on by the delay, fires the captured alarm and prints every notification that was posted.
 * UnityPlayer.currentActivity must be set before any plug-in call. The window must also lose focus
 * before the alarm fires, because PushManagerTest shows nothing is posted while the game has
 * focus.
 */
package com.quanetra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.quanetra.aarfarm.StatusBar;
import com.unity3d.player.UnityPlayer;

import io.quanetra.push.PushManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Plays the game scripts' part: the game's activity calls the plug-in as Unity would. Not a test;
 * run it with the README's start command. Properties: theme, title, message, delay, repeat (seconds).
 */
@RunWith(RobolectricTestRunner.class)
public class GameScriptsExample {
	@Test
	public void play() {
		// Focus is given up front so the activity starts out like a running game.
		ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true);
		Activity activity = game.get();
		UnityPlayer.currentActivity = activity;

		StatusBar.InitializeActivity(activity);
		StatusBar.SetActive(true, Integer.getInteger("theme", 0));
		// Runs any work queued on the main looper, so the flags printed below are the ones after
		// SetActive has taken effect.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("status bar flags: " + activity.getWindow().getDecorView().getSystemUiVisibility() + ", height: " + StatusBar.GetHeight() + " px");

		// Read from -D system properties, in seconds; a repeat of 0 gives a one-time alarm, as
		// PushManagerTest checks.
		long delay = Long.getLong("delay", 60);
		long repeat = Long.getLong("repeat", 0);
		PushManager.Initialize(activity);
		PushManager.CreateChanel(activity);
		PushManager.FireNotification(activity, System.getProperty("title", "Daily puzzle"), System.getProperty("message", "A new grid is waiting"),
				delay, 1, "com.unity3d.player.UnityPlayerActivity", true, true, repeat, "https://example.com/daily");

		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// Peeked rather than taken, so the alarm stays scheduled and can be passed to fireAlarm
		// later.
		ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		game.windowFocusChanged(false).pause().stop();
		// With the default delay of 60 the clock moves 60 s, which reaches the alarm's trigger
		// time.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(delay));
		shadowOf(am).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification posted : nm.getActiveNotifications()) {
			Notification n = posted.getNotification();
			System.out.println("posted: id " + posted.getId() + ", title '" + n.extras.getString(Notification.EXTRA_TITLE) + "', text '" + n.extras.getString(Notification.EXTRA_TEXT)
					+ "', channel " + n.getChannelId() + ", repeats: " + (alarm.interval > 0) + ", tap opens " + shadowOf(n.contentIntent).getSavedIntent());
		}
		System.out.println("notifications enabled: " + PushManager.IsNotificationEnabled(activity));
	}
}
