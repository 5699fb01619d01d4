/*
 * Works around text input for one narrow device setup by keeping the input method's composing text
 * out of the WebView and inserting committed text through JavaScript instead. Each
 * onCreateInputConnection call starts a numbered session. When the setup matches and the page is
 * the local app, the focused editable element is stored in FIELD_SLOT with that number, and the
 * returned connection buffers composing text. Commits and finished compositions go through
 * insertForSession, which posts a script to the UI thread. That script inserts text only while the
 * session, the stored element and the focused element all still match.
 */
package com.meldetia.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.webkit.WebView;

import com.getcapacitor.CapacitorWebView;

import org.json.JSONObject;

public final class StatifyWebView extends CapacitorWebView {
    private static final String LOCAL_APP = "https://localhost";
    private static final String ACTIVE_FIELD = "document.activeElement";
    private static final String FIELD_SLOT = "document.__statifyLegacyIme";
    private static final String VIVO_SOGOU =
        "com.sohu.inputmethod.sogou.vivo/";

    /**
     * Incremented on every input connection request, including unwrapped ones, so the newest
     * request always invalidates insertions still pending from older connections.
     */
    private int inputSession;

    public StatifyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection content = super.onCreateInputConnection(outAttrs);
        // Captured per connection; insertForSession compares it against inputSession both in Java
        // and in the page.
        final int session = ++inputSession;
        if (
            content == null ||
            !needsLegacyIme(outAttrs.inputType) ||
            !isLocalApp()
        ) {
            return content;
        }

        // Records the focused element only if it is an enabled, writable INPUT or TEXTAREA or is
        // contenteditable; otherwise the slot keeps an older session number, and later insertions
        // are ignored.
        evaluateJavascript(
            "(function(field){" +
                "if(field&&(/^(INPUT|TEXTAREA)$/.test(field.tagName)&&" +
                "!field.disabled&&!field.readOnly||field.isContentEditable))" +
                FIELD_SLOT +
                "={session:" +
                session +
                ",field:field};})(" +
                ACTIVE_FIELD +
                ")",
            null
        );

        // The overridden methods return true without calling through, so composing text never
        // reaches the WebView and appears only once committed.
        return new InputConnectionWrapper(content, false) {
            private String pending = "";

            @Override
            public boolean setComposingText(
                CharSequence text,
                int newCursorPosition
            ) {
                // Each call replaces the buffer, since the input method resends the whole
                // composing string.
                pending = text == null ? "" : text.toString();
                return true;
            }

            @Override
            public boolean commitText(
                CharSequence text,
                int newCursorPosition
            ) {
                // The buffer is cleared because the committed text replaces the composition rather
                // than following it.
                pending = "";
                insertForSession(
                    session,
                    text == null ? "" : text.toString(),
                    newCursorPosition
                );
                return true;
            }

            @Override
            public boolean finishComposingText() {
                // Inserts the buffered composition with the caret placed after it.
                String text = pending;
                pending = "";
                insertForSession(session, text, 1);
                return true;
            }
        };
    }

    /**
     * All conditions must hold: Android Q, a text-class web edit field, a WebView package version
     * starting with "83.", and a default input method ID starting with VIVO_SOGOU.
     */
    private boolean needsLegacyIme(int inputType) {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.Q) return false;
        if ((inputType & InputType.TYPE_MASK_CLASS) !=
            InputType.TYPE_CLASS_TEXT) return false;
        if (
            (inputType & InputType.TYPE_MASK_VARIATION) !=
            InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT
        ) return false;

        PackageInfo info = WebView.getCurrentWebViewPackage();
        if (
            info == null ||
            info.versionName == null ||
            !info.versionName.startsWith("83.")
        ) return false;

        String inputMethod = Settings.Secure.getString(
            getContext().getContentResolver(),
            Settings.Secure.DEFAULT_INPUT_METHOD
        );
        return inputMethod != null && inputMethod.startsWith(VIVO_SOGOU);
    }

    private boolean isLocalApp() {
        String url = getUrl();
        return (
            url != null &&
            (
                url.equals(LOCAL_APP) ||
                url.startsWith(LOCAL_APP + "/")
            )
        );
    }

    // A cursor offset of 1 leaves the caret after the inserted text; other
    // offsets move it relative to the inserted text, as in commitText.
    private void insertForSession(
        int session,
        String text,
        int cursorOffset
    ) {
        // Skips empty commits, such as finishing with nothing buffered.
        if (text.isEmpty()) return;
        // Line and paragraph separators are escaped because older JavaScript engines treat them as
        // line breaks inside string literals.
        String literal = JSONObject.quote(text)
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029");
        post(() -> {
            // Drops the insertion if a newer connection was created or navigation left the local
            // app before this ran.
            if (session != inputSession || !isLocalApp()) return;
            // For cursor values other than 1, the caret is moved after insertText succeeds. A
            // positive cursor counts from the end, so with end 10 and cursor 2 it lands at 11.
            // Zero or a negative cursor counts from the start before insertion. The result is
            // clamped to the value length.
            evaluateJavascript(
                "(function(bound,text,cursor){" +
                    "var field=" + ACTIVE_FIELD + ";" +
                    "if(!bound||bound.session!==" + session +
                    "||field!==bound.field||field.readOnly||field.disabled)" +
                    "return;" +
                    "var start=field.selectionStart;" +
                    "if(document.execCommand('insertText',false,text)&&" +
                    "cursor!==1&&typeof start==='number'&&" +
                    "typeof field.selectionEnd==='number'){" +
                    "var end=field.selectionEnd;" +
                    "var position=cursor>0?end+cursor-1:start+cursor;" +
                    "position=Math.max(0,Math.min(field.value.length,position));" +
                    "field.setSelectionRange(position,position);}" +
                    "})(" +
                    FIELD_SLOT + "," +
                    literal + "," + cursorOffset + ")",
                null
            );
        });
    }
}
