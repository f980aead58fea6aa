// Stand-in for the Qiniu Android SDK (old resumable-upload API): com.qiniu.rs.ChunkUploadCallRet.
// Reply to mkblk / bput: {"ctx","checksum","crc32","offset","host"}; other JSON leaves the fields unset.
package com.qiniu.rs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class ChunkUploadCallRet extends CallRet {
    private String ctx;
    private String checksum;
    private long crc32;
    private long offset;
    private String host;

    public ChunkUploadCallRet(CallRet ret) {
        super(ret);
        if (isOk() && response != null) {
            parse(response);
        }
    }

    public ChunkUploadCallRet(int statusCode, String response, String message) {
        super(statusCode, message == null || message.isEmpty() ? response : message);
    }

    public ChunkUploadCallRet(int statusCode, Exception e) {
        super(statusCode, e);
    }

    private void parse(String text) {
        try {
            JsonElement el = JsonParser.parseString(text);
            if (!el.isJsonObject()) {
                return;
            }
            JsonObject o = el.getAsJsonObject();
            ctx = string(o, "ctx");
            checksum = string(o, "checksum");
            host = string(o, "host");
            if (o.has("crc32") && o.get("crc32").isJsonPrimitive()) {
                crc32 = o.get("crc32").getAsLong();
            }
            if (o.has("offset") && o.get("offset").isJsonPrimitive()) {
                offset = o.get("offset").getAsLong();
            }
        } catch (RuntimeException e) {
            // A reply that is not JSON carries no chunk fields; the status decides success.
        }
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    public String getCtx() {
        return ctx;
    }

    public String getChecksum() {
        return checksum;
    }

    public long getCrc32() {
        return crc32;
    }

    public long getOffset() {
        return offset;
    }

    public String getHost() {
        return host;
    }
}
