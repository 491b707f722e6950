package app.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Wallpaper images: where they are kept, picking and cropping one, and saving it as JPEG.
 */
public final class ImageFiles {

    /** The folder of the user's own wallpapers on external storage. */
    public static final File imageDir = new File(Environment.getExternalStorageDirectory(), "LabanSms/wallpapers");

    private ImageFiles() {
    }

    /** Where the picker is asked to write the picked image (labansms_wall_tmp). */
    public static File getTempFile() {
        return new File(Environment.getExternalStorageDirectory(), "labansms_wall_tmp");
    }

    /** Lets the user pick an image; a picker that honours EXTRA_OUTPUT writes it to the temp file. */
    public static void pickImage(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile()));
        activity.startActivityForResult(intent, requestCode);
    }

    /** Asks the system cropper for a screen-shaped crop, returned as a Bitmap in the "data" extra. */
    public static void startCrop(Uri uri, Activity activity, int requestCode) {
        int[] size = DeviceUtils.getScreenSize(activity);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", size[0]);
        intent.putExtra("aspectY", size[1]);
        intent.putExtra("return-data", true);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Writes the bitmap as JPEG, creating the folder; false if it could not be written. */
    public static boolean saveBitmap(Bitmap bitmap, File file) {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return false;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        } finally {
            IoUtils.closeQuietly(out);
        }
    }
}
