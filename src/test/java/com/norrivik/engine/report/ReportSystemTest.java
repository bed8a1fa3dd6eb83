/*
 * Tests the report system that passes each analytics event on to a list of delegates. One test
 * runs a real engine activity and collects the log tags that carry one formatted event. Another
 * builds a ReportSystem by hand with recording delegates and checks the registry rules, how
 * predefined parameters merge, and that a throwing delegate is logged and skipped. The last feeds
 * the constructor a class list through a wrapped Context. Every Rec writes into the shared calls
 * list, so its order is the order in which delegates were invoked.
 */
package com.norrivik.engine.report;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.provider.Settings;

import com.norrivik.engine.EngineActivity;
import com.norrivik.engine.EngineGlobals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ReportSystemTest
{
	/**
	 * Each entry is the delegate name, the event name and the parameters sorted by key, so
	 * expected strings don't depend on map order.
	 */
	private final List<String> calls = new ArrayList<>();

	/**
	 * Every entry point ends in logEventWithParameters, with timed and end events prefixed by t
	 * and e, so one list shows kind, order and parameters. The delegate named bad throws before
	 * recording anything.
	 */
	class Rec extends LogReportDelegate
	{
		final String name;
		Rec(String name) { this.name = name; }
		@Override public String delegateName() { return name; }
		/**
		 * logEvent carries no parameters, so this path always records {}.
		 */
		@Override public void logEvent(String e, int t) { logEventWithParameters(e, t, new TreeMap<>()); }
		@Override public void logEventWithParameters(String e, int t, Map<String, String> p)
		{
			if (name.equals("bad")) throw new IllegalStateException("boom");
			// Copying into a TreeMap sorts the keys, giving for example w{k=mine, p=1}.
			calls.add(name + " " + e + new TreeMap<>(p));
		}
		@Override public void logTimedEventWithParameters(String e, int t, Map<String, String> p) { logEventWithParameters("t" + e, t, p); }
		@Override public void endTimedEventWithParameters(String e, int t, Map<String, String> p) { logEventWithParameters("e" + e, t, p); }
	}

	/**
	 * Returns the messages logged under one tag, in logging order.
	 */
	static List<String> logs(String tag)
	{
		List<String> msgs = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			msgs.add(item.msg);
		return msgs;
	}

	@Test
	public void engineCallReachesEveryDelegateInOrder()
	{
		// The android id is set before the activity is set up, so it is in place while the engine
		// starts.
		Settings.Secure.putString(EngineGlobals.ApplicationInstance.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		ActivityController<EngineActivity> game = Robolectric.buildActivity(EngineActivity.class).setup();
		// Drops the startup logs so that only lines from this event are matched.
		ShadowLog.clear();
		// The argument fills %s, so delegates see level_7. The expected tag list fixes both which
		// delegates are registered and the order in which they are called.
		EngineGlobals.ApplicationInstance.mReportSystem.logFormatEvent("level_%s", 0, Arrays.asList("7"));
		List<String> tags = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.msg.contains("level_7"))
				tags.add(item.tag);
		assertEquals(Arrays.asList("[Statistics]", "Facebook", "Firebase", "Flurry", "Parse"), tags);
		game.pause().stop().destroy();
	}

	@Test
	public void throwingDelegatePredefinedParametersNamesAndRegistry()
	{
		// With an empty class list, the only delegates are the ones registered below.
		ReportSystem rs = new ReportSystem(new String[0]);
		Rec a = new Rec("a");
		assertTrue(rs.registerReportDelegate(a));
		rs.registerReportDelegate(new Rec("bad"));
		rs.registerReportDelegate(new Rec("b"));
		// A second delegate named a is refused, and the first stays registered, as getDelegate
		// shows.
		assertFalse(rs.registerReportDelegate(new Rec("a")));
		assertSame(a, rs.getDelegate("a"));
		// The expected w{k=mine, p=1} shows that the caller's k overrides the predefined k=pre and
		// that p=1 is added.
		rs.addPredefinedParameter("k", "pre");
		rs.addPredefinedParameter("p", "1");
		// bad throws on this call and the next one. a and b still get both events, and each
		// failure is logged as name::method(event): exception.
		rs.logEvent("e", 0);
		Map<String, String> mine = new HashMap<>();
		mine.put("k", "mine");
		rs.logEventWithParameters("w", 0, mine);
		// Only a and b remain for the timed and end events, which carry the same merged
		// parameters.
		rs.unregisterReportDelegate("bad");
		rs.logTimedEventWithParameters("w", 0, mine);
		rs.endTimedEventWithParameters("w", 0, mine);
		assertTrue(rs.unregisterReportDelegate("a"));
		assertFalse(rs.unregisterReportDelegate("a"));
		assertNull(rs.getDelegate("a"));
		// Only b is left, so the last entry is b f{}.
		rs.logEvent("f", 0);
		assertEquals(Arrays.asList("a e{}", "b e{}", "a w{k=mine, p=1}", "b w{k=mine, p=1}",
			"a tw{k=mine, p=1}", "b tw{k=mine, p=1}", "a ew{k=mine, p=1}", "b ew{k=mine, p=1}", "b f{}"), calls);
		assertTrue(logs("ReportSystem").containsAll(Arrays.asList("bad::logEvent(e): java.lang.IllegalStateException: boom",
			"bad::logEventWithParameters(w): java.lang.IllegalStateException: boom")));
	}

	@Test
	public void classThatDoesNotLoadIsReportedAndSkipped()
	{
		Context app = EngineGlobals.ApplicationInstance;
		Resources res = app.getResources();
		// getStringArray returns one missing class name followed by LogReportDelegate for any id.
		// The constructor must log the first and still load the second.
		Context context = new ContextWrapper(app) {
			@Override public Resources getResources()
			{
				return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					@Override public String[] getStringArray(int id) { return new String[] {"no.such.Delegate", LogReportDelegate.class.getName()}; }
				};
			}
		};
		ReportSystem rs = new ReportSystem(context);
		assertTrue(logs("Error").toString().contains("ClassNotFoundException: no.such.Delegate"));
		// This delegate can only come from the class list, so loading went on past the class that
		// failed.
		assertNotNull(rs.getDelegate("logrd"));
	}
}
