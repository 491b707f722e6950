/*
 * Shows the avatar for a conversation's contacts by switching between two child views found at
 * inflation: an image view for photos and the group icon, and a circle view for a first letter or
 * a shared icon. setContacts picks the case from the list size and from whether the single contact
 * is in the address book. A photo that is not yet cached is fetched off the main thread by a task
 * that later hands it to showAvatar. Each new request cancels the pending task, and the icon
 * drawables are loaded once and shared by all instances.
 */
package com.quadeno.mms.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.quadeno.mms.MmsApp;
import com.quadeno.mms.R;

import app.groups.ContactColors;

import app.model.AddressList;
import app.model.Conversation;

public class AvatarView extends NumberBadgeFrameLayout {
    private ImageView avatarImage;
    private CustomAvatarView letterAvatar;
    private AvatarLoadTask loadTask;

    /**
     * Shared by every instance. Each getter below loads its drawable on first use under the class
     * lock and returns the same object afterwards.
     */
    private static Drawable groupDrawable;
    private static Drawable avatarDrawable;
    private static Drawable multiSelectDrawable;
    private static int blueAvatarColor;

    static {
        // Read once when the class loads, through the application instance rather than a view
        // context, and used as the circle color in multi-select mode.
        blueAvatarColor = MmsApp.getInstance().getResources().getColor(R.color.color_blue_avatar);
    }

    public static synchronized Drawable getMultiSelectDrawable(Context context) {
        if (multiSelectDrawable == null) {
            multiSelectDrawable = context.getResources().getDrawable(
                    R.drawable.ic_multi_select);
        }
        return multiSelectDrawable;
    }

    public static synchronized Drawable getAvatarDrawable(Context context) {
        if (avatarDrawable == null) {
            avatarDrawable = context.getResources().getDrawable(R.drawable.ic_avatar_white);
        }
        return avatarDrawable;
    }

    public static synchronized Drawable getGroupDrawable(Context context) {
        if (groupDrawable == null) {
            groupDrawable = context.getResources().getDrawable(R.drawable.ic_group);
        }
        return groupDrawable;
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A null drawable means there is no photo, so the circle view shows the first letter of the
     * full name, uppercased, on a color derived from the display name. For example a full name
     * starting with a gives A, and an empty or null name gives #.
     */
    private void showAvatar(Drawable drawable, Conversation contact) {
        if (drawable == null) {
            String letter;
            String fullName = contact.getFullName();
            if (TextUtils.isEmpty(fullName)) {
                letter = "#";
            } else {
                letter = String.valueOf(fullName.charAt(0));
            }

            letter = letter.toUpperCase();

            letterAvatar.setColor(ContactColors.getAvatarColor(getContext(), contact.getDisplayName()));
            letterAvatar.setText(letter);
            letterAvatar.setVisibility(VISIBLE);
            avatarImage.setVisibility(GONE);
        } else {
            avatarImage.setImageDrawable(drawable);
            avatarImage.setVisibility(VISIBLE);
            letterAvatar.setVisibility(GONE);
        }
    }

    public void showMultiSelectAvatar() {
        // Cancelling first keeps a photo load that is still running from replacing the
        // multi-select icon when it finishes.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        letterAvatar.setColor(blueAvatarColor);
        letterAvatar.setDrawable(getMultiSelectDrawable(getContext()));
        letterAvatar.setVisibility(VISIBLE);
        avatarImage.setVisibility(GONE);
    }

    public void setContacts(AddressList contacts) {

        // Drops any load started for the previous contacts so its result can't land on this view.
        // With an empty list nothing else changes and the old avatar stays visible.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        int size = contacts.size();
        if (size > 1) {
            // Group avatar
            avatarImage.setImageDrawable(getGroupDrawable(getContext()));
            avatarImage.setVisibility(VISIBLE);
            letterAvatar.setVisibility(GONE);
        } else if (size == 1) {
            Conversation contact = contacts.get(0);

            if (contact.isInContacts()) {
                Drawable drawable = contact.getCachedAvatar();
                if (drawable == null) {

                    // Shows the letter right away so the view isn't blank while the photo loads in
                    // the background.
                    showAvatar(null, contact);

                    if (loadTask != null) {
                        loadTask.cancel(true);
                    }

                    loadTask = new AvatarLoadTask(contact);
                    loadTask.execute();

                } else {
                    showAvatar(drawable, contact);
                }

            } else {
                // Contacts outside the address book get the generic white avatar icon on the
                // circle, colored from the display name like the letter avatar.
                letterAvatar.setColor(ContactColors.getAvatarColor(getContext(), contact.getDisplayName()));
                letterAvatar.setDrawable(getAvatarDrawable(getContext()));
                letterAvatar.setVisibility(VISIBLE);
                avatarImage.setVisibility(GONE);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both children must exist in the inflated layout, since every other method uses them
        // without a null check, so none of those methods may be called before inflation finishes.
        avatarImage = (ImageView) findViewById(R.id.avatar);
        letterAvatar = (CustomAvatarView) findViewById(R.id.not_in_contacts_avatar);
    }

    public void setOnAvatarClickListener(View.OnClickListener listener) {
        avatarImage.setOnClickListener(listener);
        letterAvatar.setOnClickListener(listener);
    }

    /**
     * Fetches the avatar of one contact off the main thread and passes it to showAvatar, where a
     * null result falls back to the letter.
     */
    private class AvatarLoadTask extends AsyncTask<Void, Void, Drawable> {
        private Conversation contact;

        public AvatarLoadTask(Conversation contact) {
            this.contact = contact;
        }

        @Override
        protected Drawable doInBackground(Void... params) {
            if (contact == null) {
                return null;
            }

            Drawable drawable = contact.getAvatar(getContext(), null);

            return drawable;
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            // A cancelled result is dropped to null, so showAvatar draws the letter instead of a
            // photo from a request that was replaced.
            if (isCancelled()) {
                drawable = null;
            }

            showAvatar(drawable, contact);
        }
    }
}
