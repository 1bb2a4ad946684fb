/*
 * Schedules local notifications through AlarmManager and manages the one channel they post to.
 * Each FireNotification overload funnels into StartAlarm, which picks a one-time or a repeating
 * alarm by repeatInterval. Each alarm holds a broadcast PendingIntent for TimedAlarm, whose extras
 * carry the title, text and options, and TimedAlarm builds the notification when the alarm fires.
 * The id serves as both the PendingIntent request code and the notification id, so the cancel and
 * clear calls address the same entry. The system services are cached in static fields on first
 * use.
 */
package io.quanetra.push;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class PushManager {
	/**
	 * Obtained from whichever Context first needs it and reused afterwards.
	 */
	static 	NotificationManager _nm;
	static AlarmManager _am;


	public static void Initialize(Context context) {
		// From API 33 the channel is not created here, so callers must call CreateChanel
		// themselves before scheduling. Until then the set methods return early while
		// _isChannelCreated is false.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) CreateChanel(context);
	}

	/**
	 * Each overload catches and logs any exception, so failures show up only in the log.
	 */
	public static void FireNotification(Context context, String title, String msg, long delaySeconds, int id, String unityClass, boolean useSound, String soundName, boolean useVibration, long repeatInterval, String url, byte[] image) {
		try {
			StartAlarm(context, title, msg, delaySeconds, id, unityClass, useSound, soundName, useVibration, repeatInterval, url, image);
		} catch (Exception e) {
			Log.e("PushManager", "FireNotification = " + e);
		}
	}

	/**
	 * Passes an empty sound name and no image.
	 */
	public static void FireNotification(Context context, String title, String msg, long delaySeconds, int id, String unityClass, boolean useSound, boolean useVibration, long repeatInterval, String url) {
		try {
			StartAlarm(context, title, msg, delaySeconds, id, unityClass, useSound, "", useVibration, repeatInterval, url, null);
		} catch (Exception e) {
			Log.e("PushManager", "FireNotification = " + e);
		}
	}

	public static void FireNotification(Context context, String title, String msg, long delaySeconds, int id, String unityClass, boolean useSound, String soundName, boolean useVibration, long repeatInterval, String url) {
		try {
			StartAlarm(context, title, msg, delaySeconds, id, unityClass, useSound, soundName, useVibration, repeatInterval, url, null);
		} catch (Exception e) {
			Log.e("PushManager", "FireNotification = " + e);
		}
	}

	public static void CancelRepeatingNotification(Context context, int id) {
		cancelRepeatingAlarm(context, id);
	}

	public static void CancelNotification(Context context, int id) {
		cancelAlarm(context, id);
	}

	/**
	 * Removes notifications already shown; alarms that are still pending stay scheduled.
	 */
	public static void ClearAllNotifications(Context context) {
		if(_nm == null) _nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		_nm.cancelAll();
	}

	public static void ClearNotification(Context context, int id) {
		if(_nm == null) _nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		_nm.cancel(id);
	}


	private static void StartAlarm(Context context, String title, String msg, long delaySeconds, int id, String unityClass, boolean useSound, String soundName, boolean useVibration, long repeatInterval, String url, byte[] image) {
		try {
			if (_am == null) _am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			// A positive interval schedules a repeating alarm; zero or a negative value schedules
			// a single one.
			if (repeatInterval > 0) {
				setRepeatingAlarm(context, title, msg, delaySeconds, id, repeatInterval, unityClass, useSound, soundName, useVibration, url);
			} else {
				setOneTimeAlarm(context, title, msg, delaySeconds, id, unityClass, useSound, soundName, useVibration, url, image);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}



	public static void setOneTimeAlarm(Context context, String title, String msg, long delaySeconds, int id, String unityClass, boolean useSound, String soundName, boolean useVibration, String url, byte[] image) {

		try {
			if(!_isChannelCreated) return;

			Intent timedAlarm = new Intent(context, TimedAlarm.class);

			timedAlarm.putExtra("unityClass", unityClass);
			timedAlarm.putExtra("useVibration", useVibration);
			timedAlarm.putExtra("useSound", useSound);
			timedAlarm.putExtra("soundName", soundName);
			timedAlarm.putExtra("message", msg);
			timedAlarm.putExtra("title", title);
			timedAlarm.putExtra("id", id);
			timedAlarm.putExtra("uri", url);
			// Image bytes are attached only on this one-time path; repeating alarms never carry
			// one.
			if(image != null) timedAlarm.putExtra("image", image);


			PendingIntent alarmIntent;

			// From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added.
			// FLAG_UPDATE_CURRENT lets a reschedule with the same id replace the extras of the
			// existing PendingIntent.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				alarmIntent = PendingIntent.getBroadcast(context, id, timedAlarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			}
			else
			{
				alarmIntent = PendingIntent.getBroadcast(context, id, timedAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
			}


			// RTC counts wall-clock time and does not wake the device. With delaySeconds 60, the
			// alarm fires at now plus 60000 ms. Setting an alarm with an equal PendingIntent
			// replaces the earlier alarm for that id.
			_am.set(AlarmManager.RTC, System.currentTimeMillis() + delaySeconds * 1000, alarmIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}




	public static void setRepeatingAlarm(Context context, String title, String msg, long delaySeconds, int id, long repeatInterval, String unityClass, boolean useSound, String soundName, boolean useVibration, String url) {
		try
		{
			if(!_isChannelCreated) return;

			Intent timedAlarm = new Intent(context, TimedAlarm.class);

			timedAlarm.putExtra("unityClass", unityClass);
			timedAlarm.putExtra("useVibration", useVibration);
			timedAlarm.putExtra("useSound", useSound);
			timedAlarm.putExtra("soundName", soundName);
			timedAlarm.putExtra("message", msg);
			timedAlarm.putExtra("title", title);
			timedAlarm.putExtra("id", id);
			timedAlarm.putExtra("uri", url);

			PendingIntent alarmIntent;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				alarmIntent = PendingIntent.getBroadcast(context, id, timedAlarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			}
			else
			{
				alarmIntent = PendingIntent.getBroadcast(context, id, timedAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
			}



			// Both values are seconds converted to ms: delaySeconds 10 and repeatInterval 3600
			// first fire at now plus 10000 ms, then every 3600000 ms.
			_am.setRepeating(AlarmManager.RTC, delaySeconds * 1000 + System.currentTimeMillis(), repeatInterval * 1000, alarmIntent);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void cancelRepeatingAlarm(Context context, int id)
	{

		try
		{
			// Extras take no part in PendingIntent matching, so this bare intent with request code
			// id addresses the alarm scheduled for that id.
			Intent timedAlarm = new Intent(context, TimedAlarm.class);


			PendingIntent alarmIntent;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				alarmIntent = PendingIntent.getBroadcast(context, id, timedAlarm, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			}
			else
			{
				alarmIntent = PendingIntent.getBroadcast(context, id, timedAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
			}

			if (_am == null) _am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);


			_am.cancel(alarmIntent);

		}
		catch (Exception e) { e.printStackTrace(); }
	}

	public static void cancelAlarm(Context context, int id)
	{
		try
		{
			Intent timedAlarm = new Intent(context, TimedAlarm.class);

			PendingIntent alarmIntent;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				alarmIntent = PendingIntent.getBroadcast(context, id, timedAlarm, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			}
			else
			{
				alarmIntent = PendingIntent.getBroadcast(context, id, timedAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
			}

			if (_am == null) _am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);


			_am.cancel(alarmIntent);
			// Besides removing the alarm, this also cancels the PendingIntent itself, unlike
			// cancelRepeatingAlarm.
			alarmIntent.cancel();
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	public static boolean IsNotificationEnabled(Context context) {
		// Below API 33 this reports true without asking the system.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
		if(_nm == null) _nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		return _nm.areNotificationsEnabled();
	}

	/**
	 * Set only after the channel is registered, and checked by both set methods before they
	 * schedule anything.
	 */
	private static boolean _isChannelCreated = false;

	public static void CreateChanel(Context context)
	{
		if(_isChannelCreated) return;

		CreateChannelInner(context);
	}

	private static void CreateChannelInner(Context context)
	{
		if (_isChannelCreated) return;

		NotificationChannel chan = new NotificationChannel(
				NotificationConstants.CHANNEL_ID,
				NotificationConstants.CHANNEL_NAME,
				NotificationManager.IMPORTANCE_HIGH);

		// These settings apply to every notification TimedAlarm posts, since it always uses this
		// channel id.
		chan.setBypassDnd(true);
		chan.setShowBadge(true);
		chan.enableLights(true);
		chan.enableVibration(true);

		if (_nm == null) _nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		_nm.createNotificationChannel(chan);
		_isChannelCreated = true;
	}
}
