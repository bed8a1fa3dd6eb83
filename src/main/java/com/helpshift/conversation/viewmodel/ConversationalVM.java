/*
 * Drives a bot-driven conversation screen on top of ConversationVM. Bot state is kept in flags,
 * recomputed by evaluateBotMessages from each batch of added or updated messages: whether a bot
 * run is in progress, whether a bot step waits for user input, network availability, and whether a
 * poll-failure footer is shown. updateUserInputState turns these flags into hiding the reply box
 * and toggling a fake agent typing indicator. While the conversation has neither a server id nor a
 * pre-conversation server id, refreshVM and onNetworkAvailable file a pre-issue; the success and
 * failure callbacks then reload the list or show an error footer. Bot text replies are validated
 * before sending, a chosen option removes its option message, and failed sends while offline show
 * a no-network footer.
 */
package com.helpshift.conversation.viewmodel;

import com.helpshift.common.StringUtils;
import com.helpshift.common.domain.Domain;
import com.helpshift.common.domain.F;
import com.helpshift.common.exception.NetworkException;
import com.helpshift.common.exception.RootAPIException;
import com.helpshift.common.platform.Platform;
import com.helpshift.common.util.HSDateFormatSpec;
import com.helpshift.conversation.activeconversation.ConversationDM;
import com.helpshift.conversation.activeconversation.ConversationalRenderer;
import com.helpshift.conversation.activeconversation.message.AdminMessageDM;
import com.helpshift.conversation.activeconversation.message.AdminMessageWithTextInputDM;
import com.helpshift.conversation.activeconversation.message.ConversationFooterState;
import com.helpshift.conversation.activeconversation.message.MessageDM;
import com.helpshift.conversation.activeconversation.message.OptionInputMessageDM;
import com.helpshift.conversation.activeconversation.message.UserMessageDM;
import com.helpshift.conversation.activeconversation.message.UserMessageState;
import com.helpshift.conversation.activeconversation.message.input.OptionInput;
import com.helpshift.conversation.activeconversation.message.input.TextInput;
import com.helpshift.conversation.domainmodel.ConversationInboxDM;
import com.helpshift.conversation.dto.IssueState;
import com.helpshift.util.HSLogger;
import com.helpshift.widget.ConversationalWidgetGateway;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ConversationalVM extends ConversationVM implements ConversationInboxDM.StartNewConversationListener {
    /**
     * Error codes passed to showNetworkErrorFooter; onCreateConversationFailure picks between this
     * and NO_NETWORK_ERROR.
     */
    public static final int PRE_ISSUE_CREATION_ERROR = 0;
    public static final int NO_NETWORK_ERROR = 1;
    public static final int POLL_FAILURE_ERROR = 2;
    private static final String TAG = "Helpshift_ConvsatnlVM";
    /**
     * Starts true and is set by onNetworkAvailable and onNetworkUnAvailable; while false,
     * createPreIssue fails at once and retryMessage does nothing.
     */
    boolean isNetworkAvailable = true;
    /**
     * Result of conversationDM.evaluateBotExecutionState, recomputed for each message batch with
     * the previous value passed in.
     */
    boolean isInBetweenBotExecution;
    /**
     * Derived by isAwaitingUserInputForBot from the newest bot prompt or user response; also
     * cleared when a pre-issue reaches RESOLUTION_ACCEPTED.
     */
    boolean awaitingUserInputForBotStep;
    /**
     * Set when the poll-failure footer is shown, so the next successful poll hides it exactly
     * once.
     */
    boolean isShowingPollFailureError;
    /**
     * Makes addAll clear the reply draft only once per bot run; it is reset when a batch finds no
     * bot run in progress.
     */
    boolean isUserReplyDraftClearedForBotChange;

    public ConversationalVM(Platform platform,
                            Domain domain,
                            ConversationInboxDM conversationInboxDM,
                            ConversationDM conversationDM,
                            ConversationalRenderer renderer,
                            boolean isNewConversation) {
        super(platform, domain, conversationInboxDM, conversationDM, renderer, isNewConversation);
    }

    @Override
    protected void createWidgetGateway() {
        // The gateway is built from the SDK configuration, the conversation and the inbox.
        widgetGateway = new ConversationalWidgetGateway(
                sdkConfigurationDM,
                conversationDM,
                conversationInboxDM);
    }

    ConversationalRenderer getConversationalRenderer() {
        return (ConversationalRenderer) renderer;
    }

    private ConversationalMediator getConversationalMediator() {
        return (ConversationalMediator) conversationMediator;
    }

    private ConversationalMessageListVM getConversationalMessageListVM() {
        return (ConversationalMessageListVM) messageListVM;
    }

    @Override
    protected ConversationMediator createMediator(Domain domain) {
        return new ConversationalMediator(domain);
    }

    @Override
    protected MessageListVM createMessageListVM() {
        // The list VM gets the mediator so that it can ask for a reply-box re-render whenever the
        // UI list changes.
        return new ConversationalMessageListVM(domain, platform, (ConversationalMediator) conversationMediator);
    }

    @Override
    protected void initMessagesList() {
        super.initMessagesList();
        // The greeting is added only while neither a server id nor a pre-conversation server id
        // exists; it is a local admin message with an empty id, author "Bot" and the current
        // adjusted storage time.
        if (StringUtils.isEmpty(conversationDM.serverId) && StringUtils.isEmpty(conversationDM.preConversationServerId)) {
            String greetingMessageBody = sdkConfigurationDM.getString("conversationGreetingMessage");
            if (!StringUtils.isEmpty(greetingMessageBody)) {
                String createdAt = HSDateFormatSpec.getCurrentAdjustedTimeForStorage(platform);
                AdminMessageDM greetingMessageDM = new AdminMessageDM("", greetingMessageBody, createdAt, "Bot");
                greetingMessageDM.setDependencies(domain, platform);
                messageListVM.addMessages(Collections.singletonList(greetingMessageDM));
            }
        }
        // Links the mediator to the list VM after the base initialisation has run.
        getConversationalMediator().messageListVM = getConversationalMessageListVM();
    }

    @Override
    public void refreshVM() {
        super.refreshVM();
        // Without either server id a pre-issue is filed; otherwise bot state is recomputed from
        // all stored messages.
        if (StringUtils.isEmpty(conversationDM.serverId)
                && StringUtils.isEmpty(conversationDM.preConversationServerId)) {
            createPreIssue();
        } else {
            evaluateBotMessages(conversationDM.messageDMs);
        }
    }

    public void createPreIssue() {
        // When offline, failure is reported through onCreateConversationFailure, which shows
        // NO_NETWORK_ERROR because isNetworkAvailable is false.
        if (!isNetworkAvailable) {
            onCreateConversationFailure(new Exception("No internet connection."));
            return;
        }
        // The reply box is hidden and typing shown while the request runs; this VM is passed to
        // the inbox as the listener.
        disableUserTextInput();
        showFakeTypingIndicator(true);
        conversationInboxDM.createPreIssue(conversationDM, this);
    }

    @Override
    public void onConversationInboxPollFailure() {
        HSLogger.e(TAG, "On conversation inbox poll failure");
        showFakeTypingIndicator(false);
        // The footer appears only when online (so it is not a no-network case), no bot step waits
        // for input, a bot run or pre-issue is active, and the issue is in progress.
        if (platform.isOnline()
                && !awaitingUserInputForBotStep
                && (isInBetweenBotExecution || conversationDM.isInPreIssueMode())
                && conversationDM.isIssueInProgress()) {
            domain.runOnUI(new F() {
                @Override
                public void f() {
                    if (getConversationalRenderer() != null) {
                        getConversationalRenderer().showNetworkErrorFooter(POLL_FAILURE_ERROR);
                    }
                }
            });
            isShowingPollFailureError = true;
        }
    }

    @Override
    public void onConversationInboxPollSuccess() {
        if (isShowingPollFailureError) {
            domain.runOnUI(new F() {
                @Override
                public void f() {
                    if (getConversationalRenderer() != null) {
                        getConversationalRenderer().hideNetworkErrorFooter();
                    }
                }
            });
            isShowingPollFailureError = false;
        }
    }

    /**
     * The flags are read when the UI task runs, not when this is called. With an active issue,
     * pre-issue or bot run, the indicator shows if the agent is typing or show is true; otherwise
     * it is hidden whatever show is.
     */
    void showFakeTypingIndicator(boolean show) {
        domain.runOnUI(new F() {
            @Override
            public void f() {
                if (renderer == null) {
                    return;
                }
                if (conversationDM.isIssueInProgress() || conversationDM.isInPreIssueMode() || isInBetweenBotExecution) {
                    renderer.updateAgentTypingIndicator(conversationDM.isAgentTyping() || show);
                } else {
                    // The conversation is no longer active and no bot is running, so the indicator is hidden.
                    renderer.updateAgentTypingIndicator(false);
                }
            }
        });
    }

    @Override
    protected void sendTextMessage(String messageBody) {
        updateLastUserActivityTime();
        // When the last shown message is a bot text-input prompt, the reply is checked against
        // that prompt's TextInput and sent as its response; otherwise the base class sends it as
        // an ordinary message.
        MessageDM lastMessage = getConversationalMessageListVM().getLastUIMessage();
        if (lastMessage != null && lastMessage instanceof AdminMessageWithTextInputDM) {
            AdminMessageWithTextInputDM lastMessageDM = (AdminMessageWithTextInputDM) lastMessage;
            TextInput input = lastMessageDM.input;
            // The validation error is shown using the prompt's keyboard type, and a valid reply
            // hides any earlier error.
            boolean isValid = input.validate(messageBody);
            domain.runOnUI(new F() {
                @Override
                public void f() {
                    if (getConversationalRenderer() == null) {
                        return;
                    }
                    if (isValid) {
                        getConversationalRenderer().hideReplyValidationFailedError();
                    } else {
                        getConversationalRenderer().showReplyValidationFailedError(input.keyboard);
                    }
                }
            });
            if (isValid) {
                disableUserInputOptions();
                clearReply();
                // On RootAPIException the no-network footer is shown only if the platform is
                // offline, and the exception is rethrown, so the typing indicator appears only
                // after a send that did not throw.
                try {
                    conversationDM.sendTextMessage(messageBody, lastMessageDM, false);
                } catch (RootAPIException exception) {
                    showErrorForNoNetwork(exception);
                    throw exception;
                }
                showFakeTypingIndicator(true);
            }
        } else {
            super.sendTextMessage(messageBody);
        }
    }

    private void showErrorForNoNetwork(RootAPIException exception) {
        if (exception.exceptionType instanceof NetworkException && !platform.isOnline()) {
            domain.runOnUI(new F() {
                @Override
                public void f() {
                    if (getConversationalRenderer() != null) {
                        getConversationalRenderer().showNetworkErrorFooter(NO_NETWORK_ERROR);
                    }
                }
            });
        }
    }

    @Override
    public void retryMessage(final MessageDM readableMessage) {
        // Retries are ignored while the network is marked unavailable.
        if (!isNetworkAvailable) {
            return;
        }
        // The retry goes through runSerial and then runParallel; afterwards the typing indicator
        // follows isInBetweenBotExecution as it stands then.
        domain.runSerial(new F() {
            @Override
            public void f() {
                domain.runParallel(new F() {
                    @Override
                    public void f() {
                        conversationDM.retryMessage(readableMessage);
                        showFakeTypingIndicator(isInBetweenBotExecution);
                    }
                });
            }
        });
    }

    @Override
    public void onSkipClick() {
        updateLastUserActivityTime();
        final MessageDM lastMessage = getConversationalMessageListVM().getLastUIMessage();
        // Skipping applies only to a text-input prompt: the draft is cleared and the prompt's
        // skipLabel is sent with the skipped flag true, in the background.
        if (lastMessage instanceof AdminMessageWithTextInputDM) {
            clearUserReplyDraft();
            disableUserInputOptions();
            domain.runParallel(new F() {
                @Override
                public void f() {
                    AdminMessageWithTextInputDM message = (AdminMessageWithTextInputDM) lastMessage;
                    try {
                        conversationDM.sendTextMessage(message.input.skipLabel, message, true);
                    } catch (RootAPIException exception) {
                        showErrorForNoNetwork(exception);
                        throw exception;
                    }
                    showFakeTypingIndicator(true);
                }
            });
        }
        // The skip button is hidden in every case, even when the last message is not a text-input
        // prompt.
        getConversationalRenderer().hideSkipButton();
    }

    public void handleOptionSelected(final OptionInputMessageDM message, final OptionInput.Option selectedOption, final boolean isSkipped) {
        //remove message from model and ui
        int index = messageListVM.getUiMessageDMs().size() - 1;
        messageListVM.uiMessageDMs.remove(index);

        //update view
        renderer.removeMessages(index, 1);
        renderer.updateMessages(index - 1, 1);

        //disable reply
        updateLastUserActivityTime();
        disableUserInputOptions();
        // The option answer is sent through runSerial then runParallel; the rethrow and footer
        // handling match sendTextMessage.
        domain.runSerial(new F() {
            @Override
            public void f() {
                domain.runParallel(new F() {
                    @Override
                    public void f() {
                        try {
                            conversationDM.sendOptionInputMessage(message, selectedOption, isSkipped);
                        } catch (RootAPIException exception) {
                            showErrorForNoNetwork(exception);
                            throw exception;
                        }
                        showFakeTypingIndicator(true);
                    }
                });
            }
        });
    }

    /**
     * Hides the keyboard, the attach-image button and the reply box together.
     */
    private void disableUserInputOptions() {
        renderer.hideKeyboard();
        attachImageButtonWidget.setVisible(false);
        disableUserTextInput();
    }

    @Override
    public void addAll(Collection<? extends MessageDM> messages) {
        // Bot state is recomputed before super.addAll, so input state reflects the new messages
        // before they are added to the list.
        evaluateBotMessages(messages);
        if (isInBetweenBotExecution) { // clear the user reply draft once per bot execution
            if (!isUserReplyDraftClearedForBotChange) {
                clearUserReplyDraft();
                isUserReplyDraftClearedForBotChange = true;
            }
        } else { // bot execution is over, reset the flag for the next execution
            isUserReplyDraftClearedForBotChange = false;
        }
        super.addAll(messages);
    }

    @Override
    public void update(MessageDM messageDM) {
        // A single updated message is evaluated like a one-item batch before the base update.
        evaluateBotMessages(Collections.singletonList(messageDM));
        super.update(messageDM);
    }

    private void evaluateBotMessages(Collection<? extends MessageDM> messages) {
        // A List copy is needed because both evaluators take a List, while the callers pass a
        // Collection.
        List<MessageDM> messageDMs = new ArrayList<>(messages);
        isInBetweenBotExecution = conversationDM.evaluateBotExecutionState(messageDMs, isInBetweenBotExecution);
        awaitingUserInputForBotStep = isAwaitingUserInputForBot(messageDMs, awaitingUserInputForBotStep);
        updateUserInputState();
    }

    /**
     * Reads the bot state from the latest bot input or user response message in the given list.
     *
     * @param messageDMs               messages to be processed
     * @param isAwaitingUserInputState previous state which reflects whether we are waiting for a user input.
     *                                 This is returned if the list has no bot input or user response message.
     * @return true - we are waiting for the user input.
     * false - we are not waiting for the user input.
     */
    private boolean isAwaitingUserInputForBot(List<MessageDM> messageDMs, boolean isAwaitingUserInputState) {
        // Scans from newest to oldest: the first prompt found gives true, the first user response
        // gives false; e.g. [text-input prompt, user response] gives false.
        for (int i = messageDMs.size() - 1; i >= 0; i--) {
            MessageDM messageDM = messageDMs.get(i);
            switch (messageDM.messageType) {
                case FAQ_LIST_WITH_OPTION_INPUT:
                case ADMIN_TEXT_WITH_OPTION_INPUT:
                case ADMIN_TEXT_WITH_TEXT_INPUT:
                case OPTION_INPUT:
                    return true;
                case USER_RESP_FOR_TEXT_INPUT:
                case USER_RESP_FOR_OPTION_INPUT:
                    return false;
            }
        }
        return isAwaitingUserInputState;
    }

    private void disableUserTextInput() {
        replyBoxWidget.setVisible(false);
    }

    /**
     * The state of ReplyView,FAI, should be handled here
     *
     * @see IssueState
     */
    private void updateUserInputState() {
        boolean disableReply = false;
        boolean showTypingIndicator = false;
        // Resolved or completed: the indicator is hidden. Bot running and not waiting for input:
        // the reply is hidden, and the indicator shows only if the last UI message is a user
        // message in SENT state. Pre-issue mode: the reply is hidden and the indicator shown.
        if (conversationDM.state == IssueState.RESOLUTION_ACCEPTED
                || conversationDM.state == IssueState.COMPLETED_ISSUE_CREATED) {
            showTypingIndicator = false;
        } else if (isInBetweenBotExecution) {
            if (!awaitingUserInputForBotStep) {
                disableReply = true;
                if (getConversationalMessageListVM() != null) {
                    showTypingIndicator = getConversationalMessageListVM().getLastUIMessage() instanceof UserMessageDM
                            && (((UserMessageDM) getConversationalMessageListVM().getLastUIMessage()).state == UserMessageState.SENT);
                }
            }
        } else if (conversationDM.isInPreIssueMode()) {   // Pre issue mode
            disableReply = true;
            showTypingIndicator = true;
        }

        // The reply box is only ever hidden here; this method never makes it visible.
        if (disableReply) {
            disableUserTextInput();
        }
        showFakeTypingIndicator(showTypingIndicator);

    }

    public void onNetworkAvailable() {
        isNetworkAvailable = true;
        // Coming back online files the pre-issue if none exists yet; otherwise it reapplies the
        // input state. The error footer is hidden in both cases.
        if (StringUtils.isEmpty(conversationDM.serverId)
                && StringUtils.isEmpty(conversationDM.preConversationServerId)) {
            createPreIssue();
        } else {
            updateUserInputState();
        }
        getConversationalRenderer().hideNetworkErrorFooter();
    }

    public void onNetworkUnAvailable() {
        isNetworkAvailable = false;
        showFakeTypingIndicator(false);
        // The footer shows when a pre-issue is still unfiled in pre-issue mode, or when a bot run
        // is in progress without waiting for user input.
        if ((conversationDM.isInPreIssueMode() && conversationDM.preConversationServerId == null)
                || (!awaitingUserInputForBotStep && isInBetweenBotExecution)) {
            getConversationalRenderer().showNetworkErrorFooter(NO_NETWORK_ERROR);
        }
    }

    @Override
    public void onIssueStatusChange(IssueState updatedIssueState) {
        if (conversationDM.isInPreIssueMode()) {
            switch (updatedIssueState) {
                // In pre-issue mode, only RESOLUTION_ACCEPTED has an effect: it stops waiting for
                // bot input and shows the start-new-conversation footer. Every state then
                // reapplies the input state.
                case RESOLUTION_ACCEPTED:
                    awaitingUserInputForBotStep = false;
                    conversationMediator.showStartNewConversation(ConversationFooterState.START_NEW_CONVERSATION);
                default:
                    break;
            }
            updateUserInputState();
        } else {
            super.onIssueStatusChange(updatedIssueState);
        }
    }

    @Override
    public void onCreateConversationSuccess(long oldLocalId) {
        // Handled exactly like a successful pre-issue creation.
        handlePreIssueCreationSuccess();
    }

    @Override
    public void handlePreIssueCreationSuccess() {
        // Runs on the UI thread and does nothing without a renderer; the list is rebuilt and
        // redrawn before typing is shown and the footer hidden.
        domain.runOnUI(new F() {
            public void f() {
                if (renderer == null) {
                    return;
                }
                initMessagesList();
                renderer.notifyRefreshList();
                showFakeTypingIndicator(true);
                getConversationalRenderer().hideNetworkErrorFooter();
            }
        });
    }

    @Override
    public void onCreateConversationFailure(final Exception ex) {
        HSLogger.e(TAG, "Error filing a pre-issue", ex);
        domain.runOnUI(new F() {
            public void f() {
                showFakeTypingIndicator(false);
                if (getConversationalRenderer() != null) {
                    // The footer code depends on isNetworkAvailable: PRE_ISSUE_CREATION_ERROR when
                    // online, NO_NETWORK_ERROR otherwise.
                    int errorType = isNetworkAvailable ? PRE_ISSUE_CREATION_ERROR : NO_NETWORK_ERROR;
                    getConversationalRenderer().showNetworkErrorFooter(errorType);
                }
            }
        });
    }

    public void handleAdminSuggestedQuestionRead(final String messageServerId, final String questionServerId, final String questionPublishId) {
        // Nothing is recorded when the publish id is empty; otherwise the read is handled in the
        // background.
        if (!StringUtils.isEmpty(questionPublishId)) {
            domain.runParallel(new F() {
                @Override
                public void f() {
                    conversationDM.handleAdminSuggestedQuestionRead(messageServerId, questionServerId, questionPublishId);
                }
            });
        }
    }
}
