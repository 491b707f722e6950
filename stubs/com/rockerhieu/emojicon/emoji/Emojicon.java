// Stand-in for com.rockerhieu.emojicon (Emojicon library), which is not served by Maven here:
// written from the app's calls, only the members that it uses. Emoji are drawn by the platform.
package com.rockerhieu.emojicon.emoji;

/**
 * One emoji: its text.
 */
public class Emojicon {
    private final String emoji;

    private Emojicon(String emoji) {
        this.emoji = emoji;
    }

    public static Emojicon fromCodePoint(int codePoint) {
        return new Emojicon(new String(Character.toChars(codePoint)));
    }

    public String getEmoji() {
        return emoji;
    }
}
