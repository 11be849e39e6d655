/*
 * Native module side of the request-interception handshake. InterceptRequestLock gives each
 * intercepted request an id and a holder. JS answers by calling onInterceptRequestCallback with
 * that id, which stores the answer and wakes the WebView thread waiting on the holder.
 */
package com.velnoren;

import android.util.Pair;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

public class JWebViewModule extends ReactContextBaseJavaModule {
	protected static final String TAG = "JWebViewModule";
	/**
	 * Static, so the manager's client and this module share one table.
	 */
	protected static final InterceptRequestLock interceptRequestLock = new InterceptRequestLock();

	private final ReactApplicationContext mReactContext;

	public JWebViewModule(ReactApplicationContext reactContext) {
		mReactContext = reactContext;
	}

	@Override
	public String getName() {
		return JWebViewManager.REACT_CLASS;
	}

	/**
	 * Runs as a blocking synchronous call from JS; an id that is unknown or already removed, for
	 * example after a timeout, is silently ignored.
	 */
	@ReactMethod(isBlockingSynchronousMethod = true)
	public void onInterceptRequestCallback(ReadableMap response, int lockIdentifier) {
		AtomicReference<ReadableMap> lock = interceptRequestLock.getLock(lockIdentifier);
		if(lock != null) {
			synchronized(lock) {
				lock.set(response);
				// notify wakes one waiter, and the only thread waiting on a holder is the
				// intercepting thread.
				lock.notify();
			}
		}
	}

	protected static class InterceptRequestLock {
		/**
		 * Ids start at 1 and go up by one per lock; after Integer.MAX_VALUE locks the increment
		 * wraps to negative ids.
		 */
		private int nextLockIdentifier = 1;
		private final HashMap<Integer, AtomicReference<ReadableMap>> interceptRequestLocks = new HashMap<>();

		/**
		 * Every method is synchronized on the table, so allocation and lookups from WebView
		 * threads and the JS thread do not interleave.
		 */
		public synchronized Pair<Integer, AtomicReference<ReadableMap>> getNewLock() {
			int lockIdentifier = nextLockIdentifier++;
			AtomicReference<ReadableMap> lock = new AtomicReference<>(null);
			interceptRequestLocks.put(lockIdentifier, lock);
			return new Pair<>(lockIdentifier, lock);
		}

		public synchronized AtomicReference<ReadableMap> getLock(Integer id) {
			return interceptRequestLocks.get(id);
		}

		public synchronized void removeLock(Integer id) {
			interceptRequestLocks.remove(id);
		}
	}
}
