/*
 * Lets JavaScript turn on a filter that reports D-pad direction keys as blocked. setBlockDpadKeys
 * sets an instance flag, and the static getInstance exposes the most recently constructed module
 * so its shouldBlockKey can be asked about each key code.
 */
package com.velnoren;

import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * 按键事件模块，用于拦截方向键事件
 */
public class JKeyEventModule extends ReactContextBaseJavaModule {
	/**
	 * Overwritten by each construction and null until the first module is built.
	 */
	private static JKeyEventModule sInstance;

	private final ReactContext reactContext;
	private boolean blockDpadKeys = false;

	/**
	 * 获取模块单例实例
	 * @return JKeyEventModule实例
	 */
	@Nullable
	public static JKeyEventModule getInstance() {
		return sInstance;
	}

	/**
	 * 构造函数
	 * @param reactContext React应用上下文
	 */
	JKeyEventModule(ReactContext reactContext) {
		super();
		sInstance = this;
		this.reactContext = reactContext;
	}

	/**
	 * 判断按键事件是否应被拦截
	 * @param keyCode 按键代码
	 * @return true表示应拦截该按键事件，false表示不拦截
	 */
	public boolean shouldBlockKey(int keyCode) {
		// 如果没有开启拦截方向键，则不拦截任何按键
		if (!blockDpadKeys) {
			// While blocking is off, every key passes, directional or not.
			return false;
		}

		// 判断是否为方向键
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:      // 上方向键
		case KeyEvent.KEYCODE_DPAD_DOWN:    // 下方向键
		case KeyEvent.KEYCODE_DPAD_LEFT:    // 左方向键
		case KeyEvent.KEYCODE_DPAD_RIGHT:   // 右方向键
		// The four diagonal codes count as directional too, so eight codes are blocked in all.
		case KeyEvent.KEYCODE_DPAD_UP_LEFT: // 斜向方向键
		case KeyEvent.KEYCODE_DPAD_DOWN_LEFT: // 斜向方向键
		case KeyEvent.KEYCODE_DPAD_UP_RIGHT: // 斜向方向键
		case KeyEvent.KEYCODE_DPAD_DOWN_RIGHT: // 斜向方向键
			return true;
		default:
			return false;
		}
	}
	@ReactMethod
	public void setBlockDpadKeys(boolean block, Promise promise) {
		// The promise resolves at once, and the new flag applies from the next shouldBlockKey
		// call.
		blockDpadKeys = block;
		promise.resolve(null);
	}

	@NonNull
	@Override
	public String getName() {
		return "JKeyEvent";
	}
}
