// Stand-in for the Qiniu Android SDK (old resumable-upload API): com.qiniu.rs.PutExtra.
package com.qiniu.rs;

import java.util.Map;

public class PutExtra {
    /** Custom variables; keys starting with "x:" go into the mkfile URL. */
    public Map<String, String> params;
    public String mimeType;
}
