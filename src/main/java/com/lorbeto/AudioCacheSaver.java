/*
 * Writes a registered cache map to its file on a worker thread, one intent at a time. The outcome
 * goes out as a local broadcast carrying the file name. onStartCommand puts the service in the
 * foreground before the intent is queued. onDestroy, reached once the queue is empty, leaves the
 * foreground and removes the notification. startInForeground is shared with AudioCacheUpdater,
 * which passes its own notification id.
 */
package com.lorbeto;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under a file name to that file. Started with
 * startForegroundService, it stays in the foreground while it works. Broadcasts SAVED, or ERROR
 * when no map is registered or the file cannot be written.
 */
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService {

	private static final String BROADCAST_PREFIX = "com.lorbeto.AudioCacheSaver.broadcast.";

	/**
	 * Not AudioCacheService's R.id.audio_download_notification, so that neither service takes the
	 * other's notification away when it leaves the foreground.
	 */
	private static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system expects startForeground soon after startForegroundService. It is called here,
		// on the main thread, before super queues the intent, rather than when the intent is
		// handled.
		startInForeground(this, NOTIFICATION_ID);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getMap(filename);
		// Stays ERROR until write succeeds, so a missing map and a failed write are reported
		// alike.
		String result = "ERROR";
		if (map != null) {
			try {
				map.write(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				// reported as ERROR
			}
		}
		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		// true removes the notification too.
		stopForeground(true);
		super.onDestroy();
	}

	/**
	 * Puts the service in the foreground with a notification on the audio_cache channel, creating
	 * the channel on API 26+ when it does not exist yet.
	 */
	static void startInForeground(Service service, int notificationId) {
		String channelId = AudioCacheService.AUDIO_CACHE_NOTIFICATION_CHANNEL;
		String channelName = service.getString(R.string.audio_manager_notification_channel);
		// Below API 26 there are no channels, and NotificationCompat ignores channelId.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager.getNotificationChannel(channelId) == null) {
				// IMPORTANCE_LOW shows the notification without sound.
				NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
				channel.setShowBadge(false);
				manager.createNotificationChannel(channel);
			}
		}
		Notification notification = new NotificationCompat.Builder(service, channelId)
				.setContentTitle(channelName)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setOngoing(true)
				.build();
		service.startForeground(notificationId, notification);
	}
}
