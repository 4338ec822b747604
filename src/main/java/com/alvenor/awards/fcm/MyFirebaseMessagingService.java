/*
 * Receives Firebase Cloud Messaging messages and, unless alarms are turned off in the default
 * shared preferences, posts a notification whose tap starts RunAfterSelectedNotiService.
 * onMessageReceived extracts a message text and a type. sendNotification packs them as extras into
 * a service PendingIntent. createChannels first makes sure the notification channel exists on
 * Android O and later.
 */
package com.alvenor.awards.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alvenor.awards.R;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	/**
	 * Extra keys shared with RunAfterSelectedNotiService and IntroActivity, which read the message
	 * and type back out of the forwarded intent.
	 */
	public static final String INTENT_EXTRA_MSG = "IntentExtraMsg";
	public static final String INTENT_EXTRA_TYPE = "IntentExtraType";
	private static final String CHANNEL_ID = "ch1";

	private static final String TAG = "MyFirebaseMsgService";


	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		// Any failure, including an unsupported charset or malformed percent escapes during
		// decoding, is only printed, and no notification is posted.
		try {
			String sMessage = "";
			// "-1" is the type used when the data payload has no "type" entry.
			String sType = "-1";

			Log.d(TAG, "fcm From : " + remoteMessage.getFrom());

			if (remoteMessage.getNotification() != null) {
				sMessage = remoteMessage.getNotification().getBody();
				Log.d(TAG, "fcm Message Notification Body : " + sMessage);
			}

			// A data payload overrides the notification body; if the payload exists but has no
			// "msg" key, the text becomes empty instead of keeping the body.
			if (remoteMessage.getData().size() > 0) {
				Map<String, String> mapData = remoteMessage.getData();
				Log.d(TAG, "fcm Message data payload : " + mapData);
				if (mapData.get("msg") != null) {
					sMessage = URLDecoder.decode(mapData.get("msg"), "EUC-KR");
				} else {
					sMessage = "";
				}

				if (mapData.get("type") != null) {
					sType = URLDecoder.decode(mapData.get("type"), "EUC-KR");
				}

			}

			// The setting defaults to true, so notifications are shown unless the preference is
			// stored as false.
			boolean isEnableAlarm = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("com.alvenor.awards.EnableAlarm", true);
			if (isEnableAlarm) {
				sendNotification(sMessage, sType);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create and show a simple notification containing the received FCM message.
	 *
	 * @param messageBody
	 *          FCM message body received.
	 */
	private void sendNotification(String messageBody, String type) {

		Intent myintent = new Intent(this, RunAfterSelectedNotiService.class);

		myintent.putExtra(INTENT_EXTRA_MSG, messageBody);
		myintent.putExtra(INTENT_EXTRA_TYPE, type);

		// The day of month plus time is parsed into an int that serves as both the PendingIntent
		// request code and the notification id. For example, the 15th at 09:30:12 gives
		// "15093012". The largest value, 31235959, fits in an int. Two messages in the same second
		// share both values, so the later one updates the earlier extras and replaces its
		// notification.
		SimpleDateFormat sdf = new SimpleDateFormat("ddHHmmss", Locale.getDefault());
		String strTime = sdf.format(new Date());

		PendingIntent pendingIntent = PendingIntent.getService(this, Integer.parseInt(strTime), myintent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// On Android O and later the notification is tied to CHANNEL_ID, so the channel is created
		// before notify is called.
		createChannels(notificationManager, messageBody);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(
						R.mipmap.ic_stat_ic_notification)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(messageBody)
				.setTicker(messageBody)
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setCategory(NotificationCompat.CATEGORY_MESSAGE)
				.setColor(ContextCompat.getColor(this, R.color.color_accent))
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
				.setContentIntent(pendingIntent);

		notificationManager.notify(Integer.parseInt(strTime), notificationBuilder.build());

	}

	public void createChannels(NotificationManager notificationManager, String msg) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// create android channel
			NotificationChannel androidChannel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
			// Sets whether notifications posted to this channel should vibrate
			androidChannel.enableVibration(true);
			// Sets whether notifications posted to this channel appear on the lockscreen or not
			androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

			// The description is set to the current message. Because this runs for every
			// notification, re-creating the existing channel id only updates its name and
			// description.
			androidChannel.setDescription(msg);

			notificationManager.createNotificationChannel(androidChannel);
		}
	}
}
