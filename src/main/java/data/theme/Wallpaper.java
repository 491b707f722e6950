/*
 * Describes one selectable background. The background string is read as a bundled pattern index
 * when local is 0, and as an image file path otherwise. Two static maps translate a pattern index
 * to a drawable resource and to an image resource, and BackgroundAdapter uses the image map for
 * thumbnails. createDefaults builds one entry for each bundled index.
 */
package data.theme;

import android.util.SparseIntArray;

import com.quadeno.mms.R;

import java.util.ArrayList;
import java.util.List;

public class Wallpaper {
    /**
     * Keys run from 0 to 14 in both maps. Key 0 maps to the plain compose color, and key n maps to
     * pattern n-1, for example key 1 gives pattern0.
     */
    public static SparseIntArray patternDrawables = new SparseIntArray();
    public static SparseIntArray patternImages = new SparseIntArray();
    /**
     * The defaults "0" and local 0 together mean the plain background color.
     */
    private String background = "0";
    private int local = 0;
    /**
     * Only rows loaded from wallpaper.db set this field; entries from createDefaults keep 0.
     */
    private int id;

    static {
        patternDrawables.put(0, R.color.color_background_compose);
        patternDrawables.put(1, R.drawable.pattern0_drawable);
        patternDrawables.put(2, R.drawable.pattern1_drawable);
        patternDrawables.put(3, R.drawable.pattern2_drawable);
        patternDrawables.put(4, R.drawable.pattern3_drawable);
        patternDrawables.put(5, R.drawable.pattern4_drawable);
        patternDrawables.put(6, R.drawable.pattern5_drawable);
        patternDrawables.put(7, R.drawable.pattern6_drawable);
        patternDrawables.put(8, R.drawable.pattern7_drawable);
        patternDrawables.put(9, R.drawable.pattern8_drawable);
        patternDrawables.put(10, R.drawable.pattern9_drawable);
        patternDrawables.put(11, R.drawable.pattern10_drawable);
        patternDrawables.put(12, R.drawable.pattern11_drawable);
        patternDrawables.put(13, R.drawable.pattern12_drawable);
        patternDrawables.put(14, R.drawable.pattern13_drawable);

        patternImages.put(0, R.color.color_background_compose);
        patternImages.put(1, R.drawable.pattern0);
        patternImages.put(2, R.drawable.pattern1);
        patternImages.put(3, R.drawable.pattern2);
        patternImages.put(4, R.drawable.pattern3);
        patternImages.put(5, R.drawable.pattern4);
        patternImages.put(6, R.drawable.pattern5);
        patternImages.put(7, R.drawable.pattern6);
        patternImages.put(8, R.drawable.pattern7);
        patternImages.put(9, R.drawable.pattern8);
        patternImages.put(10, R.drawable.pattern9);
        patternImages.put(11, R.drawable.pattern10);
        patternImages.put(12, R.drawable.pattern11);
        patternImages.put(13, R.drawable.pattern12);
        patternImages.put(14, R.drawable.pattern13);
    }

    /**
     * size() is 15, so the loop yields backgrounds "0" through "14", all with local 0. This relies
     * on the keys being contiguous from 0, because i is used as the key rather than keyAt(i).
     */
    public static List<Wallpaper> createDefaults() {
        List<Wallpaper> list = new ArrayList<>();
        for (int i = 0; i < patternDrawables.size(); i++) {
            Wallpaper wallpaper = new Wallpaper();
            wallpaper.setLocal(0);
            wallpaper.setBackground(String.valueOf(i));
            list.add(wallpaper);
        }
        return list;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLocal() {
        return local;
    }

    public void setLocal(int local) {
        this.local = local;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }


}
