/*
 * Fills a 256-entry table at class load; each instance sets up the static DiskLruCache store,
 * which clear empties.
 */
package app.util;

import android.content.Context;

public class ImageCache 
{
	private static long CRC_TABLE[] = new long[256];
	static {
		for (int i = 0; i < 256; i++) {
			long crc = i;
			for (int j = 0; j < 8; j++) {
				// Each of eight rounds shifts right and xors when the low bit is set.
				crc = (crc >> 1) ^ (((int) crc & 1) != 0 ? -7661587058870466123L : 0L);
			}
			CRC_TABLE[i] = crc;
		}
	}
	
	private Context context;
	
	public ImageCache(Context context)
	{
		DiskLruCache.init(context, "imgcache", 500, 20 * 1024 * 1024, 3);
		this.context = context;
	}

	public void clear()
	{
		DiskLruCache.clear(this.context);
	}

}
