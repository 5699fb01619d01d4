/*
 * Checks when StatifyWebView wraps its input connection. Under the default test setup it returns
 * an unwrapped connection. With SDK Q, a system WebView package at version 83 and the named input
 * method as default, it wraps the connection and binds the field through injected script.
 * Committed text is then inserted by script that checks the session number, and after a newer
 * connection opens, the old one evaluates nothing more.
 */
package com.meldetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StatifyWebViewTest {
    /**
     * The test overwrites the static SDK_INT, so its value is saved here and restored after each
     * test.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private static InputConnection connect(StatifyWebView webView) {
        EditorInfo editor = new EditorInfo();
        editor.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT;
        return webView.onCreateInputConnection(editor);
    }

    @Test
    public void namedSetupHoldsCompositionAndInsertsCommittedTextForItsSessionOnly() {
        StatifyWebView webView = (StatifyWebView) Page.open().activity.getBridge().getWebView();
        assertFalse(connect(webView) instanceof InputConnectionWrapper);

        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        PackageInfo chromium83 = new PackageInfo();
        chromium83.packageName = "com.google.android.webview";
        chromium83.versionName = "83.0.4103.106";
        ShadowWebView.setCurrentWebViewPackage(chromium83);
        Settings.Secure.putString(webView.getContext().getContentResolver(),
            Settings.Secure.DEFAULT_INPUT_METHOD, "com.sohu.inputmethod.sogou.vivo/.SogouIME");
        InputConnection first = connect(webView);
        assertTrue(first instanceof InputConnectionWrapper);
        // The binding script records session 2 together with the field.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("document.__statifyLegacyIme={session:2,field:field}"));

        first.setComposingText("ni", 1);
        first.commitText("你好", 1);
        // The insert script is evaluated only when the main looper runs its posted work.
        ShadowLooper.idleMainLooper();
        String insert = shadowOf(webView).getLastEvaluatedJavascript();
        // The insert goes through a function that returns early unless the binding is still
        // session 2, and it passes the text with commitText's cursor argument 1.
        assertTrue(insert.contains("bound.session!==2"));
        assertTrue(insert.endsWith("(document.__statifyLegacyIme,\"你好\",1)"));

        first.setComposingText("hao", 1);
        connect(webView);
        String bound = shadowOf(webView).getLastEvaluatedJavascript();
        first.finishComposingText();
        ShadowLooper.idleMainLooper();
        // Finishing composition on the replaced connection evaluates no new script, so the last
        // one is still the new binding.
        assertEquals(bound, shadowOf(webView).getLastEvaluatedJavascript());
    }
}
