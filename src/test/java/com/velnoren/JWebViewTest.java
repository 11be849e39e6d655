package com.velnoren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JWebViewTest {
	private final ReactTestSupport js = new ReactTestSupport(RuntimeEnvironment.getApplication());
	private final JWebViewManager manager = (JWebViewManager) new JPackage().createViewManagers(js.context).get(0);
	private final JWebViewModule module = js.module(JWebViewModule.class);
	/** Created as React Native's UI manager does: the instance, then its event emitters. */
	private final WebView view = manager.createView(42, new ThemedReactContext(js.context, js.context), null, null, null);
	private final WebViewClient client = shadowOf(view).getWebViewClient();

	@Test
	public void downloadStartReachesJavaScript() {
		CookieManager.getInstance().setCookie("https://files.test", "session=abc");
		shadowOf(view).getDownloadListener().onDownloadStart("https://files.test/get?id=1", "agent",
				"attachment; filename=\"report.pdf\"", "application/pdf", 1234);

		ReadableMap event = js.<ReadableMap>events("downloadStart").get(0);
		assertEquals(42, js.calls.get(js.calls.size() - 1)[1]);
		assertEquals("https://files.test/get?id=1", event.getString("url"));
		assertEquals("application/pdf", event.getString("mimetype"));
		assertEquals("report.pdf", event.getString("filename"));
		assertEquals("1234", event.getString("size"));
		assertEquals("session=abc", event.getString("cookie"));

		Map<String, Object> types = manager.getExportedCustomDirectEventTypeConstants();
		assertEquals(Collections.singletonMap("registrationName", "onDownloadStart"), types.get("downloadStart"));
		assertEquals(Collections.singletonMap("registrationName", "onFocusChanged"), types.get("focusChanged"));
		assertEquals(Collections.singletonMap("registrationName", "onInterceptRequest"), types.get("interceptRequest"));
	}

	@Test
	public void focusChangeReachesJavaScript() {
		((JWebViewManager.JWebView) view).onFocusChanged(true, View.FOCUS_DOWN, null);
		ReadableMap event = js.<ReadableMap>events("focusChanged").get(0);
		assertTrue(event.getBoolean("focused"));
		assertEquals(View.FOCUS_DOWN, event.getInt("direction"));
	}

	/** Sends a request through the client while JavaScript answers it with this response (null: no answer). */
	private WebResourceResponse intercept(JavaOnlyMap answer, long delay) throws Exception {
		WebResourceRequest request = mock(WebResourceRequest.class);
		when(request.getMethod()).thenReturn("GET");
		when(request.getUrl()).thenReturn(Uri.parse("https://app.test/data.json"));
		when(request.isForMainFrame()).thenReturn(true);
		when(request.getRequestHeaders()).thenReturn(Collections.singletonMap("Accept", "*/*"));
		int before = js.events("interceptRequest").size();
		Thread javaScript = new Thread(() -> {
			try {
				ReactTestSupport.await(() -> js.events("interceptRequest").size() > before);
				ReadableMap event = js.<ReadableMap>events("interceptRequest").get(before);
				Thread.sleep(delay);
				module.onInterceptRequestCallback(answer, event.getInt("lockIdentifier"));
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		javaScript.start();
		WebResourceResponse response = client.shouldInterceptRequest(view, request);
		javaScript.join();
		return response;
	}

	private static String body(WebResourceResponse response) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		response.getData().transferTo(out);
		return out.toString();
	}

	@Test
	public void interceptedRequestsAreAnsweredByJavaScript() throws Exception {
		WebResourceResponse response = intercept(JavaOnlyMap.of("mimeType", "text/plain", "encoding", "utf-8", "data", "hi"), 0);
		ReadableMap event = js.<ReadableMap>events("interceptRequest").get(0);
		assertEquals("GET", event.getString("method"));
		assertEquals("https://app.test/data.json", event.getString("url"));
		assertTrue(event.getBoolean("isForMainFrame"));
		assertFalse(event.getBoolean("isRedirect"));
		assertEquals("*/*", event.getMap("headers").getString("Accept"));
		assertEquals("text/plain", response.getMimeType());
		assertEquals("hi", body(response));
	}

	@Test
	public void interceptAnswersChooseTheResponse() throws Exception {
		assertNull(intercept(JavaOnlyMap.of("statusCode", -1), 0));

		WebResourceResponse full = intercept(JavaOnlyMap.of("statusCode", 201, "statusText", "Created",
				"mimeType", "application/json", "encoding", "utf-8", "data", "{}",
				"headers", JavaOnlyMap.of("X-Test", "yes")), 0);
		assertEquals(201, full.getStatusCode());
		assertEquals("Created", full.getReasonPhrase());
		assertEquals("yes", full.getResponseHeaders().get("X-Test"));
		assertEquals("{}", body(full));

		WebResourceResponse noHeaders = intercept(JavaOnlyMap.of("statusCode", 200, "statusText", "OK",
				"mimeType", "text/plain", "encoding", "utf-8", "data", "ok"), 0);
		assertNull(noHeaders.getResponseHeaders());

		assertNull("no answer in time loads it unchanged", intercept(JavaOnlyMap.of("data", "late"), 3000));
	}

	@Test
	public void blockedKeysDoNotReachThePage() {
		JKeyEventModule keys = js.module(JKeyEventModule.class);
		keys.setBlockDpadKeys(true, mock(Promise.class));
		assertTrue(client.shouldOverrideKeyEvent(view, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
		assertFalse(client.shouldOverrideKeyEvent(view, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
		keys.setBlockDpadKeys(false, mock(Promise.class));
		assertFalse(client.shouldOverrideKeyEvent(view, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
	}
}
