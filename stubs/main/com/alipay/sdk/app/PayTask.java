/*
 * Stand-in for the Alipay SDK's cashier (a billing service that is not rebuilt here). No payment can
 * be made through it: every order comes back unpaid, as the cashier answers when the user leaves it
 * (resultStatus "6001", cancelled).
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public final class PayTask {
    public PayTask(Activity activity) {}

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "用户中途取消");
        return result;
    }
}
