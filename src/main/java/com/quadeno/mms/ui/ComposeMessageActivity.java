/*
 * Drives the screen for reading one SMS conversation and for composing, scheduling and sending a
 * message in it, or for picking recipients when there is no thread yet. Startup resolves a
 * Conversation2 from saved state or the launch intent and loads a draft or shared text into a
 * WorkingMessage. It shows the recipients editor only when the thread id is not positive. Text and
 * recipient watchers keep the WorkingMessage, the send button and the counter in step while the
 * user types; sending runs through sendMessage and doSend, and onMessageSent resets the editor.
 * Message rows arrive from asynchronous queries on MessageQueryHandler, whose callbacks fill the
 * list, restore scrolling and run the delete confirmations.
 */
package com.quadeno.mms.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SqliteWrapper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemProperties;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.ex.chips.RecipientEntry;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.quadeno.callsmsblocker.Blacklist;
import com.quadeno.callsmsblocker.Whitelist;
import com.quadeno.callsmsblocker.util.ContactUtil;
import com.quadeno.mms.MmsApp;
import com.quadeno.mms.R;
import com.quadeno.mms.providers.MmsProviderContract;
import com.quadeno.mms.schedule.ScheduleSmsService;
import com.quadeno.mms.transaction.MessagingNotification;
import com.quadeno.mms.transaction.SmsReceiver;
import com.quadeno.mms.ui.contact.SelectableContact;
import com.quadeno.mms.ui.custom.ContactPickerActivity;
import com.quadeno.mms.ui.custom.MainActivity;
import com.quadeno.mms.view.MmsDialog;
import com.quadeno.mms.view.NewRobotoTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import app.logging.ActionLogger;
import app.logging.StatLogger;
import app.groups.ContactColors;
import app.model.AddressList;
import app.model.Conversation;
import app.model.Conversation2;
import com.rockerhieu.emojicon.emoji.Emojicon;
import app.util.BlockContactHelper;
import app.util.DeviceUtils;
import app.util.MessageUtil;
import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;
import model.CachedPdu;
import model.MessageRecord;
import app.schedule.DateTimePicker;
import app.schedule.EditScheduleDialog;
import app.telephony.SimHelperBase;
import app.telephony.SmsSimManager;
import data.theme.ConversationSettings;
import data.theme.PersonalDataHandler;
import data.theme.Wallpaper;
import util.AddressUtils;
import util.LogUtil;
import util.MmsConfig;
import statusbar.StatusBarUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Implements the working-message, conversation and emoji-picker callbacks, so text changes,
 * contact updates, send completion and emoji taps all report back to this one activity.
 */
public class ComposeMessageActivity extends BaseTransitionActivity implements View.OnClickListener, TextView.OnEditorActionListener,
        WorkingMessage.MessageListener, Conversation.ConversationListener, EmojiconGridFragment.OnEmojiconClickedListener,
        EmojiconsFragment.OnEmojiconBackspaceClickedListener {

	private static final String TAG = "Mms/compose";
	private static final String LOG_TAG = "Mms:app";
	private static final String TYPE_SMS = "sms";
	/**
	 * Intent extra and saved-state key; when true, doSend finishes the activity once a send has
	 * started.
	 */
	protected static final String KEY_EXIT_ON_SENT = "exit_on_sent";
	/**
	 * Extra holding a list of SelectableContact from the contact picker; it is read for both
	 * REQUEST_CODE_SELECT_CONTACTS and REQUEST_CODE_PICK_CONTACT results.
	 */
	protected static final String EXTRA_CONTACT_PICKER = "extra_contact_picker";

	/**
	 * Menu item ids built in onPrepareOptionsMenu and dispatched in onOptionsItemSelected;
	 * MENU_ADD_PRIVATE_CONTACT is acted on in handleMenuItem instead.
	 */
	protected static final int MENU_DELETE_THREAD = 1;
	protected static final int MENU_DISCARD = 2;
	protected static final int MENU_CALL_RECIPIENT = 3;
	protected static final int MENU_CONTACT_PICKER = 4;
	protected static final int MENU_ARCHIVE_CONVERSATION = 5;
	protected static final int MENU_UNARCHIVE_CONVERSATION = 6;
	protected static final int MENU_CONTACT_PERSOLAN = 7;
	protected static final int MENU_ADD_ADDRESS_TO_CONTACTS = 8;
	protected static final int MENU_GROUP_PARTICIPANTS = 9;
	protected static final int MENU_INSERT_CONTACT = 10;
	protected static final int MENU_SMS_BLOCK_CONTACTS = 11;
	protected static final int MENU_ADD_PRIVATE_CONTACT = 12;

	/**
	 * Request codes matched in onActivityResult. Every one is non-negative, so each launch through
	 * the overridden startActivityForResult also sets mHasSentMessage.
	 */
	protected static final int REQUEST_ECM_EXIT_DIALOG = 107;
	protected static final int REQUEST_CODE_ADD_TO_CONTACTS = 108;
	protected static final int REQUEST_CODE_PERSONAL_SELECT = 109;
	protected static final int REQUEST_CODE_PICK_CONTACT = 110;
	protected static final int REQUEST_CODE_DEFAULT_SMS_APP = 111;
	protected static final int REQUEST_CODE_INSERT_CONTACT = 112;
	protected static final int REQUEST_CODE_SELECT_CONTACTS = 113;
	protected static final int REQUEST_PRIVATE_MESSAGE = 9001;
	protected static final int REQUEST_SETUP_PASSWORD = 9002;

	// Handler messages sent by the list items
	protected static final int MSG_LIST_RETRY = 1;
	protected static final int MSG_LIST_DETAILS = 3;

	// Actions of the message options dialog
	protected static final int MSG_LIST_SMS_EDIT_MESSAGE_STRING = 201;
	protected static final int MSG_LIST_SHOW_MESSAGE_DETAIL = 202;
	protected static final int MSG_LIST_DELETE = 203;
	protected static final int MSG_LIST_FORWARD = 204;
	protected static final int MSG_LIST_SMS_COPY_MESSAGE_STRING = 205;
	protected static final int MSG_LIST_LOCK = 206;
	protected static final int MSG_LIST_UNLOCK = 207;
	protected static final int MSG_LIST_EDIT = 208;
	protected static final int MSG_LIST_DELETE_SCHEDULED = 209;
	protected static final int MSG_LIST_SEND_NOW = 210;

	/**
	 * Tokens that tag asynchronous work on mQueryHandler. onQueryComplete and onDeleteComplete
	 * branch on them, and startMessageQuery cancels a pending operation with the same token before
	 * starting a new one.
	 */
	protected static final int DELETE_CONVERSATION_TOKEN = 1801;
	protected static final int DELETE_LOCKED_CHECK_TOKEN = 1802;
	protected static final int DELETE_CHECK_TOKEN = 1806;
	protected static final int MESSAGE_LIST_QUERY_TOKEN = 9527;
	protected static final int MESSAGE_LIST_QUERY_AFTER_DELETE_TOKEN = 9528;
	protected static final int MESSAGE_LIST_QUERY_PRIVATE_TOKEN = 9529;
	protected static final int DELETE_MESSAGE_TOKEN = 9700;

	/**
	 * Static, so every instance shares one AddressList. getRecipients returns it while the
	 * recipients editor is visible, and creates it on first use.
	 */
	protected static AddressList sRecipientsCache;
	protected ImageButton mSendButtonMms;
	protected ImageButton mSendButtonSms;
	protected ImageButton mSendButtonSms2;
	protected View mSim1Container;
	protected View mSim2Container;
	protected TextView mSim1Text;
	protected TextView mSim2Text;
	protected View mScheduleButton;
	protected View mCloseScheduleButton;
	protected View mScheduleLayout;
	protected TextView mScheduledTimeView;
	public MessageListView mMsgListView;
	public MessageList mMessageList;
	public MessageList mPrivateMessageList;
	protected RecipientsEditor mRecipientsEditor;
	/**
	 * Set by applyConfiguration from the hardware keyboard state. It decides whether the editors
	 * are focusable, whether the soft keyboard is hidden before another activity starts, and
	 * whether updateMessageListFocus moves focus.
	 */
	protected boolean mHardKeyboardExposed;
	protected boolean mIsLandscape;
	/**
	 * Set when the message list reports a pending change. refreshRead marks the conversation read
	 * on the next user interaction while the window has focus, and then clears it.
	 */
	protected boolean mPendingRead;
	/**
	 * Set by runAfterDraftCheck when leaving with a draft, so the next saveDraft shows the
	 * saved-as-draft toast.
	 */
	protected boolean mShowDraftToast;
	protected WorkingMessage mWorkingMessage;
	/**
	 * Set by the startActivityForResult override. Once it is true, saveDraft no longer discards an
	 * empty working message as not worth saving.
	 */
	protected boolean mHasSentMessage;
	/**
	 * Last recipient count seen by updateRecipientCount, so the too-many warning fires only when
	 * the count changes. reloadAfterSend resets it to 0.
	 */
	protected int mRecipientCount;
	/**
	 * Keeps doSend from sending twice. It is set when a send begins and cleared by reloadAfterSend
	 * and by onNewIntent.
	 */
	protected boolean mSendStarted;
	protected Uri mPendingUri;
	/**
	 * Comma-joined recipient addresses, written by updateTitle. doSend passes this string to
	 * WorkingMessage.send as the destination.
	 */
	protected String mAddressesString;
	/**
	 * Intent of the add-to-contacts menu item, kept while that activity runs.
	 */
	protected Intent mContactIntent;
	/**
	 * Last list position reached by an animated scrollToBottom. A later unforced call with no
	 * height change and the same last item returns without scrolling.
	 */
	protected int mLastScrollPosition;
	/**
	 * Set by doSend so that the next list query forces a scroll to the newest message;
	 * onQueryComplete clears it after use.
	 */
	protected boolean mScrollToBottom;
	protected ImageView mEmojiButton;
	protected FrameLayout mEmojiconContainer;
	protected boolean mIsResumed;
	protected TextView mToTextView;
	protected ImageView mBackgroundImage;
	/**
	 * Set when a participant is opened from the group dialog; onResume then refreshes the contacts
	 * and the title.
	 */
	protected boolean mReturnFromContact;
	public Toolbar mToolbar;
	protected ListView mSuggestList;
	protected PrivateRecipientAdapter mRecipientAdapter;
	MmsDialog mContactsDialog;
	public ContentResolver mContentResolver;
	public MessageQueryHandler mQueryHandler;
	public Conversation2 mConversation;
	/**
	 * When true, doSend finishes the activity after a send. It is read from the intent or the
	 * saved state, and written again in onSaveInstanceState.
	 */
	protected boolean mExitOnSent;
	/**
	 * Message whose options dialog is open. The options list click handler acts on this message
	 * rather than on the clicked row.
	 */
	protected Message2 mSelectedMessage;
	protected View mRecipientsSubjectLayout;
	public MmsDialog mMessageOptionsDialog;
	protected View mBottomPanel;
	public EmojiconEditText mTextEditor;
	protected TextView mTextCounter;
	/**
	 * Scroll position saved in onPause and applied by the next list query. -1 means none,
	 * Integer.MAX_VALUE means the list was at its last item, and any other value is the first
	 * visible position.
	 */
	protected int mSavedScrollPosition = -1;
	/**
	 * Set when a scheduled message is moved back into the editor; sendMessage clears it.
	 */
	protected boolean mDraftDeferredFlag = false;

	/**
	 * Handles messages that list items send with a Message2 in obj; a message without one is
	 * ignored. Runnables posted here, as in onConversationChanged(Conversation), run directly and
	 * never reach handleMessage.
	 */
	protected final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final Message2 msgItem = (Message2) msg.obj;
			if (msgItem == null)
				return;

			switch (msg.what) {
			// Retry of a failed message: editMessage moves it back into the working message, then
			// loadWorkingMessage puts it in the editor.
			case MSG_LIST_RETRY:
				editMessage(msgItem);
				loadWorkingMessage();
				break;
			case MSG_LIST_DETAILS:
				showMessageDetails(msgItem);
				break;
			default:
				Log.w(TAG, "Unknown message: " + msg.what);
				return;
			}
		}
	};

	/**
	 * Set by the recipient watcher when the text ends in a separator, so the suggestion list is
	 * hidden for that one change. It is reset right after use, so the next keystroke shows
	 * suggestions again.
	 */
	protected boolean mSkipSuggestion = false;

	/**
	 * Watches the recipients editor. On each change it pushes the numbers and recipient entries
	 * into the working message, checks the recipient limit, shows or hides suggestions, restyles
	 * the send button and re-resolves the conversation.
	 */
	protected final TextWatcher mRecipientWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			// Recipients are fed only from a visible editor; a call while the editor is hidden is
			// logged and ignored.
			if (!isRecipientsEditorVisible()) {
				Log.w(TAG, "RecipientsWatcher: afterTextChanged called with invisible mRecipientsEditor");
				return;
			}
			mWorkingMessage.setRecipients(mRecipientsEditor.getNumbers());
			mWorkingMessage.syncRecipients(mRecipientsEditor.getRecipientList(), true);

			updateRecipientCount();

			// Example: "Ann," ends in a comma and "Ann, " ends in a space after a comma, so both
			// hide the suggestions. "An" shows the list scrolled to its first entry.
			final int len = s.length();
			if (len > 0) {
				char lastChar = s.charAt(len - 1);
				if (lastChar == ';' || lastChar == ',') {
					mSkipSuggestion = true;
				} else if (len > 1 && lastChar == ' ') {
					lastChar = s.charAt(len - 2);
					if (lastChar == ';' || lastChar == ',')
						mSkipSuggestion = true;
				}
			}

			mRecipientsEditor.dismissDropDown();
			updateSendButtonStyle();
			if (mSkipSuggestion) {
				mSkipSuggestion = false;
				mSuggestList.setVisibility(View.GONE);
			} else {
				mSuggestList.setSelection(0);
				mSuggestList.setVisibility(View.VISIBLE);
			}
			// This may replace mConversation with the one for the typed recipients; see
			// updateConversationFromRecipients.
			updateConversationFromRecipients();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Typing recipients counts as user interaction, so a pending read mark is applied.
			onUserInteraction();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	};

	protected Target mImageLoadCallback = new Target() {
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			// Bitmaps that Picasso reports as loaded from disk cross-fade in over 500 ms from
			// transparent. Bitmaps from any other source are shown at once. Load failures and
			// placeholder callbacks are ignored.
			final String source = "DISK";
			if (source.equals(from.toString())) {
				// Fade in images that were loaded from disk
				final Drawable d[] = new Drawable[2];
				d[0] = new ColorDrawable(Color.TRANSPARENT);
				d[1] = new BitmapDrawable(bitmap);
				final int duration = 500;
				final TransitionDrawable drawable = new TransitionDrawable(d);
				mBackgroundImage.setImageDrawable(drawable);
				drawable.setCrossFadeEnabled(true);
				drawable.startTransition(duration);
			} else {
				mBackgroundImage.setImageBitmap(bitmap);
			}
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {}
	};

	/**
	 * Set when a send resumes after the app becomes the default SMS app. The next onStop then
	 * saves a draft only if text remains, and clears the flag.
	 */
	protected boolean mDraftDeferred = false;

	/**
	 * Keeps the working message in step with the editor on every edit, then refreshes the send
	 * button, the SMS counter and the line counter, in that order. Because updateLineCounter runs
	 * last, it hides the counter again whenever the text fits in two lines.
	 */
	protected final TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			onUserInteraction();
			mWorkingMessage.setText(s);
			updateSendButtonStyle();
			updateCharacterCount(s, start, before, count);
			updateLineCounter();
		}

		@Override
		public void afterTextChanged(Editable s) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	};

	/**
	 * Date of the first row of the first non-empty message query. The query sorts by date
	 * ascending, so this is the earliest message. It stays fixed once set and is -1 until then.
	 */
	public long mLastMessageDate = -1;

	/**
	 * Bridges MessageList notifications. A pending change defers the read mark to refreshRead, and
	 * a ready change runs the list query again.
	 */
	protected final MessageList.ChangeListener mListListener = new MessageList.ChangeListener() {
		@Override
		public void onChangePending(MessageList messageList) {
			mPendingRead = true;
		}

		@Override
		public void onChangeReady(MessageList messageList) {
			refreshMessageList();
		}
	};

	/**
	 * Prefixes the message with the current thread id and the method name from frame 3 of the
	 * current thread's stack trace.
	 */
	public static void logDebug(String str) {
		Thread thread = Thread.currentThread();
		Log.d(TAG, "[" + thread.getId() + "] " + "[" + thread.getStackTrace()[3].getMethodName() + "] " + str);
	}

	/**
	 * Returns true and cancels the notification with id 531 when the intent is a failed-download
	 * notification intent; initialize ignores the result.
	 */
	public static boolean handleNotificationIntent(Intent mLaunchedFromNotification, Context context) {
		if (MessagingNotification.isFailedDownloadIntent(mLaunchedFromNotification)) {
			MessagingNotification.cancelNotification(context, 531);
			return true;
		}
		return false;
	}

	/**
	 * Returns true and cancels the notification with id 789 for an undelivered-message intent;
	 * initialize uses the true result to show the undelivered toast.
	 */
	public static boolean handleMmsIntent(Intent mLaunchedFromNotification, Context context) {
		if (MessagingNotification.isUndeliveredIntent(mLaunchedFromNotification)) {
			MessagingNotification.cancelNotification(context, 789);
			return true;
		}
		return false;
	}

	// Remaining size available for attachments
	public static long computeAttachmentSizeLimit(CachedPdu slideshow, int currentSlideSize) {
		// Leaves 1024 bytes of headroom below the configured maximum, subtracts what the slideshow
		// already uses, and adds back the size of the slide being replaced. Example with a maximum
		// of 307200: no slideshow gives 306176; a 50000-byte slideshow whose current slide is
		// 10000 bytes gives 306176 - 50000 + 10000 = 266176.
		long sizeLimit = MmsConfig.getMaxMessageSize() - 1024;
		return slideshow != null ? sizeLimit - slideshow.getTotalMessageSize() + currentSlideSize : sizeLimit;
	}

	/**
	 * A thread id of 0 or less leaves the data unset. loadFromIntent then falls back to an address
	 * extra or to a default conversation.
	 */
	public static Intent createIntent(Context context, long thread_id) {
		Intent intent = new Intent(context, ComposeMessageActivity.class);
		if (thread_id > 0) {
			intent.setData(MmsProviderContract.Conversations.getMessagesUri(thread_id));
		}

		return intent;
	}

	/**
	 * Opens the main screen at page 1 when the screen is password protected or privateBox is set,
	 * otherwise at its default page.
	 */
	private void openMainActivity() {
		if (!isPasswordProtected() && !privateBox) {
			MainActivity.start(this);
		} else {
			MainActivity.startAtPage(this, 1);
		}
	}

	/**
	 * Finds and wires the fixed views. It must run before initialize, which uses the editor, the
	 * send buttons and the list view.
	 */
	protected void initViews() {
		mBackgroundImage = (ImageView) findViewById(R.id.backgroundMessage);
		mEmojiconContainer = (FrameLayout) findViewById(R.id.emojicons);
		mEmojiButton = (ImageView) findViewById(R.id.insert);
		mEmojiButton.setOnClickListener(this);

		mMsgListView = (MessageListView) findViewById(R.id.history);
		mMsgListView.setDivider(null);
		mMsgListView.setDividerHeight(0);
		mMsgListView.setSelector(getResources().getDrawable(android.R.color.transparent));
		mMsgListView.setClipToPadding(false);
		// Keeps the newest messages in view when the list changes size, for example when the
		// keyboard opens; the change in height goes to scrollToBottom as its diff.
		mMsgListView.setOnSizeChangedListener(new MessageListView.OnSizeChangedListener() {
			@Override
			public void onSizeChanged(int w, int h, int oldw, int oldh) {
				scrollToBottom(false, h - oldh);
			}
		});

		mBottomPanel = findViewById(R.id.bottom_panel);
		mBottomPanel.setOnClickListener(this);
		mTextEditor = (EmojiconEditText) findViewById(R.id.embedded_text_editor);
		// Focusing the message text closes the emoji panel and the recipient suggestions and drops
		// any selected chip, so only one input surface is active at a time.
		mTextEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					mEmojiconContainer.setVisibility(View.GONE);
					if (mSuggestList != null) {
						mSuggestList.setVisibility(View.GONE);
					}
					if (mRecipientsEditor != null) {
						mRecipientsEditor.clearSelectedChip();
					}
				}
			}
		});

		mTextEditor.setOnClickListener(this);
		mTextEditor.setOnEditorActionListener(this);
		mTextEditor.addTextChangedListener(mTextWatcher);
		// Caps the text at the configured maximum length; the filter cuts off longer input.
		mTextEditor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MmsConfig.getMaxTextLength())});
		mTextCounter = (TextView) findViewById(R.id.text_counter);
		mSendButtonMms = (ImageButton) findViewById(R.id.send_button_mms);
		mSendButtonSms = (ImageButton) findViewById(R.id.send_button_sms);
		mSendButtonSms2 = (ImageButton) findViewById(R.id.send_button_sms2);
		mSim1Container = findViewById(R.id.viewButton1);
		mSim2Container = findViewById(R.id.viewButton2);
		mSim1Text = (TextView) findViewById(R.id.text_Sim1);
		mSim2Text = (TextView) findViewById(R.id.text_Sim2);
		mSendButtonMms.setOnClickListener(this);
		mSendButtonSms.setOnClickListener(this);
		mSendButtonSms2.setOnClickListener(this);
		mRecipientsSubjectLayout = findViewById(R.id.recipients_subject_linear);
		mRecipientsSubjectLayout.setFocusable(false);
		mScheduleButton = findViewById(R.id.ibSchedule);
		mCloseScheduleButton = findViewById(R.id.ivCloseSchedule);
		mScheduleLayout = findViewById(R.id.llSchedule);
		mScheduledTimeView = (TextView) findViewById(R.id.tvScheduledTime);
		mScheduleButton.setOnClickListener(this);
		mCloseScheduleButton.setOnClickListener(this);
		mScheduleLayout.setOnClickListener(this);
		mScheduledTimeView.setOnClickListener(this);
	}

	/**
	 * Sets the action bar from a recipient list. No recipients gives the new-message title, one
	 * gives its display name, and several give their names joined by commas. It also stores the
	 * joined addresses in mAddressesString, which doSend sends to, and then refreshes the bar
	 * color and the background.
	 */
	protected void updateTitle(AddressList list) {
		String address2 = null;
		String title = null;
		int cnt = list.size();
		switch (cnt) {
		case 0:
			break;
		case 1:
			title = list.get(0).getDisplayName();
			address2 = list.get(0).getAddress();
			break;
		default:
			title = list.join(", ");
		}
		mAddressesString = list.toJoinedString();
		final ActionBar bar = getSupportActionBar();
		if (!TextUtils.isEmpty(title)) {
			if (isPasswordProtected()) {
				bar.setTitle(getString(R.string.private_title, title));
			} else {
				bar.setTitle(title);
			}

			// A single recipient gets its normalized number as the subtitle only when it is a
			// phone contact. Several recipients get a people count. Subtitles stay empty when
			// isMainMode is false.
			if (cnt == 1) {
				final boolean phoneContact = ContactUtil.isPhoneContact(getApplicationContext(), address2);
				if (phoneContact) {
					bar.setSubtitle(isMainMode() ? Conversation.normalizeAddress(address2) : "");
				} else {
					bar.setSubtitle("");
				}
			} else if (cnt > 1) {
				bar.setSubtitle(isMainMode() ? String.format(getString(R.string.number_people), String.valueOf(cnt)) : "");
			}
		} else {
			bar.setTitle(R.string.new_message);
			bar.setSubtitle("");
		}

		if (isMainMode()) {
			bar.setDisplayHomeAsUpEnabled(true);
		}
		// 4 dp converted to pixels; for example, a density of 2.0 gives 8 px.
		float elevation = getResources().getDisplayMetrics().density * 4;
		bar.setElevation(elevation);
		updateActionBarColor();
		updateBackground(false);
	}

	/**
	 * Builds the screen state for the current intent. onCreate calls it with thread 0, and
	 * onNewIntent with the previous thread id, which here only feeds a warning when the thread did
	 * not change.
	 */
	public void initialize(Bundle savedInstanceState, long originalThreadId) {
		// Created first because loadFromIntent and the share and forward checks write text and a
		// subject into it.
		mWorkingMessage = WorkingMessage.create(this);

		// Read parameters or previously saved state of this activity.
		loadFromIntent(savedInstanceState);
		if (originalThreadId != 0 && originalThreadId == mConversation.getThreadId()) {
			LogUtil.warn("ComposeMessageActivity.initialize:  threadId didn't change from: " + originalThreadId, this);
		}

		logDebug("savedInstanceState = " + savedInstanceState + " intent = " + getIntent() + " mConversation = "
				+ mConversation);

		// getMessageDate(null) returns -1, so this toast uses the generic undelivered-SMS text.
		if (handleMmsIntent(getIntent(), this)) {
			long receiveDate = getMessageDate(null);
			showUndeliveredToast(receiveDate);
		}
		handleNotificationIntent(getIntent(), this);

		// The list must exist before hasMmsExtras runs, because that method clears its cursor.
		initMessageList();
		boolean fromShareOrForward = false;
		// Share extras are checked first; when they match, hasMmsExtras is not evaluated. Both
		// fill the working message as a side effect, so the draft load is skipped to keep their
		// content.
		if (savedInstanceState == null && (hasShareExtras() || hasMmsExtras())) {
			// We've got a share/forward intent, no draft editing needed
			fromShareOrForward = true;
		}
		if (!fromShareOrForward) {
			// Replaces mWorkingMessage with one that loads asynchronously, which is why the
			// conversation is set on the working message only afterwards.
			loadDraft(true);
		}
		mWorkingMessage.setConversation(mConversation);

		// Show the recipients editor if we don't have a valid thread. Hide it otherwise.
		if (mConversation.getThreadId() <= 0) {
			// Hiding first removes mRecipientWatcher, so the init that follows does not register
			// it a second time when initialize runs again from onNewIntent.
			hideRecipientsEditor();
			initRecipientsEditor();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		} else {
			hideRecipientsEditor();
		}

		supportInvalidateOptionsMenu();
		updateSendButtonStyle();
		if (fromShareOrForward) {
			loadWorkingMessage();
		}
		// Runs after the recipients editor may have been created, so its focusability is set as
		// well.
		setInputFocusable(mHardKeyboardExposed);
		updateTitle(mConversation.getRecipients());
	}

	protected boolean containsSeparator(String string) {
		return string.indexOf(",") != -1 || string.indexOf(";") != -1;
	}

	/**
	 * A message can be sent only with between 1 and the configured limit of recipients and with
	 * some text, attachment or media. With a limit of 20, counts of 0 and of 21 both fail.
	 */
	protected boolean canSend() {
		final int recipients = getRecipientCount();
		return recipients > 0 && recipients <= MmsConfig.getRecipientLimit()
				&& (mWorkingMessage.hasAttachment() || mWorkingMessage.hasText() || mWorkingMessage.hasMedia());
	}

	protected boolean isSingleRecipient() {
		AddressList recipients = getRecipients();
		return recipients.size() == 1 && !recipients.hasAny();
	}

	protected boolean isRecipientsEditorVisible() {
		return mRecipientsEditor != null && mRecipientsEditor.getVisibility() == View.VISIBLE;
	}

	/**
	 * With isNew true, it starts an asynchronous draft load that replaces mWorkingMessage and
	 * fills the editor when done; it refuses if the current working message already holds a draft.
	 * With isNew false, it reads the newest stored row of type 3 for the thread straight into the
	 * editor, and restores the schedule time when that row is scheduled.
	 */
	protected void loadDraft(boolean isNew) {
		if (isNew) {
			if (mWorkingMessage.hasDraft()) {
				Log.w(TAG, "called with non-empty working message");
				return;
			}
			mWorkingMessage = WorkingMessage.loadAsync(this, mConversation, new Runnable() {
				@Override
				public void run() {
					loadWorkingMessage();
				}
			});
		} else {
			// The synchronous path needs both a conversation and an editor; without either it does
			// nothing.
			if (mConversation != null && mTextEditor != null) {
				MessageRecord msgRecord = loadScheduledMessage(mConversation.getThreadId());
				if (msgRecord == null)
					return;
				if (msgRecord.isScheduled()) {
					mWorkingMessage.setHasSchedule(true);
					mWorkingMessage.setScheduledTime(msgRecord.getScheduledTime());
					setScheduleVisible(true);
					updateScheduleTime(mWorkingMessage.getScheduledTime());
				}
				String body = msgRecord.getBody();
				if (!TextUtils.isEmpty(body)) {
					mTextEditor.setText(body);
					mTextEditor.setSelection(body.length());
				}
			}
		}
	}

	/**
	 * Marks the conversation active and read, queries its messages again, cancels its failed-send
	 * notification off the UI thread, and reloads the editor from the working message.
	 */
	public void refreshConversation() {
		mConversation.setActive(true);
		mConversation.markAsRead();

		refreshMessageList();

		updateSendFailedNotification();

		loadWorkingMessage();
	}

	/**
	 * Offered only for a single recipient that is not already a private address and not
	 * blacklisted, and only while the private icon is shown.
	 */
	protected void addPrivateOption(Menu menu) {
		if (mConversation.getRecipients().size() == 1 && !PrivateBoxSettingActivity.isPrivateIconHidden(this)
				&& !MmsProviderContract.PrivateAddresses.containsAddress(this, mConversation.getRecipients().get(0).getAddress())
				&& !Blacklist.contains(mConversation.getRecipients().get(0).getAddress())) {
			menu.add(0, MENU_ADD_PRIVATE_CONTACT, 0, R.string.add_contact_to_private);
		}
	}

	/**
	 * Uses the message provider URI for type "sms" and the MMS URI for anything else, then writes
	 * locked as 1 or 0.
	 */
	protected void setMessageLocked(final Message2 msg, boolean lock) {
		Uri uri = null;
		if ("sms".equals(msg.mType)) {
			uri = ContentUris.withAppendedId(MmsProviderContract.Messages.contentUri, msg.getId());
		} else {
			uri = ContentUris.withAppendedId(AddressUtils.mmsUri, msg.getId());
		}

		final ContentValues values = new ContentValues(1);
		values.put("locked", lock ? 1 : 0);

		getContentResolver().update(uri, values, null, null);
	}

	protected void updateConversationInfo() {
		Conversation.refreshAll(this);
	}

	/**
	 * Adds the block entry only for one non-private recipient whose address is non-empty, not a
	 * special number and on neither list, and only when the loaded message list is not empty.
	 */
	public void addBlockContactOption(Menu menu) {
		ArrayList<Conversation> contacts = getRecipients();
		if (contacts == null || contacts.isEmpty() || contacts.size() > 1) {
			return;
		}

		if (mConversation.isPrivate()) {
			return;
		}

		Conversation contact = contacts.get(0);
		String recipientsAddress = contact.getAddress();

		if (TextUtils.isEmpty(recipientsAddress) || StatusBarUtils.isSpecialNumber(recipientsAddress)
				|| Whitelist.contains(recipientsAddress) || Blacklist.contains(recipientsAddress)
				|| mMessageList == null || mMessageList.isEmpty()) {
			return;
		}

		menu.add(1, MENU_SMS_BLOCK_CONTACTS, 0, R.string.menu_block_contact);
	}

	/**
	 * A failed, unscheduled MMS is retried through the handler; any other tapped message opens the
	 * options dialog. Column 0 of the list cursor gives the message id and column 14 only picks
	 * the log event; the message is always looked up as SMS. The single options dialog is created
	 * on first use and reused after that, with its list view given a fresh adapter each time.
	 */
	protected void onMessageItemClick(final ListView listView, View view, int position, long id) {
		if (view != null) {
			MessageListItem messageListItem = (MessageListItem) view;
			final Message2 msgItem = messageListItem.getMessageItem();
			if (msgItem != null && msgItem.isMms() && msgItem.isFailed() && !msgItem.isScheduled()) {
				messageListItem.sendToHandler(msgItem, MSG_LIST_RETRY);
				ActionLogger.log(this, "10305");
				return;
			}
			Cursor cursor = mMessageList.getCursor();
			cursor.moveToPosition(position);
			int typeColumn = cursor.getInt(14);
			String type = TYPE_SMS;
			long messageId = cursor.getLong(0);
			mSelectedMessage = mMessageList.getMessage(type, messageId, cursor);
			ArrayList<DialogItem> dialogItemArrayList = buildMessageActions(mSelectedMessage, messageId);
			DialogAdapter adapter = new DialogAdapter(this, dialogItemArrayList);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			if (mMessageOptionsDialog == null)
				mMessageOptionsDialog = showMessageOptions(listView);
			else
				mMessageOptionsDialog.show();

			if (isPrivateMode()) {
				ActionLogger.log(this, "11404");
			} else if (typeColumn == 1) {
				ActionLogger.log(this, "10301");
			} else {
				ActionLogger.log(this, "10302");
			}
		}
	}

	/**
	 * For a single recipient missing from contacts, attaches an insert-or-edit contact intent.
	 * onOptionsItemSelected launches it and keeps it in mContactIntent. The loop stops after the
	 * first recipient.
	 */
	protected void addToContactsOption(Menu menu) {
		if (getRecipients().size() == 1) {
			for (Conversation contact : getRecipients()) {
				if (!contact.isInContacts()) {
					String number = contact.getAddress();
					Intent intent = MainActivity.createContactIntent(number);
					MenuItem item = menu.add(1, MENU_ADD_ADDRESS_TO_CONTACTS, 0, R.string.menu_add_to_contacts);
					item.setIntent(intent);
				}
				break;
			}
		}
	}

	/**
	 * Same options flow as a tap, without the retry and logging branches.
	 */
	protected void onMessageItemLongClick(ListView listView, View view, int position, long id) {
		Cursor cursor = mMessageList.getCursor();
		cursor.moveToPosition(position);
		String type = TYPE_SMS;
		final long messageId = cursor.getLong(0);
		mSelectedMessage = mMessageList.getMessage(type, messageId, cursor);
		ArrayList<DialogItem> dialogItemArrayList = buildMessageActions(mSelectedMessage, messageId);
		DialogAdapter adapter = new DialogAdapter(this, dialogItemArrayList);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		if (mMessageOptionsDialog == null)
			mMessageOptionsDialog = showMessageOptions(listView);
		else
			mMessageOptionsDialog.show();
	}

	/**
	 * hasKeyboard is fed from mHardKeyboardExposed, which is true when the hardware keyboard is
	 * exposed. Without it, both editors lose focusability and the hint asks the user to open the
	 * keyboard.
	 */
	protected void setInputFocusable(boolean hasKeyboard) {
		if (hasKeyboard) {
			if (mRecipientsEditor != null) {
				mRecipientsEditor.setFocusableInTouchMode(true);
			}
			mTextEditor.setFocusableInTouchMode(true);
			mTextEditor.setHint(R.string.type_to_compose_text_enter_to_send);
		} else {
			if (mRecipientsEditor != null) {
				mRecipientsEditor.setFocusable(false);
			}
			mTextEditor.setFocusable(false);
			mTextEditor.setHint(R.string.open_keyboard_to_compose_message);
		}
	}

	/**
	 * Called after onOptionsItemSelected's own switch for every item, but it acts only on the
	 * private-contact entry. Confirming moves the recipient's messages into the private box and
	 * then finishes. With no password set, password setup runs first and onActivityResult
	 * continues the move on success.
	 */
	protected void handleMenuItem(final MenuItem item) {
		final int itemId = item.getItemId();
		switch (itemId) {
		case MENU_ADD_PRIVATE_CONTACT:
			final MmsDialog dialog = new MmsDialog(ComposeMessageActivity.this);
			dialog.show();
			dialog.setTitleText(R.string.add_contact_to_private);
			dialog.setMessage(R.string.move_this_conversation_to_private_box);
			dialog.setOkText(R.string.ok);
			dialog.setCancelText(R.string.no);
			dialog.setCancelListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					dialog.dismiss();
				}
			});
			dialog.setOkListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					dialog.dismiss();

					String password = PasswordActivity.getPassword(getApplicationContext());
					if (TextUtils.isEmpty(password)) {
						Intent intent = new Intent(ComposeMessageActivity.this, PasswordActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.putExtra("PasswordActivity.EXTRA_SETUP_PASSWORD_FROM_COMPOSE", true);
						startActivityForResult(intent, REQUEST_SETUP_PASSWORD);
					} else {
						MoveMessagesTask.start(ComposeMessageActivity.this, mConversation.getRecipients().get(0)
								.getAddress(), new MessageMover.MoveListener() {
							@Override
							public void onDone() {
								finish();
							}
						});
					}
				}
			});
			ActionLogger.log(this, "1030707");
			break;
		}
	}

	/**
	 * Shows a toast and returns true when the thread already holds a message with the same body at
	 * the same time, so callers stop before scheduling a duplicate.
	 */
	protected boolean checkScheduleConflict(long threadId, String body, long scheduleTime) {
		if (MessageUtil.hasMessage(this, body, scheduleTime, threadId)) {
			Toast.makeText(this, R.string.same_schedule_warning, Toast.LENGTH_SHORT).show();
			return true;
		}
		return false;
	}

	/**
	 * Re-resolves the conversation from the intent's data when there is any, otherwise keeps the
	 * current one. It then rebinds and syncs the working message and empties the list until the
	 * next query.
	 */
	protected void reloadConversation() {
		if (getIntent().getData() != null) {
			mConversation = Conversation2.getOrCreateFromUri(getApplicationContext(), getIntent().getData(), false);
		}
		if (mWorkingMessage.getConversation() != mConversation) {
			mWorkingMessage.setConversation(mConversation);
		}
		mWorkingMessage.syncConversation();
		mMessageList.changeCursor(null);
	}

	/**
	 * A limit of Integer.MAX_VALUE means there is no limit and skips the check. Example with a
	 * limit of 10: reaching 11 recipients shows one toast, and further typing that leaves the
	 * count at 11 shows no more.
	 */
	protected void updateRecipientCount() {
		final int maxRecipientCount = MmsConfig.getRecipientLimit();
		if (maxRecipientCount == Integer.MAX_VALUE)
			return;

		final int recipientCount = getRecipientCount();
		boolean tooManyRecipients = recipientCount > maxRecipientCount;
		if (recipientCount != mRecipientCount) {
			// Only warn when the count changes, not on every character typed
			mRecipientCount = recipientCount;
			if (tooManyRecipients) {
				String tooManyMsg = getString(R.string.too_many_recipients, recipientCount, maxRecipientCount);
				Toast.makeText(this, tooManyMsg, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * While the editor is visible, its chip count is used; otherwise it is the size of the
	 * conversation's recipient list.
	 */
	protected int getRecipientCount() {
		return isRecipientsEditorVisible() ? mRecipientsEditor.getRecipientCount() : getRecipients().size();
	}

	protected void refreshRead() {
		if (mPendingRead && hasWindowFocus()) {
			mConversation.markAsRead();
			mPendingRead = false;
		}
	}

	protected void refreshAddressCache() {
		Conversation.refreshAll(this);
	}

	/**
	 * Updates the hardware keyboard flag on every call. It returns true only when the orientation
	 * switched between landscape and any other orientation.
	 */
	protected boolean applyConfiguration(Configuration config) {
		mHardKeyboardExposed = config.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO;

		boolean isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (mIsLandscape != isLandscape) {
			mIsLandscape = isLandscape;
			return true;
		}
		return false;
	}

	/**
	 * Builds the delete-conversation confirmation. The locked-messages checkbox row appears only
	 * when locked messages exist, and tapping anywhere on that row toggles it. Confirming deletes
	 * only this thread, including locked messages when the box is checked, then finishes and
	 * refreshes the conversations, notifications and badge.
	 */
	protected void showDeleteDialog(boolean hasLocked) {
		View content = View.inflate(this, R.layout.delete_thread_dialog_view, null);
		((TextView) content.findViewById(R.id.message)).setText(getString(R.string.delete_this_conv));
		final CheckBox deleteLocked = (CheckBox) content.findViewById(R.id.delete_locked);
		if (!hasLocked) {
			content.findViewById(R.id.layout_delete_locked).setVisibility(View.GONE);
		} else {
			content.findViewById(R.id.layout_delete_locked).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					deleteLocked.setChecked(!deleteLocked.isChecked());
				}
			});
		}
		final MmsDialog dialog = new MmsDialog(this);
		dialog.show();
		dialog.setTitleText(R.string.confirm_dialog_title);
		dialog.setCustomView(content);
		dialog.setCancelable(true);
		dialog.setOkText(R.string.delete);
		dialog.setCancelText(R.string.no);
		dialog.setOkListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				Collection<Long> threadIds = new HashSet<Long>();
				threadIds.add(mConversation.getThreadId());

				ConversationDeleter.start(ComposeMessageActivity.this, threadIds, deleteLocked.isChecked(),
						new ConversationDeleter.DeleteListener() {
							@Override
							public void onDone() {
								finish();
								Conversation2.refresh(MmsApp.getInstance());
								MessagingNotification.updateNotificationsAsync(MmsApp.getInstance(), -2L, false);
								MessagingNotification.refreshBadgeAsync(MmsApp.getInstance());
							}

							@Override
							public void onStart() {
							}
						});
			}
		});
		dialog.setCancelListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
	}

	protected void clearCounter() {
		mTextCounter.setText("");
		mTextCounter.setVisibility(View.GONE);
	}

	/**
	 * Confirming starts an asynchronous delete of the message URI under DELETE_MESSAGE_TOKEN.
	 * onDeleteComplete then updates notifications and queries again under
	 * MESSAGE_LIST_QUERY_AFTER_DELETE_TOKEN, which closes the screen if the thread is now empty.
	 */
	protected void confirmDeleteMessage(final Message2 msg, boolean locked) {
		final MmsDialog dialog = new MmsDialog(this);
		dialog.show();
		dialog.setMessage(locked ? R.string.confirm_delete_locked_message : R.string.confirm_delete_message);
		dialog.setOkText(R.string.delete);
		dialog.setCancelText(R.string.no);
		dialog.setOkListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				mQueryHandler.startDelete(DELETE_MESSAGE_TOKEN, null, msg.mUri, null, null);
				ActionLogger.log(ComposeMessageActivity.this, "1030401");
			}
		});
		dialog.setCancelListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				ActionLogger.log(ComposeMessageActivity.this, "1030402");
			}
		});
	}

	/**
	 * Resets the editor after a send. The old working message is detached and a fresh one is bound
	 * to the same conversation.
	 */
	protected void reloadAfterSend() {
		mTextEditor.requestFocus();
		// The watcher is detached while the editor is reloaded, so nothing done here reaches the
		// new working message through mTextWatcher. It is added back once loading is done.
		mTextEditor.removeTextChangedListener(mTextWatcher);
		mWorkingMessage.detach(mConversation, false);
		mWorkingMessage = WorkingMessage.create(this);
		mWorkingMessage.setConversation(mConversation);

		hideRecipientsEditor();
		loadWorkingMessage();
		updateSendButtonStyle();

		mTextEditor.addTextChangedListener(mTextWatcher);

		if (mIsLandscape) {
			hideSoftKeyboard();
		}
		// Clears any meta-key state, such as shift or alt, left in the editor's text.
		TextKeyListener.clear(mTextEditor.getText());
		// A zero count makes the next recipient change warn afresh, and clearing mSendStarted lets
		// doSend send again.
		mRecipientCount = 0;
		mSendStarted = false;

		invalidateOptionsMenu();
	}

	/**
	 * Starts the delete flow with a locked-message check. Its result arrives in onQueryComplete
	 * under DELETE_LOCKED_CHECK_TOKEN and leads on to the confirmation dialog.
	 */
	protected void deleteThread(long threadId) {
		List<Long> threads = new ArrayList<Long>();
		threads.add(threadId);
		Conversation2.startDelete(mQueryHandler, threads, DELETE_LOCKED_CHECK_TOKEN);
	}

	/**
	 * Only logs a warning when the working message is bound to a different conversation object; it
	 * changes nothing.
	 */
	protected void checkConversationMatch() {
		if (mWorkingMessage.getConversation() != mConversation) {
			LogUtil.warn("ComposeMessageActivity: mWorkingMessage.mConversation=" + mWorkingMessage.getConversation()
					+ ", mConversation=" + mConversation + ", MISMATCH!", this);
		}
	}

	/**
	 * Closes the schedule panel, then sends directly when recipients come from the conversation.
	 * With the editor visible, invalid entries first raise a dialog. If some entries are valid,
	 * the user may send anyway or go back; otherwise the user can only go back.
	 */
	protected void sendMessage() {
		if (mDraftDeferredFlag) {
			mDraftDeferredFlag = false;
		}
		mScheduleButton.setVisibility(View.VISIBLE);
		mScheduleLayout.setVisibility(View.GONE);
		boolean mms = mWorkingMessage.isMms();
		if (!(isRecipientsEditorVisible())) {
			doSend(true);
			return;
		}
		if (mRecipientsEditor.hasInvalidRecipient(mms)) {
			if (mRecipientsEditor.hasValidRecipient(mms)) {
				String title = getString(R.string.has_invalid_recipient, mRecipientsEditor.formatInvalidNumbers(mms));
				new AlertDialog.Builder(this)
						.setTitle(title)
						.setMessage(R.string.invalid_recipient_message)
						.setPositiveButton(R.string.try_to_send, new TrySendListener())
						.setNegativeButton(R.string.no, new ReturnToRecipientsListener())
						.show();
			} else {
				new AlertDialog.Builder(this)
						.setTitle(R.string.cannot_send_message)
						.setMessage(R.string.cannot_send_message_reason)
						.setPositiveButton(R.string.yes, new ReturnToRecipientsListener())
						.show();
			}
		} else {
			doSend(true);
		}
	}

	/**
	 * Leaves a discarded message alone. A message with no draft content, which was never handed to
	 * another activity and has no typed recipients, is discarded instead of saved. Otherwise the
	 * draft is written, with a toast if runAfterDraftCheck asked for one.
	 */
	protected void saveDraft(boolean isStopping) {
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
			LogUtil.debug("saveDraft");
		}
		if (mWorkingMessage.isDiscarded()) {
			return;
		}

		if (!mHasSentMessage && !mWorkingMessage.hasDraft() && (!isRecipientsEditorVisible() || (getRecipientCount() == 0))) {
			if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
				logDebug("not worth saving, discard WorkingMessage and bail");
			mWorkingMessage.discard();
			return;
		}

		mWorkingMessage.saveDraft(isStopping);

		if (mShowDraftToast) {
			Toast.makeText(this, R.string.message_saved_as_draft, Toast.LENGTH_SHORT).show();
		}
	}

	protected void copyToClipboard(String str) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// Copies the text as plain text with no label.
		ClipData clip = ClipData.newPlainText(null, str);
		clipboard.setPrimaryClip(clip);
	}

	/**
	 * With ecmCheck true and the CDMA emergency-callback property set, it starts the emergency
	 * notice activity instead of sending. That activity's result re-enters here with ecmCheck
	 * false. If no such activity exists, the send goes ahead.
	 */
	protected void doSend(boolean ecmCheck) {
		// In emergency callback mode, ask the user before sending
		if (ecmCheck && Boolean.parseBoolean(SystemProperties.get("ril.cdma.inecmmode"))) {
			try {
				Intent ecmDialogIntent = new Intent("android.intent.action.ACTION_SHOW_NOTICE_ECM_BLOCK_OTHERS", null);
				startActivityForResult(ecmDialogIntent, REQUEST_ECM_EXIT_DIALOG);
				return;
			} catch (ActivityNotFoundException e) {
			}
		}

		// The send body runs once until mSendStarted is cleared. The message goes to
		// mAddressesString, and mConversation then takes the working message's conversation.
		if (!mSendStarted) {
			if (!mConversation.getRecipients().toJoinedString().equals(mAddressesString)) {
				final String savedAddresses = mWorkingMessage.getAddress();
				mAddressesString.equals(savedAddresses);
			}
			checkConversationMatch();
			refreshAddressCache();

			mWorkingMessage.send(mAddressesString);
			// Several typed recipients: the message went to their conversation, which is shown now.
			mConversation = mWorkingMessage.getConversation();
			mSendStarted = true;
			updateConversationInfo();
			mScrollToBottom = true;
			if (mConversation.isPrivate()) {
				StatLogger.log(this, "1101");
			} else {
				StatLogger.log(this, "1001");
			}
			// A send into a private conversation from a screen that is not password protected asks
			// for an unlock and returns before the exit-on-sent and title steps.
			if (!mExitOnSent && mConversation.isPrivate() && !isPasswordProtected()) {
				requirePasswordUnlock();
				return;
			}
		}
		// Exit-on-sent still finishes the screen when a send was already under way.
		if (mExitOnSent) {
			finish();
		}

		if (mConversation != null && mConversation.getRecipients() != null) {
			updateTitle(mConversation.getRecipients());
		}
	}

	/**
	 * Turns a scheduled message into one sent now by setting date to the current time, type to 6
	 * and is_scheduled to 0. With one recipient the row is updated by id; with several, every row
	 * of the conversation with the same original date is updated. The broadcast then wakes
	 * SmsReceiver with its send action.
	 */
	protected void sendNow(Message2 msg) {
		ContentValues values = new ContentValues(3);
		values.put("date", System.currentTimeMillis());
		values.put("type", 6);
		values.put("is_scheduled", 0);

		if (getRecipients().size() == 1) {
			Uri uri = MmsProviderContract.Messages.getMessageUri(msg.getId());
			SqliteWrapper.update(this, getContentResolver(), uri, values, null, null);
		} else {
			Uri uri = mConversation.getUri();
			SqliteWrapper.update(this, getContentResolver(), uri, values, "date=" + msg.getDate(), null);
		}

		sendBroadcast(new Intent("com.android.mms.transaction.SEND_MESSAGE", null, this, SmsReceiver.class));

		ActionLogger.log(this, "1030207");
	}

	/**
	 * Runs the editor reload and the button refresh on the UI thread, whatever thread reports the
	 * change.
	 */
	@Override
	public void onWorkingMessageChanged() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadWorkingMessage();
				updateSendButtonStyle();
			}
		});
	}

	/**
	 * Opens the dialer rather than placing a call, and only for a single recipient.
	 */
	public void dialNumber() {
		if (isSingleRecipient()) {
			String number = getRecipients().get(0).getAddress();
			Intent dialIntent = new Intent(Intent.ACTION_DIAL);
			dialIntent.setData(Uri.parse("tel:" + number));
			startActivity(dialIntent);
		}
	}

	/**
	 * A single recipient gets its avatar color on the action bar and the status bar; any other
	 * count gets the default blue.
	 */
	public void updateActionBarColor() {
		if (mConversation.getRecipients().size() == 1) {
			int color = ContactColors.getAvatarColor(this, getSingleRecipientAddress());
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
			StatusBarUtils.setStatusBarColor(this, color);
		} else {
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.color_blue_laban_sms));
			StatusBarUtils.setStatusBarColor(this, getResources().getColor(R.color.color_blue_laban_sms));
		}
	}

	/**
	 * An empty working message hides the bottom panel and leaves the editor text as it is.
	 * Otherwise an extra_content_message in the current intent wins over the working text each
	 * time this runs. Only the working-text branch restores the schedule panel.
	 */
	protected void loadWorkingMessage() {
		clearCounter();
		if (mWorkingMessage.isEmpty()) {
			mBottomPanel.setVisibility(View.GONE);
			return;
		}
		mBottomPanel.setVisibility(View.VISIBLE);
		CharSequence text = mWorkingMessage.getText();
		Intent intent = getIntent();
		if (intent != null && getIntent().hasExtra("extra_content_message")) {
			String content = intent.getExtras().getString("extra_content_message");
			if (!TextUtils.isEmpty(content)) {
				mTextEditor.setText(content);
				mTextEditor.setSelection(content.length());
			} else {
				mTextEditor.setText("");
			}
		} else {
			if (text != null && !TextUtils.isEmpty(text)) {
				mTextEditor.setText(text);
				mTextEditor.setSelection(text.length());
			} else {
				mTextEditor.setText("");
			}
			if (mWorkingMessage.hasSchedule()) {
				setScheduleVisible(true);
				updateScheduleTime(mWorkingMessage.getScheduledTime());
			}
		}
	}

	/**
	 * Chooses the conversation wallpaper. One recipient uses its own settings: a non-local,
	 * all-digit background is a built-in pattern index, and anything else is taken as an image
	 * file path. Other recipient counts, missing settings or a missing file fall back to
	 * setDefaultImage. Pattern 0 turns the send-status display off; other backgrounds turn it on.
	 */
	protected void updateBackground(boolean animate) {
		int recSize = mConversation.getRecipients().size();
		if (recSize == 0 || recSize > 1) {
			setDefaultImage(recSize);
			return;
		}
		if (recSize == 1) {
			ConversationSettings settings = PersonalDataHandler.getInstance(this).getSettings(getSingleRecipientAddress());
			if (settings != null) {
				if (settings.getLocal() == 0 && TextUtils.isDigitsOnly(settings.getBackground())) {
					int pattern = Integer.parseInt(settings.getBackground());
					if (pattern == 0) {
						setSimVisible(false);
					} else {
						setSimVisible(true);
					}
					mBackgroundImage.setImageResource(Wallpaper.patternDrawables.get(pattern));
					return;
				}
				File f = new File(settings.getBackground());
				if (f.exists()) {
					int[] screenSize = DeviceUtils.getScreenSize(this);
					// The file is loaded scaled and center-cropped to the screen size, with
					// pattern 0 as the placeholder, into mImageLoadCallback.
					Picasso.with(getApplicationContext())
							.load(f)
							.resize(screenSize[0], screenSize[1])
							.centerCrop()
							.noFade()
							.placeholder(Wallpaper.patternDrawables.get(0))
							.into(mImageLoadCallback);
					setSimVisible(true);
					return;
				}
				setDefaultImage(recSize);
				return;
			}
			setDefaultImage(recSize);
		}
	}

	/**
	 * An SMS moves back into the editor, which deletes its stored row. When the failed message was
	 * the only one in the list and in the conversation, the conversation is refreshed and the
	 * notifications' current thread is set to -2.
	 */
	protected void editMessage(Message2 msg) {
		if ("sms".equals(msg.mType)) {
			moveMessageToEditor(msg);
		}
		if (msg.isFailed() && mMessageList.getCount() <= 1) {
			// Synchronizes on mConversation, so the count check and the refresh do not interleave
			// with other code that locks the same object.
			synchronized (mConversation) {
				if (mConversation.getMessageCount() <= 1) {
					mConversation.refresh();
					MessagingNotification.setCurrentThreadId(-2L);
				}
			}
		}
	}

	/**
	 * Uses the app-wide wallpaper preference. An empty preference or no recipients gives pattern
	 * 0. Wall type 0 parses the preference as a pattern index; any other type treats it as an
	 * image file loaded at screen size.
	 */
	protected void setDefaultImage(int recSize) {
		final String patternWall = MessagingPreferenceFragment.getDefaultWall(getApplicationContext());
		if (TextUtils.isEmpty(patternWall) || recSize == 0) {
			mBackgroundImage.setImageResource(Wallpaper.patternDrawables.get(0));
			setSimVisible(false);
		} else {
			// Picture or Pattern
			int wallType = MessagingPreferenceFragment.getWallType(getApplicationContext());
			if (wallType == 0) {
				int pattern = Integer.parseInt(patternWall);
				if (pattern == 0) {
					setSimVisible(false);
				} else {
					setSimVisible(true);
				}
				mBackgroundImage.setImageResource(Wallpaper.patternDrawables.get(pattern));
			} else {
				int[] screenSize = DeviceUtils.getScreenSize(this);
				setSimVisible(true);
				Picasso.with(getApplicationContext())
						.load(new File(patternWall))
						.resize(screenSize[0], screenSize[1])
						.centerCrop()
						.noFade()
						.placeholder(Wallpaper.patternDrawables.get(0))
						.into(mImageLoadCallback);
			}
		}
	}

	/**
	 * Rows of type 5 are updated and their type reset to 0. Otherwise the message is read again
	 * from the current cursor: a row that is still scheduled is updated in place, and anything
	 * else gets the schedule_sent_warning toast.
	 */
	protected void rescheduleMessage(final Message2 msgItem, final long time, String body) {
		if (msgItem.getMessageType() == 5) {
			updateScheduledMessage(msgItem, time, body, true);
			return;
		}
		Cursor c = mMessageList.getCursor();
		Message2 message = mMessageList.getMessage(msgItem.mType, msgItem.getId(), c);
		if (message.isScheduled() && message.getMessageType() != 5) {
			updateScheduledMessage(msgItem, time, body, false);
			return;
		}
		Toast.makeText(this, R.string.schedule_sent_warning, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Toggles the send-status display in the message list; it does nothing before the list exists.
	 */
	public void setSimVisible(boolean visible) {
		if (mMessageList != null) {
			mMessageList.setShowSendStatus(visible);
		}
	}

	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		EmojiconsFragment.input(mTextEditor, emojicon);
	}

	/**
	 * Deletes the stored row before loading its body, so the original no longer shows in the
	 * thread while it is edited. A scheduled message keeps its date as the new schedule time and
	 * sets mDraftDeferredFlag.
	 */
	protected void moveMessageToEditor(Message2 msg) {
		Uri uri = msg.getUri();
		SqliteWrapper.delete(this, mContentResolver, uri, null, null);
		mWorkingMessage.setText(msg.mBody);
		if (msg.isScheduled()) {
			mDraftDeferredFlag = true;
			mWorkingMessage.setScheduledTime(msg.getDate());
			mWorkingMessage.setHasSchedule(true);
		}
	}

	/**
	 * Sets the window to the hidden soft-input state with resize adjustment.
	 */
	public void showSoftKeyboard() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	/**
	 * Two lines or fewer hide the counter. Past that, a hidden counter becomes INVISIBLE, which
	 * keeps its space without showing it, while a visible counter stays shown.
	 */
	protected void updateLineCounter() {
		int count = mTextEditor.getLineCount();
		if (count <= 2) {
			mTextCounter.setVisibility(View.GONE);
		} else if (count > 2 && mTextCounter.getVisibility() == View.GONE) {
			mTextCounter.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Swaps the schedule button and the schedule panel, and keeps the working message's schedule
	 * flag in step with them.
	 */
	protected void setScheduleVisible(boolean visible) {
		if (visible) {
			mScheduleButton.setVisibility(View.GONE);
			mScheduleLayout.setVisibility(View.VISIBLE);
			mWorkingMessage.setHasSchedule(true);
		} else {
			mScheduleButton.setVisibility(View.VISIBLE);
			mScheduleLayout.setVisibility(View.GONE);
			mWorkingMessage.setHasSchedule(false);
		}
	}

	/**
	 * Runs the callback at once when there is no draft. With a draft but no valid typed recipient,
	 * it asks whether to discard and does not run the callback; DiscardDraftListener then
	 * finishes. Otherwise it arms the draft-saved toast and runs the callback.
	 */
	protected void runAfterDraftCheck(final Runnable callback) {
		if (!mWorkingMessage.hasDraft()) {
			callback.run();
			return;
		}
		if (isRecipientsEditorVisible() && !mRecipientsEditor.hasValidRecipient(mWorkingMessage.isMms())) {
			MessageUtils.confirmDiscardDraft(this, new DiscardDraftListener());
			return;
		}
		mShowDraftToast = true;
		callback.run();
	}

	/**
	 * Joins the locale's date and time with a space, using the device's format settings.
	 */
	protected void updateScheduleTime(long time) {
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
		Date date = new Date(time);
		mScheduledTimeView.setText(new StringBuilder(dateFormat.format(date)).append(" ").append(timeFormat.format(date)));
	}

	/**
	 * Opens ForwardMessageActivity with a new-message intent that exits on send. SMS text goes in
	 * sms_body; other messages pass mPendingUri and a subject that carries the forward prefix.
	 * These are the extras that hasMmsExtras reads.
	 */
	protected void forwardMessage(final Message2 msg) {
		Intent intent = ComposeMessageActivity.createIntent(this, 0);
		intent.putExtra(KEY_EXIT_ON_SENT, true);
		intent.putExtra("forwarded_message", true);
		if (msg.mType.equals("sms")) {
			intent.putExtra("sms_body", msg.mBody);
		} else {
			intent.putExtra("msg_uri", mPendingUri);
			String forwardPrefix = getString(R.string.forward_prefix);
			String subject = forwardPrefix;
			if (msg.mSubject != null)
				subject = forwardPrefix + msg.mSubject;
			intent.putExtra("subject", subject);
		}

		intent.setClassName(this, "com.quadeno.mms.ui.ForwardMessageActivity");
		startActivity(intent);
	}

	/**
	 * Confirming opens the contacts insert-or-edit screen with the address filled in, as an email
	 * or otherwise as a mobile phone, and also closes the participants dialog.
	 */
	protected void showAddContactDialog(final String addr) {
		final MmsDialog dialog = new MmsDialog(ComposeMessageActivity.this);
		dialog.show();
		dialog.setTitleText(R.string.add_to_contact_dialog_title);
		dialog.setMessage(getString(R.string.add_to_contact_dialog_message, addr));
		dialog.setCancelable(true);
		dialog.setOkText(R.string.yes);
		dialog.setCancelText(R.string.no);
		dialog.setOkListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (mContactsDialog != null) {
					mContactsDialog.dismiss();
				}
				Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
				intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
				if (AddressUtils.isEmailAddress(addr)) {
					intent.putExtra(ContactsContract.Intents.Insert.EMAIL, addr);
				} else {
					intent.putExtra(ContactsContract.Intents.Insert.PHONE, addr);
					intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
				}

				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivityForResult(intent, REQUEST_CODE_INSERT_CONTACT);
			}
		});

		dialog.setCancelListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Returns an empty list when there is no conversation or it has no recipients.
	 */
	protected ArrayList<String> getRecipientAddresses() {
		ArrayList<String> addresses = new ArrayList<>();
		if (mConversation != null) {
			ArrayList<Conversation> contact = mConversation.getRecipients();
			if (contact != null && contact.size() > 0) {
				for (Conversation c2 : contact) {
					addresses.add(c2.getAddress());
				}
			}
		}
		return addresses;
	}

	/**
	 * Participants dialog. Tapping someone not in contacts offers to add them. Tapping a contact
	 * opens its quick contact card and closes the dialog, and any failure there is ignored. Either
	 * way mReturnFromContact is set, so onResume refreshes the names.
	 */
	protected void showContactsList() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.content_dialog_list_contact, null);

		ListView lv = (ListView) view.findViewById(R.id.listView);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				Conversation recipient = getRecipients().get(position);
				mReturnFromContact = true;
				if (!recipient.isInContacts()) {
					showAddContactDialog(recipient.getAddress());
				} else {
					try {
						ContactsContract.QuickContact.showQuickContact(getApplicationContext(), itemView, recipient.getContactUri(),
								ContactsContract.QuickContact.MODE_LARGE, null);
						if (mContactsDialog != null) {
							mContactsDialog.dismiss();
						}
					} catch (Exception e) {
					}
				}
			}
		});

		RecipientDropdownAdapter adapter = new RecipientDropdownAdapter(getApplicationContext(), getRecipients());
		lv.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		mContactsDialog = new MmsDialog(this);
		mContactsDialog.show();
		mContactsDialog.setCustomView(view);
		mContactsDialog.setTitleText(getString(R.string.group_participants));
	}

	/**
	 * Builds the options for a message. A scheduled message, when this app is the default SMS app,
	 * gets send now, edit and delete. Any other message gets, in this order: edit for a type-5 SMS
	 * with a single recipient, copy for SMS, forward for SMS as the default app, lock or unlock
	 * and delete as the default app, and always details. A null message yields an empty list.
	 */
	public ArrayList<DialogItem> buildMessageActions(final Message2 info, final long id) {
		final ArrayList<DialogItem> actions = new ArrayList<>();
		if (info == null) {
			return actions;
		}

		if (info.isScheduled() && StatusBarUtils.isDefaultSmsApp(MmsApp.getInstance())) {
			{
				DialogItem ditem = new DialogItem();
				ditem.setAction(MSG_LIST_SEND_NOW);
				ditem.setLabel(getString(R.string.send_now));
				actions.add(ditem);
			}
			{
				DialogItem ditem = new DialogItem();
				ditem.setAction(MSG_LIST_EDIT);
				ditem.setLabel(getString(R.string.edit));
				actions.add(ditem);
			}
			{
				DialogItem ditem = new DialogItem();
				ditem.setAction(MSG_LIST_DELETE_SCHEDULED);
				ditem.setLabel(getString(R.string.delete));
				actions.add(ditem);
			}
		} else {
			int size = getRecipients().size();

			if (info.isSms()) {
				if (size == 1 && info.getMessageType() == 5) {
					DialogItem ditem = new DialogItem();
					ditem.setAction(MSG_LIST_SMS_EDIT_MESSAGE_STRING);
					ditem.setLabel(getString(R.string.menu_edit));
					actions.add(ditem);
				}
				DialogItem ditem = new DialogItem();
				ditem.setAction(MSG_LIST_SMS_COPY_MESSAGE_STRING);
				ditem.setLabel(getString(R.string.copy_message_text));
				actions.add(ditem);
			}

			if (info.isSms() && StatusBarUtils.isDefaultSmsApp(this)) {
				DialogItem ditem = new DialogItem();
				ditem.setAction(MSG_LIST_FORWARD);
				ditem.setLabel(getString(R.string.menu_forward));
				actions.add(ditem);
			}

			if (StatusBarUtils.isDefaultSmsApp(MmsApp.getInstance())) {
				addMessageActions(info, actions);
			}

			DialogItem ditem = new DialogItem();
			ditem.setAction(MSG_LIST_SHOW_MESSAGE_DETAIL);
			ditem.setLabel(getString(R.string.view_message_details));
			actions.add(ditem);
		}

		return actions;
	}

	protected MmsDialog showMessageOptions(View optionsView) {
		MmsDialog dialog = new MmsDialog(this);
		dialog.show();
		dialog.setCustomView(optionsView);
		dialog.setTitleText(getString(R.string.message_options));
		return dialog;
	}

	/**
	 * Posts the reset after a send to the UI thread.
	 */
	@Override
	public void onMessageSent() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				reloadAfterSend();
			}
		});
	}

	/**
	 * Pulls the body parameter from a URI such as sms:123?body=Hello, which gives Hello. Only the
	 * text up to the next & is taken. A URI without ? or without body= gives null.
	 */
	protected String getBodyFromUri(Uri destUri) {
		if (destUri == null)
			return null;
		String scheme = destUri.getSchemeSpecificPart();
		if (!scheme.contains("?")) {
			return null;
		}
		String query = scheme.substring(scheme.indexOf('?') + 1);
		String[] params = query.split("&");

		for (String param : params) {
			if (param.startsWith("body=")) {
				try {
					return URLDecoder.decode(param.substring(5), "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
			}
		}
		return null;
	}

	/**
	 * Adds lock or unlock, depending on the current lock state, then delete.
	 */
	protected void addMessageActions(final Message2 msgItem, ArrayList<DialogItem> actions) {
		{
			DialogItem ditem = new DialogItem();
			ditem.setAction(msgItem.mLocked ? MSG_LIST_UNLOCK : MSG_LIST_LOCK);
			ditem.setLabel(msgItem.mLocked ? getString(R.string.menu_unlock) : getString(R.string.menu_lock));
			actions.add(ditem);
		}
		{
			DialogItem ditem = new DialogItem();
			ditem.setAction(MSG_LIST_DELETE);
			ditem.setLabel(getString(R.string.delete_message));
			actions.add(ditem);
		}
	}

	/**
	 * Returns the normalized address, not the contact name. It is empty unless there is exactly
	 * one recipient, and it serves as the key for colors and per-contact settings.
	 */
	protected String getSingleRecipientAddress() {
		// An address normalized here matches the key that ContactColors and the per-contact
		// settings are looked up by elsewhere in this class.
		ArrayList<Conversation> contacts = mConversation.getRecipients();
		String address = "";
		if (contacts.size() == 1) {
			Conversation recipient = contacts.get(0);
			address = Conversation.normalizeAddress(recipient.getAddress());
		}

		return address;
	}

	/**
	 * Closes the emoji panel if it is open, then toggles the soft keyboard.
	 */
	protected void toggleEmojiKeyboard() {
		if (mEmojiconContainer.getVisibility() == View.VISIBLE) {
			mEmojiButton.setImageResource(R.drawable.smile);
			mEmojiconContainer.setVisibility(View.GONE);
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * Reads the date column of a single-row query and multiplies it by 1000, turning seconds into
	 * milliseconds. A null URI, a missing cursor, or a row count other than one gives -1.
	 */
	protected long getMessageDate(Uri uri) {
		if (uri != null) {
			Cursor cursor = SqliteWrapper.query(this, mContentResolver, uri, new String[] { "date" }, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.getCount() == 1 && cursor.moveToFirst()) {
						return cursor.getLong(0) * 1000L;
					}
				} finally {
					cursor.close();
				}
			}
		}
		return -1L;
	}

	/**
	 * Returns false, without a dialog, when the message's cursor cannot be found.
	 */
	protected boolean showMessageDetails(Message2 message) {
		Cursor cursor = mMessageList.findCursor(message);
		if (cursor == null) {
			return false;
		}
		String messageDetails = MessageUtils.getMessageDetails(this, cursor, message.messageSize, mConversation);
		final MmsDialog mDetailsDialog = new MmsDialog(this);
		mDetailsDialog.show();
		mDetailsDialog.setTitleText(R.string.message_details_title);
		mDetailsDialog.setMessage(messageDetails);

		return true;
	}

	/**
	 * The picker starts at the working message's schedule time. Choosing a time opens the schedule
	 * panel if needed and stores the time. Closing the picker returns focus and the keyboard to
	 * the editor unless the emoji panel is showing.
	 */
	protected void showDateTimePicker() {
		DateTimePicker.show(this, new DateTimePicker.TimeSelectionListener() {
			@Override
			public void onTimeSelected(long time) {
				if (!mWorkingMessage.hasSchedule()) {
					setScheduleVisible(true);
				}
				updateScheduleTime(time);
				mWorkingMessage.setScheduledTime(time);
			}

			@Override
			public void onDismiss() {
				if (mEmojiconContainer.getVisibility() != View.VISIBLE) {
					mTextEditor.requestFocus();
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		}, mWorkingMessage.getScheduledTime());
	}

	/**
	 * Newest row of type 3 in the thread, ordered by date; any exception yields null.
	 */
	protected MessageRecord loadScheduledMessage(long threadId) {
		MessageRecord msgRecord = null;
		Cursor cur = null;
		try {
			cur = getContentResolver().query(MmsProviderContract.Messages.contentUri, MmsProviderContract.Messages.messageProjection,
					"conversation_id = " + threadId + " and type = 3", null, "date DESC");
			cur.moveToFirst();
			msgRecord = new MessageRecord(cur);
		} catch (Exception e) {
		} finally {
			if (cur != null)
				cur.close();
		}
		return msgRecord;
	}

	/**
	 * The MMS button is always hidden here. On a dual-SIM device with at least one SIM ready, each
	 * ready SIM gets its button and label. In every other case only the first button shows,
	 * without a label.
	 */
	protected void updateSendButtonsVisibility() {
		mSendButtonMms.setVisibility(View.GONE);
		if (SmsSimManager.getInstance(this).isDualSimReady()) {
			SimHelperBase simHelper = SmsSimManager.getInstance(this).getSimHelper();
			if (simHelper.isSimReady(0) || simHelper.isSimReady(1)) {
				if (simHelper.isSimReady(0)) {
					mSim1Container.setVisibility(View.VISIBLE);
					mSim1Text.setVisibility(View.VISIBLE);
				} else {
					mSim1Container.setVisibility(View.GONE);
					mSim1Text.setVisibility(View.GONE);
				}
				if (simHelper.isSimReady(1)) {
					mSim2Container.setVisibility(View.VISIBLE);
					mSim2Text.setVisibility(View.VISIBLE);
				} else {
					mSim2Container.setVisibility(View.GONE);
					mSim2Text.setVisibility(View.GONE);
				}
				return;
			}

			mSim1Container.setVisibility(View.VISIBLE);
			mSim2Container.setVisibility(View.GONE);
			mSim1Text.setVisibility(View.GONE);
			mSim2Text.setVisibility(View.GONE);
		} else {
			mSim1Container.setVisibility(View.VISIBLE);
			mSim2Container.setVisibility(View.GONE);
			mSim1Text.setVisibility(View.GONE);
			mSim2Text.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles each result by its request code; see the branches below.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Inserts the picked contacts at the cursor. One contact inserts only its phone; several
		// are joined as "name: phone", or just the phone when the name equals it. Example: Ann
		// with 123 and an unnamed 456 gives "Ann: 123, 456".
		if (requestCode == REQUEST_CODE_SELECT_CONTACTS) {
			if (intent != null && intent.hasExtra(EXTRA_CONTACT_PICKER)) {
				mTextEditor.requestFocus();
				boolean firstItem = true;

				final ArrayList<SelectableContact> contacts = intent.getParcelableArrayListExtra(EXTRA_CONTACT_PICKER);

				String contactsToInsert = "";

				if (contacts.size() == 1) {
					contactsToInsert += contacts.get(0).getPhone();
				} else {
					for (int i = 0; i < contacts.size(); i++) {
						if (firstItem)
							firstItem = false;
						else
							contactsToInsert += ", ";

						SelectableContact c = contacts.get(i);
						if (!c.getName().equalsIgnoreCase(c.getPhone()))
							contactsToInsert += c.getName() + ": " + c.getPhone();
						else
							contactsToInsert += c.getPhone();
					}
				}

				if (!TextUtils.isEmpty(contactsToInsert)) {
					try {
						int pos = mTextEditor.getSelectionStart();
						Editable edit = mTextEditor.getText();
						edit.insert(pos, contactsToInsert);
					} catch (Exception e) {
					}
				}
			}
		} else if (requestCode == REQUEST_PRIVATE_MESSAGE) {
			// A failed unlock launched from a notification simply closes the screen. Otherwise, on
			// a screen that is not password protected, success reopens the thread in the private
			// compose screen, and failure returns to the main screen's first page with a cleared
			// task.
			if (resultCode != RESULT_OK && fromNotification) {
				finish();
				return;
			}
			if (!isPasswordProtected()) {
				if (resultCode == RESULT_OK) {
					Intent i = new Intent(this, PrivateComposeMessagesActivity.class);
					i.putExtra("thread_id", mConversation.getThreadId());
					startActivity(i);
					finish();
				} else {
					Intent i = new Intent(this, MainActivity.class);
					i.putExtra("content_frame", 0);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(i);
					finish();
				}
			}
		} else if (requestCode == REQUEST_SETUP_PASSWORD) {
			if (resultCode == RESULT_OK) {
				MoveMessagesTask.start(this, mConversation.getRecipients().get(0).getAddress(), new MessageMover.MoveListener() {
					@Override
					public void onDone() {
						finish();
					}
				});
			}
		} else if (requestCode == REQUEST_ECM_EXIT_DIALOG) {
			// Only a confirmed exit from emergency mode retries the send, this time skipping the
			// check.
			boolean outOfEmergencyMode = intent != null && intent.getBooleanExtra("exit_ecm_result", false);
			if (outOfEmergencyMode)
				doSend(false);
		} else if (requestCode == REQUEST_CODE_ADD_TO_CONTACTS) {
			if (mContactIntent != null && mContactIntent.getStringExtra("email") == null) {
				mContactIntent.getStringExtra("phone");
			}
			// Refreshes the title 300 ms after returning from the contacts editor.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					updateTitle(getRecipients());
				}
			}, 300);
		} else if (requestCode == REQUEST_CODE_PERSONAL_SELECT) {
			updateTitle(mConversation.getRecipients());
		} else if (requestCode == REQUEST_CODE_PICK_CONTACT) {
			// Turns picked contacts into recipient entries through the adapter, then submits them
			// 200 ms later and moves focus to the message text.
			if (resultCode == RESULT_OK && intent != null && intent.hasExtra(EXTRA_CONTACT_PICKER)) {
				final ArrayList<RecipientEntry> entries = new ArrayList<RecipientEntry>();
				final ArrayList<SelectableContact> contacts = intent.getParcelableArrayListExtra(EXTRA_CONTACT_PICKER);
				for (final SelectableContact c : contacts) {
					RecipientEntry entry = mRecipientAdapter.getEntry(c.getPhone());
					entries.add(entry);
				}

				// Drop the draft of the current thread before switching recipients
				if (mConversation.getThreadId() > 0) {
					SqliteWrapper.delete(this, getContentResolver(),
							MmsProviderContract.Conversations.getMessagesUri(mConversation.getThreadId()), "type=3", null);
				}
				mRecipientsEditor.postDelayed(new Runnable() {
					@Override
					public void run() {
						for (RecipientEntry recipientEntry : entries) {
							RecipientEntry entry = mRecipientsEditor.createValidatedEntry(recipientEntry);
							mRecipientsEditor.submitItemAtPosition(entry, false);
						}
						mSuggestList.setVisibility(View.GONE);
						mTextEditor.requestFocus();
						toggleEmojiKeyboard();
					}
				}, 200);
			}
		} else if (requestCode == REQUEST_CODE_DEFAULT_SMS_APP) {
			// The send resumes only if the app did become the default. mDraftDeferred makes the
			// next onStop save a draft only when text is left.
			if (StatusBarUtils.isDefaultSmsApp(this)) {
				mDraftDeferred = true;
				sendMessage();
			}
		}
	}

	/**
	 * Routes clicks on this activity's views.
	 */
	@Override
	public void onClick(View v) {
		// A send needs canSend and the default-SMS role. A schedule time at or before now, or an
		// identical scheduled message, stops it. On dual SIM the pressed button picks the SIM: the
		// first sets sendMode 0, the second 1. Without the role, the role request runs and
		// onActivityResult resumes the send.
		if ((v == mSendButtonSms || v == mSendButtonSms2) && canSend()) {
			if (StatusBarUtils.isDefaultSmsApp(this)) {
				if (mWorkingMessage.hasSchedule()) {
					if (mWorkingMessage.getScheduledTime() <= System.currentTimeMillis()) {
						Toast.makeText(this, R.string.schedule_time_warning, Toast.LENGTH_SHORT).show();
						return;
					}

					if (checkScheduleConflict(mConversation.getThreadId(), mWorkingMessage.getText().toString(),
							mWorkingMessage.getScheduledTime())) {
						return;
					}
				}
				if (SmsSimManager.getInstance(this).isDualSimReady()) {
					if (v == mSendButtonSms) {
						WorkingMessage.sendMode = 0;
						ActionLogger.log(this, "1050102");
					} else {
						WorkingMessage.sendMode = 1;
						ActionLogger.log(this, "1050103");
					}
				} else {
					ActionLogger.log(this, "1050101");
				}

				sendMessage();
				// Screens that are not in main mode close right after sending.
				if (!isMainMode()) {
					finish();
				}
			} else {
				startActivityForResult(StatusBarUtils.getDefaultSmsAppIntent(this), REQUEST_CODE_DEFAULT_SMS_APP);
			}
		} else if (v == mSendButtonMms) {
			// The default app only gets the not-supported toast; otherwise the user is asked to
			// grant the default-SMS role.
			if (StatusBarUtils.isDefaultSmsApp(this)) {
				Toast.makeText(getApplicationContext(), getString(R.string.not_support_send_mms), Toast.LENGTH_LONG).show();
			} else {
				final Intent intent = StatusBarUtils.getDefaultSmsAppIntent(this);
				startActivityForResult(intent, REQUEST_CODE_DEFAULT_SMS_APP);
			}
		} else if (v.getId() == R.id.insert) {
			if (mEmojiconContainer.getVisibility() == View.GONE) {
				mEmojiconContainer.setVisibility(View.VISIBLE);
				mEmojiButton.setImageResource(R.drawable.ic_keyboards);
				hideSoftKeyboard();
				ActionLogger.log(this, "10502");
			} else {
				mEmojiButton.setImageResource(R.drawable.smile);
				mEmojiconContainer.setVisibility(View.GONE);
				toggleEmojiKeyboard();
				ActionLogger.log(this, "1050214");
			}
		} else if (v.getId() == R.id.embedded_text_editor) {
			mEmojiButton.setImageResource(R.drawable.smile);
			mEmojiconContainer.setVisibility(View.GONE);
			ActionLogger.log(this, "10501");
		} else if (v.getId() == R.id.to) {
			mRecipientsEditor.requestFocus();
		} else if (v.getId() == R.id.bottom_panel) {
			mEmojiButton.setImageResource(R.drawable.smile);
			mEmojiconContainer.setVisibility(View.GONE);
			mTextEditor.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mTextEditor, 0);
		} else if (v == mScheduleButton || v == mScheduledTimeView) {
			showDateTimePicker();
			if (v == mScheduleButton) {
				ActionLogger.log(this, "10503");
			}
		} else if (v == mCloseScheduleButton) {
			setScheduleVisible(false);
		}
	}

	/**
	 * Recomputes the keyboard flag and the editors' focusability for the new configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		applyConfiguration(newConfig);
		setInputFocusable(mHardKeyboardExposed);
	}

	/**
	 * Order matters: the theme is set before super, and the keyboard flag and views exist before
	 * initialize reads them. mQueryHandler also exists before any message query runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(getThemeResource());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compose_message_activity);
		setSupportActionBar(mToolbar = (Toolbar) findViewById(R.id.toolBar));
		applyConfiguration(getResources().getConfiguration());
		showSoftKeyboard();
		initViews();

		mContentResolver = getContentResolver();
		mQueryHandler = new MessageQueryHandler(mContentResolver);
		initialize(savedInstanceState, 0);

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.emojicons, EmojiconsFragment.newInstance(false)).commit();
		// Always show the overflow menu, even on devices with a hardware menu key
		try {
			// Clears the platform's private permanent-menu-key flag by reflection. Any failure is
			// ignored and the default behavior remains.
			ViewConfiguration viewConfig = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(viewConfig, false);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A hardware Enter with Shift returns false, so the editor handles that key itself. Plain
	 * Enter or an IME action is consumed, and it sends only when canSend allows.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (event != null) {
			if (!event.isShiftPressed()) {
				if (canSend()) {
					sendMessage();
				}
				return true;
			}
			return false;
		}

		if (canSend()) {
			sendMessage();
		}
		return true;
	}

	@Override
	public void onEmojiconBackspaceClicked(View arg0) {
		EmojiconsFragment.backspace(mTextEditor);
	}

	/**
	 * Enter and D-pad center send when possible. Delete on a focused message list asks to delete
	 * the selected message. Menu is consumed. Back leaves through the draft check.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			if (canSend()) {
				sendMessage();
				return true;
			}
			break;
		case KeyEvent.KEYCODE_DEL: {
			if ((mMessageList == null) || !mMsgListView.isFocused()) {
				break;
			}

			Cursor cursor;
			try {
				// The selected item may not be a cursor; in that case the key falls through to the
				// default handling.
				cursor = (Cursor) mMsgListView.getSelectedItem();
			} catch (ClassCastException e) {
				break;
			}
			if (cursor != null) {
				final long messageId = cursor.getLong(0);
				Message2 message = mMessageList.getMessage(TYPE_SMS, messageId, cursor);
				if (message != null) {
					confirmDeleteMessage(message, message.mLocked);
				}
				return true;
			}
			break;
		}
		case KeyEvent.KEYCODE_MENU:
			return true;
		case KeyEvent.KEYCODE_BACK:
			if (isRecipientsEditorVisible()) {
				ActionLogger.log(this, "10410");
			} else {
				ActionLogger.log(this, "10313");
			}
			final Runnable callback = new Runnable() {
				@Override
				public void run() {
					// When the screen was opened from a notification, the main screen opens first
					// unless the intent asks to finish on back.
					if (fromNotification && !getIntent().getBooleanExtra("finish_on_back", false)) {
						openMainActivity();
					}
					finish();
				}
			};
			runAfterDraftCheck(callback);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reuses the screen for a new intent. It counts as the same conversation when the target
	 * equals the current one and either has the same thread id or this screen had no thread yet. A
	 * screen with no thread then adopts the target. Otherwise the current draft is saved and
	 * everything is initialized again for the new target.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		mSendStarted = false;

		long originalThreadId = mConversation.getThreadId();
		long threadId = intent.getLongExtra("thread_id", 0);
		Uri intentUri = intent.getData();

		boolean sameThread = false;
		Conversation2 targetConversation;
		if (threadId > 0) {
			targetConversation = Conversation2.get(this, threadId, false);
		} else {
			// A screen with no thread first syncs its working message's conversation, before the
			// URI is resolved.
			if (mConversation.getThreadId() == 0) {
				mWorkingMessage.syncConversation();
			}

			targetConversation = Conversation2.getOrCreateFromUri(this, intentUri, false);
		}

		if ((targetConversation.getThreadId() == mConversation.getThreadId() || mConversation.getThreadId() == 0)
				&& targetConversation.equals(mConversation)) {
			sameThread = true;
		}
		if (sameThread) {
			logDebug("onNewIntent: same conversation");
			if (mConversation.getThreadId() == 0) {
				mConversation = targetConversation;
				mWorkingMessage.setConversation(mConversation);
				updateNotifications();
				supportInvalidateOptionsMenu();
			}
		} else {
			if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
				logDebug("onNewIntent: different conversation");
			}
			saveDraft(false);
			initialize(null, originalThreadId);
		}
		refreshConversation();
	}

	/**
	 * Handles the menu choice, then passes every item to handleMenuItem as well.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			if (isRecipientsEditorVisible()) {
				ActionLogger.log(this, "10410");
			} else {
				ActionLogger.log(this, "10313");
			}
			final Runnable callback = new Runnable() {
				@Override
				public void run() {
					if (fromNotification && !getIntent().getBooleanExtra("finish_on_back", false)) {
						openMainActivity();
					}
					finish();
				}
			};
			runAfterDraftCheck(callback);
			break;
		}
		case MENU_DELETE_THREAD:
			deleteThread(mConversation.getThreadId());
			ActionLogger.log(this, "1030702");
			break;
		case MENU_DISCARD:
			mWorkingMessage.discard();
			finish();
			break;
		case MENU_CALL_RECIPIENT:
			dialNumber();
			ActionLogger.log(this, "10306");
			break;
		case MENU_CONTACT_PICKER:
			if (mRecipientsEditor != null) {
				mRecipientsEditor.clearListSelection();
				mRecipientsEditor.clearSelectedChip();
				mRecipientsEditor.expand();
			}
			// The picker's result comes back to onActivityResult as REQUEST_CODE_PICK_CONTACT.
			ContactPickerActivity.start(this, 0, REQUEST_CODE_PICK_CONTACT);
			break;
		case MENU_ARCHIVE_CONVERSATION:
			MmsProviderContract.Conversations.archiveConversation(getApplicationContext(),
					MmsProviderContract.Conversations.getConversationUri(mConversation.getThreadId()));
			ActionLogger.log(this, "1030703");
			finish();
			break;
		case MENU_UNARCHIVE_CONVERSATION:
			MmsProviderContract.Conversations.unarchiveConversation(getApplicationContext(),
					MmsProviderContract.Conversations.getConversationUri(mConversation.getThreadId()));
			ActionLogger.log(this, "1030708");
			finish();
			break;
		case MENU_CONTACT_PERSOLAN:
			if (getRecipientAddresses().size() > 0) {
				Intent pIntent = new Intent(this, PersonalActivity.class);
				pIntent.putExtra("extras_address", getRecipientAddresses());
				startActivityForResult(pIntent, REQUEST_CODE_PERSONAL_SELECT);
				ActionLogger.log(this, "1030701");
			}
			break;
		case MENU_ADD_ADDRESS_TO_CONTACTS:
			startActivityForResult(mContactIntent = item.getIntent(), REQUEST_CODE_ADD_TO_CONTACTS);
			ActionLogger.log(this, "1030704");
			break;
		case MENU_GROUP_PARTICIPANTS:
			showContactsList();
			ActionLogger.log(this, "1030710");
			break;
		case MENU_INSERT_CONTACT:
			Intent contactListIntent = new Intent(this, ContactPickerActivity.class);
			startActivityForResult(contactListIntent, REQUEST_CODE_SELECT_CONTACTS);
			if (isRecipientsEditorVisible()) {
				ActionLogger.log(this, "1040601");
			} else {
				ActionLogger.log(this, "1030706");
			}
			break;
		case MENU_SMS_BLOCK_CONTACTS:
			// Blocking needs the default-SMS role; without it, the role request is launched with
			// request code 1.
			if (StatusBarUtils.isDefaultSmsApp(this)) {
				BlockContactHelper.showBlockDialog(this, mQueryHandler, getRecipients(), mMessageList, mConversation);
				ActionLogger.log(this, "1030705");
				supportInvalidateOptionsMenu();
				break;
			}
			startActivityForResult(StatusBarUtils.getDefaultSmsAppIntent(this), 1);
			break;
		default:
			break;
		}
		handleMenuItem(item);
		return true;
	}

	/**
	 * Marks no thread as current for notifications and records where the list was. At its last
	 * item it stores Integer.MAX_VALUE; otherwise it stores the first visible position, for the
	 * next query to restore.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		refreshAddressCache();
		MessagingNotification.setCurrentThreadId(-2L);
		if (mMessageList != null && mMsgListView.getLastVisiblePosition() >= (mMessageList.getCount() - 1))
			mSavedScrollPosition = Integer.MAX_VALUE;
		else
			mSavedScrollPosition = mMsgListView.getFirstVisiblePosition();

		mIsResumed = false;
	}

	/**
	 * Rebuilds the whole menu each time. With the recipients editor open, only picking and
	 * inserting contacts are offered. Otherwise the entries depend on the recipient count, whether
	 * messages exist, the archive and private state, and the default-SMS role.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.clear();
		if (isRecipientsEditorVisible()) {
			menu.add(0, MENU_CONTACT_PICKER, 0, R.string.contact_picker).setIcon(R.drawable.ic_contacts)
					.setTitle(R.string.contact_picker).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, MENU_INSERT_CONTACT, 0, R.string.insert_contact).setTitle(R.string.insert_contact);
		} else {
			ArrayList<Conversation> list = getRecipients();
			if (list.size() == 1) {
				menu.add(0, MENU_CONTACT_PERSOLAN, 0, R.string.people_options).setTitle(R.string.people_options);
			}

			if (isSingleRecipient()) {
				MenuItem item = menu.add(0, MENU_CALL_RECIPIENT, 0, R.string.menu_call)
						.setIcon(R.drawable.ic_menu_phone)
						.setTitle(R.string.menu_call);
				if (!isRecipientsEditorVisible()) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}
			}
			if (mMessageList.getCount() > 0) {
				Cursor cursor = mMessageList.getCursor();
				if (cursor != null && cursor.getCount() > 0 && StatusBarUtils.isDefaultSmsApp(this)) {
					menu.add(1, MENU_DELETE_THREAD, 0, R.string.delete_thread);
				}
				if (mConversation.isArchived()) {
					menu.add(1, MENU_UNARCHIVE_CONVERSATION, 0, R.string.unarchive_conversation);
				} else if (!mConversation.isPrivate()) {
					menu.add(1, MENU_ARCHIVE_CONVERSATION, 0, R.string.archive_conversation);
				}
			} else {
				menu.add(1, MENU_DISCARD, 0, R.string.discard);
			}

			addToContactsOption(menu);
			addBlockContactOption(menu);
			menu.add(0, MENU_INSERT_CONTACT, 0, R.string.insert_contact).setTitle(R.string.insert_contact);
			if (list.size() > 1)
				menu.add(0, MENU_GROUP_PARTICIPANTS, 0, R.string.group_participants).setTitle(R.string.group_participants);

			addPrivateOption(menu);
		}

		return true;
	}

	/**
	 * Acts only on a discarded working message. One that still holds a draft is cleared if
	 * detached. A screen typing recipients closes. In any other case a fresh draft load starts.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (mWorkingMessage.isDiscarded()) {
			if (mWorkingMessage.hasDraft()) {
				mWorkingMessage.clearIfDetached();
				checkConversationMatch();
			} else if (isRecipientsEditorVisible()) {
				finish();
			} else {
				loadDraft(true);
				mWorkingMessage.setConversation(mConversation);
				invalidateOptionsMenu();
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * Refreshes contacts and marks this thread as current for notifications. After a contact
	 * screen, it refreshes names and the title 300 ms later.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		updateConversationInfo();
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
			logDebug("update title, mConversation=" + mConversation.toString());
		mIsResumed = true;
		updateNotifications();
		if (mReturnFromContact) {
			mReturnFromContact = false;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					for (Conversation c : getRecipients())
						c.refreshContact();
					updateTitle(getRecipients());
				}
			}, 300);
		}
	}

	/**
	 * Saves the recipients as a joined string, which loadFromIntent parses back, along with the
	 * working message and the exit-on-sent flag when it is set.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("recipients", getRecipients().toJoinedString());
		mWorkingMessage.saveState(outState);

		if (mExitOnSent) {
			outState.putBoolean(KEY_EXIT_ON_SENT, mExitOnSent);
		}
	}

	/**
	 * Each time the screen becomes visible, it loads conversations if needed, sets focus, queries
	 * the messages again and syncs the working message.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (!Conversation2.isLoaded())
			Conversation.loadAll();
		updateMessageListFocus();
		refreshConversation();
		mWorkingMessage.syncConversation();
	}

	/**
	 * Marks the conversation inactive and releases the list. The draft is saved only when this is
	 * the default SMS app, and after a deferred send only when text remains. The list cursor is
	 * dropped unless typed recipients are present.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		mConversation.setActive(false);
		if (mMessageList != null) {
			mMessageList.release();
		}
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
			logDebug("save draft");

		if (StatusBarUtils.isDefaultSmsApp(this)) {
			if (mDraftDeferred) {
				if (mWorkingMessage.hasText()) {
					saveDraft(true);
				}
				mDraftDeferred = false;
			} else {
				saveDraft(true);
			}
		}
		boolean recipientsPresent = isRecipientsEditorVisible() && !TextUtils.isEmpty(mRecipientsEditor.getText().toString());

		if (!recipientsPresent) {
			mMessageList.changeCursor(null);
		}
	}

	@Override
	public void onUserInteraction() {
		refreshRead();
	}

	/**
	 * With no text, the working message's text is set to empty and saveDraft decides whether to
	 * save it or discard it.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (!mWorkingMessage.hasText()) {
			mWorkingMessage.setText("");
			saveDraft(true);
		}
		super.onUserLeaveHint();
	}

	/**
	 * Runs the list refresh and the notification update on the UI thread.
	 */
	@Override
	public void onConversationChanged() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshMessageList();
				updateNotifications();
			}
		});
	}

	/**
	 * While the editor is visible, this returns the shared static cache rather than the typed
	 * recipients; otherwise it returns the conversation's recipients.
	 */
	public AddressList getRecipients() {
		if (isRecipientsEditorVisible()) {
			if (sRecipientsCache == null) {
				sRecipientsCache = new AddressList();
			}
			return sRecipientsCache;
		}
		return mConversation.getRecipients();
	}

	/**
	 * Scrolls to the newest message. Without force, it does nothing when the height did not change
	 * and the last item was already reached, or when the last row's bottom plus diff would pass
	 * the list's padded bottom. Large moves jump instead of animating: more than 200 px of height
	 * change, or more than 20 rows to go. Example: shrinking from 1200 to 800 px gives a diff of
	 * -400 and an immediate jump.
	 */
	protected void scrollToBottom(boolean force, int diff) {
		int position = mMsgListView.getLastVisiblePosition();
		// A last visible position of 0 or less, which covers an empty list, means there is nothing
		// to scroll.
		if (position <= 0)
			return;

		View lastChild = mMsgListView.getChildAt(position - mMsgListView.getFirstVisiblePosition());
		int bottom = 0;
		if (lastChild != null) {
			bottom = lastChild.getBottom();
		}

		int lastItemVisible = (mMessageList.getCount() - 1);
		if (!force) {
			if (diff == 0 && (lastItemVisible == mLastScrollPosition))
				return;

			if (bottom + diff > mMsgListView.getHeight() - mMsgListView.getPaddingBottom())
				return;
		}

		if (Math.abs(diff) > 200) {
			mMsgListView.setSelection(lastItemVisible);
		} else if (((lastItemVisible - position) > 20)) {
			mMsgListView.setSelection(lastItemVisible);
		} else {
			mMsgListView.smoothScrollToPosition(lastItemVisible);
			mLastScrollPosition = lastItemVisible;
		}
	}

	// Called whenever a contact is updated
	@Override
	public void onConversationChanged(Conversation conversation) {
		// Posted to the handler. The title changes only when it is not the new-message title,
		// using the typed contacts while the editor is visible. The list then redraws its rows.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				AddressList recipients;
				if (isRecipientsEditorVisible()) {
					recipients = mRecipientsEditor.getContacts(false);
				} else {
					recipients = getRecipients();
				}

				if (!getSupportActionBar().getTitle().equals(getString(R.string.new_message))) {
					updateTitle(recipients);
				}
				mMessageList.notifyDataSetChanged();
			}
		});
	}

	/**
	 * For a forwarded message: with msg_uri the working message is reloaded from that URI along
	 * with its subject; otherwise it takes sms_body. The list is emptied and true is returned. Any
	 * other intent returns false and changes nothing.
	 */
	protected boolean hasMmsExtras() {
		Intent intent = getIntent();
		boolean isMMSData = intent.getBooleanExtra("forwarded_message", false);
		if (isMMSData) {
			Uri uri = intent.getParcelableExtra("msg_uri");
			if (uri != null) {
				mWorkingMessage = WorkingMessage.loadFromUri(this, uri);
				mWorkingMessage.setSubject(intent.getStringExtra("subject"), false);
			} else {
				mWorkingMessage.setText(intent.getStringExtra("sms_body"));
			}
			mMessageList.changeCursor(null);
			return true;
		}
		return false;
	}

	/**
	 * ACTION_SEND with a stream counts as a share, and with text it also fills the working
	 * message. ACTION_SEND_MULTIPLE with streams warns when existing plus new attachments exceed
	 * 10: for example, 7 existing and 5 new give 12 and a toast allowing 3. It returns true in
	 * either case.
	 */
	protected boolean hasShareExtras() {
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		String action = intent.getAction();

		if (extras == null)
			return false;

		if (Intent.ACTION_SEND.equals(action)) {
			if (extras.containsKey(Intent.EXTRA_STREAM)) {
				return true;
			} else if (extras.containsKey(Intent.EXTRA_TEXT)) {
				mWorkingMessage.setText(extras.getString(Intent.EXTRA_TEXT));
				return true;
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && extras.containsKey(Intent.EXTRA_STREAM)) {
			CachedPdu slideShow = mWorkingMessage.getSlideshow();
			ArrayList<Parcelable> uris = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
			int numberOfExistingAttachments = slideShow != null ? slideShow.size() : 0;
			int totalNumberOfAttachments = numberOfExistingAttachments + uris.size();
			if (totalNumberOfAttachments > 10) {
				int maxCanBeAttached = Math.min(10 - numberOfExistingAttachments, uris.size());
				String warningMsg = getString(R.string.too_many_attachments, 10, maxCanBeAttached);
				Toast.makeText(this, warningMsg, Toast.LENGTH_LONG).show();
			}

			return true;
		}

		return false;
	}

	public void refreshMessageList() {
		startMessageQuery(MESSAGE_LIST_QUERY_TOKEN);
	}

	protected void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mTextEditor.getWindowToken(), 0);
	}

	/**
	 * Cancels any pending query with the same token, so only the latest one completes. The thread
	 * id travels as the cookie, so onQueryComplete can drop results for a thread that has since
	 * changed. With no URI, no query runs.
	 */
	public void startMessageQuery(int token) {
		Uri conversationUri = mConversation.getUri();
		if (conversationUri == null)
			return;
		long threadId = mConversation.getThreadId();
		mQueryHandler.cancelOperation(token);
		try {
			mQueryHandler.startQuery(token, threadId, conversationUri, MmsProviderContract.Messages.messageProjection, null, null, "date ASC");
		} catch (SQLiteException e) {
			SqliteWrapper.checkSQLiteException(this, e);
		}
	}

	/**
	 * Any non-negative request code sets mHasSentMessage, and with a hardware keyboard the soft
	 * keyboard is hidden first.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if (requestCode >= 0) {
			mHasSentMessage = true;
		}
		if (mHardKeyboardExposed) {
			hideSoftKeyboard();
		}
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * Shows the recipients row only while the editor is visible, and shows the action bar whenever
	 * the row is hidden.
	 */
	protected void resetBottomState() {
		boolean showEditor = isRecipientsEditorVisible();
		mRecipientsSubjectLayout.setVisibility(showEditor ? View.VISIBLE : View.GONE);
		if (mRecipientsSubjectLayout.getVisibility() == View.GONE)
			getSupportActionBar().show();
	}

	/**
	 * Resolves mConversation from what is typed. A single recipient is resolved once a separator
	 * is typed or the editor loses focus, with the intent's data as a fallback; an existing thread
	 * then reloads the list, but a private one only on a protected, unlocked screen. Several
	 * recipients reload from the intent under the same trigger, and empty text reloads at once.
	 */
	protected void updateConversationFromRecipients() {
		final int count = getRecipientCount();
		String recipients = mRecipientsEditor.getText().toString();
		if (!TextUtils.isEmpty(recipients)) {
			String normalized = Conversation.normalizeAddress(recipients);

			if (count == 1) {
				if (containsSeparator(recipients) || !mRecipientsEditor.hasFocus()) {
					mConversation = Conversation2.getOrCreateFromAddresses(this, AddressList.parseKeepingOriginal(normalized, false, true), false, isPasswordProtected());

					if (mConversation == null) {
						mConversation = Conversation2.getOrCreateFromUri(getApplicationContext(), getIntent().getData(), false);
					}

					mWorkingMessage.setConversation(mConversation);
					if (mConversation.getThreadId() > 0) {
						if (!mConversation.isPrivate()) {
							onConversationChanged();
						} else if (isPasswordProtected() && unlocked) {
							onConversationChanged();
						}
					}
				}
			} else if (count > 1) {
				if (containsSeparator(recipients) || !mRecipientsEditor.hasFocus()) {
					reloadConversation();
				}
			}
		} else {
			reloadConversation();
		}
	}

	/**
	 * Removes the watcher before hiding, so edits while hidden no longer reach the working
	 * message.
	 */
	protected void hideRecipientsEditor() {
		if (mRecipientsEditor != null) {
			mRecipientsEditor.removeTextChangedListener(mRecipientWatcher);
			mRecipientsEditor.setVisibility(View.GONE);
			resetBottomState();
		}
	}

	/**
	 * A non-negative date puts the message's receive time into the text; otherwise a generic text
	 * is used.
	 */
	void showUndeliveredToast(long receiveDate) {
		String prompt;
		if (receiveDate >= 0) {
			prompt = getString(R.string.undelivered_msg_dialog_body, DateFormatter.formatDate(this, receiveDate));
		} else {
			prompt = getString(R.string.undelivered_sms_dialog_body);
		}

		Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
	}

	/**
	 * Tries its sources in this order: saved-state recipients, a thread_id extra, the data URI
	 * with its body parameter, an address extra, and finally a default conversation. An sms_body
	 * extra overrides any body, and the subject extra is always applied. Saved state also switches
	 * the intent to ACTION_VIEW and restores the working message.
	 */
	protected void loadFromIntent(Bundle icicle) {
		Intent intent = getIntent();
		if (icicle != null) {
			setIntent(getIntent().setAction(Intent.ACTION_VIEW));
			String recipients = icicle.getString("recipients");
			mConversation = Conversation2.getOrCreateFromAddresses(this, AddressList.parseKeepingOriginal(recipients, false, true), false, isPasswordProtected());

			updateConversationInfo();
			mExitOnSent = icicle.getBoolean(KEY_EXIT_ON_SENT, false);
			mWorkingMessage.restoreState(icicle);
			return;
		}
		long threadId = intent.getLongExtra("thread_id", 0);
		if (threadId > 0) {
			mConversation = Conversation2.get(this, threadId, false);
		} else {
			Uri destUri = intent.getData();
			if (destUri != null) {
				mConversation = Conversation2.getOrCreateFromUri(this, destUri, false);
				String body = getBodyFromUri(destUri);
				mWorkingMessage.setText(body);
			} else {
				// Get recipients from address instead
				String address = intent.getStringExtra("address");
				if (!TextUtils.isEmpty(address)) {
					mConversation = Conversation2.getOrCreateFromAddresses(this, AddressList.parseKeepingOriginal(address, false, true), false, isPasswordProtected());
				} else {
					mConversation = Conversation2.getOrCreateDefault(this);
				}
			}
		}
		updateConversationInfo();
		updateNotifications();
		mExitOnSent = intent.getBooleanExtra(KEY_EXIT_ON_SENT, false);
		if (intent.hasExtra("sms_body"))
			mWorkingMessage.setText(intent.getStringExtra("sms_body"));
		mWorkingMessage.setSubject(intent.getStringExtra("subject"), false);
	}

	/**
	 * SmsMessage.calculateLength returns the segment count and the code units left in the current
	 * segment. Example in the 7-bit alphabet: 150 characters fit one segment with 10 left and show
	 * "10"; 170 characters need two segments with 136 left and show "136 / 2". No counter is shown
	 * for MMS. Without multipart support, more than one segment marks the message as segmented.
	 */
	protected void updateCharacterCount(CharSequence charSequence, int start, int before, int count) {
		WorkingMessage msg = mWorkingMessage;
		int[] params = SmsMessage.calculateLength(charSequence, false);
		/*
		 * params[0] is the number of SMS's required, params[2] the number of code units remaining until the next
		 * message.
		 */
		final int msgCount = params[0];
		final int remainingInCurrentMessage = params[2];

		if (!MmsConfig.getMultipartSmsEnabled()) {
			mWorkingMessage.setSegmented(msgCount > 1, true);
		}

		LayoutInflater.from(getApplicationContext());

		// Show the counter for multipart SMS or when 10 characters or less are left
		boolean showCounter = !msg.isMms() && (msgCount > 1 || remainingInCurrentMessage <= 10);

		// SIM button visibility is refreshed on every keystroke.
		updateSendButtonsVisibility();

		if (showCounter) {
			String counterText = msgCount > 1 ? (remainingInCurrentMessage + " / " + msgCount) : String
					.valueOf(remainingInCurrentMessage);

			mTextCounter.setText(counterText);
			mTextCounter.setVisibility(View.VISIBLE);
		} else {
			mTextCounter.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the adapter for this list view, with an optional search highlight.
	 */
	public void createMessageList(Pattern highlight) {
		mMessageList = new MessageList(this, null, mMsgListView, true, highlight);
	}

	/**
	 * Skips an edit that changes nothing and one that would duplicate an existing message. It
	 * writes the new body and date, plus type 0 when resetType is set, to the row by id for a
	 * single recipient, or otherwise to every conversation row with the old date. An upcoming time
	 * schedules its send; any other time reschedules everything.
	 */
	protected void updateScheduledMessage(Message2 msgItem, long time, String body, boolean resetType) {
		if (time == msgItem.getDate() && body.equals(msgItem.getBody())) {
			return;
		}
		if (checkScheduleConflict(mConversation.getThreadId(), body, time)) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("body", body);
		values.put("date", time);
		if (resetType) {
			values.put("type", 0);
		}
		if (getRecipients().size() == 1) {
			Uri uri = MmsProviderContract.Messages.getMessageUri(msgItem.getId());
			SqliteWrapper.update(this, getContentResolver(), uri, values, null, null);
		} else {
			Uri uri = mConversation.getUri();
			SqliteWrapper.update(this, getContentResolver(), uri, values, "date=" + msgItem.getDate(), null);
		}
		if (MessageUtil.isUpcoming(time)) {
			ScheduleSmsService.scheduleSend(this, time);
		} else {
			ScheduleSmsService.restoreAll(this);
		}
	}

	/**
	 * Acts only with a hardware keyboard. An empty, visible recipients editor gets focus unless
	 * the text editor already has it; otherwise the text editor gets it.
	 */
	protected void updateMessageListFocus() {
		if (!mHardKeyboardExposed) {
			return;
		}
		if (isRecipientsEditorVisible() && TextUtils.isEmpty(mRecipientsEditor.getText()) && !mTextEditor.isFocused()) {
			mRecipientsEditor.requestFocus();
			return;
		}
		mTextEditor.requestFocus();
	}

	/**
	 * The enabled look needs canSend and a non-empty message, and is tinted with the single
	 * recipient's avatar color or the default blue. On single-SIM devices the button pops only
	 * when going from disabled to enabled: the disabled branch stores FALSE in the tag, while the
	 * null tag at startup does not pop.
	 */
	protected void updateSendButtonStyle() {
		boolean isSending = canSend() && !mWorkingMessage.isEmpty();
		if (isSending) {
			mSendButtonSms.setBackgroundResource(R.drawable.selector_button_send);
			mSendButtonSms2.setBackgroundResource(R.drawable.selector_button_send);

			String titleName = getSingleRecipientAddress();
			if (!TextUtils.isEmpty(titleName)) {
				mSendButtonSms.setColorFilter(ContactColors.getAvatarColor(this, titleName), PorterDuff.Mode.SRC_IN);
				mSendButtonSms2.setColorFilter(ContactColors.getAvatarColor(this, titleName), PorterDuff.Mode.SRC_IN);
			} else {
				mSendButtonSms.setColorFilter(getResources().getColor(R.color.color_blue_laban_sms), PorterDuff.Mode.SRC_IN);
				mSendButtonSms2.setColorFilter(getResources().getColor(R.color.color_blue_laban_sms), PorterDuff.Mode.SRC_IN);
			}

			if (!SmsSimManager.getInstance(this).isMultiSim()) {
				if (Boolean.FALSE.equals(mSendButtonSms.getTag())) {
					ViewAnimationUtils.popViewWithDuration(this, mSendButtonSms, 400L);
					mSendButtonSms.setTag(Boolean.TRUE);
				}
			}
		} else {
			mSendButtonSms.setBackgroundResource(android.R.color.transparent);
			mSendButtonSms2.setBackgroundResource(android.R.color.transparent);

			mSendButtonSms.setTag(Boolean.FALSE);
			mSendButtonSms.setColorFilter(getResources().getColor(R.color.color_button_send_disable), PorterDuff.Mode.SRC_IN);
			mSendButtonSms2.setColorFilter(getResources().getColor(R.color.color_button_send_disable), PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Runs only once; later calls return at once. A highlight extra becomes a literal,
	 * case-insensitive pattern, so "a.b" matches only the text a.b, in any case.
	 */
	public void initMessageList() {
		if (mMessageList != null)
			return;

		String highlightString = getIntent().getStringExtra("highlight");

		Pattern highlight = highlightString == null ? null : Pattern.compile(Pattern.quote(highlightString), Pattern.CASE_INSENSITIVE);

		createMessageList(highlight);

		mMessageList.setOnChangeListener(mListListener);
		mMessageList.setHandler(mHandler);
		mMsgListView.setAdapter(mMessageList);
		mMsgListView.setItemsCanFocus(false);
		mMsgListView.setVisibility(View.VISIBLE);

		// One options list view is shared by tap and long press. Each choice acts on
		// mSelectedMessage and then closes the dialog.
		final ListView messageOptionsListview = (ListView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_content_message_detail, null);
		mMsgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				onMessageItemClick(messageOptionsListview, view, position, l);
			}
		});

		mMsgListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
				onMessageItemLongClick(messageOptionsListview, view, position, l);
				return false;
			}
		});

		messageOptionsListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				DialogItem entry = (DialogItem) adapterView.getItemAtPosition(pos);
				if (entry == null) {
					return;
				}
				final Message2 info = mSelectedMessage;
				if (info == null)
					return;

				boolean isMms = info.isMms();
				boolean fromPrivate = isPrivateMode();

				switch (entry.getAction()) {
				case MSG_LIST_SMS_EDIT_MESSAGE_STRING:
					editMessage(info);
					loadWorkingMessage();
					break;
				case MSG_LIST_SHOW_MESSAGE_DETAIL:
					showMessageDetails(info);
					if (fromPrivate) {
						ActionLogger.log(ComposeMessageActivity.this, "1140405");
					} else {
						ActionLogger.log(ComposeMessageActivity.this, isMms ? "1030206" : "1030107");
					}
					break;
				case MSG_LIST_DELETE:
				case MSG_LIST_DELETE_SCHEDULED:
					confirmDeleteMessage(info, info.mLocked);
					if (fromPrivate) {
						ActionLogger.log(ComposeMessageActivity.this, "1140406");
					} else {
						ActionLogger.log(ComposeMessageActivity.this, isMms ? "1030205" : "1030106");
					}
					break;
				case MSG_LIST_FORWARD:
					forwardMessage(info);
					if (fromPrivate) {
						ActionLogger.log(ComposeMessageActivity.this, "1140403");
					} else {
						ActionLogger.log(ComposeMessageActivity.this, isMms ? "1030202" : "1030103");
					}
					break;
				case MSG_LIST_SMS_COPY_MESSAGE_STRING:
					copyToClipboard(info.mBody);
					if (fromPrivate) {
						ActionLogger.log(ComposeMessageActivity.this, "1140402");
					} else {
						ActionLogger.log(ComposeMessageActivity.this, isMms ? "1030201" : "1030102");
					}
					break;
				case MSG_LIST_LOCK:
					setMessageLocked(info, true);
					if (fromPrivate) {
						ActionLogger.log(ComposeMessageActivity.this, "1140404");
					} else {
						ActionLogger.log(ComposeMessageActivity.this, isMms ? "1030203" : "1030104");
					}
					break;
				case MSG_LIST_UNLOCK:
					setMessageLocked(info, false);
					ActionLogger.log(ComposeMessageActivity.this, isMms ? "1030204" : "1030105");
					break;
				case MSG_LIST_EDIT:
					EditScheduleDialog.showEditor(ComposeMessageActivity.this, info.getDate(), info.mBody, new EditScheduleDialog.ScheduleListener() {
						@Override
						public void onScheduled(long time, String body) {
							rescheduleMessage(info, time, body);
							ActionLogger.log(ComposeMessageActivity.this, "1030208");
						}
					});
					break;
				case MSG_LIST_SEND_NOW:
					sendNow(info);
					break;
				default:
					break;
				}

				if (mMessageOptionsDialog != null)
					mMessageOptionsDialog.dismiss();
			}
		});
	}

	/**
	 * A thread id of 0 or less has nothing to cancel.
	 */
	protected void updateSendFailedNotification() {
		final long threadId = mConversation.getThreadId();
		if (threadId <= 0)
			return;

		// This makes a database call, so do it off the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				MessagingNotification.cancelFailedForThread(ComposeMessageActivity.this, threadId);
			}
		}, "ComposeMessageActivity.updateSendFailedNotification").start();
	}

	/**
	 * Inflates the editor from its stub the first time, or reuses the inflated one and shows it.
	 * The suggestion list and the editor share one PrivateRecipientAdapter. Addresses are filled
	 * in before the watcher is attached, so the initial fill does not trigger it.
	 */
	protected void initRecipientsEditor() {
		AddressList addresses = getRecipients();
		if (isRecipientsEditorVisible()) {
			return;
		}

		ViewStub stub = (ViewStub) findViewById(R.id.recipients_editor_stub);

		if (stub != null) {
			View stubView = stub.inflate();
			mRecipientsEditor = (RecipientsEditor) stubView.findViewById(R.id.recipients_editor);
		} else {
			mRecipientsEditor = (RecipientsEditor) findViewById(R.id.recipients_editor);
			mRecipientsEditor.setVisibility(View.VISIBLE);
		}

		mToTextView = (TextView) findViewById(R.id.to);
		mToTextView.setOnClickListener(this);

		mSuggestList = (ListView) findViewById(R.id.listSuggest);
		// Flinging or dragging the suggestion list hides the keyboard.
		mSuggestList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
						|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					hideSoftKeyboard();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});
		mRecipientAdapter = new PrivateRecipientAdapter(this, isPasswordProtected());
		mRecipientAdapter.setRecipientsEditor(mRecipientsEditor);
		mSuggestList.setAdapter(mRecipientAdapter);
		mRecipientsEditor.setAdapter(mRecipientAdapter);
		mSuggestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (TextUtils.isEmpty(mRecipientAdapter.getCurrentFilter())) {
					ActionLogger.log(ComposeMessageActivity.this, "10401");
				} else {
					ActionLogger.log(ComposeMessageActivity.this, "1040201");
				}
				// Picking a suggestion submits it as a chip; with a single recipient, focus moves
				// to the message text.
				RecipientEntry entry = mRecipientsEditor.createValidatedEntry((RecipientEntry) mRecipientAdapter.getItem(position));
				mRecipientsEditor.submitItemAtPosition(entry, true);

				if (getRecipientCount() == 1) {
					mTextEditor.requestFocus();
				}
			}
		});

		mRecipientsEditor.populate(addresses);
		mRecipientsEditor.addTextChangedListener(mRecipientWatcher);
		// Consumes every editor action in the recipients field, so Enter there neither sends nor
		// moves on.
		mRecipientsEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return true;
			}
		});

		mRecipientsEditor.setOnSelectChipRunnable(new Runnable() {
			@Override
			public void run() {
				// Selecting the only chip moves focus to the message text unless the input method
				// is in fullscreen mode.
				if (mRecipientsEditor.getRecipientCount() == 1) {
					// user selected the only recipient, go to the message box.
					InputMethodManager mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (mInputManager == null || !mInputManager.isFullscreenMode()) {
						mTextEditor.requestFocus();
					}
				}
			}
		});

		mRecipientsEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus moves the caret to the end and hides the suggestions; gaining focus
				// closes the emoji panel.
				if (!hasFocus) {
					if (!TextUtils.isEmpty(mRecipientsEditor.getText())) {
						int pos = mRecipientsEditor.getText().length();
						mRecipientsEditor.setSelection(pos);
					}
					mSuggestList.setVisibility(View.GONE);
				} else {
					mEmojiconContainer.setVisibility(View.GONE);
				}
			}
		});

		mRecipientsSubjectLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Only a resumed screen claims its thread as current for notifications.
	 */
	protected void updateNotifications() {
		if (mIsResumed && mConversation != null) {
			MessagingNotification.setCurrentThreadId(mConversation.getThreadId());
		}
	}

	/**
	 * Returns true here. Every main-mode check in this class calls it, so it decides subtitles,
	 * the up button, finishing after a send and the delete handling.
	 */
	public boolean isMainMode() {
		return true;
	}

	/**
	 * Returns false here; it selects the private variants of the log events and of the item-click
	 * logging.
	 */
	protected boolean isPrivateMode() {
		return false;
	}

	@Override
	public void onModeChanged(boolean enabled) {}

	public int getThemeResource() {
		return R.style.MmsTheme_NoActionBar;
	}

	/**
	 * Receives the results of the asynchronous queries and deletes started with the tokens above;
	 * each cookie carries a thread id or a list of thread ids.
	 */
	public class MessageQueryHandler extends Conversation2.ConversationListener {
		public MessageQueryHandler(ContentResolver contentResolver) {
			super(contentResolver);
		}

		/**
		 * Closes the cursor and opens the delete dialog, with the locked option when the query
		 * returned any row. A finishing activity only closes the cursor.
		 */
		protected void handleHasMessagesCheck(Object cookie, Cursor cursor) {
			if (ComposeMessageActivity.this.isFinishing()) {
				if (cursor != null) {
					cursor.close();
				}
				return;
			}

			boolean hasLockedMsg = false;
			if (cursor != null) {
				hasLockedMsg = (cursor.getCount() > 0);
				cursor.close();
			}
			showDeleteDialog(hasLockedMsg);
		}

		/**
		 * First step of deleting a thread. Rows in the result mean there are locked messages and
		 * open the dialog with the locked option. No rows starts the second check under
		 * DELETE_CHECK_TOKEN with the same thread ids.
		 */
		protected void handleDeleteCheck(int token, Object cookie, Cursor cursor) {
			if (ComposeMessageActivity.this.isFinishing()) {
				if (cursor != null) {
					cursor.close();
				}
				return;
			}

			boolean hasLockedMsg = false;
			if (cursor != null) {
				hasLockedMsg = (cursor.getCount() > 0);
				cursor.close();
			}

			ArrayList<Long> threadIds = (ArrayList<Long>) cookie;
			if (hasLockedMsg) {
				showDeleteDialog(hasLockedMsg);
			} else {
				Conversation2.startDeleteCheck(mQueryHandler, threadIds, DELETE_CHECK_TOKEN);
			}
		}

		/**
		 * Both switches run for the same token. For a conversation delete, the first updates the
		 * state and notifications, and the second discards the draft, refreshes, finishes, and
		 * reopens the thread if the cookie's thread still has messages. For a message delete, the
		 * first updates notifications and the second queries again to see whether the thread is
		 * now empty.
		 */
		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
			super.onDeleteComplete(token, cookie, result);
			switch (token) {
			case DELETE_CONVERSATION_TOKEN:
				if (!isMainMode()) {
					ArrayList<Conversation> recipients = mConversation.getRecipients();
					mWorkingMessage.discard();
					if (recipients != null) {
						for (Conversation recipient : recipients) {
							recipient.invalidate();
						}
					}
					Conversation2.refresh(ComposeMessageActivity.this);
					finish();
				} else {
					mConversation.setMessageCount(0);
				}
				MessagingNotification.updateNotificationsAsync(ComposeMessageActivity.this, -2L, false);
				updateSendFailedNotification();
				break;
			case DELETE_MESSAGE_TOKEN:
				MessagingNotification.updateNotificationsAsync(ComposeMessageActivity.this, -2L, false);
				updateSendFailedNotification();
				break;
			}
			switch (token) {
			case DELETE_CONVERSATION_TOKEN:
				ArrayList<Conversation> recipients = mConversation.getRecipients();
				mWorkingMessage.discard();
				if (recipients != null) {
					for (Conversation conv : recipients) {
						conv.invalidate();
					}
				}
				Conversation2.refresh(ComposeMessageActivity.this);
				long tid = (Long) cookie;
				Cursor c = getContentResolver().query(MmsProviderContract.Messages.contentUri, null,
						"conversation_id=?", new String[] { String.valueOf(tid) }, null);
				finish();
				if (c != null) {
					try {
						if (c.getCount() > 0) {
							Intent i = createIntent(getApplicationContext(), tid);
							startActivity(i);
							overridePendingTransition(0, 0);
						}
					} finally {
						c.close();
					}
				}
				break;
			case DELETE_MESSAGE_TOKEN:
				startMessageQuery(MESSAGE_LIST_QUERY_AFTER_DELETE_TOKEN);
				break;
			}
		}

		/**
		 * MESSAGE_LIST_QUERY_TOKEN fills the list. A stale thread id closes the cursor and queries
		 * again. The scroll target is then the select_id message, else the saved position, else
		 * the bottom. The other tokens handle the after-delete emptiness check, the private list
		 * and the two delete checks.
		 */
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			switch (token) {
			case MESSAGE_LIST_QUERY_TOKEN:
				mConversation.setActive(false);
				final long threadId = (Long) cookie;
				if (threadId != mConversation.getThreadId()) {
					if (cursor != null) {
						cursor.close();
					}
					refreshMessageList();
					return;
				}

				checkConversationMatch();

				if (cursor == null)
					return;

				// Linear search through the cursor for the requested message id.
				long selectedId = getIntent().getLongExtra("select_id", -1);
				int pos = -1;
				if (selectedId != -1) {
					cursor.moveToPosition(-1);
					while (cursor.moveToNext()) {
						if (cursor.getLong(0) == selectedId) {
							pos = cursor.getPosition();
							break;
						}
					}
				} else if (mSavedScrollPosition != -1) {
					// MAX_VALUE restores to the last item. It stays set while the list is still
					// empty, so a later query can use it.
					if (mSavedScrollPosition != Integer.MAX_VALUE) {
						pos = mSavedScrollPosition;
						mSavedScrollPosition = -1;
					} else {
						int size = mMessageList.getCount();
						if (size > 0) {
							pos = size - 1;
							mSavedScrollPosition = -1;
						}
					}
				}

				// A closed or empty result clears the adapter, so no stale rows remain.
				if (cursor.isClosed() || cursor.getCount() == 0) {
					mMessageList.changeCursor(null);
					cursor.close();
				} else {
					mMessageList.changeCursor(cursor);
					cursor.moveToFirst();
					int index = cursor.getColumnIndex("date");
					if (index != -1) {
						long recentTimestamp = cursor.getLong(index);
						if (mLastMessageDate == -1) {
							mLastMessageDate = recentTimestamp;
						}
					}
				}
				if (pos != -1) {
					mMsgListView.setSelection(pos);
				} else {
					scrollToBottom(mScrollToBottom, 0);
					mScrollToBottom = false;
				}
				// Adjust the conversation's message count to match reality.
				mConversation.setMessageCount(mMessageList.getCount());
				if (mRecipientsSubjectLayout.getVisibility() == View.GONE)
					mTextEditor.requestFocus();
				invalidateOptionsMenu();
				break;
			case MESSAGE_LIST_QUERY_AFTER_DELETE_TOKEN:
				// The cookie is the queried thread id; a null cursor closes the screen.
				long noDraftThreadId = (Long) cookie;
				if (cursor == null) {
					finish();
					return;
				}
				// Close the conversation when its last message was deleted
				if (noDraftThreadId > 0 && cursor.getCount() == 0) {
					Conversation2 c = Conversation2.get(ComposeMessageActivity.this, noDraftThreadId, false);
					if (c != null) {
						c.refresh();
					}
					finish();
				}
				cursor.close();
				break;
			case MESSAGE_LIST_QUERY_PRIVATE_TOKEN:
				if (cursor != null && cursor.getCount() > 0) {
					mPrivateMessageList.changeCursor(cursor);
				}
				break;
			case DELETE_CHECK_TOKEN:
				handleHasMessagesCheck(cookie, cursor);
				break;
			case DELETE_LOCKED_CHECK_TOKEN:
				handleDeleteCheck(DELETE_CHECK_TOKEN, cookie, cursor);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Rows for the message options list; convertView is reused with a view holder kept in its tag.
	 */
	protected class DialogAdapter extends ArrayAdapter<DialogItem> {

		protected class ViewHolder {
			NewRobotoTextView title;
		}

		protected ViewHolder holder;

		public DialogAdapter(Context context, ArrayList<DialogItem> arrayList) {
			super(context, R.layout.item_list_dialog, arrayList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
				convertView = inflater.inflate(R.layout.item_list_dialog, parent, false);

				holder = new ViewHolder();
				holder.title = (NewRobotoTextView) convertView.findViewById(R.id.title);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			DialogItem item = getItem(position);
			if (item != null) {
				holder.title.setText(item.getLabel());
			}

			return convertView;
		}
	}

	/**
	 * One options entry: action is one of the MSG_LIST_ codes handled by the options list, and
	 * label is the text shown.
	 */
	public class DialogItem {

		protected int action;
		protected String label;

		public int getAction() {
			return action;
		}

		public String getLabel() {
			return label;
		}

		public void setAction(int action) {
			this.action = action;
		}

		public void setLabel(String label) {
			this.label = label;
		}
	}

	/**
	 * Rows of the participants dialog. Each row refreshes its contact, shows the name with the
	 * number below it or just the number, and picks a photo, an initial on the avatar color, or a
	 * tinted placeholder icon.
	 */
	protected class RecipientDropdownAdapter extends ArrayAdapter<Conversation> {
		public RecipientDropdownAdapter(Context context, List<Conversation> conversations) {
			super(context, R.layout.chips_recipient_dropdown_item, conversations);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Conversation conversation = getItem(position);
			if (conversation != null) {
				conversation.refreshContact();
			}
			String name = conversation.getDisplayName();
			String phone = conversation.getAddress();

			View ret = convertView;
			if (ret == null) {
				ret = getLayoutInflater().inflate(R.layout.chips_recipient_dropdown_item_white_background, parent, false);
			}

			TextView nameView = (TextView) ret.findViewById(titleId());
			TextView primaryTextView = (TextView) ret.findViewById(primaryTextId());
			TextView secondaryTextView = (TextView) ret.findViewById(secondaryTextId());
			CircleImageView iconView = (CircleImageView) ret.findViewById(iconId());
			ImageView imageAvatar = (ImageView) ret.findViewById(R.id.imageAvatar);
			TextView newTextView = (NewRobotoTextView) ret.findViewById(R.id.text_avatar);

			// An empty name, or one equal to the address, shows only the address.
			if (TextUtils.isEmpty(name) || TextUtils.equals(name, phone)) {
				nameView.setText(Conversation.get(phone, false).getAddress());
				primaryTextView.setVisibility(View.GONE);
			} else {
				nameView.setText(name);
				primaryTextView.setVisibility(View.VISIBLE);
			}
			if (!TextUtils.isEmpty(phone)) {
				primaryTextView.setText(Conversation.get(phone, false).getAddress());
			} else {
				primaryTextView.setText(null);
			}
			if (secondaryTextView != null) {
				secondaryTextView.setVisibility(View.GONE);
			}
			if (iconView != null) {
				Drawable avatar = conversation.getAvatar(getApplicationContext(), null);
				if (avatar != null) {
					iconView.setImageDrawable(avatar);
					iconView.setVisibility(View.VISIBLE);
					newTextView.setVisibility(View.GONE);
					imageAvatar.setVisibility(View.GONE);
				} else if (conversation.isInContacts()) {
					iconView.setVisibility(View.GONE);
					newTextView.setVisibility(View.VISIBLE);
					// First character of the display name.
					newTextView.setText(name.subSequence(0, 1));
					newTextView.getBackground().setColorFilter(ContactColors.getAvatarColor(ComposeMessageActivity.this, conversation.getAddress()), PorterDuff.Mode.SRC_IN);
					imageAvatar.setVisibility(View.GONE);
				} else {
					newTextView.setVisibility(View.GONE);
					imageAvatar.setVisibility(View.VISIBLE);
					iconView.setVisibility(View.VISIBLE);
					iconView.getBackground().setColorFilter(ContactColors.getAvatarColor(ComposeMessageActivity.this, conversation.getAddress()), PorterDuff.Mode.SRC_IN);
				}
			}
			return ret;
		}

		protected int primaryTextId() {
			return android.R.id.text1;
		}

		protected int secondaryTextId() {
			return android.R.id.text2;
		}

		protected int titleId() {
			return android.R.id.title;
		}

		protected int iconId() {
			return android.R.id.icon;
		}
	}

	/**
	 * Returns focus to the recipients editor so invalid entries can be corrected.
	 */
	protected class ReturnToRecipientsListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			if (isRecipientsEditorVisible())
				mRecipientsEditor.requestFocus();
			dialog.dismiss();
		}
	}

	/**
	 * Sends despite invalid recipients, still passing through the emergency-mode check.
	 */
	protected class TrySendListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			doSend(true);
			dialog.dismiss();
		}
	}

	/**
	 * Drops the draft and leaves the screen.
	 */
	protected class DiscardDraftListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			mWorkingMessage.discard();
			dialog.dismiss();
			finish();
		}
	}
}
