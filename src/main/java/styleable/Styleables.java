package styleable;

import com.quadeno.mms.R;

/**
 * The attribute sets that the app's own views read from their layouts.
 */
public final class Styleables {

    /**
     * CustomAvatarView: index 0 is the circle colour (avatarColor), index 1 the picture
     * (avatarDrawable).
     */
    public static final int[] CUSTOM_AVATAR_VIEW = R.styleable.CustomAvatarView;

    private Styleables() {
    }
}
