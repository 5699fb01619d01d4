/*
 * Checks an order string's method, signature type, signature presence, product code and app id,
 * then runs it through the Alipay SDK in its online environment and returns a four-digit result
 * status.
 */
package com.meldetia.app;

import android.app.Activity;
import android.net.Uri;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;

import java.util.Map;

import org.json.JSONObject;

final class AlipayLauncher {
    static String pay(Activity activity, String orderInfo) throws Exception {
        // A null orderInfo throws NullPointerException on the length call, and more than 32768
        // characters is rejected before any parsing.
        if (activity == null || activity.isFinishing() || orderInfo.length() > 32768) throw new IllegalArgumentException();
        // The order string is parsed as a query to validate its fields before handing it to the SDK.
        Uri order = Uri.parse("https://invalid.local/?" + orderInfo);
        if (!"alipay.trade.app.pay".equals(order.getQueryParameter("method")) || !"RSA2".equals(order.getQueryParameter("sign_type")) || order.getQueryParameter("sign") == null || !"QUICK_MSECURITY_PAY".equals(new JSONObject(order.getQueryParameter("biz_content")).optString("product_code"))) throw new IllegalArgumentException();
        if (!"YOUR_ALIPAY_APP_ID".equals(order.getQueryParameter("app_id"))) throw new IllegalArgumentException();
        EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE);
        Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
        String status = result == null ? null : result.get("resultStatus");
        // A null result map, or a missing or non-four-digit status, always comes back as "6004".
        return status != null && status.matches("[0-9]{4}") ? status : "6004";
    }
}
