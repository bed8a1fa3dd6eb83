/*
 * Starts the game screen under given Robolectric qualifiers and checks what DeviceInfo reports:
 * OS, model, type, resolution, DPI, and memory and CPU compared with the host's /proc files. It
 * then fires the renderer's onSurfaceCreated by hand with a proxy GL to check the graphics
 * strings, and also covers device type by screen size and the packaged awards config.
 */
package com.norrivik.engine;

import static org.junit.Assert.*;

import android.opengl.GLSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest
{
	ActivityController<EngineActivity> game;

	@Before
	public void setUp()
	{
		// Every test starts from a config with no entries, so the awards test shows that
		// EngineActivity.onCreate replaces it with the packaged one.
		AwardsHelper.getHelper().loadConfig(new ByteArrayInputStream("<a><achievements/><leaderboards/></a>".getBytes()));
	}

	@After
	public void tearDown()
	{
		if (game != null)
			game.pause().stop().destroy();
		game = null;
	}

	DeviceInfoInterface start(String qualifiers)
	{
		// Qualifiers must be set before the activity is built; the controller is kept so tearDown
		// can destroy it.
		RuntimeEnvironment.setQualifiers(qualifiers);
		game = Robolectric.buildActivity(EngineActivity.class).setup();
		return EngineActivity.getDeviceInfo();
	}

	@Test
	public void gameScreenGathersTheDeviceInfoTheEngineReads() throws Exception
	{
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("X1");
		DeviceInfoInterface info = start("w360dp-h640dp-xhdpi");
		assertEquals("Android " + android.os.Build.VERSION.RELEASE, info.getOSVersion());
		assertEquals("Acme X1", info.getDeviceModel());
		assertEquals("phone", info.getDeviceType());
		// 360 x 640 dp at xhdpi (2x) gives 720 x 1280 pixels, reported as 1280 x 720, and xhdpi is
		// 320 dpi.
		assertEquals("1280 x 720", info.getResolution());
		assertEquals(320, info.getDPI());
		long memKb = Files.readAllLines(Paths.get("/proc/meminfo")).stream().filter(l -> l.startsWith("MemTotal:"))
				.mapToLong(l -> Long.parseLong(l.replaceAll("\\D", ""))).findFirst().getAsLong();
		// MemTotal is in kB, so dividing by 1024 gives the expected megabytes.
		assertEquals(memKb / 1024, info.getSystemMemorySize());
		assertEquals(Files.readAllLines(Paths.get("/proc/cpuinfo")).stream().filter(l -> l.startsWith("Hardware"))
				.map(l -> l.substring(l.indexOf(':') + 1).trim()).reduce((a, b) -> b).orElse(""), info.getProcessorType());
		// This is only a lower bound: the host's core count, but no more than 10.
		assertTrue(info.getProcessorCount() >= Math.min(10, Runtime.getRuntime().availableProcessors()));

		// The renderer field is private in GLSurfaceView, so reflection fetches it to fire
		// onSurfaceCreated without a real GL thread.
		Field f = GLSurfaceView.class.getDeclaredField("mRenderer");
		f.setAccessible(true);
		// The proxy answers glGetString(n) with "gl" plus n, so each expected string shows which
		// constant was asked for; vendor and renderer are joined by a space.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
				(p, m, a) -> "glGetString".equals(m.getName()) ? "gl" + a[0] : null);
		((GLSurfaceView.Renderer) f.get(game.get().getGLSurfaceView())).onSurfaceCreated(gl, null);
		assertEquals("gl" + GL10.GL_VENDOR + " gl" + GL10.GL_RENDERER, info.getGraphicsDeviceName());
		assertEquals("gl" + GL10.GL_VERSION, info.getGraphicsDeviceVersion());
	}

	@Test
	public void deviceTypeFollowsTheScreenDiagonal()
	{
		String[][] cases = {{"w150dp-h250dp-mdpi", "watch"}, {"w640dp-h880dp-mdpi", "phablet"},
				{"w800dp-h1280dp-mdpi", "tablet"}, {"w1080dp-h1920dp-mdpi", "TV"}};
		for (String[] c : cases)
		{
			assertEquals(c[0], c[1], start(c[0]).getDeviceType());
			tearDown();
		}
	}

	@Test
	public void awardsConfigLoadedAtStartMapsKeysToStoreIds()
	{
		start("");
		AwardsHelper awards = AwardsHelper.getHelper();
		assertEquals("ach_first_win_id", awards.getAchievementId("first_win"));
		assertEquals("lb_total_score_id", awards.getLeaderboardId("total_score"));
		assertNull(awards.getAchievementId("total_score"));
		assertNull(awards.getLeaderboardId("nope"));
	}
}
