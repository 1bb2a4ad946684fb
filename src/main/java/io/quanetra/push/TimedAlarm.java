/*
 * Receives the broadcasts scheduled by PushManager and turns their extras into a notification on
 * the shared channel. The tap target is an activity intent built from unityClass and the optional
 * uri. It is wrapped in a PendingIntent keyed by the same id the notification is posted under. Any
 * exception is printed, and the broadcast then ends without a notification.
 */
package io.quanetra.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

import io.quanetra.notification.res.R;

public class TimedAlarm extends BroadcastReceiver   {

	private String _unityClass;
	NotificationManager _nm;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Posts nothing while the Unity activity exists and has window focus, so the player is
			// not notified while in the game.
			if(UnityPlayer.currentActivity != null && UnityPlayer.currentActivity.hasWindowFocus()) return;

			_nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			String message = intent.getStringExtra("message");
			String title = intent.getStringExtra("title");
			_unityClass = intent.getStringExtra("unityClass");
			boolean useSound = intent.getBooleanExtra("useSound", false);
			String soundName = intent.getStringExtra("soundName");
			boolean useVibration = intent.getBooleanExtra("useVibration", false);
			String uri = intent.getStringExtra("uri");
			// Defaults to 1 when the extra is missing, so all such alarms share one notification
			// slot.
			int id = intent.getIntExtra("id", 1);
			byte[] image = intent.getByteArrayExtra("image");

			Bitmap bit = null;
			if(image != null) {
				// decodeByteArray returns null for bytes it cannot decode, which leaves the
				// notification without a picture.
				bit = BitmapFactory.decodeByteArray(image, 0, image.length);
			}


			Intent notificationIntent = new Intent();
			// A tap opens the game's activity, named by unityClass.
			if(_unityClass != null) notificationIntent.setClassName(context, _unityClass);

			if(uri != null)
			{
				notificationIntent.setData(Uri.parse(uri));
			}


			PendingIntent contentIntent = null;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				contentIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			}
			else
			{
				// Below API 31, FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this id
				// with one that carries the new intent.
				contentIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			}

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationConstants.CHANNEL_ID);


			// Removes the notification once it is tapped.
			builder.setAutoCancel(true);

			builder.setContentTitle(title);
			builder.setContentText(message);
			builder.setContentIntent(contentIntent);
			builder.setSmallIcon(R.mipmap.ic_launcher);

			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_large));

			// useSound selects the default notification ringtone on the system stream.
			if (useSound) builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_SYSTEM);
			// The pattern waits 1000 ms, then vibrates for 1000 ms.
			if (useVibration) builder.setVibrate(new long[] { 1000, 1000 });
			if(bit != null) builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bit));

			// Green light, 3000 ms on and 3000 ms off.
			builder.setLights(Color.GREEN, 3000, 3000);

			// Posting under an id that is already shown replaces that notification.
			_nm.notify(id, builder.build());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
