/*
 * Static file helpers used by the database backup code: an existence check that turns errors into
 * false, a check for a backup file under the external backup folder, and two byte copies that work
 * in 1024-byte chunks. The File-to-File copy logs and rethrows failures. The stream-to-File copy
 * logs them and returns normally.
 */
package com.quadeno.callsmsblocker.db.external;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.quadeno.callsmsblocker.util.DatabaseManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	/**
	 * Any exception, such as a null path, is logged and reported as false.
	 */
	public static boolean checkExist(String path){
		try {
			File file = new File(path);
			return file.exists();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

    public static boolean checkExternalBackupFileExist(Context context, String fileName) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            // The folder comes from DatabaseManager and falls back to the package name; with an
            // empty folder and package "com.x" this checks <external root>/com.x/<fileName>.
            String backupExternalDirectory = DatabaseManager.getBackupFolderName();
            if (TextUtils.isEmpty(backupExternalDirectory)) {
                backupExternalDirectory = context.getApplicationContext().getPackageName();
            }
            backupExternalDirectory = String.valueOf(Environment.getExternalStorageDirectory())
                    + File.separator
                    + backupExternalDirectory
                    + File.separator;
            return checkExist(backupExternalDirectory + fileName);
        } else {
            return true;
        }
    }

	/**
	 * Failures while opening or copying are logged and rethrown, while failures while closing are
	 * only logged; the output stream is closed before the input stream.
	 */
	public static void copy(File src, File dst) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream, and the loop also stops on a 0-byte read.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if(out != null) {
					out.close();
				}
				if(in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Takes ownership of the given stream and closes it; no exception reaches the caller, so a
	 * failed copy can leave dst partly written.
	 */
	public static void copy(InputStream is, File dst) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(dst);
			byte[] buf = new byte[1024];
			int len;
			while ((len = is.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.flush();
			out.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
