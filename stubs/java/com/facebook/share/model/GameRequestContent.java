/* Stand-in for the Facebook SDK (not served by any registry): a game request for the stand-in game
 * request dialog; keeps what it is given so a test can read what the dialog was asked to show. */
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class GameRequestContent {
    /**
     * Only SEND and ASKFOR here, while the SDK's enum also has TURN.
     */
    public enum ActionType {
        SEND,
        ASKFOR
    }

    private final String title;
    private final String message;
    private final ActionType actionType;
    private final List<String> suggestions;

    private GameRequestContent(Builder builder) {
        this.title = builder.title;
        this.message = builder.message;
        this.actionType = builder.actionType;
        this.suggestions = builder.suggestions;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    /** Null when none was set. */
    public ActionType getActionType() {
        return actionType;
    }

    /** Null when none were set. */
    public List<String> getSuggestions() {
        return suggestions != null ? new ArrayList<>(suggestions) : null;
    }

    @Override
    public String toString() {
        return "{GameRequestContent title " + title + ", message " + message + ", action " + actionType
                + ", suggestions " + suggestions + "}";
    }

    public static class Builder {
        private String title;
        private String message;
        private ActionType actionType;
        private List<String> suggestions;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setActionType(ActionType actionType) {
            this.actionType = actionType;
            return this;
        }

        public Builder setSuggestions(List<String> suggestions) {
            this.suggestions = suggestions != null ? new ArrayList<>(suggestions) : null;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
