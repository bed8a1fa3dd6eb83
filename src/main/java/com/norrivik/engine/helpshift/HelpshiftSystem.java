/*
 * Opens the Helpshift support screens from the engine: the full FAQ list, one FAQ section or one
 * FAQ article. Each of the three public methods runs the same sequence: log the user in through
 * Core, map the engine's integer contact-us option to a Support.EnableContactUs constant, build an
 * ApiConfig with custom metadata and email required, then show the screen on the main activity
 * taken from EngineGlobals. No state is kept between calls.
 */
package com.norrivik.engine.helpshift;

import com.helpshift.Core;
import com.helpshift.HelpshiftUser;
import com.helpshift.support.ApiConfig;
import com.helpshift.support.Metadata;
import com.helpshift.support.Support;
import com.norrivik.engine.EngineGlobals;

import java.util.Map;

public class HelpshiftSystem {

	private static final String CLASS_TAG = "HelpshiftSystem";

	public void showFAQ(String userID, String userName, int contactUsOption, Map<String, Object> customMetaData, String[] tags){
		// Logs the user in on every call, before the screen opens, so the session that follows is
		// tied to userID and userName.
		Core.login(new HelpshiftUser.Builder(userID, "").setName(userName).build());

		HelpshiftContactUsEnum value = HelpshiftContactUsEnum.fromInt(contactUsOption);
		// Starts at NEVER; the Never case and the default branch leave it there, so only the three
		// other cases enable contact-us.
		Integer option = Support.EnableContactUs.NEVER;

		switch (value) {
			case Always :
				option = Support.EnableContactUs.ALWAYS;
				break;
			case AfterViewingFAQs :
				option = Support.EnableContactUs.AFTER_VIEWING_FAQS;
				break;
			case AfterMarkingAnswerUnhelpful :
				option = Support.EnableContactUs.AFTER_MARKING_ANSWER_UNHELPFUL;
				break;
			case Never :
				break;
			default:
				break;
		}

		Metadata metadata = new Metadata(customMetaData, tags);
		// Email is required on every contact from these screens, and the metadata built from
		// customMetaData and tags travels with the config.
		ApiConfig config = new ApiConfig.Builder()
				.setEnableContactUs(option)
				.setCustomMetadata(metadata)
				.setRequireEmail(true)
				.build();
		Support.showFAQs(EngineGlobals.getMainActivity(), config);
	}

	/**
	 * Same flow as showFAQ, but opens only the section identified by sectionPublishId.
	 */
	public void showFAQSection(String sectionPublishId, String userID, String userName, int contactUsOption, Map<String, Object> customMetaData, String[] tags){
		Core.login(new HelpshiftUser.Builder(userID, "").setName(userName).build());

		HelpshiftContactUsEnum value = HelpshiftContactUsEnum.fromInt(contactUsOption);
		Integer option = Support.EnableContactUs.NEVER;

		switch (value) {
			case Always :
				option = Support.EnableContactUs.ALWAYS;
				break;
			case AfterViewingFAQs :
				option = Support.EnableContactUs.AFTER_VIEWING_FAQS;
				break;
			case AfterMarkingAnswerUnhelpful :
				option = Support.EnableContactUs.AFTER_MARKING_ANSWER_UNHELPFUL;
				break;
			case Never :
				break;
			default:
				break;
		}

		Metadata metadata = new Metadata(customMetaData, tags);
		ApiConfig config = new ApiConfig.Builder()
				.setEnableContactUs(option)
				.setCustomMetadata(metadata)
				.setRequireEmail(true)
				.build();
		Support.showFAQSection(EngineGlobals.getMainActivity(), sectionPublishId, config);
	}

	/**
	 * Same flow as showFAQ, but opens the single article identified by questionPublishID.
	 */
	public void showFAQArticle(String questionPublishID, String userID, String userName, int contactUsOption, Map<String, Object> customMetaData, String[] tags){
		Core.login(new HelpshiftUser.Builder(userID, "").setName(userName).build());

		HelpshiftContactUsEnum value = HelpshiftContactUsEnum.fromInt(contactUsOption);
		Integer option = Support.EnableContactUs.NEVER;

		switch (value) {
			case Always :
				option = Support.EnableContactUs.ALWAYS;
				break;
			case AfterViewingFAQs :
				option = Support.EnableContactUs.AFTER_VIEWING_FAQS;
				break;
			case AfterMarkingAnswerUnhelpful :
				option = Support.EnableContactUs.AFTER_MARKING_ANSWER_UNHELPFUL;
				break;
			case Never :
				break;
			default:
				break;
		}

		Metadata metadata = new Metadata(customMetaData, tags);
		ApiConfig config = new ApiConfig.Builder()
				.setEnableContactUs(option)
				.setCustomMetadata(metadata)
				.setRequireEmail(true)
				.build();
		Support.showSingleFAQ(EngineGlobals.getMainActivity(), questionPublishID, config);
	}

}
