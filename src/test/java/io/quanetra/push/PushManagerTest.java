/*
 * Exercises PushManager against Robolectric's shadow AlarmManager and NotificationManager.
 * FireNotification should schedule an RTC alarm aimed at TimedAlarm that carries the
 * notification's details as extras, and sending that alarm's PendingIntent should post the
 * notification. Other tests cover channel creation, repeating intervals, cancelling and clearing
 * by id, and holding back delivery while the game window has focus. setUp resets PushManager's
 * static state so each test starts with no channel. withSdk briefly rewrites Build.VERSION.SDK_INT
 * to reach the pre-33 paths.
 */
package io.quanetra.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import io.quanetra.notification.res.R;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {
	private static final String URL = "https://example.com/daily";

	private Application app;
	private NotificationManager nm;
	private AlarmManager am;

	@Before
	public void setUp() {
		// PushManager keeps these in static fields, which outlive one test.
		PushManager._nm = null;
		PushManager._am = null;
		// Private, so it is cleared by reflection; while false, FireNotification schedules
		// nothing, as nothingIsScheduledBeforeTheChannelExists expects.
		ReflectionHelpers.setStaticField(PushManager.class, "_isChannelCreated", false);
		// With no game activity set, delivery is not held back by window focus, which every test
		// except the focus one relies on.
		UnityPlayer.currentActivity = null;
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	private void fire(int id, long repeatInterval, byte[] image) {
		// The overload with a sound name and an image: 60 s delay, repeat interval in seconds, and
		// the id doubles as the notification id.
		PushManager.FireNotification(app, "Daily puzzle", "A new grid waits", 60, id, "Game", true, "chime", true, repeatInterval, URL, image);
	}

	private ScheduledAlarm onlyAlarm() {
		// Fails on any stray alarm before handing back the single expected one.
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		return shadowOf(am).getNextScheduledAlarm();
	}

	/** Sends the alarm's PendingIntent as Android would when its time comes, and returns what was posted. */
	private Notification deliver(ScheduledAlarm alarm, int id) {
		try {
			alarm.operation.send();
		} catch (PendingIntent.CanceledException e) {
			throw new AssertionError(e);
		}
		// The broadcast is only handled once the main looper runs; getNotification then gives null
		// if nothing was posted, which the focus test checks for.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(nm).getNotification(id);
	}

	private static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Real PNG bytes, so the receiver has an image it can decode into a large icon and a big
		// picture.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static void withSdk(int sdk, Runnable body) {
		// Restored in finally, so a failing assertion in body cannot leave the faked SDK in place
		// for later tests.
		int real = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		try {
			body.run();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", real);
		}
	}

	@Test
	public void channelIsCreatedByInitializeBelowSdk33AndByCreateChanelOnAny() {
		PushManager.Initialize(app);
		// This holds only because the runner's SDK is 33 or above, where Initialize leaves channel
		// creation to CreateChanel.
		assertNull(nm.getNotificationChannel(NotificationConstants.CHANNEL_ID));

		withSdk(32, () -> PushManager.Initialize(app));
		NotificationChannel channel = nm.getNotificationChannel(NotificationConstants.CHANNEL_ID);
		assertEquals(NotificationConstants.CHANNEL_NAME, channel.getName());
		assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
		assertTrue(channel.canBypassDnd() && channel.canShowBadge() && channel.shouldShowLights() && channel.shouldVibrate());

		nm.deleteNotificationChannel(NotificationConstants.CHANNEL_ID);
		// Clears the flag Initialize set, so the channel's reappearance can only come from
		// CreateChanel.
		ReflectionHelpers.setStaticField(PushManager.class, "_isChannelCreated", false);
		PushManager.CreateChanel(app);
		assertNotNull(nm.getNotificationChannel(NotificationConstants.CHANNEL_ID));
	}

	@Test
	public void nothingIsScheduledBeforeTheChannelExists() {
		// CreateChanel is never called, so neither the one-time nor the repeating form may
		// schedule anything.
		fire(1, 0, null);
		fire(2, 3600, null);
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
	}

	@Test
	public void eachOverloadSchedulesOneTimeAlarmForTimedAlarmWithTheExtras() {
		PushManager.CreateChanel(app);
		long now = System.currentTimeMillis();
		byte[] image = png();
		fire(7, 0, image);
		// The 10-argument overload with a repeat of -1 and a null uri is expected to give a plain
		// one-time alarm, just like a repeat of 0.
		PushManager.FireNotification(app, "t8", "m8", 30, 8, "Game", false, false, -1, null);
		PushManager.FireNotification(app, "t9", "m9", 90, 9, "Game", false, "bell", false, 0, URL);

		assertEquals(3, shadowOf(am).getScheduledAlarms().size());
		// getNextScheduledAlarm removes and returns the earliest alarm, so they come out by
		// trigger time: 30 s (id 8), then 60 s (id 7), then 90 s (id 9).
		ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		// The 1000 ms tolerance allows for the clock moving between reading now and scheduling; 30
		// s gives now + 30,000.
		assertEquals(now + 30_000, alarm.triggerAtTime, 1000);
		assertEquals(0, alarm.interval);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(TimedAlarm.class.getName(), intent.getComponent().getClassName());
		// The overload without a sound name stores an empty string rather than leaving the extra
		// out.
		assertEquals("", intent.getStringExtra("soundName"));
		// With no image given, the extra is left off entirely.
		assertFalse(intent.hasExtra("image"));

		alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(now + 60_000, alarm.triggerAtTime, 1000);
		intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("Daily puzzle", intent.getStringExtra("title"));
		assertEquals("A new grid waits", intent.getStringExtra("message"));
		assertEquals(7, intent.getIntExtra("id", 0));
		assertEquals(URL, intent.getStringExtra("uri"));
		assertEquals("Game", intent.getStringExtra("unityClass"));
		assertEquals("chime", intent.getStringExtra("soundName"));
		assertTrue(intent.getBooleanExtra("useSound", false) && intent.getBooleanExtra("useVibration", false));
		assertArrayEquals(image, intent.getByteArrayExtra("image"));

		alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(now + 90_000, alarm.triggerAtTime, 1000);
		assertEquals("bell", shadowOf(alarm.operation).getSavedIntent().getStringExtra("soundName"));
	}

	@Test
	public void positiveIntervalSchedulesRepeatingAlarmInMilliseconds() {
		PushManager.CreateChanel(app);
		long now = System.currentTimeMillis();
		fire(4, 3600, null);
		ScheduledAlarm alarm = onlyAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		assertEquals(now + 60_000, alarm.triggerAtTime, 1000);
		// A repeat of 3600 s becomes a 3,600,000 ms interval, while the first trigger still
		// follows the 60 s delay.
		assertEquals(3_600_000, alarm.interval);
		assertEquals("Daily puzzle", shadowOf(alarm.operation).getSavedIntent().getStringExtra("title"));
	}

	@Test
	public void deliveredAlarmPostsTheNotification() {
		PushManager.CreateChanel(app);
		fire(5, 0, png());
		Notification n = deliver(onlyAlarm(), 5);

		assertEquals("Daily puzzle", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("A new grid waits", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(NotificationConstants.CHANNEL_ID, n.getChannelId());
		assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
		assertNotNull(n.getLargeIcon());
		// The uri passed to FireNotification becomes the data of the tap intent.
		assertEquals(Uri.parse(URL), shadowOf(n.contentIntent).getSavedIntent().getData());
		// An image switches the notification to BigPictureStyle; without one, no template is set,
		// as the next test checks.
		assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
	}

	@Test
	public void plainNotificationHasNoDataOrPicture() {
		PushManager.CreateChanel(app);
		PushManager.FireNotification(app, "t", "m", 1, 6, "Game", false, false, 0, null);
		Notification n = deliver(onlyAlarm(), 6);

		assertNull(shadowOf(n.contentIntent).getSavedIntent().getData());
		// With no uri, tapping opens the unityClass component instead.
		assertEquals("Game", shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertNull(n.extras.getString(Notification.EXTRA_TEMPLATE));
	}

	@Test
	public void nothingIsPostedWhileTheGameHasWindowFocus() {
		ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true);
		UnityPlayer.currentActivity = game.get();
		PushManager.CreateChanel(app);
		fire(3, 0, null);
		ScheduledAlarm alarm = onlyAlarm();

		// The same one-time alarm is sent twice: the first send posts nothing while the game has
		// focus, and the second, after focus is lost, posts.
		assertNull(deliver(alarm, 3));
		game.windowFocusChanged(false);
		assertNotNull(deliver(alarm, 3));
	}

	@Test
	public void cancelledIdsNoLongerFire() {
		PushManager.CreateChanel(app);
		fire(1, 0, null);
		fire(2, 3600, null);
		fire(3, 0, null);

		// Each kind is cancelled by the call that matches it: CancelNotification for the one-time
		// id 1, CancelRepeatingNotification for the repeating id 2.
		PushManager.CancelNotification(app, 1);
		PushManager.CancelRepeatingNotification(app, 2);

		ScheduledAlarm left = onlyAlarm();
		// The id serves as the PendingIntent's request code, so the only alarm left must be id
		// 3's.
		assertEquals(3, shadowOf(left.operation).getRequestCode());
	}

	@Test
	public void clearRemovesPostedNotifications() {
		PushManager.CreateChanel(app);
		for (int id = 1; id <= 3; id++) {
			fire(id, 0, null);
			// Taking the alarm removes it, so each pass delivers exactly the one just scheduled.
			deliver(shadowOf(am).getNextScheduledAlarm(), id);
		}
		assertEquals(3, shadowOf(nm).size());

		// Removes only id 2's posted notification; ids 1 and 3 stay.
		PushManager.ClearNotification(app, 2);
		assertNull(shadowOf(nm).getNotification(2));
		assertEquals(2, shadowOf(nm).size());

		PushManager.ClearAllNotifications(app);
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void notificationsAreEnabledBelowSdk33ElseAsTheManagerSays() {
		shadowOf(nm).setNotificationsEnabled(false);
		assertFalse(PushManager.IsNotificationEnabled(app));
		// Below SDK 33 the answer is true even though the manager reports notifications as
		// disabled.
		withSdk(32, () -> assertTrue(PushManager.IsNotificationEnabled(app)));
	}
}
