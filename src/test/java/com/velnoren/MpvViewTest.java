package com.velnoren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.jalvator.MpvViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import is.xyz.mpv.MPVLib;

@RunWith(RobolectricTestRunner.class)
public class MpvViewTest {
	private final ReactTestSupport js = new ReactTestSupport(RuntimeEnvironment.getApplication());
	@SuppressWarnings("unchecked")
	private final ViewManager<View, ?> manager = (ViewManager<View, ?>) new JPackage().createViewManagers(js.context)
			.stream().filter(m -> m.getName().equals(MpvViewManager.REACT_CLASS)).findFirst().get();
	private final View view = manager.createView(7, new ThemedReactContext(js.context, js.context), null, null, null);

	private void props(Object... keysAndValues) {
		manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of(keysAndValues)));
	}

	/** The player's events on the view's id, as "type" or "type=value". */
	private List<String> playerEvents() {
		return js.calls.stream().filter(c -> c[2].equals("onEvent") && c[1].equals(7)).map(c -> (ReadableMap) c[3])
				.map(e -> e.getString("type") + (e.hasKey("value") ? "=" + e.getBoolean("value") : ""))
				.collect(Collectors.toList());
	}

	private static <T> T last(List<T> list) {
		return list.get(list.size() - 1);
	}

	@Test
	public void sourceLoadsPausedAndPropsReachThePlayer() {
		props("source", JavaOnlyMap.of("uri", "https://media.test/movie.mkv"), "play", false);
		assertTrue(playerEvents().contains("fileLoaded"));
		assertEquals("pause=true", last(playerEvents().stream().filter(e -> e.startsWith("pause")).collect(Collectors.toList())));
		assertTrue(js.<ReadableMap>events("onMessage").stream()
				.anyMatch(m -> m.getString("text").contains("loadfile https://media.test/movie.mkv")));

		props("play", true);
		assertEquals("pause=false", last(playerEvents()));
		props("seek", 30);
		ReadableMap progress = last(js.<ReadableMap>events("onProgress"));
		assertEquals(30.0, progress.getDouble("position"), 0);
		MPVLib.observeProperty("mute", MPVLib.mpvFormat.MPV_FORMAT_FLAG);
		props("mute", true);
		assertEquals("mute=true", last(playerEvents()));
		props("stop", true);
		assertEquals("endFile", last(playerEvents()));
		props("play", false);
		props("stop", false);
		assertEquals("pause=true", last(playerEvents()));
	}

	@Test
	public void destroyEndsThePlayerAndANewSourceCreatesIt() {
		props("source", JavaOnlyMap.of("uri", "https://media.test/a.mkv"));
		props("destroyMPV", true);
		int before = js.calls.size();
		props("seek", 10, "play", false);
		assertEquals("a destroyed player sends nothing", before, js.calls.size());

		int events = playerEvents().size();
		props("source", JavaOnlyMap.of("uri", "https://media.test/b.mkv"));
		assertEquals(Arrays.asList("pause=true", "fileLoaded"), playerEvents().subList(events, playerEvents().size()));
	}
}
