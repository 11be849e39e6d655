/*
 * Routes app traffic through a proxy and resolver chosen from JavaScript. Requests made through
 * React Native's networking module take their proxy and DNS from the static sProxy and sDns.
 * setNetworkingProxy and JDNSModule write these fields and then call applySharedClientBuilder,
 * which installs a client customizer built from a snapshot of them. setWebviewProxy uses the
 * WebView proxy override when it is available; otherwise it sets JVM proxy properties and replays
 * a proxy-change broadcast through reflection.
 */
package com.velnoren;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.ArrayMap;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.network.NetworkingModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import okhttp3.Dns;

/**
 * 代理模块，用于管理应用和WebView的代理设置
 * 支持设置网络层代理和WebView特定代理
 */
public class JProxyModule extends ReactContextBaseJavaModule {
	static final String TAG = "JProxyModule";

	/**
	 * 应用代理设置到共享的OkHttpClient.Builder
	 */
	static void applySharedClientBuilder() {
		// Reads each volatile field once, so the customizer keeps one consistent set even if the
		// fields change later; the next call replaces it with fresh values.
		Proxy proxy = sProxy;
		Dns dns = sDns;
		boolean evictOnce = sEvictOnce;
		// Cleared at once, so only the call that follows a setter evicts connections.
		sEvictOnce = false;

		NetworkingModule.setCustomClientBuilder(builder -> {
			// 清除连接池
			if (evictOnce) {
				// Builds a throwaway client only to reach its connection pool and drop connections
				// that still use the old route.
				builder.build().connectionPool().evictAll();
			}
			// 设置代理
			if (proxy != null) {
				// A null proxy or resolver leaves the builder's own default in place.
				builder.proxy(proxy);
			}
			// 设置DNS
			if (dns != null) {
				builder.dns(dns);
			}
		});
	}

	static volatile Proxy sProxy;
	static volatile boolean sEvictOnce;
	static volatile Dns sDns;

	private final ReactApplicationContext reactContext;

	/**
	 * 构造函数，初始化代理模块
	 * @param reactContext React应用上下文
	 */
	public JProxyModule(ReactApplicationContext reactContext) {
		super(reactContext);
		this.reactContext = reactContext;
	}

	/**
	 * 检查代理功能是否支持
	 * @return 是否支持代理功能
	 */
	@ReactMethod(isBlockingSynchronousMethod = true)
	public boolean isSupportedSync() {
		// WebView通过androidx支持代理设置
		if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
			return true;
		}

		// Reached only when the override feature is missing, so an SDK below KitKat is the one
		// case reported as unsupported.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// KitKat之前版本不支持
			return false;
		}

		return true;
	}

	/**
	 * 设置网络模块的代理
	 * @param value 代理URL，null表示不使用代理
	 * @param promise 异常需要reject给JS端
	 */
	@ReactMethod
	public void setNetworkingProxy(@Nullable String value, Promise promise) {
		Log.w(TAG, "Set networking proxy: " + value);

		if (value != null) {
			// 解析代理URL
			URI uri;
			try {
				// A URI without scheme, host or port still parses; creating the proxy then throws,
				// and the URL is rejected.
				uri = new URI(value);

				// 创建代理
				sProxy = new Proxy(
						uri.getScheme().equals("socks5") ? Proxy.Type.SOCKS : Proxy.Type.HTTP,
						new InetSocketAddress(uri.getHost(), uri.getPort()));
			} catch (URISyntaxException | RuntimeException e) {
				// On failure, sProxy keeps its old value and nothing is applied.
				Log.e(TAG, "Error while parsing proxy URL " + value);
				promise.reject(e);
				return;
			}
		} else {
			// 不使用代理
			sProxy = null;
		}

		// Also set when the proxy is cleared, so connections made through the old proxy are
		// dropped.
		sEvictOnce = true;

		// 在原生模块队列线程中应用设置
		reactContext.runOnNativeModulesQueueThread(() -> {
			// The promise resolves only after the customizer is installed on the native modules
			// queue thread.
			applySharedClientBuilder();
			promise.resolve(null);
		});
	}

	/**
	 * 设置WebView代理
	 * @param value 代理URL，null表示不使用代理
	 * @param promise 异常需要reject给JS端
	 */
	@ReactMethod
	public void setWebviewProxy(@Nullable String value, Promise promise) {
		try {
			if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
				// 清除代理
				if (value == null) {
					reactContext.runOnUiQueueThread(() -> {
						// The first lambda acts as the Executor: the promise resolves when the
						// controller hands its completion task to it, and the empty Runnable is
						// the listener.
						ProxyController.getInstance().clearProxyOverride(c -> {
							promise.resolve(null);
						}, () -> {
						});
					});
					return;
				}

				// 构建代理配置
				ProxyConfig.Builder builder = new ProxyConfig.Builder();
				// "DIRECT" bypasses proxies; any other string is passed to addProxyRule as given,
				// and a rule it refuses throws into the catch below.
				if (value.equals("DIRECT")) {
					builder.addDirect();
				} else {
					builder.addProxyRule(value);
				}
				ProxyConfig proxyConfig = builder.build();

				reactContext.runOnUiQueueThread(() -> {
					ProxyController.getInstance().setProxyOverride(proxyConfig, c -> {
						promise.resolve(null);
					}, () -> {
					});
				});

				return;
			}

			// Without override support, KitKat and later releases use system properties and a
			// replayed broadcast; older releases end in the ProxyNotActivated rejection.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// 清除KitKat代理设置
				if (value == null) {
					resetKitKatWebViewProxy();
					promise.resolve(null);
					return;
				}

				// A URL with no explicit port gives getPort() == -1, so its scheme's default port
				// is used.
				URL url = new URL(value);
				// 设置KitKat代理
				setKitKatWebViewProxy(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
				promise.resolve(null);
				return;
			}

			promise.reject("ProxyNotActivated", "Proxy not supported on this android version");
		} catch (Throwable e) {
			// A malformed URL or a reflection failure in the fallback also ends here.
			Log.e(TAG, "Failed setting proxy: " + e.getMessage(), e);
			promise.reject(e);
		}
	}

	/**
	 * 重置KitKat版本的WebView代理设置
	 */
	private void resetKitKatWebViewProxy() throws Throwable {
		setKitKatWebViewProxy("", 0);
	}

	/**
	 * 设置KitKat版本的WebView代理
	 * 使用反射为Android KitKat设置WebView代理
	 * @param host 代理主机
	 * @param port 代理端口，0表示不使用代理
	 */
	private void setKitKatWebViewProxy(String host, Integer port) throws Throwable {
		// The properties are written before the broadcast replay so that listeners read the new
		// values; port 8080 becomes "8080", while port 0 becomes "".
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", port == 0 ? "" : port.toString());
		System.setProperty("https.proxyHost", host);
		System.setProperty("https.proxyPort", port == 0 ? "" : port.toString());

		// 获取应用.mLoadedApk字段
		Class<?> applicationClass = Class.forName("android.app.Application");
		Field mLoadedApkField = applicationClass.getDeclaredField("mLoadedApk");
		mLoadedApkField.setAccessible(true);
		
		// 获取加载的APK对象
		Object application = reactContext.getApplicationContext();
		Object loadedApk = mLoadedApkField.get(application);

		// 获取LoadedApk.mReceivers
		Class<?> loadedApkClass = Class.forName("android.app.LoadedApk");
		Field mReceiversField = loadedApkClass.getDeclaredField("mReceivers");
		mReceiversField.setAccessible(true);
		ArrayMap<?, ?> receivers = (ArrayMap<?, ?>) mReceiversField.get(loadedApk);
		
		// 获取代理设置发射器并调用它
		if (receivers != null) {
			for (Object receiverMap : receivers.values()) {
				for (Object rec : ((ArrayMap<?, ?>) receiverMap).keySet()) {
					Class<?> clazz = rec.getClass();
					// Receivers are matched by a substring of their class name, and each match
					// gets onReceive with a PROXY_CHANGE intent; a missing field or method throws
					// to the caller.
					if (clazz.getName().contains("ProxyChangeListener")) {
						Method onReceiveMethod = clazz.getDeclaredMethod("onReceive",
								Context.class, Intent.class);
						Intent intent = new Intent("android.intent.action.PROXY_CHANGE");

						// 发射代理广播
						onReceiveMethod.invoke(rec, reactContext.getApplicationContext(), intent);
					}
				}
			}
		}
	}

	/**
	 * 更新系统环境变量
	 * @param key 环境变量键
	 * @param value 环境变量值
	 */
	@ReactMethod
	public static void updateEnv(String key, String value) throws ReflectiveOperationException {
		// System.getenv returns a read-only view; its private field m holds the backing map, so
		// the put below changes what getenv reports afterwards.
		Map<String, String> env = System.getenv();
		Class<?> cl = env.getClass();
		Field field = cl.getDeclaredField("m");
		field.setAccessible(true);
		Map<String, String> writableEnv = (Map<String, String>) field.get(env);
		writableEnv.put(key, value);
	}

	/**
	 * 获取模块名称
	 * @return 模块名称"JProxy"
	 */
	@NonNull
	@Override
	public String getName() {
		return "JProxy";
	}
}
