/*
 * Tests ShadowModule by running the host's real ss-local binary in place of the app's
 * libsslocal.so. JavaScript is replaced by ReactTestSupport's recording context, so results are
 * read from onShadowLog and onShadowStopped events. Those checks poll for up to ten seconds,
 * because the client runs as a separate process. Each start carries an id, which comes back in the
 * resolved promise and in every event. A client killed by stop, stopAll or invalidate is expected
 * to report exit code 137, and a client that fails on its own reports its own code.
 */
package com.velnoren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import android.app.Application;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Runs Debian's ss-local (shadowsocks-libev) as the app's libsslocal.so. */
@RunWith(RobolectricTestRunner.class)
public class ShadowModuleTest {
	/**
	 * TemporaryFolder makes a fresh folder for each test and deletes it afterwards; it holds the
	 * lib folder and every config file.
	 */
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private final ReactTestSupport js = new ReactTestSupport(app);
	/**
	 * JUnit creates a new instance for each test, so every test gets its own recorded calls and
	 * its own module from JPackage.
	 */
	private final ShadowModule shadow = js.module(ShadowModule.class);

	@Before
	public void setUp() throws Exception {
		File libs = folder.newFolder("lib");
		// The link targets /usr/bin/ss-local, so these tests need shadowsocks-libev installed on
		// the host at that path.
		Files.createSymbolicLink(new File(libs, "libsslocal.so").toPath(), Paths.get("/usr/bin/ss-local"));
		// The test points the native library directory at the folder, so that is where the module
		// should find libsslocal.so.
		app.getApplicationInfo().nativeLibraryDir = libs.getPath();
	}

	/** A client config that listens on 127.0.0.1 and a free port. */
	private String config() throws Exception {
		int port;
		// Port 0 lets the system choose a free port. The socket is closed again so that ss-local
		// can bind the same port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		File config = folder.newFile();
		Files.writeString(config.toPath(), "{\"server\":\"127.0.0.1\",\"server_port\":8388,\"local_address\":\"127.0.0.1\","
				+ "\"local_port\":" + port + ",\"password\":\"secret\",\"method\":\"aes-256-gcm\"}");
		return config.getPath();
	}

	private Promise start(int id, String config, String acl) {
		Promise promise = mock(Promise.class);
		// The "proxy" tag comes back in each log event's tag field.
		shadow.start("proxy", id, config, acl, promise);
		return promise;
	}

	private boolean logged(int id, String text) throws InterruptedException {
		// The event list is rebuilt on each poll, because calls keep arriving from the client's
		// output threads.
		return ReactTestSupport.await(() -> js.<ReadableMap>events("onShadowLog").stream()
				.anyMatch(e -> e.getInt("id") == id && e.getString("log").contains(text)));
	}

	private boolean stopped(int id, int exitCode) throws InterruptedException {
		return ReactTestSupport.await(() -> js.<ReadableMap>events("onShadowStopped").stream()
				.anyMatch(e -> e.getInt("id") == id && e.getInt("exitCode") == exitCode));
	}

	@Test
	public void startRunsTheClientAndStopEndsIt() throws Exception {
		verify(start(1, config(), null)).resolve(1);
		assertTrue(logged(1, "listening at 127.0.0.1"));
		ReadableMap log = js.<ReadableMap>events("onShadowLog").get(0);
		assertEquals("proxy", log.getString("tag"));
		assertTrue(log.getString("output").matches("stdout|stderr"));
		// This starts id 1 again while it is still running. With the stop below, the test expects
		// two onShadowStopped events in all.
		start(1, config(), null);

		Promise stop = mock(Promise.class);
		shadow.stop(1, stop);
		verify(stop).resolve(null);
		assertTrue("killed", stopped(1, 137));
		assertTrue(ReactTestSupport.await(() -> js.events("onShadowStopped").size() == 2));
		assertEquals(1, shadow.getSsVersion().intValue());
	}

	@Test
	public void brokenConfigReportsTheClientsErrorAndExitCode() throws Exception {
		File broken = folder.newFile();
		Files.writeString(broken.toPath(), "{broken");
		verify(start(2, broken.getPath(), null)).resolve(2);
		assertTrue(logged(2, "ERROR"));
		// 255 is the status the test expects from ss-local when it exits on an unreadable config.
		assertTrue(stopped(2, 255));
	}

	@Test
	public void aclFileIsPassedOnlyWhenItExists() throws Exception {
		start(3, config(), new File(folder.getRoot(), "missing.acl").getPath());
		assertTrue(logged(3, "listening at"));
		// No log line mentions acl, which the test takes to mean the missing file was not passed
		// on.
		assertFalse(js.<ReadableMap>events("onShadowLog").stream().anyMatch(e -> e.getString("log").contains("acl")));

		start(4, config(), folder.newFile("proxy.acl").getPath());
		// Even an empty ACL file makes ss-local log "initializing acl".
		assertTrue(logged(4, "initializing acl"));
		// The overload without a promise ends both clients, so none outlive the test.
		shadow.stopAll();
	}

	@Test
	public void stopAllAndInvalidateEndEveryInstance() throws Exception {
		start(5, config(), null);
		start(6, config(), null);
		assertTrue(logged(5, "listening") && logged(6, "listening"));
		Promise promise = mock(Promise.class);
		shadow.stopAll(promise);
		verify(promise).resolve(null);
		assertTrue(stopped(5, 137) && stopped(6, 137));

		start(7, config(), null);
		assertTrue(logged(7, "listening"));
		shadow.invalidate();
		assertTrue(stopped(7, 137));
	}
}
