/*
 * Lets JavaScript switch the shared networking client between the system resolver and a
 * DNS-over-HTTPS resolver. setDNSServer stores the resolver in JProxyModule's static sDns, raises
 * its evict flag and calls applySharedClientBuilder, so proxy and DNS settings are installed
 * together in one client customizer.
 */
package com.velnoren;

import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Arrays;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.dnsoverhttps.DnsOverHttps;

/**
 * DNS模块，为应用提供DNS解析能力
 */
public class JDNSModule extends ReactContextBaseJavaModule {
	static final String TAG = "JDNSModule";

	private final ReactApplicationContext reactContext;
	/**
	 * The DoH resolver uses this client to reach its own server; it is built once per module and
	 * prefers HTTP/2 before HTTP/1.1.
	 */
	private final OkHttpClient bootstrapClient;

	/**
	 * 构造函数，初始化DNS模块
	 * @param reactContext React应用上下文
	 */
	public JDNSModule(ReactApplicationContext reactContext) {
		super(reactContext);
		this.reactContext = reactContext;

		// 初始化用于DNS引导的OkHttpClient
		this.bootstrapClient = new OkHttpClient.Builder()
			.protocols(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1))
			.build();
	}

	/**
	 * 设置DNS服务器
	 * @param value DNS服务器地址，null表示使用系统DNS服务器
	 * @param promise 异常需要reject给JS端
	 */
	@ReactMethod
	public void setDNSServer(String value, Promise promise) {
		try {
			if (value == null) {
				Log.i(TAG, "Resetting DNS server");
				// 重置DNS服务器为null表示使用系统DNS服务器
				JProxyModule.sDns = null;
			} else {
				Log.i(TAG, "Setting DNS server to " + value);
				// 创建DNS over HTTPS
				HttpUrl url = HttpUrl.get(value);
				// An unparsable value makes HttpUrl.get throw before sDns changes, so the catch
				// below rejects the promise and the old resolver stays in place.
				JProxyModule.sDns = new DnsOverHttps.Builder().client(bootstrapClient)
						.url(url)
						// 启用IPv6支持
						.includeIPv6(true)
						// 不使用私有地址解析
						.resolvePrivateAddresses(false)
						// 使用公共地址解析
						.resolvePublicAddresses(true)
						.build();
			}

			// Set before applying, so applySharedClientBuilder snapshots it and drops pooled
			// connections that were opened with the old resolver.
			JProxyModule.sEvictOnce = true;
			JProxyModule.applySharedClientBuilder();

			promise.resolve(null);
		} catch (Throwable e) {
			Log.e(TAG, "Error setting DNS server: " + e, e);
			promise.reject(e);
		}
	}

	/**
	 * 获取模块名称
	 * @return 模块名称"JDNS"
	 */
	@NonNull
	@Override
	public String getName() {
		return "JDNS";
	}

}
