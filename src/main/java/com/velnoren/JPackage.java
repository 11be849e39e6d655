/*
 * Registers this package's native parts with React Native: two view managers and seven native
 * modules, and each module receives the application context. JDNSModule and JProxyModule share
 * state through JProxyModule's static fields rather than through the instances created here.
 */
package com.velnoren;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.jalvator.MpvViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * React Native包配置，提供自定义视图管理器和原生模块
 */
public class JPackage implements ReactPackage {

	/**
	 * 创建视图管理器列表
	 * @param reactContext React应用上下文
	 * @return 包含自定义WebView管理器的列表
	 */
	@NonNull
	@Override
	public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
		// Arrays.asList gives a fixed-size list, and both managers are new on each call.
		return Arrays.asList(
				new JWebViewManager(),             // 自定义WebView管理器
				new MpvViewManager()
		);
	}

	/**
	 * 创建原生模块列表
	 * @param reactContext React应用上下文
	 * @return 包含各种自定义原生模块的列表
	 */
	@NonNull
	@Override
	public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
		List<NativeModule> modules = new ArrayList<>();
		modules.add(new ShadowModule(reactContext));       // 阴影模块
		modules.add(new JProxyModule(reactContext));       // 代理模块
		modules.add(new JDNSModule(reactContext));         // DNS模块
		modules.add(new AppSignatureModule(reactContext)); // 应用签名模块
		modules.add(new JWebViewModule(reactContext));     // WebView模块
		// Constructing it overwrites JKeyEventModule's static instance, so getInstance returns the
		// module from the latest call.
		modules.add(new JKeyEventModule(reactContext));    // 按键事件模块
		modules.add(new JGoogleCastModule(reactContext));  // Google Cast模块
		return modules;
	}
}
