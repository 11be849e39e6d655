package com.velnoren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.BroadcastReceiver;
import android.content.pm.Signature;
import android.util.ArrayMap;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.modules.network.NetworkingModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.dnsoverhttps.DnsOverHttps;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class NetworkModulesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ReactTestSupport js = new ReactTestSupport(app);
	private final MockWebServer server = new MockWebServer();

	@After
	public void tearDown() throws Exception {
		server.shutdown();
		set(js.module(JProxyModule.class)::setNetworkingProxy, null);
		set(js.module(JDNSModule.class)::setDNSServer, null);
	}

	private interface Setter {
		void set(String value, Promise promise) throws Exception;
	}

	/** Calls the setter as JavaScript does and waits for its promise. */
	private static void set(Setter setter, String value) throws Exception {
		Promise promise = mock(Promise.class);
		setter.set(value, promise);
		verify(promise, timeout(5000)).resolve(null);
	}

	/** The OkHttp client that React Native's NetworkingModule builds for its next request. */
	private OkHttpClient networkingClient() throws Exception {
		Field custom = NetworkingModule.class.getDeclaredField("customClientBuilder");
		custom.setAccessible(true);
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		((NetworkingModule.CustomClientBuilder) custom.get(null)).apply(builder);
		return builder.build();
	}

	private RecordedRequest fetch(String url) throws Exception {
		new NetworkingModule(js.context).sendRequest("GET", url, 1, new JavaOnlyArray(), new JavaOnlyMap(),
				"text", false, 5000, false);
		return server.takeRequest(10, TimeUnit.SECONDS);
	}

	@Test
	public void networkingProxyCarriesReactNativeRequests() throws Exception {
		JProxyModule proxy = js.module(JProxyModule.class);
		server.enqueue(new MockResponse().setBody("proxied"));
		set(proxy::setNetworkingProxy, "http://" + server.getHostName() + ":" + server.getPort());
		assertEquals("GET http://app.test/page HTTP/1.1", fetch("http://app.test/page").getRequestLine());

		server.enqueue(new MockResponse().setBody("direct"));
		set(proxy::setNetworkingProxy, null);
		assertEquals("GET /direct HTTP/1.1", fetch(server.url("/direct").toString()).getRequestLine());
		assertTrue(ReactTestSupport.await(() -> js.events("didReceiveNetworkResponse").size() == 2));
	}

	@Test
	public void proxyAndDnsUrlsChooseTheClientsSettings() throws Exception {
		JProxyModule proxy = js.module(JProxyModule.class);
		set(proxy::setNetworkingProxy, "socks5://127.0.0.1:1080");
		assertEquals(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1080)), networkingClient().proxy());
		Promise bad = mock(Promise.class);
		proxy.setNetworkingProxy("http://[bad", bad);
		verify(bad).reject(any(Throwable.class));
		proxy.setNetworkingProxy("http://h", bad = mock(Promise.class));
		verify(bad).reject(any(Throwable.class));

		JDNSModule dns = js.module(JDNSModule.class);
		set(dns::setDNSServer, "https://dns.test/dns-query");
		assertEquals("https://dns.test/dns-query", ((DnsOverHttps) networkingClient().dns()).url().toString());
		set(dns::setDNSServer, null);
		assertSame(Dns.SYSTEM, networkingClient().dns());
		bad = mock(Promise.class);
		dns.setDNSServer("not a url", bad);
		verify(bad).reject(any(Throwable.class));
	}

	/** Stands in for the web view's listener: its class name is what JProxy looks for. */
	public static class ProxyChangeListener extends BroadcastReceiver {
		Intent received;

		@Override
		public void onReceive(Context context, Intent intent) {
			received = intent;
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void webviewProxyGoesToSystemPropertiesAndListeners() throws Exception {
		JProxyModule proxy = js.module(JProxyModule.class);
		assertTrue(proxy.isSupportedSync());
		Field loadedApkField = Application.class.getDeclaredField("mLoadedApk");
		loadedApkField.setAccessible(true);
		Object loadedApk = loadedApkField.get(app);
		Field receiversField = loadedApk.getClass().getDeclaredField("mReceivers");
		receiversField.setAccessible(true);
		ProxyChangeListener listener = new ProxyChangeListener();
		ArrayMap<Object, Object> registered = new ArrayMap<>();
		registered.put(listener, null);
		((ArrayMap<Object, Object>) receiversField.get(loadedApk)).put(app, registered);

		set(proxy::setWebviewProxy, "http://127.0.0.1:8118");
		assertEquals("127.0.0.1", System.getProperty("https.proxyHost"));
		assertEquals("8118", System.getProperty("http.proxyPort"));
		assertEquals("android.intent.action.PROXY_CHANGE", listener.received.getAction());

		set(proxy::setWebviewProxy, null);
		assertEquals("", System.getProperty("http.proxyHost"));
		assertEquals("", System.getProperty("https.proxyPort"));
	}

	@Test
	public void updateEnvIsSeenByGetenv() throws Exception {
		JProxyModule.updateEnv("VELNOREN_TEST_ENV", "on");
		assertEquals("on", System.getenv("VELNOREN_TEST_ENV"));
	}

	@Test
	public void appSignatureHashesEachCertificate() throws Exception {
		byte[] first = {1, 2, 3}, second = {(byte) 0xAB, 0x7F};
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[]{new Signature(first), new Signature(second)};
		Promise promise = mock(Promise.class);
		js.module(AppSignatureModule.class).getAppSignature(promise);
		HexFormat hex = HexFormat.of();
		verify(promise).resolve("," + hex.formatHex(MessageDigest.getInstance("SHA-256").digest(first))
				+ "," + hex.formatHex(MessageDigest.getInstance("SHA-256").digest(second)));
	}
}
