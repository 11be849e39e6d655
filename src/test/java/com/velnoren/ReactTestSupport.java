package com.velnoren;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.content.Context;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Its shadows are named in robolectric.properties. Stands in for the JavaScript side: a React context whose JavaScript modules record what the app
 * sends them. The JS engine and React Native's native maps can't load on this host.
 */
public final class ReactTestSupport {
	/** Arguments' maps without native code, on every thread . */
	@Implements(Arguments.class)
	public static class ShadowArguments {
		@Implementation
		public static WritableMap createMap() {
			return new JavaOnlyMap();
		}

		@Implementation
		public static WritableArray createArray() {
			return new JavaOnlyArray();
		}
	}

	/** React Native's native libraries can't load here: SoLoader's own test mode stands in. */
	@Implements(SoLoader.class)
	public static class ShadowSoLoader {
		@Implementation
		public static void init(Context context, boolean nativeExopackage) {
			SoLoader.setInTestMode();
		}
	}

	/** Each call to a JavaScript module: the method name, then its arguments. */
	public final List<Object[]> calls = new CopyOnWriteArrayList<>();
	public final ReactApplicationContext context;

	public ReactTestSupport(Context base) {
		context = new ReactApplicationContext(base);
		CatalystInstance catalystInstance = mock(CatalystInstance.class);
		// Errors on React's queues are rethrown so they fail the test instead of being lost.
		when(catalystInstance.getReactQueueConfiguration()).thenReturn(ReactQueueConfigurationImpl.create(
				ReactQueueConfigurationSpec.createDefault(), e -> { throw new RuntimeException(e); }));
		when(catalystInstance.getJSModule(any())).thenAnswer(invocation -> {
			Class<?> module = invocation.getArgument(0);
			// Every JavaScript module is a proxy that records the call and returns null, so only
			// void module methods fit.
			return Proxy.newProxyInstance(module.getClassLoader(), new Class<?>[]{module}, (proxy, method, args) -> {
				Object[] call = new Object[args.length + 1];
				call[0] = method.getName();
				System.arraycopy(args, 0, call, 1, args.length);
				calls.add(call);
				return null;
			});
		});
		// Without this, getJSModule would not reach the mock.
		context.initializeWithInstance(catalystInstance);
	}

	/** The module of this type, as JPackage creates it on this context. */
	public <T> T module(Class<T> type) {
		// Creates every module anew on each call, so two calls give two instances. Throws if
		// JPackage makes none of this type.
		return type.cast(new JPackage().createNativeModules(context).stream().filter(type::isInstance).findFirst().get());
	}

	/** The JS bundle that the host passes on at a launch (getJSBundleFile is protected). */
	public static String bundleFile(ReactNativeHost host) throws Exception {
		Method bundleFile = ReactNativeHost.class.getDeclaredMethod("getJSBundleFile");
		bundleFile.setAccessible(true);
		return (String) bundleFile.invoke(host);
	}

	/** The data of each event with this name, sent through RCTEventEmitter or RCTDeviceEventEmitter. */
	@SuppressWarnings("unchecked")
	public <T> List<T> events(String name) {
		List<T> events = new ArrayList<>();
		for (Object[] call : calls) {
			// receiveEvent(target, name, data) and emit(name, data) hold the name and data at
			// different positions.
			if (call[0].equals("receiveEvent") && call[2].equals(name)) events.add((T) call[3]);
			if (call[0].equals("emit") && call[1].equals(name)) events.add((T) call[2]);
		}
		return events;
	}

	/** Waits up to ten seconds for the condition, and answers whether it came true. */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		// 100 tries at 100 ms each gives ten seconds. The final check still counts a condition
		// that came true during the last sleep.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
		return condition.getAsBoolean();
	}
}
