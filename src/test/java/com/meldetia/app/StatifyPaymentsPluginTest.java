/*
 * Exercises the StatifyPayments plugin through Page calls, with AppServiceStub answering the
 * account API under /cn-test/api/v1 and setting a new session cookie on each login or register.
 * Before each test a session cookie is planted in the WebView's CookieManager. The tests check
 * that the plugin keeps the account session out of the WebView and stores it encrypted in the
 * no-backup folder. They also check that it sends the session only on listed account paths and
 * gives it up once on a committed sign-out. Further tests cover Alipay order checks, the encrypted
 * license store and the PayPal checkout URL rule.
 */
package com.meldetia.app;

import static com.meldetia.app.Page.data;
import static com.meldetia.app.Page.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import com.getcapacitor.JSObject;
import com.meldetia.host.AppServiceStub;

import java.io.File;
import java.net.CookieHandler;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatifyPaymentsPluginTest {
    static final String API = "https://app.payments.example/cn-test/api";
    /**
     * commitAccountSignOut accepts this out: marker followed by a UUID, while out:bad is refused.
     */
    static final String MARKER = "out:0f8fad5b-d9cb-469f-a165-70867728950e";
    private Page page;

    @Before
    public void open() throws Exception {
        AppServiceStub.start(new File("target/appservice"), new File("target/appservice-tls.p12"));
        // The value has 43 characters, the length the server's cookie pattern accepts; once the
        // page is open the request test expects the WebView not to return it for the API.
        CookieManager.getInstance().setCookie(API, "statify_cn_test_session=" + "a".repeat(43) + "; Path=/cn-test/api; Secure");
        page = Page.open();
    }

    private JSObject payments(String method, JSObject options) {
        return page.call("StatifyPayments", method, options);
    }

    private JSObject request(String path, String body) {
        return payments("request", new JSObject().put("path", path).put("body", body));
    }

    @Test
    public void alipayRunsOnlyLiveWellFormedOrders() {
        String order = "app_id=YOUR_ALIPAY_APP_ID&method=alipay.trade.app.pay&sign_type=RSA2&sign=c2lnbg%3D%3D"
            + "&biz_content=" + Uri.encode("{\"product_code\":\"QUICK_MSECURITY_PAY\",\"out_trade_no\":\"42\"}");
        JSObject live = new JSObject().put("environment", "live").put("orderString", order);
        // The same live order answers 6001 both before and after the refused calls, so a refusal
        // does not block the next payment.
        assertEquals("6001", data(payments("payAlipay", live)).getString("resultStatus"));
        // Sandbox orders, and orders whose sign_type is RSA rather than RSA2, are refused with a
        // message.
        assertEquals("此安装包不支持支付宝沙箱付款", error(payments("payAlipay", new JSObject().put("environment", "sandbox").put("orderString", order))).getString("message"));
        assertEquals("支付宝返回结果未确认，请刷新原订单", error(payments("payAlipay", new JSObject().put("environment", "live")
            .put("orderString", order.replace("RSA2", "RSA")))).getString("message"));
        assertEquals("6001", data(payments("payAlipay", live)).getString("resultStatus"));
    }

    @Test
    public void requestsCarryTheEncryptedSessionAndNothingElse() throws Exception {
        assertFalse(CookieManager.getInstance().getCookie(API + "/v1/me").contains("statify_cn_test_session=a"));

        // Paths are given relative to the API's /v1 base; the server ignores the login body and
        // sets a new session cookie, which the plugin keeps.
        JSObject login = data(request("/auth/login", "{\"phone\":\"13800000000\",\"code\":\"123456\"}"));
        assertEquals(200, (int) login.getInteger("status"));
        File stored = new File(page.activity.getNoBackupFilesDir(), "payment-session");
        // The session file must not hold the cookie name in plain text.
        assertFalse(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8).contains("statify_cn_test_session"));
        JSObject me = data(request("/me", null));
        assertEquals(200, (int) me.getInteger("status"));
        // Matching session ids show that /me carried the cookie that login set.
        assertEquals(login.getJSObject("data").getString("session_id"), me.getJSObject("data").getString("session_id"));

        assertEquals("会员请求地址不正确", error(request("/admin", null)).getString("message"));
        // With its quotes the body has 65,538 characters, which the plugin refuses as too large.
        assertEquals("请求过大", error(request("/preferences", "\"" + "x".repeat(65536) + "\"")).getString("message"));
        assertEquals("账号注销请求不正确", error(request("/auth/delete", null)).getString("message"));

        // Clearing the session deletes the file; /me then carries no session and the server
        // answers 401.
        data(payments("clearCnAccountSession", new JSObject()));
        assertFalse(stored.exists());
        JSObject signedOut = data(request("/me", null));
        assertEquals(401, (int) signedOut.getInteger("status"));
        assertFalse(signedOut.getJSObject("data").getBool("signedIn"));
    }

    @Test
    public void accountCookieHandlerKeepsThePageCookiesFromTheApi() throws Exception {
        java.net.CookieManager shared = new java.net.CookieManager();
        shared.put(URI.create("https://app.payments.example/"), Map.of("Set-Cookie", List.of("page=1; Path=/")));
        AccountCookieHandler handler = new AccountCookieHandler(URI.create(API + "/v1"), shared);
        // The API never gets page cookies: /v1/me gets none, /v10 is not under /v1 and does get
        // them, and the scheme and host match regardless of case.
        assertTrue(handler.get(URI.create(API + "/v1/me"), Map.of()).isEmpty());
        assertTrue(handler.get(URI.create(API + "/v10/me"), Map.of()).containsKey("Cookie"));
        assertTrue(handler.get(URI.create("HTTPS://APP.PAYMENTS.EXAMPLE/cn-test/api/v1/me"), Map.of()).isEmpty());
        // A cookie the API sets is not written to the shared store, which keeps only its one page
        // cookie.
        handler.put(URI.create(API + "/v1/me"), Map.of("Set-Cookie", List.of("api=1; Path=/")));
        assertEquals(1, shared.getCookieStore().getCookies().size());
        // With no shared manager, an address outside the API gets no cookies either.
        assertTrue(new AccountCookieHandler(URI.create(API + "/v1"), null).get(URI.create("https://x.example/"), Map.of()).isEmpty());
        // Opening the page installs the handler as the JVM-wide default.
        assertTrue(CookieHandler.getDefault() instanceof AccountCookieHandler);
    }

    @Test
    public void accountRoutesAllowOnlyTheListedPaths() {
        // Query parameters pass only where a route names them; an extra path segment, a query on
        // /me and an unlisted path all fail.
        assertTrue(AccountRoutes.allows("/feature-polls/v023/votes?catalog=2"));
        assertTrue(AccountRoutes.allows("/alipay/orders/0f8fad5b-d9cb-469f-a165-70867728950e/check"));
        assertTrue(AccountRoutes.allows("/alipay/orders?expected_account_id=0f8fad5b-d9cb-469f-a165-70867728950e"));
        assertFalse(AccountRoutes.allows("/alipay/orders/0f8fad5b-d9cb-469f-a165-70867728950e/check/x"));
        assertFalse(AccountRoutes.allows("/me?x=1"));
        assertFalse(AccountRoutes.allows("/cloud/changes?since=1"));
    }

    @Test
    public void committedSignOutSendsTheHeldCookieOnceAndOnlyASignInStoresAgain() {
        data(request("/auth/login", "{}"));
        assertEquals("账号退出请求不正确", error(payments("commitAccountSignOut", new JSObject().put("marker", "out:bad"))).getString("message"));
        // With notifyServer, the held cookie goes out on one logout: the first call reports
        // signedOut true, and the repeat carries no session and reports false.
        data(payments("commitAccountSignOut", new JSObject().put("marker", MARKER).put("notifyServer", true)));
        JSObject logout = new JSObject().put("path", "/auth/logout").put("body", "{}").put("signOutMarker", MARKER);
        assertTrue(data(payments("request", logout)).getJSObject("data").getBool("signedOut"));
        assertFalse(data(payments("request", logout)).getJSObject("data").getBool("signedOut"));
        assertEquals(401, (int) data(request("/me", null)).getInteger("status"));
        assertEquals(MARKER, data(payments("readAccountLicense", new JSObject())).getString("sessionMarker"));

        // Registering stores a new session; the license then carries in: plus that session id and
        // reports the sign-out marker it replaced.
        String id = data(request("/auth/register", "{}")).getJSObject("data").getString("session_id");
        JSObject license = data(payments("readAccountLicense", new JSObject()));
        assertEquals("in:" + id, license.getString("sessionMarker"));
        assertEquals(MARKER, license.getString("replacedSignOutMarker"));
        assertEquals(200, (int) data(request("/me", null)).getInteger("status"));
    }

    @Test
    public void licenseIsStoredEncryptedAndWithheldWhenSignedOut() throws Exception {
        String value = "{\"receipt\":\"r-1\",\"identityMarker\":\"id-1\",\"seen\":{\"a\":1},\"lastSeen\":5}";
        data(payments("writeAccountLicense", new JSObject().put("value", value)));
        File stored = new File(page.activity.getNoBackupFilesDir(), "cn-account-license");
        // The license file must not hold the receipt in plain text.
        assertFalse(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8).contains("r-1"));
        JSObject read = data(payments("readAccountLicense", new JSObject()));
        assertEquals(value, read.getString("value"));
        // No sign-in or sign-out has been recorded in this test, so the session marker is null.
        assertNull(read.getString("sessionMarker"));

        data(payments("writeAccountLicense", new JSObject().put("value", "")));
        assertEquals("", data(payments("readAccountLicense", new JSObject())).getString("value"));

        data(payments("writeAccountLicense", new JSObject().put("value",
            "{\"receipt\":null,\"identityMarker\":\"\",\"seen\":{\"a\":1},\"lastSeen\":5}")));
        // With no receipt and an empty identity marker, the read reports the legacy marker as the
        // session marker and returns only seen and lastSeen.
        JSObject signedOut = data(payments("readAccountLicense", new JSObject().put("legacySignOutMarker", MARKER)));
        assertEquals(MARKER, signedOut.getString("sessionMarker"));
        assertEquals("{\"seen\":{\"a\":1},\"lastSeen\":5}", signedOut.getString("value"));
    }

    @Test
    public void checkoutOpensOnlyTheSandboxPaypalPage() {
        // Only an https address on the sandbox host, with no user part and no explicit port, is
        // opened, as a browsable VIEW intent.
        String url = "https://www.sandbox.paypal.com/checkoutnow?token=EC-1";
        data(payments("openCheckout", new JSObject().put("url", url)));
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        for (String bad : new String[] {"http://www.sandbox.paypal.com/x", "https://www.paypal.com/x",
                "https://u@www.sandbox.paypal.com/x", "https://www.sandbox.paypal.com:8443/x"}) {
            // Each bad URL is also the failure message, so a failing case names itself.
            assertEquals(bad, "支付地址不正确", error(payments("openCheckout", new JSObject().put("url", bad))).getString("message"));
        }
    }
}
