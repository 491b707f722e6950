package app.model;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.quadeno.callsmsblocker.Blacklist;
import com.quadeno.callsmsblocker.util.StringUtils;
import com.quadeno.mms.R;
import com.quadeno.mms.providers.MmsProviderContract;

import util.AddressUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One recipient (a phone number or address) with what the phone's contacts know of it: display
 * name, contact id and photo. Recipients are cached by address; the cache is filled from
 * ContactsContract.PhoneLookup and refreshed, with listeners told, when the contacts change.
 */
public class Conversation {

    /** Told when a recipient's contact information has changed. */
    public interface ConversationListener {
        void onConversationChanged(Conversation conversation);
    }

    private static final String[] PHONE_LOOKUP_PROJECTION = {
            ContactsContract.PhoneLookup._ID,
            ContactsContract.PhoneLookup.DISPLAY_NAME,
            ContactsContract.PhoneLookup.PHOTO_ID
    };

    private static final Map<String, Conversation> cache = new HashMap<>();
    private static final List<ConversationListener> listeners = new ArrayList<>();
    private static Context appContext;
    private static ContentObserver contactsObserver;

    private final String address;
    private final String normalizedNumber;
    private String originalAddress;
    private String name;
    private long contactId;
    private long photoId;
    private Drawable avatar;
    private boolean loaded;

    private Conversation(String address) {
        this.address = address == null ? "" : address;
        this.normalizedNumber = normalizeAddress(this.address);
    }

    /**
     * Keeps the application context for the contact lookups and watches the contacts for
     * changes.
     */
    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (contactsObserver == null) {
            contactsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    refreshAll(appContext);
                }
            };
            try {
                appContext.getContentResolver().registerContentObserver(
                        ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
            } catch (SecurityException e) {
                // no access to the contacts
            }
        }
    }

    /**
     * The recipient of an address, from the cache or newly looked up. A null address gives the
     * empty recipient. normalize formats the cache key as a phone number.
     */
    public static Conversation get(String address, boolean normalize) {
        String key = address == null ? "" : address;
        if (normalize) {
            key = normalizeAddress(key);
        }
        Conversation conversation;
        synchronized (Conversation.class) {
            conversation = cache.get(key);
            if (conversation == null) {
                conversation = new Conversation(key);
                cache.put(key, conversation);
            }
        }
        conversation.load();
        return conversation;
    }

    /** The recipient standing for the phone's own user, for sent messages. */
    public static Conversation obtainDefault(boolean normalize) {
        return get(null, normalize);
    }

    /**
     * The address as a phone number: spaces, dashes, dots and brackets removed and +84 written as
     * 0, the form the app's store keeps participants in. Addresses that are not numbers stay as
     * they are.
     */
    public static String normalizeAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return "";
        }
        return StringUtils.processVietnamesePhoneNumber(address);
    }

    public static void addListener(ConversationListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void removeListener(ConversationListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Looks every cached recipient up again in the contacts, then tells the listeners of those
     * whose name or photo changed.
     */
    public static void refreshAll(Context context) {
        if (appContext == null && context != null) {
            init(context);
        }
        final List<Conversation> all;
        synchronized (Conversation.class) {
            all = new ArrayList<>(cache.values());
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Conversation conversation : all) {
                    String oldName = conversation.name;
                    long oldPhoto = conversation.photoId;
                    conversation.invalidate();
                    conversation.load();
                    if (!TextUtils.equals(oldName, conversation.name) || oldPhoto != conversation.photoId) {
                        notifyListeners(conversation);
                    }
                }
            }
        }, "Conversation.refreshAll").start();
    }

    /** Looks up, in the background, the recipients that are cached but not yet loaded. */
    public static void loadAll() {
        final List<Conversation> all;
        synchronized (Conversation.class) {
            all = new ArrayList<>(cache.values());
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Conversation conversation : all) {
                    conversation.load();
                }
            }
        }, "Conversation.loadAll").start();
    }

    /** The full-size photo of a contact, or null when it has none. */
    public static Bitmap loadAvatarBitmap(Context context, long contactId) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        InputStream in = null;
        try {
            in = ContactsContract.Contacts.openContactPhotoInputStream(
                    context.getContentResolver(), contactUri);
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignore) {
                    // nothing to do
                }
            }
        }
    }

    private static void notifyListeners(Conversation conversation) {
        List<ConversationListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        for (ConversationListener listener : copy) {
            listener.onConversationChanged(conversation);
        }
    }

    /** Looks the number up in the contacts, unless that was done since it was last forgotten. */
    public void refreshContact() {
        load();
    }

    private synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        name = null;
        contactId = 0;
        photoId = 0;
        avatar = null;
        if (appContext == null || TextUtils.isEmpty(address)) {
            return;
        }
        Cursor cursor = null;
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(address));
            cursor = appContext.getContentResolver().query(uri, PHONE_LOOKUP_PROJECTION, null, null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                contactId = cursor.getLong(0);
                name = cursor.getString(1);
                photoId = cursor.getLong(2);
            }
        } catch (Exception e) {
            // no contacts provider or no permission: the number stands alone
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** Forgets what was looked up, so the next use looks the number up again. */
    public synchronized void invalidate() {
        loaded = false;
        avatar = null;
    }

    public void setOriginalAddress(String originalAddress) {
        this.originalAddress = originalAddress;
    }

    /** The address as given (or as typed, when setOriginalAddress kept it). */
    public String getAddress() {
        return originalAddress != null ? originalAddress : address;
    }

    public String getNormalizedNumber() {
        return normalizedNumber;
    }

    /**
     * The contact's name, or the address when the number is no contact; the phone's own user (the
     * empty recipient, see obtainDefault) is "Me".
     */
    public String getDisplayName() {
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(address) && appContext != null) {
            return appContext.getString(R.string.me);
        }
        return !TextUtils.isEmpty(name) ? name : getAddress();
    }

    /** The contact's own name, null when the number is no contact. */
    public String getFullName() {
        return name;
    }

    /** The contact's uri, for QuickContact; null when the number is no contact. */
    public Uri getContactUri() {
        return isInContacts()
                ? ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId) : null;
    }

    /** True when the contact has no photo. */
    public boolean hasNoContactImage() {
        return photoId <= 0;
    }

    /** True when the number is on the blacklist. */
    public boolean isBlocked() {
        return Blacklist.contains(getAddress());
    }

    /** True when the number is one of the private box's numbers. */
    public boolean isPrivate() {
        return appContext != null
                && MmsProviderContract.PrivateAddresses.containsAddress(appContext, getAddress());
    }

    /** True when the number belongs to a contact of the phone. */
    public boolean isInContacts() {
        return contactId > 0;
    }

    /** True when there is no address, so the sender cannot be resolved. */
    public boolean isEmpty() {
        return TextUtils.isEmpty(address);
    }

    /** True when the address is an e-mail address, which cannot be called. */
    public boolean isValid() {
        return AddressUtils.isEmailAddress(address);
    }

    /** The contact's photo already loaded, or null. */
    public Drawable getCachedAvatar() {
        return avatar;
    }

    /** The contact's photo, loaded when first asked for; defaultValue when it has none. */
    public Drawable getAvatar(Context context, Drawable defaultValue) {
        if (avatar == null && isInContacts()) {
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                    contactId);
            InputStream in = null;
            try {
                in = ContactsContract.Contacts.openContactPhotoInputStream(
                        context.getContentResolver(), contactUri);
                Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    avatar = new BitmapDrawable(context.getResources(), bitmap);
                }
            } catch (Exception e) {
                // no photo
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignore) {
                        // nothing to do
                    }
                }
            }
        }
        return avatar != null ? avatar : defaultValue;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Conversation
                && TextUtils.equals(normalizedNumber, ((Conversation) other).normalizedNumber);
    }

    @Override
    public int hashCode() {
        return normalizedNumber.hashCode();
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
