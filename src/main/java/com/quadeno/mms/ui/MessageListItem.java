/*
 * Renders one message row in a conversation list. bind stores the message and the dual-SIM flag,
 * then takes one of two paths: for kind 130 it shows only the size line, and otherwise bindView
 * chooses the bubble, avatar, text, date, status icons and SIM icon. The bubble drawables belong
 * to this row and are tinted in place with setColorFilter, so a tint set during one bind stays
 * until a later bind replaces it. Built message text is cached on the message, so rebinding skips
 * formatting. onFinishInflate must run before bind because it looks up the child views, and clicks
 * reach the outside only through the Handler set with setMsgListItemHandler.
 */
package com.quadeno.mms.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiconTextView;
import com.quadeno.mms.R;
import com.quadeno.mms.providers.MmsProviderContract;
import com.quadeno.mms.view.NewRobotoTextView;

import app.groups.ContactColors;
import app.model.Conversation;
import app.telephony.SimHelperBase;
import app.telephony.SmsSimManager;
import app.prefs.PrefUtils;
import util.TextFormatter;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides view of a message in the messages list.
 */
public class MessageListItem extends LinearLayout implements View.OnClickListener, View.OnTouchListener {

    private EmojiconTextView messageText;
    private TextView dateView;
    public View scheduleView;
    private ImageView lockedIndicator;
    private ImageView deliveredIndicator;
    private ImageView detailsIndicator;
    private ImageView clickableIcon;
    private CircleImageView avatarView;
    private NewRobotoTextView textAvatar;
    private ImageView imageAvatar;
    public View messageBlock;
    private ImageView sim1Indicator;
    private ImageView sim2Indicator;
    private Button actionButton;
    private TextView secondaryText;

    /**
     * Last avatar returned by the conversation in setAvatar; null when the conversation has no
     * image, which selects one of the fallback avatars.
     */
    private Drawable avatarDrawable = null;
    /**
     * Static, so every row shares the one instance; the first constructor to run loads it.
     */
    private static Drawable defaultAvatar;
    private static Drawable defaultAvatarWithBg;
    /**
     * Message currently bound; set by bind and cleared to null by unbind.
     */
    private Message2 messageItem;
    /**
     * When true, bindView gives the bubble an arrow and leaves the avatar as setAvatar set it;
     * when false it uses the arrowless bubble and hides the avatars.
     */
    public boolean isSelected = false;
    /**
     * Selects the hasbg variants of the outgoing bubbles and of the default sent-message avatar.
     */
    public boolean hasBackground;
    /**
     * Copied from bind's isdualSim; it switches bubble tinting, the bubble choice by simSlot and
     * avatar colors.
     */
    private boolean useSimColors;
    /**
     * Read only when useSimColors is set: 0 selects an incoming bubble, and any other value,
     * including the default -1, selects an outgoing one.
     */
    public int simSlot = -1;

    /**
     * Target of sendToHandler; while it is null, row actions are dropped.
     */
    private Handler handler;
    /**
     * Six bubble drawables filled by loadBubbleDrawables; only the two incoming ones are ever
     * tinted.
     */
    private Drawable incomingNoArrowDrawable;
    private Drawable incomingDrawable;
    private Drawable outgoingNoArrowDrawable;
    private Drawable outgoingDrawable;
    private Drawable outgoingNoArrowHasBgDrawable;
    private Drawable outgoingHasBgDrawable;

    /**
     * Bubbles are loaded for each row, but the static default avatars are loaded only by the first
     * row and reused after that.
     */
    public MessageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextAppearanceSpan notificationSpan = new TextAppearanceSpan(
                getContext(), android.R.style.TextAppearance_Small);
        loadBubbleDrawables(context);
        if (defaultAvatar == null) {
            defaultAvatar = context.getResources().getDrawable(R.drawable.ic_avatar);
        }
        if (defaultAvatarWithBg == null) {
            defaultAvatarWithBg = context.getResources().getDrawable(
                    R.drawable.ic_avatar_hasbg);
        }
    }

    private void bindView() {
        // A message counts as sent when its type is outgoing or it is scheduled; for sent messages
        // the conversation is looked up with a null address.
        boolean isSend = MmsProviderContract.Messages
                .isOutgoingType(messageItem.getMessageType()) || messageItem.isScheduled();
        final Conversation conversation = Conversation.get(isSend ? null : messageItem.getAddress(),
                false);

        // With SIM colors on, both incoming bubbles take the sender's avatar color. With them off,
        // the bubbles take a fixed blue and isSend is forced to false, so the avatar, link color
        // and date logic below treat every message as incoming.
        if (useSimColors) {
            if (!isSend) {
                final int backgroundColor = ContactColors.getAvatarColor(getContext(),
                        conversation.getAddress());
                incomingDrawable.setColorFilter(backgroundColor,
                        PorterDuff.Mode.SRC_IN);
                incomingNoArrowDrawable.setColorFilter(backgroundColor,
                        PorterDuff.Mode.SRC_IN);
            }
        } else {
            setBackgroundItemForSimMessage(getResources().getColor(R.color.color_blue_laban_sms));
            isSend = false;
        }
        setAvatar(conversation.getAddress(), isSend);
        // set background for bubble_msg
        if (isSelected) {
            if (!useSimColors) {
                messageBlock.setBackgroundDrawable(incomingDrawable);
            } else {
                // Worked case: useSimColors on, simSlot -1, hasBackground false and selected gives
                // outgoingDrawable; simSlot 0 gives the tinted incomingDrawable.
                if (simSlot == 0)
                    messageBlock.setBackgroundDrawable(incomingDrawable);
                else
                    messageBlock.setBackgroundDrawable(hasBackground ? outgoingHasBgDrawable
                            : outgoingDrawable);
            }

        } else {
            if (!useSimColors) {
                messageBlock.setBackgroundDrawable(incomingNoArrowDrawable);
            } else {
                if (simSlot == 0)
                    messageBlock.setBackgroundDrawable(incomingNoArrowDrawable);
                else
                    messageBlock.setBackgroundDrawable(hasBackground ? outgoingNoArrowHasBgDrawable
                            : outgoingNoArrowDrawable);
            }
            // INVISIBLE keeps the avatar's space in the layout, while imageAvatar is removed from
            // it with GONE.
            avatarView.setVisibility(View.INVISIBLE);
            textAvatar.setVisibility(View.INVISIBLE);
            if (imageAvatar.getVisibility() == View.VISIBLE)
                imageAvatar.setVisibility(View.GONE);
        }
        if (actionButton != null) {
            actionButton.setVisibility(View.GONE);
            secondaryText.setVisibility(View.GONE);
        }
        // Carriage returns are hidden on screen; the text itself is unchanged.
        messageText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        // The first bind formats the text and stores it on the message, so later binds of the same
        // message reuse the styled result, including its highlight spans.
        CharSequence text = messageItem.getCachedText();
        if (text == null) {
            text = buildMessageText(messageItem, messageItem.sender, messageItem.mBody,
                    messageItem.mSubject, messageItem.highlight, messageItem.contentType);
            messageItem.setCachedText(text);
        }
        messageText.setText(text);
        // Incoming rows, and every row when SIM colors are off, get white links; sent rows use the
        // app's link color.
        if (!isSend) {
            messageText.setLinkTextColor(getResources().getColor(
                    android.R.color.white));
        } else
            messageText.setLinkTextColor(getResources().getColor(
                    R.color.text_color_link));
        // This row handles touches on the text (see onTouch), which makes link spans clickable
        // without a movement method.
        messageText.setOnTouchListener(this);

        // While the message is sending, the date line shows the sending label instead of the date.
        dateView.setText(messageItem.isSending() ? getContext().getResources().getString(
                        R.string.sending_message)
                : messageItem.dateText);
        // Text messages have their error text cleared before updateStatusIndicators reads the
        // error state.
        if (messageItem.isTextMessage()) {
            messageItem.setErrorText(null);
        }
        updateStatusIndicators(messageItem);
        requestLayout();
        // SIM icons are set after layout is requested; setVisivleIconSim does nothing unless dual
        // SIM is ready.
        setVisivleIconSim(messageItem);
        // The schedule marker shows only for scheduled messages.
        if (messageItem != null && scheduleView != null)
            scheduleView.setVisibility(messageItem.isScheduled() ? VISIBLE : GONE);
    }

    private void bindMmsSize() {
        // Size is rounded up to whole kilobytes: 0 bytes gives 0, 1 byte gives 1, 1024 gives 1,
        // 1025 gives 2.
        final String mms = getContext().getString(R.string.message_size_label)
                + String.valueOf((messageItem.messageSize + 1023) / 1024)
                + getContext().getString(R.string.kilobyte);

        // A null body means only the subject, with any search highlight, appears in the text.
        messageText.setText(buildMessageText(messageItem, messageItem.sender, null,
                messageItem.mSubject, messageItem.highlight, messageItem.contentType));

        // The size label and the date share the date line, separated by a space.
        dateView.setText(mms + " " + messageItem.dateText);

        // All three status icons are hidden for size-only rows, whatever the message state.
        lockedIndicator.setVisibility(View.GONE);
        deliveredIndicator.setVisibility(View.GONE);
        detailsIndicator.setVisibility(View.GONE);
    }

    private void updateStatusIndicators(Message2 message) {
        // Locked icon
        lockedIndicator.setVisibility(message.mLocked ? VISIBLE : GONE);

        // Delivery icon
        if ((message.hasError() && message.isRetryable())
                || message.status == Message2.MessageStatus.FAILED) {
            deliveredIndicator.setImageResource(R.drawable.ic_list_alert_sms_failed);
            deliveredIndicator.setVisibility(VISIBLE);
        } else if (message.isTextMessage() && message.status == Message2.MessageStatus.RECEIVED) {
            deliveredIndicator.setImageResource(R.drawable.ic_sms_mms_delivered);
            deliveredIndicator.setVisibility(VISIBLE);
        } else {
            deliveredIndicator.setVisibility(GONE);
        }

        // Message details icon
        if (message.status == Message2.MessageStatus.INFO || message.hasDetails
                || (message.isMms() && message.status == Message2.MessageStatus.RECEIVED)) {
            detailsIndicator.setImageResource(R.drawable.ic_sms_mms_details);
            detailsIndicator.setVisibility(VISIBLE);
        } else {
            detailsIndicator.setVisibility(GONE);
        }
    }

    private CharSequence buildMessageText(Message2 msgItem, String from, String body,
            String subject, Pattern highlight, String contentType) {
        // Builds the styled text: subject first, then the body, then search highlights over the
        // whole result.
        SpannableStringBuilder buf = new SpannableStringBuilder();

        boolean hasSubject = !TextUtils.isEmpty(subject);
        TextFormatter formatter = TextFormatter.getInstance();
        if (hasSubject) {
            CharSequence formattedSubject = formatter.format(subject);
            // The formatted subject replaces the literal "%s" in the inline_subject string.
            buf.append(TextUtils.replace(
                    getContext().getResources().getString(R.string.inline_subject),
                    new String[] { "%s" },
                    new CharSequence[] { formattedSubject }));
        }

        if (!TextUtils.isEmpty(body)) {
            // An HTML body goes on a new line and is parsed with Html.fromHtml; it skips both the
            // " - " separator and TextFormatter.
            if (contentType != null && "text/html".equals(contentType)) {
                buf.append("\n");
                CharSequence charSequence = Html.fromHtml(body);
                buf.append(charSequence);
            } else {
                // Separate the message body from the subject if one is present.
                if (hasSubject)
                    buf.append(" - ");
                CharSequence formattedMessage = formatter.format(body);
                buf.append(formattedMessage);
            }
        }

        // Highlight keywords in search.
        if (highlight != null) {
            // Matching runs over the combined string, so subject text and the separator can be
            // highlighted too. Example: pattern "hi" on "hi there hi" adds spans at [0,2) and
            // [9,11).
            Matcher m = highlight.matcher(buf.toString());
            while (m.find()) {
                ForegroundColorSpan li = new ForegroundColorSpan(getResources().getColor(
                        R.color.text_color_search_highlight));
                int start = m.start();
                int end = m.end();
                // Each match gets its own new span, because one span object can cover only one
                // range.
                buf.setSpan(li, start, end, 0);
            }
        }

        return buf;
    }

    private void loadBubbleDrawables(Context context) {
        // Text size "0" selects the bubbles with smaller padding. Any other value, including the
        // default "1" when the preference is unset, selects the regular ones. onFinishInflate
        // applies the same test to its top padding.
        if ("0".equals(PrefUtils.getString(context, "pref_key_text_size", "1"))) {

            incomingNoArrowDrawable = context.getResources().getDrawable(
                    R.drawable.msg_bubble_incoming_no_arrow_padding_smaller);
            incomingDrawable = context.getResources().getDrawable(
                    R.drawable.msg_bubble_incoming_padding_smaller);
            outgoingNoArrowDrawable = context.getResources().getDrawable(
                    R.drawable.msg_bubble_outgoing_no_arrow_padding_smaller);
            outgoingDrawable = context.getResources().getDrawable(
                    R.drawable.msg_bubble_outgoing_padding_smaller);
            outgoingNoArrowHasBgDrawable = context.getResources().getDrawable(
                    R.drawable.msg_bubble_outgoing_no_arrow_hasbg_padding_smaller);
            outgoingHasBgDrawable = context.getResources().getDrawable(
                    R.drawable.msg_bubble_outgoing_hasbg_padding_smaller);
        } else {
            incomingNoArrowDrawable = context.getResources().getDrawable(
                    R.drawable.msg_bubble_incoming_no_arrow);
            incomingDrawable = context.getResources().getDrawable(
                    R.drawable.msg_bubble_incoming);
            outgoingNoArrowDrawable = context.getResources().getDrawable(
                    R.drawable.msg_bubble_outgoing_no_arrow);
            outgoingDrawable = context.getResources().getDrawable(
                    R.drawable.msg_bubble_outgoing);
            outgoingNoArrowHasBgDrawable = context.getResources().getDrawable(
                    R.drawable.msg_bubble_outgoing_no_arrow_hasbg);
            outgoingHasBgDrawable = context.getResources().getDrawable(
                    R.drawable.msg_bubble_outgoing_hasbg);
        }
    }

    /**
     * Three outcomes: the conversation's own image; for sent messages without one, the default
     * avatar; for incoming without one, a tinted circle with the image overlay or a one-letter
     * text avatar.
     */
    private void setAvatar(String address, boolean isSend) {
        final Conversation mConversation;
        if (isSend) {
            mConversation = Conversation.obtainDefault(false);
        } else {
            mConversation = Conversation.get(address, false);
        }

        // The avatar is taken from a fresh conversation lookup; for sent messages the default
        // conversation supplies it.
        avatarDrawable = mConversation.getAvatar(getContext(), null);
        if (avatarDrawable != null) {
            avatarView.setImageDrawable(avatarDrawable);
            avatarView.setVisibility(View.VISIBLE);
            textAvatar.setVisibility(View.GONE);
            imageAvatar.setVisibility(View.GONE);
        } else if (isSend) {
            avatarView.setImageDrawable(hasBackground ? defaultAvatarWithBg
                    : defaultAvatar);
            avatarView.setVisibility(View.VISIBLE);
            textAvatar.setVisibility(View.GONE);
            imageAvatar.setVisibility(View.GONE);
        } else {
            String noname = mConversation.getDisplayName();
            // When hasNoContactImage is true, the letter avatar is used; otherwise the tinted
            // circle with imageAvatar on top.
            boolean isPrimaryNumber = mConversation.hasNoContactImage();
            if (!isPrimaryNumber) {
                if (useSimColors)
                    avatarView.getBackground().setColorFilter(
                            ContactColors.getAvatarColor(getContext(), address), PorterDuff.Mode.SRC_IN);
                else {
                    avatarView.getBackground().setColorFilter(
                            getResources().getColor(R.color.color_blue_laban_sms),
                            PorterDuff.Mode.SRC_IN);
                }
                avatarView.setVisibility(View.VISIBLE);
                textAvatar.setVisibility(View.GONE);
                imageAvatar.setVisibility(View.VISIBLE);
            } else {
                imageAvatar.setVisibility(View.GONE);
                // charAt(0) needs a display name with at least one character.
                textAvatar.setText(noname.charAt(0) + "");
                avatarView.setVisibility(View.INVISIBLE);
                textAvatar.setVisibility(View.VISIBLE);
                // The letter's background uses the sender's avatar color with SIM colors on, and
                // the fixed blue otherwise, matching the bubble tint from bindView.
                if (useSimColors)
                    textAvatar.getBackground().setColorFilter(
                            ContactColors.getAvatarColor(getContext(), address), PorterDuff.Mode.SRC_IN);
                else {
                    textAvatar.getBackground().setColorFilter(
                            getResources().getColor(R.color.color_blue_laban_sms),
                            PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Tints only the two incoming bubbles of this row; the outgoing bubbles keep their own colors.
     */
    private void setBackgroundItemForSimMessage(int color) {
        incomingDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        incomingNoArrowDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Acts only when dual SIM is ready. The stored IMSI is matched first, and the slot number is
     * used only when no IMSI is stored. A slot other than 0 or 1, or an IMSI matching neither SIM,
     * hides both icons.
     */
    private void setVisivleIconSim(Message2 messageItem) {
        if (SmsSimManager.getInstance(getContext()).isDualSimReady()
                && messageItem != null) {
            SimHelperBase simHelper = SmsSimManager.getInstance(getContext()).getSimHelper();
            String sim1Num = messageItem.getImsi();
            int slotId = messageItem.getSimId();
            // Both icons are cleared first, so a reused row never keeps the previous message's SIM
            // icon.
            sim1Indicator.setVisibility(View.GONE);
            sim2Indicator.setVisibility(View.GONE);
            if (TextUtils.isEmpty(sim1Num)) {
                // -1 means no slot was recorded, so both icons stay hidden.
                if (slotId != -1) {
                    if (slotId == 0) {
                        sim1Indicator.setVisibility(View.VISIBLE);
                        sim2Indicator.setVisibility(View.GONE);
                    }
                    if (slotId == 1) {
                        sim2Indicator.setVisibility(View.VISIBLE);
                        sim1Indicator.setVisibility(View.GONE);
                    }
                }
                return;
            }
            // The IMSI is compared with each SIM in turn; the first match decides.
            if (sim1Num.equals(simHelper.getSimImsi(0))) {
                sim1Indicator.setVisibility(View.VISIBLE);
                sim2Indicator.setVisibility(View.GONE);
            } else if (sim1Num.equals(simHelper.getSimImsi(1))) {
                sim2Indicator.setVisibility(View.VISIBLE);
                sim1Indicator.setVisibility(View.GONE);
            }
        }
    }

    public void bind(Message2 msgItem, boolean convHasHeaderView, int position, boolean isdualSim) {
        // Both fields must be set before either bind path runs, since they read them.
        this.useSimColors = isdualSim;
        messageItem = msgItem;
        // The row itself takes no clicks; row actions go out through onClick and sendToHandler.
        setLongClickable(false);
        setClickable(false);
        // Messages of kind 130 only show their size.
        if (msgItem.messageKind == 130) {
            bindMmsSize();
        } else
            bindView();
    }

    public void sendToHandler(Message2 msgItem, int action) {
        if (handler != null) {
            // The Handler message carries the action in what and the message item in obj.
            Message msg = Message.obtain(handler, action);
            msg.obj = msgItem;
            msg.sendToTarget();
        }
    }

    public Message2 getMessageItem() {
        return messageItem;
    }

    public void unbind() {
        // After unbind, onClick sends a message whose obj is null.
        messageItem = null;
        if (clickableIcon != null) {
            clickableIcon.setOnClickListener(null);
        }
    }

    @Override
    public void onClick(View view) {
        // Sends action 2 with the bound message to the row handler.
        sendToHandler(messageItem, 2);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // These lookups fill the views that bind and onTouch use, so inflation must finish before
        // the first bind.
        messageText = (EmojiconTextView) findViewById(R.id.text_view);
        dateView = (TextView) findViewById(R.id.date_view);
        lockedIndicator = (ImageView) findViewById(R.id.locked_indicator);
        deliveredIndicator = (ImageView) findViewById(R.id.delivered_indicator);
        detailsIndicator = (ImageView) findViewById(R.id.details_indicator);
        avatarView = (CircleImageView) findViewById(R.id.avatar);
        imageAvatar = (ImageView) findViewById(R.id.imageAvatar);
        messageBlock = findViewById(R.id.message_block);
        textAvatar = (NewRobotoTextView) findViewById(R.id.text_avatar);
        sim1Indicator = (ImageView) findViewById(R.id.sim1);
        sim2Indicator = (ImageView) findViewById(R.id.sim2);
        scheduleView = findViewById(R.id.schedule);

        if ("0".equals(PrefUtils.getString(getContext(), "pref_key_text_size", "1"))) {
            // The extra top padding is 4 dp turned into pixels. Example: at density 2.0 the top
            // padding becomes 8 px.
            int pt = (int) (4 * getResources().getDisplayMetrics().density);
            this.setPadding(this.getPaddingLeft(), pt, this.getPaddingRight(), this.getPaddingBottom());
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean ret = false;
        CharSequence text;
        // Only DOWN and UP are examined; other actions, such as MOVE, return false.
        int action = event.getAction();
        TextView widget = (TextView) v;
        text = widget.getText();

        // Wrap the text as Spannable to look up its clickable spans
        Spannable buffer = Spannable.Factory.getInstance().newSpannable(
                text);

        if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Turns the touch point into layout coordinates by removing padding and adding scroll.
            // Example: x 50 with left padding 16 and no scroll gives 34.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            // Before the first layout pass there is no Layout, so the touch is not consumed.
            Layout layout = widget.getLayout();
            if (layout != null) {
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // Finds the spans covering the character under the finger; only the first one is
                // used.
                ClickableSpan[] link = buffer.getSpans(off, off,
                        ClickableSpan.class);

                if (link.length != 0) {
                    // DOWN over a link is consumed so that the UP comes back here, and only UP
                    // fires the click.
                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(widget);
                    }
                    ret = true;
                }
            }

        }
        return ret;
    }

    public void setMsgListItemHandler(Handler handler) {
        this.handler = handler;
    }
}
