/*
 * Common reply base: subclasses add a typed result_data field, and callers check isSuccess before
 * reading it.
 */
package com.ZaldaTo.common.utils;

/**
 * Base of the server replies: {"result_code": 1, "result_data": ...}. Subclasses add result_data
 * and need a public no-argument constructor, since HttpUtils creates them reflectively.
 */
public class Result {

    private int result_code;

    public int getResult_code() {
        return result_code;
    }

    public void setResult_code(int result_code) {
        this.result_code = result_code;
    }

    public boolean isSuccess() {
        // Any other code fails, including the default 0 when the JSON has no result_code.
        return result_code == 1;
    }
}
