package app.spam;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableStringBuilder;

import app.model.Conversation;
import com.quadeno.callsmsblocker.providers.SpamMetadata;
import com.quadeno.callsmsblocker.util.StringUtils;
import com.quadeno.mms.MmsApp;
import com.quadeno.mms.R;
import com.quadeno.mms.transaction.MessagingNotification;
import com.quadeno.mms.transaction.MessagingNotification.NotificationEntry;
import com.quadeno.mms.ui.MessagingPreferenceFragment;
import com.quadeno.mms.ui.custom.HideSpamNotificationActivity;
import com.quadeno.mms.ui.custom.MainActivity;
import com.quadeno.mms.ui.custom.SpamDetailsActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Builds the single blocked-message notification from unread spam threads. All state is static and
 * shared by every caller.
 */
public class SpamNotifier {
	private final static Object lock = new Object();
	private static long lastThreadId;

	/**
	 * addThread reads columns by index 0 to 3, so this order must match those reads.
	 */
	private static final String[] projection = new String[] { "_id",
			"address", "snippet", "date",
			"unread" };

	/**
	 * Sorted newest first, so first() is the most recent blocked entry.
	 */
	private static SortedSet<MessagingNotification.NotificationEntry> blockedThreads = new TreeSet<MessagingNotification.NotificationEntry>(
			MessagingNotification.newestFirst);

	private static final int NOTIFICATION_SPAM_ID = 321;

	private static void addThread(Context context, Cursor cursor, Set<Long> threadIds) {
		long threadId = cursor.getLong(0);
		long date = cursor.getLong(3);
		String body = cursor.getString(2);
		String address = cursor.getString(1);
		String subject = null;
		NotificationEntry notificationEntry = createEntry(context, threadId, address, body,
				subject, date, Conversation.get(address, false));
		synchronized (blockedThreads) {
			threadIds.add(threadId);
			blockedThreads.add(notificationEntry);
		}
	}

	private static void loadUnreadThreads(Context context, Set<Long> threadIds) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(SpamMetadata.Threads.CONTENT_URI, projection,
					"seen = 0", null, "date desc");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					addThread(context, cursor, threadIds);
				}
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * If the same thread as the last one recorded comes in again, only the ringtone plays and the
	 * current notification stays. Otherwise the set is rebuilt from the provider. The old
	 * notification is cancelled even when nothing is left to show.
	 */
	public static void update(Context context, long threadId) {

		synchronized (lock) {
			if (lastThreadId == threadId) {
				MessagingNotification.playDefaultRingtone(context);
				return;
			}
		}
		blockedThreads.clear();
		Set<Long> threadIds = new HashSet<Long>();
		loadUnreadThreads(context, threadIds);
		MessagingNotification.cancelNotification(context, NOTIFICATION_SPAM_ID);
		if (!blockedThreads.isEmpty()) {
			// threadIds counts distinct threads, while blockedThreads.size() counts entries.
			// show() uses both counts.
			show(context, threadIds.size());
		}
	}

	public final static void cancel(Context context) {
		MessagingNotification.cancelNotification(context, NOTIFICATION_SPAM_ID);
	}

	private static final NotificationEntry createEntry(Context context, long threadId, String address,
			String body, String subject, long date, Conversation conversation) {
		Intent clickIntent = SpamDetailsActivity.createIntent(context, threadId, address);
		clickIntent.putExtra("extra_notification", true);
		clickIntent.setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

		String sender = MessagingNotification.buildSenderPrefix(context, address, null,
				null).toString();
		// Drops the last two characters of the bare sender prefix; a prefix shorter than two
		// characters would throw.
		String senderName = sender.substring(0, sender.length() - 2);
		String senderInfo = MessagingNotification.buildSenderPrefix(context, address, subject, body)
				.toString();
		String summary = context.getResources().getString(R.string.blocked_message_ticker) + " "
				+ senderInfo;

		String title = context.getResources().getString(R.string.blocked_message_title, senderName);

		boolean hasContact = true;
		return new NotificationEntry(hasContact, clickIntent, body, subject, summary, date, title,
				null, conversation, 0, threadId, threadId);
	}

	public static void setLastThreadId(long tid) {
		synchronized (lock) {
			lastThreadId = tid;
		}
	}

	/**
	 * Returns quietly when notifications or spam notifications are off. Callers must ensure
	 * blockedThreads is non-empty, since first() throws on an empty set.
	 */
	private static void show(Context context, int unreadThreadCount) {
		if (!MessagingPreferenceFragment.isNotificationsEnabled(context))
			return;

		if (!MessagingPreferenceFragment.isSpamNotificationsEnabled(context))
			return;

		final int unreadSpamCount = blockedThreads.size();
		MessagingNotification.NotificationEntry mostRecentMessage = blockedThreads.first();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setWhen(mostRecentMessage.date);
		builder.setTicker(mostRecentMessage.summary);
		String title = null;
		Bitmap photo = null;
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		Resources res = context.getResources();

		// With several threads, a tap opens MainActivity on frame 3 and the title shows the entry
		// count. With one thread, a tap opens that thread's details with its parent stack, and the
		// sender's avatar becomes the large icon.
		if (unreadThreadCount > 1) {
			// Describe the messages.
			Intent clickIntent = new Intent(MmsApp.getInstance(), MainActivity.class);
			clickIntent.putExtra("content_frame", 3);
			clickIntent.setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			stackBuilder.addNextIntent(clickIntent);
			// Display the number of threads

			title = context.getString(R.string.blocked_message_count_notification, unreadSpamCount);
		} else {
			// Build a notification specifically for the single message thread

			MessagingNotification.NotificationEntry entry = mostRecentMessage;
			title = entry.title;

			// Try to get a picture of the sender

			BitmapDrawable contactIcon = (BitmapDrawable) entry
					.contact.getAvatar(context, null);
			if (contactIcon != null) {
				photo = contactIcon.getBitmap();
				if (photo != null) {
					int height = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
					int width = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);

					// Only photos shorter than the large-icon height are scaled; taller ones pass
					// through. Scaling sets both dimensions, so the aspect ratio can change.
					if (photo.getHeight() < height) {
						// The photo height is smaller than needed for the
						// large icon.
						// We need to create a scaled version before we can
						// display it.
						photo = Bitmap.createScaledBitmap(photo, width, height, true);
					}
					if (photo != null) {
						builder.setLargeIcon(photo);
					}
				}
			}
			stackBuilder.addParentStack(SpamDetailsActivity.class);
			stackBuilder.addNextIntent(entry.intent);
		}

		builder.setSmallIcon(R.drawable.stat_notify_sms_blocked);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		builder.setContentTitle(title).setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
				.setPriority(Notification.PRIORITY_DEFAULT);

		int messageCount = unreadSpamCount;
		NotificationEntry entry = mostRecentMessage;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String vibrateWhen;
		// The newer string setting wins. Otherwise the legacy boolean is mapped to the default
		// strings, and if neither is set the default applies. Vibration happens on "always", or on
		// "silent" while the ringer is in vibrate mode.
		if (prefs.contains("pref_key_vibrateWhen")) {
			vibrateWhen = prefs.getString("pref_key_vibrateWhen", null);
		} else if (prefs.contains("pref_key_vibrate")) {
			boolean vibrate = prefs.getBoolean("pref_key_vibrate", false);
			if (vibrate) {
				vibrateWhen = context.getString(R.string.prefDefault_vibrate_true);
			} else {
				vibrateWhen = context.getString(R.string.prefDefault_vibrate_false);
			}
		} else {
			vibrateWhen = context.getString(R.string.prefDefault_vibrateWhen);
		}
		boolean vibrateAlways = vibrateWhen.equals("always");
		boolean vibrateSilent = vibrateWhen.equals("silent");
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		boolean nowSilent = audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
		boolean defaultVibrate = vibrateAlways || vibrateSilent && nowSilent;
		int defaults = defaultVibrate ? Notification.DEFAULT_VIBRATE : 0;
		
		// The custom sound is set only while this preference is true (default true). The defaults
		// never include DEFAULT_SOUND, so otherwise the notification is silent.
		if(prefs.getBoolean("pref_key_enable_block_spam",true))
			builder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE+"://"+context.getPackageName()+"/"+R.raw.incall));
		
		builder.setDefaults(defaults | Notification.DEFAULT_LIGHTS);
		
		Intent mActionIntent = new Intent(context, HideSpamNotificationActivity.class);
		
		builder.addAction(new NotificationCompat.Action(0, context.getString(R.string.hide_spam_notification), 
				PendingIntent.getActivity(context, 0, mActionIntent, 0)));

		Notification notification;
		// Three layouts. A single entry shows its preview in big text. Several entries from one
		// thread are concatenated. Several threads use an inbox with one line per sender.
		if (messageCount == 1) {
			// We've got a single message

			builder.setContentText(entry
					.buildPreviewText(context));

			notification = new NotificationCompat.BigTextStyle(builder).bigText(entry.buildPreviewText(context)).build();
			
		} else if (unreadThreadCount == 1) {
			// We've got multiple messages for the same thread.
			// Starting with the oldest first, concatenate the messages.
			SpannableStringBuilder buf = new SpannableStringBuilder();
			Set<MessagingNotification.NotificationEntry> messages = blockedThreads;
			MessagingNotification.NotificationEntry[] entries = messages
					.toArray(new MessagingNotification.NotificationEntry[messages.size()]);
			// Walking backwards over the newest-first array gives oldest-first text, with a
			// newline between entries and none after the last.
			for (int i = entries.length - 1; i >= 0; i--) {
				buf.append(entries[i].buildPreviewText(context));
				if (i != 0) {
					buf.append('\n');
				}
			}
			builder.setContentText(context.getString(R.string.blocked_message_count_notification, messageCount));
			NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle(
					builder).bigText(buf);

			// A blank summary is set only when a large icon is shown.
			bigStyle
					.setSummaryText(photo != null ? " " : null);
			notification = bigStyle.build();

		} else {
			// We've got multiple messages for multiple threads. Use
			// NotificationCompat.InboxStyle.

			Set<MessagingNotification.NotificationEntry> messages = blockedThreads;

			HashSet<String> senders = new HashSet<String>(blockedThreads.size());
			ArrayList<NotificationEntry> entriesToShow = new ArrayList<NotificationEntry>();
			for (NotificationEntry entry1 : messages) {
				// Numbers are normalized and compared with PhoneNumberUtils.compare, so
				// differently formatted copies of one number count as one sender. Only the first,
				// newest entry per sender is kept.
				String normalizedSender = StringUtils.processVietnamesePhoneNumber(entry1.contact.getAddress());
				boolean found = false;
				for (String existTitle : senders) {
					if (PhoneNumberUtils.compare(existTitle, normalizedSender))
						found = true;
				}
				// Show only one line per sender
				if (!found) {
					senders.add(normalizedSender);
					entriesToShow.add(entry1);
				}

			}

			builder.setContentText(MessagingNotification.buildSenderList(context,
					entriesToShow));
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder);

			inboxStyle
					.setSummaryText(" ");
			// The inbox shows at most 8 lines, but the content text still lists every kept sender.
			int numToShow = Math.min(8, entriesToShow.size());
			for (int i = 0; i < numToShow; i++) {
				NotificationEntry nexEntry = entriesToShow.get(i);
				inboxStyle.addLine(nexEntry.buildInboxLine(
						context));
			}

			notification = inboxStyle.build();
		}

		nm.notify(NOTIFICATION_SPAM_ID, notification);
	}


}
