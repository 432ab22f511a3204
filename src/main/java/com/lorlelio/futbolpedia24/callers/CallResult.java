/*
 * Wraps one server reply as an error code, a message and, on success, the parsed JSON root. A
 * reply without "errorcode" reads as 0, which counts as success, and text that fails to parse
 * becomes ERROR_GENERIC with the exception's message.
 */
package com.lorlelio.futbolpedia24.callers;

import org.json.JSONObject;

public class CallResult {

    public static final int ERROR_GENERIC = 1;
    public static final int ERROR_NONE = 0;

    public int errorcode;
    public String message;
    public JSONObject data;

    public CallResult() {

    }

    public CallResult(String jsonString) {
        try {
            JSONObject r = new JSONObject(jsonString);
            // Error code and message
            errorcode = r.optInt("errorcode");
            message = r.optString("message");

            // Only successful replies keep data, so a caller must check isError before reading it.
            if (!isError()) {
                data = r;
            }

        } catch (Exception e) {
            errorcode = ERROR_GENERIC;
            message = e.getLocalizedMessage();
        }
    }

    public Boolean isError() {
        return errorcode != ERROR_NONE;
    }

}
