// Stand-in for the Qiniu Android SDK (old resumable-upload API): com.qiniu.auth.Authorizer.
// Holds the upload token that goes into the "UpToken" Authorization header.
package com.qiniu.auth;

public class Authorizer {
    private volatile String uploadToken;

    public String getUploadToken() {
        return uploadToken;
    }

    public void setUploadToken(String uploadToken) {
        this.uploadToken = uploadToken;
    }
}
