package org.belbero.android.cloud;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;

/**
 * HTTP calls of the cloud and social API. A reply with status 401 or 403 throws
 * UnauthorizedException; any other failure gives null.
 *
 * The Java system properties belbero.cloud.url and belbero.social.url, when set, replace the
 * base of the API hosts (https://cloud-sync.example/ and http://social.example/), e.g.
 * -Dbelbero.cloud.url=http://127.0.0.1:8080/ for a stand-in server.
 */
public class Methods {
    private static final String TAG = "Methods";
    public static final String CLOUD_URL_PROPERTY = "belbero.cloud.url";
    public static final String SOCIAL_URL_PROPERTY = "belbero.social.url";
    static final String CLOUD_URL = "https://cloud-sync.example/";
    static final String SOCIAL_URL = "http://social.example/";

    public static class UnauthorizedException extends Exception {
        public UnauthorizedException(String message) {
            super(message);
        }
    }

    /**
     * Appends "?name=value" or "&name=value" with the value URL-encoded; a null value is left out.
     */
    public static void addGetParam(StringBuilder url, String name, String value) throws UnsupportedEncodingException {
        if (value != null)
            url.append(url.indexOf("?") < 0 ? '?' : '&').append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    /**
     * Appends "name=value" to a form body, "&" between pairs; a null value is left out.
     */
    public static void addPostParam(StringBuilder body, String name, String value) throws UnsupportedEncodingException {
        if (value != null)
            body.append(body.length() > 0 ? "&" : "").append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    /**
     * The reply parsed as JSON; a reply that is not JSON throws JSONException.
     */
    public static JSONObject getUrlGetRequest(StringBuilder url) throws UnauthorizedException, JSONException {
        return toJson(request("GET", url.toString(), null, null));
    }

    public static StringBuilder getUrlGetRequestRaw(StringBuilder url) throws UnauthorizedException {
        return request("GET", url.toString(), null, null);
    }

    public static JSONObject getUrlPostRequest(String url, StringBuilder body) throws UnauthorizedException, JSONException {
        return toJson(getUrlPostRequestRaw(url, body));
    }

    public static StringBuilder getUrlPostRequestRaw(String url) throws UnauthorizedException {
        return getUrlPostRequestRaw(url, (StringBuilder) null);
    }

    public static StringBuilder getUrlPostRequestRaw(String url, StringBuilder body) throws UnauthorizedException {
        try {
            byte[] data = (body == null ? "" : body.toString()).getBytes("UTF-8");
            return request("POST", url, new ByteArrayInputStream(data), "application/x-www-form-urlencoded");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posts the stream (a file upload) and closes it.
     */
    public static StringBuilder getUrlPostRequestRaw(String url, InputStream data) throws UnauthorizedException {
        return request("POST", url, data, "application/octet-stream");
    }

    public static StringBuilder getUrlDeleteRequestRaw(String url) throws UnauthorizedException {
        return request("DELETE", url, null, null);
    }

    /**
     * url with the base of an API host replaced by its system property, when that is set.
     */
    static String getUrl(String url) {
        return replaceBase(replaceBase(url, CLOUD_URL, CLOUD_URL_PROPERTY), SOCIAL_URL, SOCIAL_URL_PROPERTY);
    }

    private static String replaceBase(String url, String base, String property) {
        String value = System.getProperty(property);
        return value != null && url.startsWith(base) ? GlobalLinksUtils.addPathSlash(value) + url.substring(base.length()) : url;
    }

    private static JSONObject toJson(StringBuilder reply) throws JSONException {
        return reply == null ? null : new JSONObject(reply.toString());
    }

    /**
     * The reply body of a 2xx answer, else null; the data (may be null) is sent as the body.
     */
    private static StringBuilder request(String method, String url, InputStream data, String contentType) throws UnauthorizedException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(getUrl(url)).openConnection();
            conn.setConnectTimeout(GlobalLinksUtils.TIMEOUT_CONNECTION);
            conn.setReadTimeout(GlobalLinksUtils.TIMEOUT_CONNECTION);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            if (data != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream out = conn.getOutputStream();
                try {
                    GlobalFilesUtils.copy(data, out);
                } finally {
                    out.close();
                }
            }
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN)
                throw new UnauthorizedException("HTTP " + code);
            if (code / 100 != 2) {
                Log.w(TAG, method + " answered " + code);
                return null;
            }
            StringBuilder reply = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(GlobalLinksUtils.getInputEncoding(conn), "UTF-8"));
            try {
                char[] buffer = new char[1024];
                int n;
                while ((n = reader.read(buffer)) > 0)
                    reply.append(buffer, 0, n);
            } finally {
                reader.close();
            }
            return reply;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            GlobalFilesUtils.closeQuietly(data);
            if (conn != null)
                conn.disconnect();
        }
    }
}
