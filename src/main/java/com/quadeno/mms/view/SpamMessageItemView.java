/*
 * Shows one spam message as a list row: its body, a formatted date and, on multi-SIM devices, an
 * icon for the SIM it arrived on. onFinishInflate looks up the text views and picks the bubble
 * background from the text-size preference; bind then fills them for a given message, so bind must
 * follow inflation.
 */
package com.quadeno.mms.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rockerhieu.emojicon.EmojiconTextView;
import com.quadeno.mms.R;
import com.quadeno.mms.ui.DateFormatter;

import app.prefs.PrefUtils;

import app.model.SpamMessage;

import app.telephony.SimHelperBase;
import app.telephony.SmsSimManager;

public class SpamMessageItemView extends LinearLayout {
    private NewRobotoTextView dateView;
    private EmojiconTextView messageView;
    private View messageBlock;
    /**
     * Last message passed to bind; the date is read from here.
     */
    private SpamMessage message;
    private ImageView simOneIcon;
    private ImageView simTwoIcon;

    public SpamMessageItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpamMessageItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Does nothing on single-SIM devices or for a null message. A non-empty IMSI takes precedence
     * over the slot. If the IMSI matches neither SIM, or the slot is not 0 or 1, both icons are
     * hidden.
     */
    private void setVisivleIconSim(SpamMessage message){
        SmsSimManager simManager = SmsSimManager.getInstance(getContext());
        if(!simManager.isMultiSim() || message == null) return;
        SimHelperBase simHelper = simManager.getSimHelper();
        String simIMSI = message.getImsi();
        int slotId = message.getSimId();
        // Both icons start hidden so a view bound again does not keep the icon from its previous
        // message.
        simOneIcon.setVisibility(View.GONE);
        simTwoIcon.setVisibility(View.GONE);
        if(!TextUtils.isEmpty(simIMSI)){ // co imsi dua tren imsi
            if(simIMSI.equals(simHelper.getSimImsi(0))){
                simOneIcon.setVisibility(View.VISIBLE);
                simTwoIcon.setVisibility(View.GONE);
            }else if(simIMSI.equals(simHelper.getSimImsi(1))){
                simTwoIcon.setVisibility(View.VISIBLE);
                simOneIcon.setVisibility(View.GONE);
            }
        }else{ // dua tren slot
            // Example: an empty IMSI with slot 1 shows only the SIM2 icon, while slot -1 leaves
            // both hidden.
            if(slotId != -1){
                if(slotId == 0){ // SIM1
                    simOneIcon.setVisibility(View.VISIBLE);
                    simTwoIcon.setVisibility(View.GONE);
                }
                if(slotId == 1){ // SIM2
                    simTwoIcon.setVisibility(View.VISIBLE);
                    simOneIcon.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The SIM icon views are looked up on each call, just before the visibility logic needs them.
     */
    public void bind(SpamMessage message, int position) {
        this.message = message;
        messageView.setText(message.getBody());

        dateView.setText(DateFormatter.formatMessageTime(getContext(), this.message.getDate(), true));

        simOneIcon = (ImageView)findViewById(R.id.sim1);
        simTwoIcon = (ImageView)findViewById(R.id.sim2);
        setVisivleIconSim(message);

        messageView.setLinkTextColor(getContext().getResources().getColor(R.color.text_color_link));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        dateView = (NewRobotoTextView) findViewById(R.id.date_view);
        messageView = (EmojiconTextView) findViewById(R.id.message_view);

        messageBlock = findViewById(R.id.message_block);
        // The text-size preference defaults to "1"; only the value "0" selects the smaller-padding
        // bubble, and any other value gets the regular spam_left_arrow background.
        if ("0".equals(PrefUtils.getString(getContext(), "pref_key_text_size", "1"))) {
            messageBlock.setBackgroundResource(R.drawable.spam_left_arrow_padding_smaller);
        } else {
            messageBlock.setBackgroundResource(R.drawable.spam_left_arrow);
        }
    }
}
