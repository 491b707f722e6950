/*
 * Decrypts the backend host name with Crypto on first use and caches it; an empty result stays
 * empty, so the next call tries again.
 */
package com.quadeno.callsmsblocker.backend;

import android.text.TextUtils;

public class BackenServerInfo {
	private static String host = "";
	
	public synchronized static String getHostName() {
		if (TextUtils.isEmpty(host)) {
			host = new Crypto().decrypt(
					Crypto.getHostNameDescryptPassword(),
					"8C872B70D71EFD563EDC8840227E1C163309C133ADE3D5046DFCE32C1627C4ED2E2E1B5E44FE2E20D8D611FA33D377CC"
					);
		}
		return host;
	}
}
