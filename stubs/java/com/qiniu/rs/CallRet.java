// Stand-in for the Qiniu Android SDK (old resumable-upload API): com.qiniu.rs.CallRet.
// The result of one HTTP call: status code, body text, or the exception that ended it.
package com.qiniu.rs;

public class CallRet {
    protected int statusCode;
    protected String response;
    protected Exception exception;

    public CallRet(int statusCode, String response) {
        this.statusCode = statusCode;
        this.response = response;
    }

    public CallRet(int statusCode, Exception exception) {
        this.statusCode = statusCode;
        this.exception = exception;
    }

    public CallRet(CallRet ret) {
        this.statusCode = ret.statusCode;
        this.response = ret.response;
        this.exception = ret.exception;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponse() {
        return response;
    }

    public Exception getException() {
        return exception;
    }

    /** A 2xx status with no exception. */
    public boolean isOk() {
        return statusCode / 100 == 2 && exception == null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append("{statusCode=").append(statusCode);
        sb.append(", response=").append(response);
        if (exception != null) {
            sb.append(", exception=").append(exception);
        }
        return sb.append('}').toString();
    }
}
