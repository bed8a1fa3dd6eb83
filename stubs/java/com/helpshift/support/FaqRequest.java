/*
 * Stand-in for the Helpshift SDK (not served by any registry): one request to open a FAQ screen
 * (which screen, section or question, contact-us option, metadata, tags, email rule, user), as
 * Support keeps it and FaqActivity shows it.
 */
package com.helpshift.support;

import com.helpshift.HelpshiftUser;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public final class FaqRequest {

    public static final String SCREEN_FAQS = "faqs";
    public static final String SCREEN_SECTION = "section";
    public static final String SCREEN_QUESTION = "question";

    private final String screen;
    private final String publishId;
    private final Integer contactUs;
    private final Map<String, Object> metadata;
    private final String[] tags;
    private final boolean requireEmail;
    private final HelpshiftUser user;

    FaqRequest(String screen, String publishId, ApiConfig config, HelpshiftUser user) {
        this.screen = screen;
        this.publishId = publishId;
        this.contactUs = config != null ? config.getEnableContactUs() : Support.EnableContactUs.ALWAYS;
        Metadata data = config != null ? config.getCustomMetadata() : null;
        this.metadata = data != null ? data.getCustomMetadata() : Collections.<String, Object>emptyMap();
        this.tags = data != null ? data.getTags() : new String[0];
        this.requireEmail = config != null && config.isRequireEmail();
        this.user = user;
    }

    /** One of SCREEN_FAQS, SCREEN_SECTION, SCREEN_QUESTION. */
    public String getScreen() {
        return screen;
    }

    /** The section or question publish id; null for the FAQ list. */
    public String getPublishId() {
        return publishId;
    }

    /** One of the Support.EnableContactUs values. */
    public Integer getContactUs() {
        return contactUs;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public String[] getTags() {
        return tags.clone();
    }

    public boolean isRequireEmail() {
        return requireEmail;
    }

    /** The user logged in when the screen was asked for, or null. */
    public HelpshiftUser getUser() {
        return user;
    }

    /** The text the FAQ screen shows, one fact a line. */
    public String describe() {
        StringBuilder text = new StringBuilder();
        if (SCREEN_SECTION.equals(screen)) {
            text.append("FAQ section: ").append(publishId);
        } else if (SCREEN_QUESTION.equals(screen)) {
            text.append("FAQ question: ").append(publishId);
        } else {
            text.append("All FAQs");
        }
        text.append("\nContact us: ").append(contactUsName(contactUs));
        text.append("\nEmail required: ").append(requireEmail ? "yes" : "no");
        text.append("\nMetadata: ").append(metadata);
        text.append("\nTags: ").append(Arrays.toString(tags));
        text.append("\nUser: ").append(user != null ? user.toString() : "none");
        return text.toString();
    }

    private static String contactUsName(Integer option) {
        if (Support.EnableContactUs.ALWAYS.equals(option)) {
            return "always";
        }
        if (Support.EnableContactUs.NEVER.equals(option)) {
            return "never";
        }
        if (Support.EnableContactUs.AFTER_VIEWING_FAQS.equals(option)) {
            return "after viewing FAQs";
        }
        if (Support.EnableContactUs.AFTER_MARKING_ANSWER_UNHELPFUL.equals(option)) {
            return "after marking an answer unhelpful";
        }
        return "unknown (" + option + ")";
    }

    @Override
    public String toString() {
        return describe().replace('\n', ';');
    }
}
