/*
 * The constructor registers this object with the WebView under INTERFACE_NAME and sets a
 * WebViewClient that runs PAGE_SCRIPT after each finished load. App-to-page calls go through
 * sendToPage to dispatchToPage, which evaluates a _handleMessageFromJava call on the UI thread.
 * Page-to-app calls arrive in handleMessageFromJs and are routed by handleMessage. Each side keeps
 * its own pending callbacks keyed by generated ids, java_cb_N here and js_cb_N in the script. An
 * answer is a message whose responseId equals the caller's callbackId.
 */
package com.velsaro.digitallandscapecommon.toolbox;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joins the page in a web view and the app, both ways. The page-side script, put into each page that
 * loads, defines window.WebViewJavascriptBridge (init, send, registerHandler, callHandler). A message
 * is a JSON object: data with handlerName and callbackId, or a responseId with its responseData.
 */
public class WebViewJavascriptBridge {
    public static final String TAG = "WebViewJavascriptBridge";
    private static final String INTERFACE_NAME = "_WebViewJavascriptBridge";
    /**
     * The script returns early if the bridge object already exists, so running it again keeps the
     * page's registered handlers. Non-string data is JSON-stringified before it crosses, so the
     * app always receives strings. The script ends by dispatching WebViewJavascriptBridgeReady.
     */
    private static final String PAGE_SCRIPT = "(function(){if(window.WebViewJavascriptBridge)return;"
            + "var handlers={},callbacks={},uniqueId=0,defaultHandler;"
            + "function send(m,cb){if(cb){m.callbackId='js_cb_'+(++uniqueId);callbacks[m.callbackId]=cb;}"
            + "if(m.data!=null&&typeof m.data!='string')m.data=JSON.stringify(m.data);"
            + "if(m.responseData!=null&&typeof m.responseData!='string')m.responseData=JSON.stringify(m.responseData);"
            + INTERFACE_NAME + ".handleMessageFromJs(JSON.stringify(m));}"
            + "window.WebViewJavascriptBridge={init:function(h){defaultHandler=h;},"
            + "send:function(d,cb){send({data:d},cb);},registerHandler:function(n,h){handlers[n]=h;},"
            + "callHandler:function(n,d,cb){send({handlerName:n,data:d},cb);},"
            + "_handleMessageFromJava:function(m){if(m.responseId){var cb=callbacks[m.responseId];"
            + "delete callbacks[m.responseId];if(cb)cb(m.responseData);return;}"
            + "var h=m.handlerName?handlers[m.handlerName]:defaultHandler;"
            + "if(h)h(m.data,m.callbackId?function(d){send({responseId:m.callbackId,responseData:d});}:undefined);}};"
            + "document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));})();";

    private final Activity mActivity;
    private final WebView mWebView;
    private final WVJBHandler mDefaultHandler;
    private final Map<String, WVJBHandler> mHandlers = new HashMap<>();
    private final Map<String, WVJBResponseCallback> mResponseCallbacks = new HashMap<>();
    /**
     * Prefix-incremented before use, so the first id is java_cb_1, then java_cb_2.
     */
    private long mUniqueId;

    public WebViewJavascriptBridge(Activity activity, WebView webView, WVJBHandler defaultHandler) {
        mActivity = activity;
        mWebView = webView;
        mDefaultHandler = defaultHandler;
        // Only methods annotated @JavascriptInterface, here handleMessageFromJs, are reachable
        // from page script as _WebViewJavascriptBridge.
        mWebView.addJavascriptInterface(this, INTERFACE_NAME);
        // setWebViewClient replaces any client set earlier, and a client set later would stop the
        // script injection.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Each navigation gets a fresh copy of the script; if the same page finishes
                // twice, the script's guard makes the second run do nothing.
                view.evaluateJavascript(PAGE_SCRIPT, null);
            }
        });
    }

    public interface WVJBHandler {
        void handle(String data, WVJBResponseCallback jsCallback);
    }

    public interface WVJBResponseCallback {
        void callback(String data);
    }

    public void registerHandler(String handlerName, WVJBHandler handler) {
        mHandlers.put(handlerName, handler);
    }

    /**
     * Calls the page's handler of that name.
     */
    public void callHandler(String handlerName, String data) {
        // With no response callback, no callbackId is sent and the page's handler gets no
        // responder.
        sendToPage(handlerName, data, null);
    }

    /**
     * Sends data to the page's default handler.
     */
    public void send(String data) {
        send(data, null);
    }

    public void send(String data, WVJBResponseCallback responseCallback) {
        sendToPage(null, data, responseCallback);
    }

    private void sendToPage(String handlerName, String data, WVJBResponseCallback responseCallback) {
        try {
            JSONObject message = new JSONObject();
            // JSONObject.put with a null value removes the key, so a send leaves out handlerName
            // and the page picks its default handler; null data likewise leaves out data.
            message.put("handlerName", handlerName);
            message.put("data", data);
            if (responseCallback != null) {
                String callbackId = "java_cb_" + (++mUniqueId);
                // The callback is stored before dispatch, so the page's answer can find it.
                mResponseCallbacks.put(callbackId, responseCallback);
                message.put("callbackId", callbackId);
            }
            dispatchToPage(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void dispatchToPage(JSONObject message) {
        // JSONObject.toString yields a JavaScript object literal, so the message is passed inline
        // as an object, for example
        // _handleMessageFromJava({"responseId":"js_cb_1","responseData":"..."}).
        final String script = "WebViewJavascriptBridge._handleMessageFromJava(" + message + ");";
        // evaluateJavascript must run on the UI thread, and sendToPage may be called from other
        // threads.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * Called by the page-side script, off the UI thread; the message is handled on the UI thread.
     */
    @JavascriptInterface
    public void handleMessageFromJs(final String json) {
        // Moving to the UI thread lets handlers touch views, and it means every incoming message
        // reaches handleMessage on that one thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    handleMessage(new JSONObject(json));
                } catch (JSONException e) {
                    // A malformed message is logged and dropped, and the page gets no answer.
                    Log.w(TAG, "Unreadable message from the page: " + json, e);
                }
            }
        });
    }

    private void handleMessage(JSONObject message) throws JSONException {
        if (message.has("responseId")) {
            // remove lets each callback fire at most once; a repeated or unknown responseId finds
            // nothing and is ignored.
            WVJBResponseCallback responseCallback = mResponseCallbacks.remove(message.getString("responseId"));
            if (responseCallback != null) {
                // A missing responseData arrives as null rather than as an empty string.
                responseCallback.callback(message.optString("responseData", null));
            }
            return;
        }
        WVJBResponseCallback jsCallback = null;
        // Only a message that carried a callbackId gets a responder; otherwise the handler
        // receives null as jsCallback.
        if (message.has("callbackId")) {
            final String callbackId = message.getString("callbackId");
            jsCallback = new WVJBResponseCallback() {
                @Override
                public void callback(String data) {
                    try {
                        JSONObject response = new JSONObject();
                        response.put("responseId", callbackId);
                        response.put("responseData", data);
                        // Sent with the page's own id as responseId, which the page script looks
                        // up in its callbacks and then deletes.
                        dispatchToPage(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        // A handlerName with no registered handler yields null and is logged below. Only a message
        // without a handlerName reaches mDefaultHandler, which may itself be null.
        WVJBHandler handler = message.has("handlerName") ? mHandlers.get(message.getString("handlerName")) : mDefaultHandler;
        if (handler != null) {
            handler.handle(message.optString("data", null), jsCallback);
        } else {
            Log.w(TAG, "No handler for message: " + message);
        }
    }
}
