// Stand-in for the Alipay SDK's pay call (billing, not rebuilt here). It answers unpaid
// (resultStatus 6001, cancelled) unless a test's own call to setResultStatus says otherwise.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static String sResultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /**
     * The status the next payV2 answers; null leaves resultStatus out of the answer.
     */
    public static void setResultStatus(String status) {
        sResultStatus = status;
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<String, String>();
        if (sResultStatus != null) {
            result.put("resultStatus", sResultStatus);
        }
        result.put("result", "");
        result.put("memo", EnvUtils.getEnv() + " " + orderInfo);
        return result;
    }
}
