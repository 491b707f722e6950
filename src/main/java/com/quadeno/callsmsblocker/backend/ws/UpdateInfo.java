/*
 * Holds one update request's URL and form parameters, plus the response body that update fills in.
 */
package com.quadeno.callsmsblocker.backend.ws;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class UpdateInfo {
    public String url;
    public String jsonResult;
    public ArrayList<NameValuePair> params;
}
