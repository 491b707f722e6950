package com.quadeno.mms.ui.floatnotification;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Contacts;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiconTextView;
import com.quadeno.mms.R;
import com.quadeno.mms.providers.MmsProviderContract;
import com.quadeno.mms.transaction.MessagingNotification;
import com.quadeno.mms.ui.MessagingPreferenceFragment;
import com.quadeno.mms.ui.QuickReplyComposeMessageActivity;
import com.quadeno.mms.view.NewRobotoTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import app.groups.ContactColors;

import app.util.CharUtils;

import app.logging.ActionLogger;

import app.model.Conversation;

import java.util.Timer;
import java.util.TimerTask;

public class FloatingNotification extends Service implements View.OnTouchListener {

    private static Timer dismissTimer;
    private WindowManager windowManager;
    private View notificationView;
    private ImageView avatarImage;


    protected int viewWidth = 1;
    protected int viewHeight = 1;

    private boolean swiped;
    private boolean dismissing = false;
    private boolean swipedUp = false;
    private float downRawX;
    private float downRawY;
    private float downX;
    private float downY;
    private int swipeOffset;
    private int touchSlop;

    private CircleImageView avatarView;
    private TextView titleView;
    private EmojiconTextView summaryView;
    private TextView numberView;
    private NewRobotoTextView textAvatarView;

    public static void start(Context context){
        Intent intent = new Intent(context, FloatingNotification.class);
        context.startService(intent);
    }

    public static void stop(Context context){
        context.stopService(new Intent(context, FloatingNotification.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        scheduleAutoDismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            removeNotificationView();
        } catch (Exception e){

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context context = getApplicationContext();
        showNotification(context, intent);
        return super.onStartCommand(intent, flags, startId);
    }

    public static String lookupContactName(Context context, String number) {

        Uri uri = Contacts.Phones.CONTENT_FILTER_URL;
        String[] projections = new String[]{"name"};

        try {
            Class contactsContractPhoneLookupClass = Class
                    .forName("android.provider.ContactsContract$PhoneLookup");
            uri = (Uri) contactsContractPhoneLookupClass.getField(
                        "CONTENT_FILTER_URI").get(uri);
            projections =  new String[]{"display_name"};
        } catch (Exception e) {
        }

        uri = Uri.withAppendedPath(uri, Uri.encode(number));
        String name = "";
        Cursor c = context.getContentResolver().query(uri, projections, null, null, null);
        if (c.moveToFirst()) {
            name = c.getString(0);

        }

        c.close();
        return name;

    }

    private int countUnreadMessages(long threadId, ContentResolver resolver) {
        Cursor cursor = null;

        try {
            Uri uri = MmsProviderContract.Messages.inboxUri;
            String[] projection = {
                    "conversation_id",
                    "read"
            };
            cursor = resolver.query(uri, projection, "read=0 AND conversation_id=?",
                    new String[]{String.valueOf(threadId)}, null);
            if (cursor != null) {
                return cursor.getCount();
            }
            return 0;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    private void showNotification(Context context, Intent intent) {
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = SqliteWrapper.query(context, resolver, MmsProviderContract.Messages.inboxUri,
                MessagingNotification.messageProjection,
                "(type = 1 AND seen = 0) AND read = 0 ", null,
                "date desc");
        if (cursor == null || cursor.getCount() == 0) {
            stopSelf();
            return;
        }

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        params.windowAnimations = R.style.slide_animation;
        params.gravity = Gravity.TOP;


        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        notificationView = inflater.inflate(R.layout.floating_notification,null);
        ViewConfiguration vc = ViewConfiguration.get(notificationView.getContext());
        touchSlop = vc.getScaledTouchSlop();

        LinearLayout layout = (LinearLayout) notificationView.findViewById(R.id.view);
        layout.setOnTouchListener(this);

        avatarImage = (ImageView)notificationView.findViewById(R.id.imageAvatar);
        avatarView = (CircleImageView)notificationView.findViewById(R.id.avatar);
        titleView = (TextView) notificationView.findViewById(R.id.textTitle);
        summaryView = (EmojiconTextView) notificationView.findViewById(R.id.textSum);
        numberView = (TextView) notificationView.findViewById(R.id.numberSMS);

        textAvatarView = (NewRobotoTextView)notificationView.findViewById(R.id.text_avatar);

        long threadId = 0;

        try {
            String title = "";
            String summary = "";

            if (cursor.moveToPosition(0)) {
                String address = cursor.getString(2);
                Conversation contact = Conversation.get(address, false);
                if (contact.isBlocked()) {
                    return;
                }

                summary = cursor.getString(3);
                threadId = cursor.getLong(0);
                if (contact.isInContacts()) {
                    title = lookupContactName(context, address);
                }

                if (TextUtils.isEmpty(title)) {
                    title = contact.getDisplayName();
                }


                titleView.setText(title);
                numberView.setText(String.valueOf(countUnreadMessages(threadId, resolver)));

                if (MessagingPreferenceFragment.isShowContentEnabled(getApplicationContext())) {
                    summaryView.setText(summary);
                } else {
                    summaryView.setText(getString(R.string.new_message));
                }

                Drawable drawable = contact.getAvatar(getApplicationContext(), null);
                if (drawable == null) {
                    if (contact.isInContacts()) {
                        textAvatarView.setVisibility(View.VISIBLE);

                        textAvatarView.getBackground().setColorFilter(ContactColors.getAvatarColor(context,
                                contact.getDisplayName()), PorterDuff.Mode.SRC_IN);
                        char representedLetter = CharUtils.getRepresentedLetter(contact.getFullName().charAt(0));
                        textAvatarView.setText(String.valueOf(representedLetter));

                        avatarView.setVisibility(View.GONE);
                    } else {
                        avatarImage.setVisibility(View.VISIBLE);
                        avatarView.setVisibility(View.VISIBLE);
                        textAvatarView.setVisibility(View.GONE);

                        avatarView.getBackground().setColorFilter(ContactColors.getAvatarColor(context,
                                contact.getDisplayName()), PorterDuff.Mode.SRC_IN);
                    }
                } else {
                    textAvatarView.setVisibility(View.GONE);
                    avatarView.setVisibility(View.VISIBLE);
                    avatarView.setImageDrawable(drawable);
                    avatarImage.setVisibility(View.GONE);
                }

            }

            layout.setTag(threadId);

            if (TextUtils.isEmpty(title) || TextUtils.isEmpty(summary)) {
                stopSelf();
                return;
            }

            if (threadId != QuickReplyComposeMessageActivity.pendingThreadId) {
                windowManager.addView(notificationView, params);
            } else {
                stopSelf();
            }

        } catch (Exception e){
            e.printStackTrace();
            stopSelf();
        } finally {
            cursor.close();
        }
    }

    private boolean isTapGesture(float downX, float upX, float downY, float upY) {
        return Math.abs(downX - upX) < 10 && Math.abs(downY - upY) < 10;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final View view = v;
        if (viewWidth < 2) {
            viewWidth = view.getWidth();
        }

        if (viewHeight < 2) {
            viewHeight = view.getHeight();
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Remember where we started
                downRawX = event.getRawX();
                downRawY = event.getRawY();

                downX = event.getX();
                downY = event.getY();

                if(dismissTimer != null){
                    dismissTimer.cancel();
                }

                view.setPressed(true);
                return true;
            }

            case MotionEvent.ACTION_UP: {
                view.setPressed(false);
                float currentX = event.getX();
                float currentY = event.getY();
                dismissing = false;
                swipedUp = false;

                if (isTapGesture(downX, currentX, downY, currentY)) {
                    final long threadId = (long)view.getTag();

                    Intent popupIntent = QuickReplyComposeMessageActivity.createIntentForThread(getApplicationContext(),
                            threadId);
                    popupIntent.putExtra("extra_quick_reply", true);
                    popupIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | 
                                         Intent.FLAG_ACTIVITY_NEW_TASK | 
                                         Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(popupIntent);

                    int count = MessagingNotification.getPendingCount();

                    if (count == 1) {
                        MessagingNotification.cancelNotification(getApplicationContext(), 123);
                    }


                    ActionLogger.log(this, "11303");
                    stopSelf();
                } else {

                    float deltaX = event.getRawX() - downRawX;
                    float deltaY = event.getRawY() - downRawY;

                    if (Math.abs(deltaX) > viewWidth/2) {
                        dismissing = true;
                    }

                    if (Math.abs(deltaY) > viewHeight/2) {
                        if (deltaY < 0) {
                            swipedUp = true;
                        }
                    }

                    if (swipedUp && !swiped) {
                        ActionLogger.log(this, "11302");
                        stopSelf();
                    }

                    else if (dismissing && swiped) {
                        view.animate()
                                .translationX(deltaX > 0 ? viewWidth : -viewWidth)
                                .alpha(0)
                                .setDuration(300)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        MessagingNotification.cancelNotification(getApplicationContext(), 123);

                                        ActionLogger.log(FloatingNotification.this, "11301");
                                        stopSelf();
                                    }
                                })
                                .start();
                    } else  {
                        view.animate()
                                .translationX(0)
                                .alpha(1)
                                .setDuration(200)
                                .setListener(null)
                                .start();
                    }
                }

                downRawX = 0;
                downRawY = 0;
                swiped = false;

                scheduleAutoDismiss();
                return true;
            }

            case MotionEvent.ACTION_CANCEL: {
                downRawX = 0;
                downRawY = 0;
                swiped = false;

                view.animate()
                        .translationX(0)
                        .alpha(1)
                        .setDuration(200)
                        .setListener(null)
                        .start();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                float deltaX = event.getRawX() - downRawX;
                float deltaY = event.getRawY() - downRawY;

                if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiped = true;
                    swipeOffset = deltaX > 0 ? touchSlop : -touchSlop;
                }

                if (swiped) {
                    float trans = deltaX - swipeOffset;
                    view.setTranslationX(trans);

                    float alpha = 1 - 2 * Math.abs(deltaX) / viewWidth / 2;
                    float a = Math.max(0, alpha);
                    a = Math.min(1f, a);
                    view.setAlpha(a);
                }
                break;
            }

            default: {
                // Ignore
                break;
            }
        }

        return true;
    }

    private void removeNotificationView(){
        if (windowManager != null && notificationView != null) {
            windowManager.removeView(notificationView);
            if(dismissTimer != null){
                dismissTimer.cancel();
            }
        }
    }

    private void scheduleAutoDismiss(){
        dismissTimer = new Timer();
        dismissTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                stopSelf();
            }
        }, 15000L);
    }
}
