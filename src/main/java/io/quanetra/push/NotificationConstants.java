/*
 * Names the single notification channel that PushManager creates and TimedAlarm posts to.
 */
package io.quanetra.push;

public class NotificationConstants {
	public static final String CHANNEL_ID = "com.quanetra.cross.word.puzzle.games.notify.channel_h";
	public static final String CHANNEL_NAME = "Place Please Channel Notification 2";
}
