// Stand-in for the Qiniu Android SDK (old resumable-upload API): com.qiniu.rs.UploadCallRet.
// Result of a finished upload; hash and key are read from a JSON reply when there is one.
package com.qiniu.rs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class UploadCallRet extends CallRet {
    private String hash;
    private String key;

    public UploadCallRet(CallRet ret) {
        super(ret);
        if (isOk() && response != null) {
            try {
                JsonElement el = JsonParser.parseString(response);
                if (el.isJsonObject()) {
                    JsonObject o = el.getAsJsonObject();
                    hash = o.has("hash") && !o.get("hash").isJsonNull() ? o.get("hash").getAsString() : null;
                    key = o.has("key") && !o.get("key").isJsonNull() ? o.get("key").getAsString() : null;
                }
            } catch (RuntimeException e) {
                // Not JSON: no hash or key.
            }
        }
    }

    public UploadCallRet(int statusCode, Exception e) {
        super(statusCode, e);
    }

    public String getHash() {
        return hash;
    }

    public String getKey() {
        return key;
    }
}
