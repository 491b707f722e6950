/*
 * Builds a themed dialog with a title, a message, a content area and OK/Cancel buttons, plus
 * static factories for a plain message dialog, a phone-number prompt and an email prompt. The view
 * fields are looked up in onCreate, which Android runs on the first show(), so every setter that
 * touches a view needs show() to have been called first, and the factories call show() before
 * configuring. Custom content is added to the content area and hides the built-in message. The
 * input prompts check the text on OK and pass it to a DialogListener, which is left to dismiss the
 * dialog.
 */
package com.quadeno.mms.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadeno.mms.R;

import app.util.IoUtils;

public class MmsDialog extends Dialog {

    /** The view for the ok button. */
    private Button okButton;

    /** The view for the cancel button. */
    private Button cancelButton;


    /**
     * Title view, made visible by either setTitleText overload.
     */
    private TextView titleView;

    /**
     * Built-in message text, hidden once setCustomView adds content.
     */
    private TextView messageView;

    /**
     * Holds custom content; its minimum width is set to 80% of the visible window width.
     */
    private LinearLayout contentLayout;

    /**
     * Row holding the buttons, made visible whenever an OK or Cancel listener is set.
     */
    private LinearLayout buttonLayout;

    /** The resource id for the layout of the {@link MmsDialog}. */
    private int layoutResId = R.layout.custom_dialog;

    /**
     * Callback for the input dialogs: onOk gets the entered text once it passes the check,
     * onCancel fires on the Cancel button; neither call dismisses the dialog, so the listener has
     * to.
     */
    public interface DialogListener {
        void onOk(MmsDialog dialog, String stringMessage);
        void onCancel(MmsDialog dialog);

    }

    /**
     * Uses the MmsTheme_Dialog style; the view fields stay null until the dialog is first shown.
     */
    public MmsDialog(Context context) {
        super(context, R.style.MmsTheme_Dialog);
    }

    /**
     * Asks for the soft keyboard to be shown with the window, so call it before show() for it to
     * apply when the window appears; returns this so show() can be chained.
     */
    public MmsDialog setKeyboardAlwaysVisible() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return this;
    }

    public void setContentLayout(int layoutResId) {
    }

    /**
     * cancelText is a string resource id; like the other view setters, this needs onCreate to have
     * run, since the button is null before then.
     */
    public void setCancelText(int cancelText) {
        cancelButton.setText(getContext().getResources().getString(cancelText));
    }

    public void setOkEnabled(boolean isEnable) {
        okButton.setEnabled(isEnable);
    }

    public void hideCancelButton() {
        cancelButton.setVisibility(View.GONE);
    }

    public void hideOkButton() {
        okButton.setVisibility(View.GONE);
    }

    public void setMessage(int message) {
        messageView.setText(getContext().getResources().getString(message));
    }
    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setOkText(int okText) {
        okButton.setText(getContext().getResources().getString(okText));
    }

    /**
     * Besides setting the click handler, makes the button row visible so the button can be
     * reached.
     */
    public void setCancelListener(final View.OnClickListener onClickListener) {
        buttonLayout.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(onClickListener);
    }

    public void setOkListener(final View.OnClickListener onClickListener) {
        buttonLayout.setVisibility(View.VISIBLE);
        okButton.setOnClickListener(onClickListener);
    }

    public void setOkText(String okText) {
        okButton.setText(okText);
    }

    public void setTitleText(int title) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(getContext().getResources().getString(title));
    }

    public void setTitleText(String title) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(title);
    }

    /**
     * Sets the content area's minimum width to 80% of the visible display frame, e.g. a 1080 px
     * wide frame gives 864, then appends contentView; calling it again adds another view alongside
     * rather than replacing it.
     */
    public void setCustomView(View contentView) {
        Rect rect = new Rect();
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        contentLayout.setMinimumWidth((int)(rect.width() * 0.8f));
        contentLayout.addView(contentView);
        messageView.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, which Android requires for window features; it removes
        // the platform title bar so the layout's own title view is used.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);

        /** Initializes the views. */
        this.okButton = (Button) findViewById(R.id.btnOk);
        this.cancelButton = (Button) findViewById(R.id.btnCancel);
        this.titleView = (TextView) findViewById(R.id.title);
        this.messageView = (TextView) findViewById(R.id.message);
        this.contentLayout   = (LinearLayout) findViewById(R.id.linearContent);
        this.buttonLayout   = (LinearLayout) findViewById(R.id.linearButton);
        okButton.setTypeface(NewRobotoTextView.getTypeface(getContext(), "medium"));
        cancelButton.setTypeface(NewRobotoTextView.getTypeface(getContext(), "medium"));
        // Same 80% minimum width as setCustomView, measured when the dialog is created.
        Rect rect = new Rect();
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        contentLayout.setMinimumWidth((int)(rect.width() * 0.8f));
    }

    /**
     * Shows a dialog that closes on OK: the message goes into a separately inflated copy of the
     * dialog layout, which becomes the custom content; Cancel is hidden and a touch outside also
     * closes it.
     */
    public static MmsDialog createMessageDialog(final Context context, String message, String title){
        View view = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
        TextView messageView = (TextView)view.findViewById(R.id.message);
        messageView.setText(message);
        final MmsDialog dialog = new MmsDialog(context);
        // show() comes before the setters because it triggers onCreate, which finds the views they
        // use.
        dialog.show();
        dialog.setCustomView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.hideCancelButton();
        dialog.setTitleText(title);
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }
    /**
     * Phone-number prompt with Yes/No buttons and the keyboard kept visible; the OK handler checks
     * the length before calling listener.onOk.
     */
    public static MmsDialog createNumberInputDialog(final Context context, String title, final DialogListener listener){
        View view = LayoutInflater.from(context).inflate(R.layout.simple_input_dialog_layout, null);
        final EditText inputField = (EditText) view.findViewById(R.id.input_field);
        inputField.setHint(R.string.add_blacklist_number_hint);
        inputField.setInputType(InputType.TYPE_CLASS_PHONE);
        final TextView errorField = (TextView) view.findViewById(R.id.error_field);
        errorField.setText(R.string.alert_empty_number_title);
        final MmsDialog dialog = new MmsDialog(context);
        dialog.setKeyboardAlwaysVisible().show();
        dialog.setTitleText(title);
        dialog.setOkText(R.string.yes);
        dialog.setCancelText(R.string.no);
        dialog.setCustomView(view);
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String string = inputField.getText().toString();
                // Text shorter than 3 characters, including empty, shows the error and keeps the
                // dialog open; e.g. "12" fails while "123" is passed to the listener.
                if (TextUtils.isEmpty(string) || string.length() < 3) {
                    errorField.setVisibility(View.VISIBLE);
                } else {
                    // With a null listener, valid input does nothing and the dialog stays open.
                    if(listener != null){
                        listener.onOk(dialog, string);
                    }
                }
            }
        });

        dialog.setCancelListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(listener!=null){
                    listener.onCancel(dialog);
                }
            }
        });
        return dialog;
    }

    /**
     * Email prompt: editText pre-fills the field and message becomes its hint, replacing the
     * resource hint set just before it.
     */
    public static MmsDialog createEmailInputDialog(final Context context, String title, final DialogListener listener, String message, String editText){
        View view = LayoutInflater.from(context).inflate(R.layout.simple_input_dialog_layout, null);
        final EditText inputField = (EditText) view.findViewById(R.id.input_field);
        inputField.setHint(R.string.add_blacklist_number_hint);
        inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        inputField.setText(editText);
        inputField.setHint(message);
        final TextView errorField = (TextView) view.findViewById(R.id.error_field);
        final MmsDialog dialog = new MmsDialog(context);
        dialog.setKeyboardAlwaysVisible().show();
        dialog.setTitleText(title);
        dialog.setOkText(R.string.yes);
        dialog.setCancelText(R.string.no);
        dialog.setCustomView(view);
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String string = inputField.getText().toString();
                // An invalid address sets the invalid_email text, shows the error and shakes it; a
                // valid one goes to listener.onOk, which must dismiss the dialog.
                if(!IoUtils.isValidEmail(string)){ // email khong dung
                    errorField.setText(R.string.invalid_email);
                    errorField.setVisibility(View.VISIBLE);
                    errorField.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shaking));
                }else{
                    if(listener != null){
                        listener.onOk(dialog, string);
                    }
                }
            }
        });

        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCancel(dialog);
                }
            }
        });
        return dialog;
    }
}
