package com.velnoren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.JSBundleLoaderDelegate;
import com.facebook.react.bridge.Promise;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class JsBundleUpdateTest {
	private Application app;
	private ReactTestSupport js;
	private JsBundleUpdateModule module;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		js = new ReactTestSupport(app);
		module = (JsBundleUpdateModule) new JsBundleUpdatePackage().createNativeModules(js.context).get(0);
	}

	/** What the host passes on as the JS bundle at a launch. */
	private String launch() throws Exception {
		return ReactTestSupport.bundleFile(((ReactApplication) app).getReactNativeHost());
	}

	private String bundle(String name) {
		return app.getApplicationInfo().dataDir + "/files/bundles/" + name + "/index.android.bundle";
	}

	private Promise call(String method, Object... args) throws Exception {
		Promise promise = mock(Promise.class);
		Object[] all = java.util.Arrays.copyOf(args, args.length + 1);
		all[args.length] = promise;
		for (Method m : JsBundleUpdateModule.class.getMethods()) {
			if (m.getName().equals(method)) m.invoke(module, all);
		}
		return promise;
	}

	@Test
	public void newBundleRunsUntilItFailsToBeMarkedWorking() throws Exception {
		assertNull(launch());
		verify(call("getCurrent")).resolve("default");
		assertEquals("4.3.10", module.getBinaryVersion());

		verify(call("setNewBundle", "b1")).resolve(null);
		assertEquals(bundle("b1"), launch());
		assertNull("second launch without markCurrentWorking falls back", launch());
		verify(call("getCurrentFailed")).resolve("b1");
		verify(call("getCurrent")).resolve("default");
		verify(call("markCurrentWorking")).resolve(null);
		assertNull("the old bundle that runs marks nothing", launch());

		call("setNewBundle", "b2");
		assertEquals(bundle("b2"), launch());
		call("markCurrentWorking");
		assertEquals(bundle("b2"), launch());
		assertEquals(bundle("b2"), launch());
		verify(call("getCurrentFailed")).resolve(null);
	}

	@Test
	public void newBinaryVersionResetsToTheDefaultBundle() throws Exception {
		app.getSharedPreferences("bundleSettings", 0).edit()
				.putString("binaryVersion", "4.3.9").putString("current", "b1").putInt("retry", -1).commit();
		assertNull(launch());
		verify(call("getCurrent")).resolve("default");
	}

	@Test
	public void sameBundleRejectsAndAFailedBundleIsNotKeptAsOld() throws Exception {
		call("setNewBundle", "b1");
		verify(call("setNewBundle", "b1")).reject(any(Throwable.class));
		launch();
		launch();
		call("setNewBundle", "b2");
		launch();
		assertNull("b2 falls back past the failed b1", launch());
	}

	@Test
	public void reloadAppRecreatesTheReactContextOrTheActivity() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		js.context.onHostResume(activity);
		call("setNewBundle", "b1");
		launch();
		Promise promise = call("reloadApp");
		shadowOf(Looper.getMainLooper()).idle();
		verify(promise).resolve(null);
		assertFalse(activity.isDestroyed());
		ReactInstanceManager manager = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
		Field loader = ReactInstanceManager.class.getDeclaredField("mBundleLoader");
		loader.setAccessible(true);
		JSBundleLoaderDelegate delegate = mock(JSBundleLoaderDelegate.class);
		((JSBundleLoader) loader.get(manager)).loadScript(delegate);
		verify(delegate).loadScriptFromFile(bundle("b1"), bundle("b1"), false);

		call("markCurrentWorking");
		call("setNewBundle", "default");
		promise = call("reloadApp");
		shadowOf(Looper.getMainLooper()).idle();
		verify(promise).resolve(null);
		assertTrue("the default bundle recreates the activity", activity.isDestroyed());
	}
}
