/*
 * Tests HelpshiftSystem, held by EngineApp, which installs the Helpshift Core with the app's
 * string resources and opens FAQ screens for the game. Each show call logs the user in and starts
 * FaqActivity from the game activity. shown() builds that activity from the started intent and
 * reads its rendered summary, so every field the request carried is checked. Support is reset
 * before each test so getLastRequest reflects only the current test.
 */
package com.norrivik.engine.helpshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.helpshift.Core;
import com.helpshift.support.FaqActivity;
import com.helpshift.support.Support;
import com.norrivik.engine.EngineActivity;
import com.norrivik.engine.EngineApp;
import com.norrivik.engine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HelpshiftSystemTest
{
	private ActivityController<EngineActivity> game;
	private HelpshiftSystem helpshift;
	private final Map<String, Object> meta = Collections.<String, Object>singletonMap("level", 3);
	private final String[] tags = {"vip"};

	@Before
	public void setUp()
	{
		Support.reset();
		game = Robolectric.buildActivity(EngineActivity.class).setup();
		helpshift = ((EngineApp) RuntimeEnvironment.getApplication()).mHelpshiftSystem;
	}

	@After
	public void tearDown()
	{
		game.pause().stop().destroy();
	}

	/** The text of the FAQ screen the game screen started. */
	private String shown()
	{
		Intent intent = shadowOf(game.get()).getNextStartedActivity();
		return Robolectric.buildActivity(FaqActivity.class, intent).setup().get().getShownText();
	}

	@Test
	public void appStartInstallsHelpshiftWithItsKeys()
	{
		EngineApp app = (EngineApp) RuntimeEnvironment.getApplication();
		assertTrue(Core.isInstalled());
		assertEquals(app.getString(R.string.helpshiftApiKey), Core.getApiKey());
		assertEquals(app.getString(R.string.helpshiftDomainName), Core.getDomainName());
		assertEquals(app.getString(R.string.helpshiftAppID), Core.getAppId());
	}

	@Test
	public void showFAQLogsInAndOpensTheFAQs()
	{
		// Contact-us mode 0 maps to "always"; the tests below show 1 maps to after viewing FAQs
		// and 2 to after marking an answer unhelpful.
		helpshift.showFAQ("u1", "Ann", 0, meta, tags);
		assertEquals("All FAQs\nContact us: always\nEmail required: yes\nMetadata: {level=3}\nTags: [vip]"
				+ "\nUser: identifier=u1, name=Ann, email=", shown());
		// The login made by showFAQ stays in Core after the screen opens.
		assertEquals("Ann", Core.getLoggedInUser().getName());
	}

	@Test
	public void showFAQSectionOpensThatSection()
	{
		helpshift.showFAQSection("s3", "u2", "Bob", 1, meta, tags);
		assertEquals("FAQ section: s3\nContact us: after viewing FAQs\nEmail required: yes\nMetadata: {level=3}"
				+ "\nTags: [vip]\nUser: identifier=u2, name=Bob, email=", shown());
	}

	@Test
	public void showFAQArticleOpensThatQuestion()
	{
		helpshift.showFAQArticle("q7", "u3", "Cy", 2, meta, tags);
		assertEquals("FAQ question: q7\nContact us: after marking an answer unhelpful\nEmail required: yes"
				+ "\nMetadata: {level=3}\nTags: [vip]\nUser: identifier=u3, name=Cy, email=", shown());
	}

	@Test
	public void contactUsOutsideZeroToTwoIsNever()
	{
		helpshift.showFAQ("u1", "Ann", -1, meta, tags);
		// A value of -1 falls outside 0 to 2 and maps to NEVER; this is checked on the request
		// instead of the screen text.
		assertEquals(Support.EnableContactUs.NEVER, Support.getLastRequest().getContactUs());
	}
}
