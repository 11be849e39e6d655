package com.velnoren;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Google Cast 模块，报告是否支持投屏
 */
public class JGoogleCastModule extends ReactContextBaseJavaModule {
	/**
	 * Static so the native side can set it before the module exists; defaults to true until
	 * setIsSupported is called.
	 */
	private static boolean sIsSupported = true;
	
	/**
	 * 设置是否支持Google Cast功能
	 * @param isSupported 是否支持
	 */
	public static void setIsSupported(boolean isSupported) {
		sIsSupported = isSupported;
	}
	
	/**
	 * 构造函数
	 * @param reactContext React应用上下文
	 */
	public JGoogleCastModule(ReactApplicationContext reactContext) {
		super(reactContext);
	}
	
	/**
	 * 获取模块名称
	 * @return 模块名称"JGoogleCast"
	 */
	@NonNull
	@Override
	public String getName() {
		return "JGoogleCast";
	}
	
	/**
	 * 同步方法，检查是否支持Google Cast功能
	 * @return true表示支持，false表示不支持
	 */
	@ReactMethod(isBlockingSynchronousMethod = true)
	public boolean isSupported() {
		// Synchronous bridge call; JS receives the flag directly instead of a promise.
		return sIsSupported;
	}
}
