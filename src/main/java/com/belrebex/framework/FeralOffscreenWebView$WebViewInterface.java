package com.belrebex.framework;

import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Keep;

import com.belrebex.nativeframework.FeralOffscreenWebViewInterface;

import java.util.Objects;

/**
 * Web client and JavaScript bridge that forwards property calls to native code.
 */
class FeralOffscreenWebView$WebViewInterface extends WebViewClient {

	@Override
	public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		super.onReceivedError(view, request, error);
		Objects.toString(request);
		Objects.toString(error);
	}

	/**
	 * Messages are ignored; the method always reports "success".
	 */
	@JavascriptInterface
	@Keep
	public String log(String message) {
		return "success";
	}

	@JavascriptInterface 
	@Keep
	public String getPropertyValue(String key, String defaultValue) {
		int state = FeralOffscreenWebView.nativeState;
		return FeralOffscreenWebViewInterface.nativeGetPropertyValue(key, defaultValue);
	}


	@JavascriptInterface 
	@Keep
	public String setPropertyValue(String key, String value, String callback) {
		int state = FeralOffscreenWebView.nativeState;
		// Returns "success" or null, so the script must test for null rather than false.
		return FeralOffscreenWebViewInterface.nativeSetPropertyValue(key, value, callback) ? "success" : null;
	}

	@JavascriptInterface 
	@Keep
	public String registerProperty(String callback, String defaultValue, String displayName) {
		int state = FeralOffscreenWebView.nativeState;
		return FeralOffscreenWebViewInterface.nativeRegisterProperty(callback, defaultValue, displayName) ? "success" : null;
	}

	@JavascriptInterface 
	@Keep
	public String resetPropertyList() {
		int state = FeralOffscreenWebView.nativeState;
		return FeralOffscreenWebViewInterface.nativeResetPropertyList() ? "success" : null;
	}

	public FeralOffscreenWebView$WebViewInterface() {}
}
