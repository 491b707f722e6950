/*
 * Groups the backend's constants, one nested class per feature: JSON field names, request
 * parameter names, shared-preference keys, status codes and time spans. The URL getters append
 * fixed paths to a host name. Update, Token, VerifyToken and Report use BackenServerInfo's host,
 * while Malwares, CallerRepServer and Gcm each decrypt and cache their own host with Crypto. Each
 * cached value is decrypted on first use under its nested class's lock and kept once it is not
 * empty; a failed decryption leaves it empty and is retried on the next call.
 */
package com.quadeno.callsmsblocker.backend;

public class ServerConst {
	public final static class Update {
		
		public static final int PENDING_ID = 1;
		
		/*
		 * JSON Parsing structure 
		 */
		public static final String JSON_BLACK_LIST_FIELD = "bl";
		public static final String JSON_WHITE_LIST_FIELD = "wl";
		public static final String JSON_STRUCTURE_PHONENUMBER = "phoneNumber";
		public static final String JSON_STRUCTURE_MD5 = "md5";
		public static final String JSON_STRUCTURE_ID = "id";
		public static final String JSON_STRUCTURE_CALLER_ID = "cId";
		public static final String JSON_SIGNATURE_REMOVE_LIST_FIELD = "remove";
		public static final String JSON_SIGNATURE_ADD_LIST_FIELD = "add";
		public static final String JSON_STRUCTURE_UPDATE_ID = "updateId";
		public static final String JSON_STRUCTURE_PACKAGE_NAME = "pn";
		public static final String JSON_STRUCTURE_REPORT_COUNT = "rpc";
		
		public static final int HOUR = 24;
		public static final int MINUTE = 0;
		/**
		 * 60 * 1000 = 60,000 milliseconds.
		 */
		public static final int MINUTE_IN_MILLISECONDS = 60 * 1000;
		public static final String SHARE_PREF_LAST_UPDATE_ID = "lbt_blacklist_last_update_id";
		public static final String SHARE_PREF_LAST_UPDATE_TIME = "lbt_blacklist_last_update_ts";
		
		public static final String REQUEST_BLACK_LIST_TOKEN = "token";
		public static final String REQUEST_BLACK_LIST_PHONE_NUMBER = "phoneNumber";
		public static final String REQUEST_BLACK_LIST_LAST_ID = "lastId";
		
		
		/*
		 * regex update parameters
		 */
		public static final String SHARE_PREF_LAST_REGEX_UPDATED_ID = "last_regex_updated_id";
		public static final String REQUEST_REGX_TOKEN = "token";
		public static final String REQUEST_REGX_PHONE_NUMBER = "phoneNumber";
		public static final String REQUEST_REGX_LAST_ID = "lastUpdateId";
		
		/*
		 * Malwares checksum update parameters
		 */
		public static final String SHARE_PREF_LAST_MD5_UPDATE_ID = "pm_lu_id";
		public static final String REQUEST_MD5_ITEM_COUNT = "itCount";
		public static final String SHARE_PREF_MD5_ITEM = "s_count";
		
		/*
		 * Regex update URL
		 */
		public static String getRegexUpdateURL() {
			return BackenServerInfo.getHostName() + "/updateregx";
		}
		
		/**
		 * Blacklist update URL
		 */
		public static String getBlacklistUpdateURL() {
			return BackenServerInfo.getHostName() + "/updateblacklistnumber";
		}
		
	}
	
	/*
	 * Token & Token configurations 
	 * 
	 */
	public static final class Token {
		public static final int CHANGE_PHONE_NUMBER_LIMIT_TIMES = 3;
		public static final String SHARE_PREF_CHANGE_PHONE_NUMBER_COUNT = "labansecurity_change_phone_number_count";
		public static final int MIN_PHONE_NUMBER_LENGTH = 7;
		
		public static final String SHARE_PREF_TOKEN = "labansecurity_tk_num";
		public static final String REQUEST_DEFAULT_TOKEN = "token";
		public static final String REQUEST_IMEI = "imei";
		public static final String REQUEST_TIMESTAMP = "tmp";
		public static final String REQUEST_CODE = "rqc";
		private static String clientEmbeddedToken = "";
		
		/**
		 * Decrypted once with the shift-3 token password and then kept; an empty result is retried
		 * on the next call.
		 */
		public synchronized static String getClientEmbeddedToken() {
			if("".equals(clientEmbeddedToken)) {
				clientEmbeddedToken = new Crypto().decrypt(
						Crypto.getTokenDecryptPassword(), 
						"1488C6A85ABD0D15E843322DC9417E54"
					);
			}
			return clientEmbeddedToken;
		}
		
		public static String getRequestTokenURL() {
			return BackenServerInfo.getHostName() + "/requesttoken";
		}
	}
	
	/**
	 * Token verification
	 */
	public static final class VerifyToken {
		public static final String REQUEST_PHONENUMBER = "phoneNumber";
		public static final String REQUEST_TOKEN = "token";
		public static final int VALID = 1;
		public static final int INVALID = 0;
		
		/**
		 * Shares BackenServerInfo's host with the Update and Report URLs.
		 */
		public static String getVerifyTokenURL() {
			return BackenServerInfo.getHostName() + "/verifytoken";
		}
	}
	
	/**
	 * Report Both spam SMS and phone number
	 */
	public static final class Report {
		/**
		 * All four report URLs use BackenServerInfo's host and differ only in path.
		 */
		public static String getReportPhoneNumberURL(){
			return BackenServerInfo.getHostName() + "/reportblacklistnumber";
		}
		
		public static String getReportSpamSmsURL() {
			return BackenServerInfo.getHostName() + "/reportspamsms";
		}
		
		public static String getReportMissedSpamSmsURL() {
			return BackenServerInfo.getHostName() + "/reportsmsmissspam";
		}
		
		public static String getReportLegalSmsURL() {
			return BackenServerInfo.getHostName() + "/reportlegalsms";
		}
		
	}
	
	/*
	 * MALWARES CONSTANTS
	 */
	public static final class MalwareScannedStatus {
		public static final int SAFE = 0;
		public static final int MALWARE = 1;
		public static final int UNKNOWN = 2;
		public static final int MALWARE_REPORTED = 3;
	}
	
	public static final class MalwaresJsonFields {
		public static final String PACKAGE_NAME = "pn";
		public static final String MD5 = "md5";
		public static final String STATUS = "stt";
	}
	
	public static final class Malwares {
		public static final int MAX_UPDATE_PACKAGE_PER_REQUEST = 1000; 
		private static String hostName = "";
		
		/**
		 * A separate host with its own field and lock, so it is decrypted independently of
		 * BackenServerInfo's host.
		 */
		public synchronized static String getHostName() {
			if("".equals(hostName)){
				hostName = new Crypto().decrypt(
							Crypto.getHostNameDescryptPassword(), 
							"8C872B70D71EFD563EDC8840227E1C163309C133ADE3D5046DFCE32C1627C4ED348395CE9ADDAF3CA17D3F2A8762DE2B"
						);
			}
			return hostName;
		}
		
		public static String getReportMalwareURL(){
			return getHostName() + "/report/sr";
		}
		public static String getReportSignaturesURL() {
			return getHostName() + "/report/new-gg-packages";
		}
		
		public static String getPackageUpdateURL() {
			return getHostName() + "/update/package-info";
		}
	}
	
	public static final class ScheduleTime {
	    /**
	     * Spans in milliseconds: 30 * 60 * 1000 = 1,800,000 for half an hour, and 24 * 60 * 60 *
	     * 1000 = 86,400,000 for a day.
	     */
	    public static final long HALF_HOUR = 30L * 60 * 1000;
		public static final long ONE_DAY = 24L * 60 * 60 * 1000;
		public static final long TWO_HOUR = 2L * 60 * 60 * 1000;
		public static final long ONE_HOUR = 1L * 60 * 60 * 1000;
		public static final long FOR_TEST_WIFI_UPDATE = 1000L;
		/**
		 * The L suffix keeps the product in long arithmetic: 30 * 24 * 60 * 60 * 1000 =
		 * 2,592,000,000, which is more than an int can hold.
		 */
		public static final long _30_DAYS = 30L * 24 * 60 * 60 * 1000;
	}
	
	public static final class CallerRepServer {
		private static String hostName = "";
		
		/**
		 * Like the other host getters, it decrypts once under this nested class's lock and keeps a
		 * non-empty result.
		 */
		public synchronized static String getHostName() {
			if("".equals(hostName)){
				hostName = new Crypto().decrypt(
					Crypto.getHostNameDescryptPassword(),
					"8C872B70D71EFD563EDC8840227E1C16EA3CADF783B3D84E5D01AC5B27316CFAE47EA93B9B887322295B680D6C552CED"
				);
			}
			return hostName;
		}
		
		public static String getCallerReputationURL() {
	        return getHostName() + "/ci";
		}
		
		public static String getReportLogURL() {
			return getHostName() + "/cl";
		}
	}
	
	public static final class Gcm {
		public static final String gcmSenderId = "GCM_SENDER_ID_PLACEHOLDER";
		/**
		 * These paths are appended to this class's own host by getRegisterGcmURL and getLocateURL.
		 */
		public static final String gcmRegisterDevice = "/gcm/register-device";
		public static final String gcmLocationService = "/gcm/locate-device-result";
		public static final String DATA_KEY = "lbs_data";
		
		private static String hostName = "";
		public static final String SHARE_PREF_SENT_TO_BACK_END = "labansecurity_gcm_sent_to_back_end";
		public static final String SHARE_PREF_GCM_ID = "labansecurity_gcm_id";
		public static final String SHARE_PREF_GCM_ACCOUNT = "labansecurity_gcm_account";
		
		public static final String REQUEST_IMEI = "imei";
		public static final String REQUEST_DEVICE_NAME = "dN";
		public static final String REQUEST_REGISTERD_ID = "regId";
		public static final String REQUEST_ACCOUNT = "ac";
		
		public static final String REQUEST_LOCATE_LAT = "lat";
		public static final String REQUEST_LOCATE_LONG = "long";
		
		/**
		 * Uses the same host-name password as the other host getters, with its own cached field.
		 */
		public synchronized static String getHostName() {
			if("".equals(hostName)){
				hostName = new Crypto().decrypt(
						Crypto.getHostNameDescryptPassword(), 
						"5874CB980164723B2FDECACB6ACB6DFDC69D62C2981ECFE394290FC0B9ADB51E"
					);
			}
			return hostName;
		}
		
		public static String getRegisterGcmURL() {
			return getHostName() + gcmRegisterDevice;
		}
		
		public static String getLocateURL() {
			return getHostName() + gcmLocationService;
		}
	}
	
}
