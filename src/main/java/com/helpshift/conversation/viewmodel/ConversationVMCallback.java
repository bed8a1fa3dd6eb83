/*
 * Callbacks the conversation model uses to ask the screen about its state and to report typing,
 * status, attachment, pre-issue and inbox-poll events, on top of message list changes.
 */
package com.helpshift.conversation.viewmodel;

import com.helpshift.common.util.HSListObserver;
import com.helpshift.conversation.activeconversation.message.MessageDM;
import com.helpshift.conversation.dto.IssueState;

public interface ConversationVMCallback extends HSListObserver<MessageDM> {

    boolean isMessageBoxVisible();

    /**
     * Lets the model tell whether a screen is currently attached.
     */
    boolean isVisibleOnUI();

    void onAgentTypingUpdate(boolean isAgentTyping);

    /**
     * @param issueState the state of the conversation
     */
    void onIssueStatusChange(IssueState issueState);

    void launchAttachment(String filePath, String contentType);

    void handlePreIssueCreationSuccess();

    void onConversationInboxPollFailure();

    void onConversationInboxPollSuccess();
}
