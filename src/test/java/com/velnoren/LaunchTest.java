package com.velnoren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactRootView;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.common.UIManagerType;
import com.reactnativecommunity.webview.RNCWebViewPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void startsMainActivityWithTheReactHost() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ReactRootView root = (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("MainActivity shows " + root.getClass().getSimpleName() + " for \"" + root.getJSModuleName() + "\"");
		assertEquals("VelnoRen", root.getJSModuleName());
		assertEquals(UIManagerType.DEFAULT, root.getUIManagerType());

		ReactNativeHost host = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost();
		List<Class<?>> packages = host.getReactInstanceManager().getPackages().stream().map(Object::getClass).collect(Collectors.toList());
		assertTrue(packages.containsAll(Arrays.asList(MainReactPackage.class, RNCWebViewPackage.class, JsBundleUpdatePackage.class, JPackage.class)));

		assertNull(ReactTestSupport.bundleFile(host));
	}
}
