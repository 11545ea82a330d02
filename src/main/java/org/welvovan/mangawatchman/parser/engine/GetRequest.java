/*
 * Holds the HTTP method and headers and applies them to an HttpURLConnection; headers is not read
 * from JSON and must be assigned from outside.
 */
package org.welvovan.mangawatchman.parser.engine;

import java.net.HttpURLConnection;
import java.net.ProtocolException;

import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.mangawatchman.items.JSON;

public class GetRequest{
    public String method;
    public String[] headers;
    public String jsonField;


    public GetRequest(JSONObject json) throws JSONException {
        method = JSON.getStringSafe(json,"method");
        jsonField = JSON.getStringSafe(json,"json");
    }

    public void setRequest(HttpURLConnection httpConnection)  throws ProtocolException {
        if(method != null) {
            httpConnection.setRequestMethod(method);
        }

        if(headers == null) {
            return;
        }
        for(String header: headers){
            String[] keyValue = header.split(":");
            // Each header is "name:value"; a value containing another colon splits into more than
            // two parts and is skipped, and no trimming is done.
            if(keyValue.length == 2){
                httpConnection.setRequestProperty(keyValue[0], keyValue[1]);
            }
        }
    }
}
