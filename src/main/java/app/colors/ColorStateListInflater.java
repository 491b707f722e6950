/*
 * Parses a color selector XML into a ColorStateList. inflate skips to the root tag, and
 * parseSelectorRoot requires that tag to be a selector. parseSelectorItems then reads each direct
 * item child: its color, an optional alpha multiplier, and the state attributes that select it.
 * Colors and state specs are collected in parallel arrays in document order, then trimmed to the
 * item count.
 */
package app.colors;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.support.v4.graphics.ColorUtils;
import app.resources.AttrResIds;
import app.resources.StyleableResIds;

final class ColorStateListInflater {
    /**
     * Used when an item has no color attribute.
     */
    private static final int DEFAULT_COLOR = -65281;

    public static ColorStateList inflate(@NonNull Resources r, @NonNull XmlPullParser parser, Resources.Theme theme) throws IOException, XmlPullParserException {
        int type;
        // The attribute set reads from the parser's current tag, so it only describes an element
        // while the parser sits on it.
        final AttributeSet attrs = Xml.asAttributeSet(parser);
        // Stops at the first start tag or at the end of the document; a document with no element
        // throws below.
        while ((type=parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
            // Skip ahead to the first start tag
        }
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        return parseSelectorRoot(r, parser, attrs, theme);
    }
    private static ColorStateList parseSelectorRoot(@NonNull Resources r, @NonNull XmlPullParser parser, @NonNull AttributeSet attrs, Resources.Theme theme) throws IOException, XmlPullParserException {
        final String rootName = parser.getName();
        if(!rootName.equals("selector")) throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + rootName);
        return parseSelectorItems(r, parser, attrs, theme);
    }
    private static ColorStateList parseSelectorItems(@NonNull Resources r, @NonNull XmlPullParser parser, @NonNull AttributeSet attrs, Resources.Theme theme) throws IOException, XmlPullParserException {
        // Items must sit exactly one level under the selector; deeper tags are skipped.
        final int innerDepth = parser.getDepth()+1;
        int[][] stateSpecList = new int[20][];
        int[] colorList = new int[20];
        int listSize = 0;
        int type;
        // Ends at the document end or at the end tag that closes the selector, which is the first
        // END_TAG at a depth below innerDepth.
        while ((type=parser.next()) != XmlPullParser.END_DOCUMENT && ((parser.getDepth() >= innerDepth) || type != XmlPullParser.END_TAG)) {
            if (type != XmlPullParser.START_TAG || parser.getDepth() > innerDepth || !parser.getName().equals("item")) {
                continue;
            }
            // Read while the parser is on the item tag, before the next parser.next() moves the
            // attribute set on.
            final TypedArray a = obtainAttributes(r, theme, attrs, StyleableResIds.spinnerStyleable);
            final int baseColor = a.getColor(StyleableResIds.itemColor, DEFAULT_COLOR);
            final float alphaMod;
            // The alpha attribute takes precedence over the compat one; with neither, the color
            // keeps its own alpha.
            if(a.hasValue(StyleableResIds.itemAlpha)) {
                alphaMod = a.getFloat(StyleableResIds.itemAlpha, 1f);
            } else if(a.hasValue(StyleableResIds.itemAlphaCompat)) {
                alphaMod = a.getFloat(StyleableResIds.itemAlphaCompat, 1f);
            } else alphaMod = 1f;
            a.recycle();

            final int numAttrs = attrs.getAttributeCount();
            final int[] stateSpec = new int[numAttrs];
            int i = 0;
            for(int j=0;j<numAttrs;++j) {
                final int stateResId = attrs.getAttributeNameResource(j);
                // Color and alpha attributes are not state attributes
                if (stateResId != android.R.attr.color && stateResId != android.R.attr.alpha
                        && stateResId != AttrResIds.alpha) {
                    // A true state attribute adds its id and a false one its negated id. E.g.
                    // state_pressed="false" matches only when not pressed.
                    stateSpec[i++] = attrs.getAttributeBooleanValue(j, false) ? stateResId : -stateResId;
                }
            }
            // stateSpec was sized for all attributes; trimming keeps only the i state entries that
            // were filled.
            final int[] trimmedSpec = StateSet.trimStateSet(stateSpec, i);
            final int color = modulateColor(baseColor, alphaMod);
            if (listSize != 0) {
                final int specLength = trimmedSpec.length;
            }
            // listSize is the next free slot, and each appender's return value replaces the array
            // it was given.
            colorList = ArrayAppender.appendInt(colorList, listSize, color);
            stateSpecList = ArrayAppender.appendElement(stateSpecList, listSize, trimmedSpec);
            ++listSize;
        }
        // Copying to exact-size arrays drops the unused slots; a selector with no items gives an
        // empty list.
        final int[] colors = new int[listSize];
        final int[][] stateSpecs = new int[listSize][];
        System.arraycopy(colorList, 0, colors, 0, listSize);
        System.arraycopy(stateSpecList, 0, stateSpecs, 0, listSize);
        return new ColorStateList(stateSpecs, colors);
    }
    @SuppressWarnings("MagicConstant")
    private static int modulateColor(int color, float alphaMod) {
        // Scales the existing alpha: alpha 255 with alphaMod 0.5 gives Math.round(127.5) = 128.
        return ColorUtils.setAlphaComponent(color, Math.round(Color.alpha(color)*alphaMod));
    }
    @NonNull
    private static TypedArray obtainAttributes(@NonNull Resources res, Resources.Theme theme, @NonNull AttributeSet set, @NonNull int[] attrs) {
        // Without a theme, attributes are read from the resources alone, so theme attribute
        // references are not resolved.
        if(theme == null) return res.obtainAttributes(set, attrs);
        return theme.obtainStyledAttributes(set, attrs, 0, 0);
    }}
