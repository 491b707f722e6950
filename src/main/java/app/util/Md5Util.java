/*
 * Turns a string into its MD5 digest written as 32 lowercase hex digits.
 */
package app.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

	/**
	 *  Simple function to generate MD5 sum
	 */
	public static final String md5Hex (String str)
	{
        MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
	        // Bytes come from the platform default charset, so non-ASCII input can hash
	        // differently across devices.
	        md.update(str.getBytes());
	        byte[] mdbytes = md.digest();
	        
			StringBuffer sb = new StringBuffer();
	        for (int i = 0; i < mdbytes.length; i++) {
	        	String hex = Integer.toHexString(0xff & mdbytes[i]);
	            // Pads single digits, e.g. byte 0x0a gives "a", then "0a".
	            while (hex.length() < 2)
	                hex = "0" + hex;
	        	
	        	sb.append(hex);
	        }
	        return sb.toString();			
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}		
		
		// Reached only when MD5 is unavailable.
		return "";
	}
}
