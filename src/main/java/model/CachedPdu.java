package model;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * The slideshow of an MMS body, built from its PDU parts: one slide per part, each part an item
 * by its content type. Kept in the PDU cache with the loaded PDU.
 */
public class CachedPdu extends ModelItem {
    private final ArrayList<Slide> slides = new ArrayList<>();
    private int totalMessageSize;

    private CachedPdu() {
    }

    /** The slideshow of a PDU body. */
    public static CachedPdu create(Context context, PduBody body) {
        CachedPdu pdu = new CachedPdu();
        if (body == null) {
            return pdu;
        }
        Region region = new Region(0, 0, 0, 0, "meet");
        for (int i = 0; i < body.getPartsNum(); i++) {
            PduPart part = body.getPart(i);
            String type = part.getContentType() == null ? "" : new String(part.getContentType());
            String key = keyOf(part, i);
            Uri uri = part.getDataUri();
            byte[] data = part.getData();
            MediaItem item;
            if (type.startsWith("text/")) {
                item = new TextItem(key, type, decodeText(part, data), region);
            } else if (type.startsWith("image/")) {
                item = new ImageItem(context, key, type, uri, region);
            } else if (type.startsWith("video/")) {
                item = new VideoItem(key, type, uri, region);
            } else if (type.startsWith("audio/")) {
                item = new AudioItem(key, type, uri);
            } else {
                // SMIL layout and other parts are not shown
                continue;
            }
            if (data != null) {
                pdu.totalMessageSize += data.length;
            }
            Slide slide = new Slide();
            slide.add(item);
            pdu.slides.add(slide);
        }
        return pdu;
    }

    private static String keyOf(PduPart part, int index) {
        byte[] id = part.getContentLocation();
        if (id == null) {
            id = part.getName();
        }
        return id == null ? "part" + index : new String(id);
    }

    private static String decodeText(PduPart part, byte[] data) {
        if (data == null) {
            return "";
        }
        try {
            int charset = part.getCharset();
            String name = charset == 0 ? "UTF-8" : CharacterSets.getMimeName(charset);
            return new String(data, name);
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    /** The number of slides. */
    public int size() {
        return slides.size();
    }

    public Slide get(int position) {
        return slides.get(position);
    }

    /** The size in bytes of the media of all slides. */
    public int getTotalMessageSize() {
        return totalMessageSize;
    }
}
