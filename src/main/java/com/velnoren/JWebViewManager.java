/*
 * Extends the community WebView manager so that the React view named "JWebView" reports focus
 * changes, downloads and outgoing requests to JS. createRNCWebViewInstance supplies the
 * focus-reporting view, createViewInstance adds a download listener that emits "downloadStart",
 * and addEventEmitters installs the client. The client blocks keys that JKeyEventModule selects.
 * For each request the parent client does not answer, it emits "interceptRequest" and blocks the
 * calling thread on a lock from JWebViewModule's shared table until JS answers or 2500 ms pass.
 * The JS answer becomes a WebResourceResponse, or null so the WebView loads the request itself.
 */
package com.velnoren;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.reactnativecommunity.webview.RNCWebViewManager;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@ReactModule(name = JWebViewManager.REACT_CLASS)
public class JWebViewManager extends RNCWebViewManager {
	/**
	 * The same name is returned by JWebViewModule.getName, so the view and the native module share
	 * one JS name.
	 */
	protected static final String REACT_CLASS = "JWebView";
	protected static final String TAG = "JWebViewManager";
	/**
	 * Milliseconds shouldInterceptRequest waits for a JS answer before letting the WebView load
	 * the request normally.
	 */
	protected static final int INTERCEPT_REQUEST_RESPONSE_TIMEOUT = 2500;

	@Override
	protected RNCWebView createRNCWebViewInstance(ThemedReactContext reactContext) {
		// A JWebView rather than a plain RNCWebView, so that focus changes are emitted as events.
		return new JWebView(reactContext);
	}

	@Override
	protected WebView createViewInstance(ThemedReactContext reactContext) {
		// The cast exposes setIgnoreErrFailedForThisURL, which the download listener below uses.
		RNCWebViewManager.RNCWebView webView = (RNCWebViewManager.RNCWebView)super.createViewInstance(reactContext);
		// The listener does not download anything itself; it only reports the download to JS.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition,String mimetype,long contentLength) {
				webView.setIgnoreErrFailedForThisURL(url);

				// Try to parse the URL, ignorning it if it's not possible
				try {
					Uri.parse(url);
				} catch (IllegalArgumentException e) {
					Log.w(TAG, "Unsupported URI, aborting download", e);
					return;
				}

				WritableMap event = Arguments.createMap();
				event.putString("url", url);
				event.putString("mimetype", mimetype);
				event.putString("filename", URLUtil.guessFileName(url, contentDisposition, mimetype));
				// The long length is sent as a decimal string, for example 1048576 becomes
				// "1048576".
				event.putString("size", Long.valueOf(contentLength).toString());

				// Pass a cookie value to integrate with platform's download manager.
				try {
					URL urlParsed = new URL(url);
					String urlOrigin = urlParsed.getProtocol() + "://" + urlParsed.getHost();
					event.putString("cookie", CookieManager.getInstance().getCookie(urlOrigin));
				} catch (MalformedURLException e) {
					Log.w(TAG, "Error getting cookie for DownloadManager", e);
					event.putString("cookie", null);
				}

				// The event is addressed to this view's id, and the "downloadStart" entry in
				// getExportedCustomDirectEventTypeConstants maps it to the onDownloadStart prop.
				reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
					webView.getId(),
					"downloadStart",
					event);
			}
		});
		return webView;
	}

	/**
	 * Just use JWebViewClient.
	 */
	@Override
	protected void addEventEmitters(ThemedReactContext reactContext, WebView webView) {
		// The parent's addEventEmitters is not called; only this client is installed.
		webView.setWebViewClient(new JWebViewClient());
	}

	@Override
	public Map getExportedCustomDirectEventTypeConstants() {
		// Starts from the parent's map so its events stay registered; each put adds or replaces an
		// entry that maps a native event name to its JS prop.
		Map exportedCustomEventTypeConstants = super.getExportedCustomDirectEventTypeConstants();

		// This may overwrite behavior of RNCWebViewManager
		exportedCustomEventTypeConstants.put("interceptRequest", MapBuilder.of("registrationName", "onInterceptRequest"));
		exportedCustomEventTypeConstants.put("downloadStart", MapBuilder.of("registrationName", "onDownloadStart"));
		exportedCustomEventTypeConstants.put("focusChanged", MapBuilder.of("registrationName", "onFocusChanged"));

		return exportedCustomEventTypeConstants;
	}

	/**
	 * RN Constructors must match this name exactly
	 * This returns 'JWebView' when importing {@link JWebView} on JS
	 */
	@Override
	public String getName() {
		return REACT_CLASS;
	}

	/**
	 * View that sends every focus change to JS and then runs the normal focus handling.
	 */
	protected static class JWebView extends RNCWebViewManager.RNCWebView {
		/**
		 * Kept because the JS event emitter is reached through this context.
		 */
		private final ThemedReactContext reactContext;

		public JWebView(ThemedReactContext reactContext) {
			super(reactContext);
			this.reactContext = reactContext;
		}

		@Override
		protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
			WritableMap event = Arguments.createMap();
			event.putBoolean("focused", focused);
			// direction is the framework's focus direction constant, passed on unchanged.
			event.putInt("direction", direction);
			reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
				getId(),
				"focusChanged",
				event);
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	/**
	 * Client installed on each view by addEventEmitters.
	 */
	protected static class JWebViewClient extends RNCWebViewManager.RNCWebViewClient {
		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			// Returning true marks the key as handled, so the WebView does not process it; keys
			// that are not blocked go to the parent's handling.
			if(JKeyEventModule.getInstance().shouldBlockKey(event.getKeyCode())) {
				return true;
			}
			return super.shouldOverrideKeyEvent(view, event);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			// Run super first, so a response from it takes precedence over our interceptRequest implementation.
			WebResourceResponse superInterceptResponse = super.shouldInterceptRequest(view, request);
			if(superInterceptResponse != null) return superInterceptResponse;

			// Send an event to the JS side as a request intercept
			WritableMap event = Arguments.createMap();
			event.putString("method", request.getMethod());
			event.putString("url", request.getUrl().toString());
			event.putBoolean("isForMainFrame", request.isForMainFrame());
			// isRedirect requires API 24; older devices send an explicit null so the field is
			// always present.
			if (Build.VERSION.SDK_INT >= 24) {
				event.putBoolean("isRedirect", request.isRedirect());
			} else {
				event.putNull("isRedirect");
			}
			WritableMap requestHeaders = Arguments.createMap();
			// Headers are copied entry by entry into a bridge map, because the event carries only
			// bridge types.
			for(Map.Entry<String, String> entry : request.getRequestHeaders().entrySet())
				requestHeaders.putString(entry.getKey(), entry.getValue());
			event.putMap("headers", requestHeaders);
			// A new id and empty holder; JS must pass the id back through
			// JWebViewModule.onInterceptRequestCallback for the holder to be filled.
			Pair<Integer, AtomicReference<ReadableMap>> lock = JWebViewModule.interceptRequestLock.getNewLock();
			try {
				event.putInt("lockIdentifier", lock.first);
				((ReactContext)view.getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(
					view.getId(),
					"interceptRequest",
					event);

				// Wait for JS side to respond with matching lock identifier.
				long startTime = SystemClock.elapsedRealtime();
				// Waiting on the holder's monitor pairs with the synchronized set-and-notify in
				// onInterceptRequestCallback.
				synchronized(lock.second) {
					// If the 2500 ms already passed between emitting and entering the block, the
					// request is given up without waiting.
					if((SystemClock.elapsedRealtime() - startTime) > INTERCEPT_REQUEST_RESPONSE_TIMEOUT) {
						Log.w(TAG, "Did not receive response to interceptRequest in time, id=" + lock.first);
						JWebViewModule.interceptRequestLock.removeLock(lock.first);
						return null;
					}
					// wait returns on notify, on timeout or spuriously; in every case the holder
					// is read next, and a null value means no answer arrived.
					lock.second.wait(INTERCEPT_REQUEST_RESPONSE_TIMEOUT);
				}
				// A null response falls through to return null after the finally block removes the
				// lock.
				ReadableMap response = lock.second.get();
				if(response != null) {
					JWebViewModule.interceptRequestLock.removeLock(lock.first);
					try {
						// Without a statusCode, the short constructor is used, which takes no
						// status or headers; a null data string gives a response with no body
						// stream.
						if(response.isNull("statusCode")) {
							return new WebResourceResponse(
								response.getString("mimeType"),
								response.getString("encoding"),
								(response.getString("data") != null) ? (new ByteArrayInputStream(response.getString("data").getBytes())) : null);
						} else {
							// A status code of -1 means the request is not overridden
							if(response.getInt("statusCode") == -1) {
								// Null hands the request back to the WebView to load normally.
								return null;
							} else {
								// Headers come from the JS map converted to a HashMap; an invalid
								// status code or status text makes this constructor throw, which
								// the catch below logs.
								return new WebResourceResponse(
									response.getString("mimeType"),
									response.getString("encoding"),
									response.getInt("statusCode"),
									response.getString("statusText"),
									response.getMap("headers") != null ? (Map) response.getMap("headers").toHashMap() : null,
									(response.getString("data") != null) ? (new ByteArrayInputStream(response.getString("data").getBytes())) : null);
							}
						}
					} catch(Throwable e) {
						// Logs the JS payload with the error and rethrows, so the failure leaves
						// shouldInterceptRequest; the finally block still removes the lock.
						Log.e(TAG, "interceptRequest ERROR DATA=" + response + ", ERROR=" + e);
						throw e;
					}
				}
			} catch(InterruptedException e) {
				// After an interrupt the request falls through to the null return, so the WebView
				// loads it normally.
				Log.e(TAG, "interceptRequest was interrupted while waiting for result.", e);
			} finally {
				// Runs on every exit path so the table does not keep entries; removing an id that
				// is already gone has no effect.
				JWebViewModule.interceptRequestLock.removeLock(lock.first);
			}
			return null;
		}
	}
}
