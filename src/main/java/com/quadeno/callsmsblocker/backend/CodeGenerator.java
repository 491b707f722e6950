package com.quadeno.callsmsblocker.backend;

import app.util.Md5Util;

/**
 * The request code ("rqc") that the blocker's web services get with each request: the MD5 of
 * the device id followed by the request timestamp that is sent as "tmp".
 */
public final class CodeGenerator {

    private CodeGenerator() {
    }

    /** The 32-digit hex MD5 of deviceId + timestamp; "" if MD5 is unavailable. */
    public static String toMD5(String deviceId, long timestamp) {
        return Md5Util.md5Hex(deviceId + timestamp);
    }
}
