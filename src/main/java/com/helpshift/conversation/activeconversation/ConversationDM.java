/*
 * Holds one support conversation's stored fields and its time-ordered, observable list of
 * messages, and carries out the user's actions on it: each outgoing message is built here, saved
 * through the conversation DAO, added to the on-screen list and sent. Server poll results arrive
 * through merge or mergePreIssue. While the conversation is on screen, they are reconciled against
 * the live list by updateUIMessageDMs and then applied through a status update; otherwise
 * handleInActiveIssueUpdate reconciles them against the stored copy. The issue state decides which
 * messages are clickable, whether the conversation opens and how many messages count as unseen,
 * and updateIssueStatus pushes each change to the view-model callback and saves it. Background
 * sends go through sendMessageWithAutoRetry, which runs them on the domain's parallel runner and
 * schedules a retry when a failure can be retried. setDependencies has to run before any method
 * that touches the platform, the DAO or the configuration.
 */
package com.helpshift.conversation.activeconversation;

import com.helpshift.account.domainmodel.UserDM;
import com.helpshift.analytics.AnalyticsEventType;
import com.helpshift.common.AutoRetryFailedEventDM;
import com.helpshift.common.StringUtils;
import com.helpshift.common.domain.Domain;
import com.helpshift.common.domain.F;
import com.helpshift.common.domain.network.AuthenticationFailureNetwork;
import com.helpshift.common.domain.network.FailedAPICallNetworkDecorator;
import com.helpshift.common.domain.network.GuardOKNetwork;
import com.helpshift.common.domain.network.IdempotentNetwork;
import com.helpshift.common.domain.network.Network;
import com.helpshift.common.domain.network.NetworkDataRequestUtil;
import com.helpshift.common.domain.network.POSTNetwork;
import com.helpshift.common.domain.network.PUTNetwork;
import com.helpshift.common.domain.network.TSCorrectedNetwork;
import com.helpshift.common.exception.NetworkException;
import com.helpshift.common.exception.RootAPIException;
import com.helpshift.common.platform.Platform;
import com.helpshift.common.platform.network.RequestData;
import com.helpshift.common.platform.network.ResponseParser;
import com.helpshift.common.util.HSDateFormatSpec;
import com.helpshift.common.util.HSListObserver;
import com.helpshift.common.util.HSObservableList;
import com.helpshift.configuration.domainmodel.SDKConfigurationDM;
import com.helpshift.conversation.activeconversation.message.AcceptedAppReviewMessageDM;
import com.helpshift.conversation.activeconversation.message.AdminAttachmentMessageDM;
import com.helpshift.conversation.activeconversation.message.AdminBotControlMessageDM;
import com.helpshift.conversation.activeconversation.message.AdminImageAttachmentMessageDM;
import com.helpshift.conversation.activeconversation.message.AdminMessageWithTextInputDM;
import com.helpshift.conversation.activeconversation.message.AttachmentMessageDM;
import com.helpshift.conversation.activeconversation.message.AutoRetriableMessageDM;
import com.helpshift.conversation.activeconversation.message.ConfirmationAcceptedMessageDM;
import com.helpshift.conversation.activeconversation.message.ConfirmationRejectedMessageDM;
import com.helpshift.conversation.activeconversation.message.FAQListMessageDM;
import com.helpshift.conversation.activeconversation.message.FollowupAcceptedMessageDM;
import com.helpshift.conversation.activeconversation.message.FollowupRejectedMessageDM;
import com.helpshift.conversation.activeconversation.message.MessageDM;
import com.helpshift.conversation.activeconversation.message.MessageType;
import com.helpshift.conversation.activeconversation.message.OptionInputMessageDM;
import com.helpshift.conversation.activeconversation.message.RequestAppReviewMessageDM;
import com.helpshift.conversation.activeconversation.message.RequestForReopenMessageDM;
import com.helpshift.conversation.activeconversation.message.RequestScreenshotMessageDM;
import com.helpshift.conversation.activeconversation.message.ScreenshotMessageDM;
import com.helpshift.conversation.activeconversation.message.UnsupportedAdminMessageWithInputDM;
import com.helpshift.conversation.activeconversation.message.UserBotControlMessageDM;
import com.helpshift.conversation.activeconversation.message.UserMessageDM;
import com.helpshift.conversation.activeconversation.message.UserMessageState;
import com.helpshift.conversation.activeconversation.message.UserResponseMessageForOptionInput;
import com.helpshift.conversation.activeconversation.message.UserResponseMessageForTextInputDM;
import com.helpshift.conversation.activeconversation.message.input.OptionInput;
import com.helpshift.conversation.dao.ConversationDAO;
import com.helpshift.conversation.dto.ImagePickerFile;
import com.helpshift.conversation.dto.IssueState;
import com.helpshift.conversation.states.ConversationCSATState;
import com.helpshift.conversation.viewmodel.ConversationVMCallback;
import com.helpshift.meta.MetaDataDM;
import com.helpshift.util.HSLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Observes each MessageDM it subscribes to, so that a change to one message becomes an
 * item-changed notification on the list. It also receives agent-typing callbacks from LiveUpdateDM
 * and supplies the pre-issue and issue ids used in routes.
 */
public class ConversationDM implements Observer, LiveUpdateDM.TypingIndicatorListener, ConversationServerInfo {
    /**
     * Log tag for the state-change debug lines written by updateIssueStatus and setCSATState.
     */
    private static final String TAG = "Helpshift_ConvDM";

    /**
     * View-model hook. When it is null, the status-change, poll-success, typing and pre-issue
     * callbacks are skipped and isVisibleOnUI returns false.
     */
    public ConversationVMCallback conversationVMCallback;

    // Dependencies
    Domain domain;
    /**
     * userDM, platform and domain are package-visible. The DAO, metadata and configuration fields
     * below are taken from platform and domain in setDependencies, so they stay null until that
     * call.
     */
    UserDM userDM;
    Platform platform;
    private ResponseParser responseParser;
    private ConversationDAO conversationDAO;
    private MetaDataDM metaDataDM;
    private SDKConfigurationDM sdkConfigurationDM;
    protected LiveUpdateDM liveUpdateDM;
    //End Dependencies

    public long userLocalId;

    public String createdRequestId;

    ///Conversation table fields

    public long lastUserActivityTime;

    /*
     ** An id which is associated with the ticket in the server
     ** Needed by the SDK while sending latest messages [in case of Issue]
     */
    public String serverId;

    /*
     ** An Id which is associated with PreIssue [only in case of PreIssue],
     */
    public String preConversationServerId;

    /**
     * Overwritten from the server copy on every merge and mergePreIssue, as are title, createdAt,
     * updatedAt, issueType and showAgentName.
     */
    public String publishId;

    public String localUUID;

    //Flag which specifies whether the user has started a new conversation after the current one has been ended
    public boolean isStartNewConversationClicked;

    /**
     * Current issue state. updateIssueStatus changes it with saving and notification.
     * updatePreIssueStatus, setMessageDMs, checkForReOpen and handleInActiveIssueUpdate assign it
     * directly, and those paths skip some or all of the save and callback steps.
     */
    public IssueState state;

    /*
     ** Title of the ticket
     */
    public String title;
    /**
     * Server-provided timestamps, stored as strings and copied on merge.
     */
    public String createdAt;
    public String updatedAt;

    /**
     * The value "preissue" switches the conversation into pre-issue mode, which changes the
     * message route, hides the CSAT footer and keeps live typing updates off.
     */
    public String issueType;

    /**
     * Copied onto each message's shouldShowAgentNameForConversation when messages are prepared or
     * merged for display.
     */
    public boolean showAgentName;

    /**
     * Kept in the range 0..5 by sendCSATSurvey; setCSATData stores whatever it is given.
     */
    public int csatRating;
    public String csatFeedback;
    /**
     * NONE is the only state in which shouldShowCSATInFooter can return true.
     */
    public ConversationCSATState csatState = ConversationCSATState.NONE;

    //This boolean reflects if message count needs to be incremented for this conversation
    public boolean shouldIncrementMessageCount;

    //It is used to make sure that conversation end delegate will not be sent multiple times
    public boolean isConversationEndedDelegateSent;
    //End Conversation table fields

    /*
     ** Message cursor sent by the server.
     */
    public String messageCursor;

    /**
     * The list the UI observes, ordered by created time through sortMessageDMs. setMessageDMs
     * replaces the whole object, so registerMessagesObserver has to be called after setMessageDMs
     * for the observer to be attached to the list actually in use.
     */
    public HSObservableList<MessageDM> messageDMs = new HSObservableList<MessageDM>();

    /**
     * Reopen requests not yet answered, keyed by server id. An entry is removed when a
     * FollowupAcceptedMessageDM that refers to it is seen.
     */
    private final Map<String, MessageDM> unansweredRequestForReopenMessageDMs = new HashMap<String, MessageDM>();
    /**
     * Staging buffer for reopen requests just marked answered.
     * populateAcceptedRequestForReopenMessageDMs appends them to messageDMs and then empties the
     * buffer.
     */
    private final List<MessageDM> acceptedRequestForReopenMessageDMs = new ArrayList<MessageDM>();

    /**
     * Created lazily on the first sort and reused after that.
     */
    private Comparator<MessageDM> sortMessagesComparator;

    /**
     * While this is true, shouldEnableMessagesClick returns false whatever the issue state. It is
     * recomputed from bot control messages by evaluateBotExecutionState.
     */
    private boolean isInBetweenBotExecution;

    /**
     * Read only when the state is RESOLUTION_REJECTED; it is set through
     * setEnableMessageClickOnResolutionRejected.
     */
    private boolean enableMessageClickOnResolutionRejected;

    //Identifies the Conversation in the local database
    public Long localId;

    /**
     * Fully wired constructor: dependencies and the live-update source are set at once.
     */
    public ConversationDM(Platform platform, Domain domain, UserDM userDM, LiveUpdateDM liveUpdateDM) {

        setDependencies(platform, domain, userDM);
        this.setLiveUpdateDM(liveUpdateDM);
    }

    /**
     * Leaves every dependency null. Call setDependencies, and setLiveUpdateDM if typing updates
     * are wanted, before any method that reads the DAO, platform or configuration.
     */
    public ConversationDM(String title, IssueState state, String createdAt, String updatedAt, String publishId, String messageCursor, boolean showAgentName) {
        this.title = title;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.publishId = publishId;
        this.messageCursor = messageCursor;
        this.showAgentName = showAgentName;
        this.state = state;

    }

    /**
     * Caches the DAO, parser, metadata and configuration from the given platform and domain, and
     * copies the user's local id. Calling it again with another user rebinds userLocalId as well.
     */
    public void setDependencies(Platform platform, Domain domain, UserDM userDM) {
        this.platform = platform;
        this.domain = domain;
        this.userDM = userDM;

        this.responseParser = platform.getResponseParser();
        this.conversationDAO = platform.getConversationDAO();
        this.metaDataDM = domain.getMetaDataDM();
        this.sdkConfigurationDM = domain.getSDKConfigurationDM();

        this.userLocalId = userDM.getLocalId();
    }

    /**
     * May be null; startLiveUpdates, stopLiveUpdates and isAgentTyping each check for that.
     */
    public void setLiveUpdateDM(LiveUpdateDM liveUpdateDM) {
        this.liveUpdateDM = liveUpdateDM;
    }


    /**
     * Attaches the list observer and subscribes this object to every message already in the list,
     * so update() can forward message changes. Messages added later are subscribed in
     * addMessageToUI and updateUIMessageDMs.
     */
    public void registerMessagesObserver(HSListObserver<MessageDM> observer) {
        messageDMs.setObserver(observer);
        for (final MessageDM messageDM : messageDMs) {
            messageDM.addObserver(this);
        }
    }

    // Send Message
    public void retryMessage(MessageDM messageDM) {
        // Only plain user text messages (including bot-input replies, which are UserMessageDM
        // casts) and screenshots are resent; any other type is ignored. A screenshot retry treats
        // compression as already done.
        if (messageDM instanceof UserMessageDM) {
            sendTextMessage((UserMessageDM) messageDM);
        } else if (messageDM instanceof ScreenshotMessageDM) {
            sendScreenshotMessageInternal((ScreenshotMessageDM) messageDM, false);
        }
    }

    /**
     * Records the user's answer to an admin text-input question, saves it, shows it and sends it
     * on the calling thread. updateState(true) makes the reply clickable whatever the issue state
     * is.
     */
    public void sendTextMessage(final String messageText, final AdminMessageWithTextInputDM answeredQuestionMessage, boolean skippedTextMessage) {

        // Uses the same adjusted-time helper as every other locally created message;
        // sortMessageDMs orders the list by this time.
        String createdAt = HSDateFormatSpec.getCurrentAdjustedTimeForStorage(platform);

        final UserResponseMessageForTextInputDM userResponseMessageForTextInputDM = new UserResponseMessageForTextInputDM(messageText, createdAt, "mobile", answeredQuestionMessage, skippedTextMessage);
        userResponseMessageForTextInputDM.conversationLocalId = localId;
        userResponseMessageForTextInputDM.updateState(true);

        // Saved and shown before the send, so the reply stays stored and on screen even if the
        // send below throws.
        addMessageToDbAndUI(userResponseMessageForTextInputDM);
        sendTextMessage(userResponseMessageForTextInputDM);
    }

    public void sendOptionInputMessage(final OptionInputMessageDM adminOptionMessage, final OptionInput.Option selectedOption, boolean isSkippedInput) {

        String createdAt = HSDateFormatSpec.getCurrentAdjustedTimeForStorage(platform);

        // A skipped input sends the option input's skip label as its text, and otherwise the title
        // of the chosen option. selectedOption can therefore be null only when isSkippedInput is
        // true.
        final String messageText = isSkippedInput ? adminOptionMessage.input.skipLabel : selectedOption.title;
        final UserResponseMessageForOptionInput optionMessage = new UserResponseMessageForOptionInput(messageText, createdAt, "mobile", adminOptionMessage, isSkippedInput);
        optionMessage.conversationLocalId = localId;
        optionMessage.updateState(true);

        addMessageToDbAndUI(optionMessage);
        sendTextMessage(optionMessage);
    }

    /**
     * Unlike the bot-input replies above, clickability here follows the current issue state
     * through shouldEnableMessagesClick.
     */
    public void sendTextMessage(final String messageText) {
        String createdAt = HSDateFormatSpec.getCurrentAdjustedTimeForStorage(platform);

        final UserMessageDM messageDM = new UserMessageDM(messageText, createdAt, "mobile");
        messageDM.conversationLocalId = localId;
        messageDM.updateState(shouldEnableMessagesClick());

        addMessageToDbAndUI(messageDM);
        sendTextMessage(messageDM);
    }

    /**
     * Sends on the caller's thread. A successful send while the issue is RESOLUTION_REJECTED moves
     * it back to WAITING_FOR_AGENT. CONVERSATION_ARCHIVED marks the issue ARCHIVED and
     * USER_PRE_CONDITION_FAILED marks it AUTHOR_MISMATCH, and both exceptions are swallowed; any
     * other failure reaches the caller.
     */
    private void sendTextMessage(final UserMessageDM messageDM) {
        try {
            messageDM.send(userDM, this);
            if (state == IssueState.RESOLUTION_REJECTED) {
                updateIssueStatus(IssueState.WAITING_FOR_AGENT);
            }
        } catch (RootAPIException e) {
            if (e.exceptionType == NetworkException.CONVERSATION_ARCHIVED) {
                updateIssueStatus(IssueState.ARCHIVED);
            } else if (e.exceptionType == NetworkException.USER_PRE_CONDITION_FAILED) {
                updateIssueStatus(IssueState.AUTHOR_MISMATCH);
            } else {
                throw e;
            }
        }
    }

    /**
     * The request message builds the acceptance reply, and null means there is nothing to send.
     * The send runs in the background with auto-retry. On success the request is marked handled;
     * on an archived response the issue is marked ARCHIVED.
     */
    public void handleAppReviewRequestClick(final RequestAppReviewMessageDM requestAppReviewMessageDM) {

        final AcceptedAppReviewMessageDM acceptedAppReviewMessageDM = requestAppReviewMessageDM.handleRequestReviewClick(domain, platform);
        if (acceptedAppReviewMessageDM != null) {
            sendMessageWithAutoRetry(new F() {
                @Override
                public void f() {
                    try {
                        acceptedAppReviewMessageDM.send(userDM, ConversationDM.this);
                        requestAppReviewMessageDM.handleAcceptedReviewSuccess(platform);
                    } catch (RootAPIException e) {
                        if (e.exceptionType == NetworkException.CONVERSATION_ARCHIVED) {
                            updateIssueStatus(IssueState.ARCHIVED);
                        } else {
                            //Its important that we again enable the button, otherwise it gets disabled
                            requestAppReviewMessageDM.setIsReviewButtonClickable(true);
                            // Rethrowing lets sendMessageWithAutoRetry schedule a retry when the
                            // error can be retried.
                            throw e;
                        }
                    }
                }
            });
        }
    }

    /**
     * When the configuration turns the resolution question off, a conversation already sitting in
     * RESOLUTION_REQUESTED is accepted on the user's behalf. This sends an acceptance message and
     * moves the state to RESOLUTION_ACCEPTED.
     */
    public void initializeIssueStatusForUI() {
        if (this.state == IssueState.RESOLUTION_REQUESTED) {
            if (!sdkConfigurationDM.shouldShowConversationResolutionQuestion()) {
                markConversationResolutionStatus(true);
            }
        }
    }

    /**
     * Lighter status path used for pre-issues. It refreshes message clickability and notifies the
     * view model, but unlike updateIssueStatus it neither saves the conversation nor fires the
     * conversation-ended delegate.
     */
    private void updatePreIssueStatus(IssueState newIssueState) {
        if (this.state == newIssueState) {
            return;
        }

        this.state = newIssueState;

        switch (newIssueState) {
            case COMPLETED_ISSUE_CREATED:
                // startLiveUpdates still does nothing while issueType says pre-issue, so typing
                // updates start only once issueType has changed.
                startLiveUpdates();
                break;
            default:
                break;
        }
        updateMessagesOnIssueStatusUpdate();
        if (this.conversationVMCallback != null) {
            this.conversationVMCallback.onIssueStatusChange(newIssueState);
        }
    }

    public void updateIssueStatus(IssueState newIssueState) {
        // Does nothing when the state is unchanged, so repeated polls reporting the same status
        // cause no saves or callbacks.
        if (this.state == newIssueState) {
            return;
        }

        HSLogger.d(TAG, "Changing conversation status from: " + this.state + ", new status: " + newIssueState + ", for: " + serverId);

        // Assigned before the switch so that the nested calls below already see the new state.
        this.state = newIssueState;

        boolean shouldUpdateStatus = true;

        switch (this.state) {

            case ARCHIVED: {

                // Collects stored user messages the server never acknowledged (no server id) and
                // joins their bodies with a newline after each one. The result is saved as this
                // user's archival prefill text. Example: unsent bodies "hi" and "help" give
                // "hi\nhelp\n".
                List<UserMessageDM> userMessages = new ArrayList<UserMessageDM>();
                for (MessageDM messageDM : conversationDAO.readMessages(localId)) {
                    if (messageDM instanceof UserMessageDM && messageDM.serverId == null) {
                        userMessages.add((UserMessageDM) messageDM);
                    }
                }

                StringBuilder prefillText = new StringBuilder();
                for (UserMessageDM messageDM : userMessages) {
                    prefillText.append(messageDM.body);
                    prefillText.append("\n");
                }
                platform.getConversationInboxDAO().saveConversationArchivalPrefillText(userDM.getLocalId(), prefillText.toString());

                sendConversationEndedDelegate();
                break;
            }

            case RESOLUTION_ACCEPTED: {
                sendConversationEndedDelegate();
                break;
            }

            // When the resolution question is off, the conversation is accepted automatically.
            // That call re-enters this method with RESOLUTION_ACCEPTED, which does the refresh,
            // notification and save itself, so the outer call skips them and the intermediate
            // RESOLUTION_REQUESTED is never reported.
            case RESOLUTION_REQUESTED: {
                shouldUpdateStatus = sdkConfigurationDM.shouldShowConversationResolutionQuestion();
                if (!shouldUpdateStatus) {
                    markConversationResolutionStatus(true);
                }
            }
        }

        // Clickability is refreshed with the new state before the view model hears about it. Only
        // the conversation row is saved, not its messages.
        if (shouldUpdateStatus) {
            updateMessagesOnIssueStatusUpdate();
            if (this.conversationVMCallback != null) {
                this.conversationVMCallback.onIssueStatusChange(newIssueState);
            }
            conversationDAO.updateConversationWithoutMessages(this);
        }
    }

    /**
     * Clears both the callable that supplies custom metadata and any metadata already collected.
     */
    public void dropCustomMetaData() {
        metaDataDM.setCustomMetaDataCallable(null);
        metaDataDM.clearCustomMetaData();
    }

    /**
     * Copies the new database id onto every message already in the list, so later saves of those
     * messages point at this conversation.
     */
    public void setLocalId(long localId) {
        this.localId = localId;
        for (MessageDM messageDM : messageDMs) {
            messageDM.conversationLocalId = localId;
        }
    }

    /**
     * Fires the host delegate once and saves the flag. Within this class only checkForReOpen
     * clears the flag, which lets a reopened conversation end again.
     */
    public void sendConversationEndedDelegate() {
        if (!isConversationEndedDelegateSent) {
            this.domain.getDelegate().conversationEnded();
            isConversationEndedDelegateSent = true;
            conversationDAO.updateConversationWithoutMessages(this);
        }
    }

    /**
     * Prepares loaded messages for display. It sorts them, derives the bot flag from scratch
     * (starting from false), injects dependencies, starts thumbnail downloads, applies
     * clickability and appends reopen requests that were just answered. It needs setMessageDMs and
     * setDependencies to have run first.
     */
    public void initializeMessagesForUI() {
        sortMessageDMs();
        // Computed before the loop because shouldEnableMessagesClick, called inside the loop,
        // reads this flag.
        this.isInBetweenBotExecution = evaluateBotExecutionState(messageDMs, false);

        for (MessageDM messageDM : messageDMs) {
            messageDM.setDependencies(this.domain, this.platform);
            messageDM.shouldShowAgentNameForConversation = this.showAgentName;
            if (messageDM instanceof AdminImageAttachmentMessageDM) {
                AdminImageAttachmentMessageDM adminImageAttachmentMessageDM = (AdminImageAttachmentMessageDM) messageDM;
                adminImageAttachmentMessageDM.downloadThumbnailImage(platform);
            }
            updateMessageOnConversationUpdate(messageDM, shouldEnableMessagesClick());
            filterAcceptedRequestForReopenMessageDMs(messageDM);
        }

        populateAcceptedRequestForReopenMessageDMs();

        // If the newest message is a reply to a bot input, it is forced clickable, overriding
        // whatever the loop above set.
        if (messageDMs.size() > 0) {
            MessageDM lastMessageDM = messageDMs.get(messageDMs.size() - 1);
            if (lastMessageDM.messageType == MessageType.USER_RESP_FOR_OPTION_INPUT
                    || lastMessageDM.messageType == MessageType.USER_RESP_FOR_TEXT_INPUT) {
                ((UserMessageDM) lastMessageDM).updateState(true);
            }
        }
    }

    /**
     * Stores survey values without saving and without clamping the rating, unlike sendCSATSurvey.
     */
    public void setCSATData(int rating, ConversationCSATState state, String feedback) {
        this.csatRating = rating;
        this.csatState = state;
        this.csatFeedback = feedback;
    }

    /**
     * Decides whether this conversation should be shown again. With conversational filing off, a
     * pre-issue that has no server id yet never opens. A pre-issue in progress always opens.
     * Otherwise, in-progress and RESOLUTION_REQUESTED conversations open, and accepted, rejected
     * and archived ones open until the user has chosen to start a new conversation. REJECTED and
     * any other state return false.
     */
    public boolean shouldOpen() {
        boolean shouldOpen = false;

        if (!sdkConfigurationDM.getBoolean("conversationalIssueFiling") &&
                isInPreIssueMode() && StringUtils.isEmpty(preConversationServerId)) {
            // for disabled conversational issue filing if it is in preissue mode and has not yet received
            // pre-issue creation success don't launch the conversation.
            return false;
        } else if (isInPreIssueMode() && isIssueInProgress()) {
            return true;
        }

        if (this.isIssueInProgress() || this.state == IssueState.RESOLUTION_REQUESTED) {
            shouldOpen = true;
        } else if (this.state == IssueState.RESOLUTION_ACCEPTED ||
                this.state == IssueState.RESOLUTION_REJECTED ||
                this.state == IssueState.ARCHIVED) {
            shouldOpen = !isStartNewConversationClicked;
        } else if (this.state == IssueState.REJECTED) {
            shouldOpen = false;
        }

        return shouldOpen;
    }

    /*
     ** This will be called when MessageDM is updated
     */
    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof MessageDM) {
            final MessageDM messageDM = (MessageDM) observable;
            int index = messageDMs.indexOf(messageDM);
            this.messageDMs.setAndNotifyObserver(index, messageDM);
        }
    }

    /**
     * Computes clickability once and applies it to every shown message.
     */
    private void updateMessagesOnIssueStatusUpdate() {
        boolean isClickable = shouldEnableMessagesClick();
        for (MessageDM messageDM : messageDMs) {
            updateMessageOnConversationUpdate(messageDM, isClickable);
        }
    }

    /**
     * Only user messages, screenshots and screenshot requests react to clickability; other types
     * are left alone. Screenshots also download their image again if the local file is missing.
     */
    void updateMessageOnConversationUpdate(MessageDM messageDM, boolean isClickable) {
        if (messageDM instanceof UserMessageDM) {
            ((UserMessageDM) messageDM).updateState(isClickable);
        } else if (messageDM instanceof ScreenshotMessageDM) {
            ScreenshotMessageDM screenshotMessageDM = (ScreenshotMessageDM) messageDM;
            screenshotMessageDM.updateState(isClickable);
            screenshotMessageDM.checkAndReDownloadImageIfNotExist(platform);
        } else if (messageDM instanceof RequestScreenshotMessageDM) {
            ((RequestScreenshotMessageDM) messageDM).setAttachmentButtonClickable(isClickable);
        }
    }

    /**
     * Walks from the newest message back to the most recent bot control message with a known
     * action. "bot_started" means a bot is running; "bot_ended" means running only when hasNextBot
     * is set. Other actions are passed over. With no such message, or with a null or empty list,
     * the passed-in value is returned. Example: [bot_started, text, bot_ended(hasNextBot=false)]
     * returns false. The list is expected in chronological order.
     */
    public boolean evaluateBotExecutionState(List<MessageDM> messageDMs, boolean isInBetweenBotExecution) {
        if (messageDMs == null || messageDMs.size() == 0) {
            return isInBetweenBotExecution;
        }

        for (int i = messageDMs.size() - 1; i >= 0; i--) {
            MessageDM messageDM = messageDMs.get(i);
            MessageType messageType = messageDM.messageType;

            if (MessageType.ADMIN_BOT_CONTROL == messageType) {
                AdminBotControlMessageDM adminBotControlMessageDM = (AdminBotControlMessageDM) messageDM;
                String action = adminBotControlMessageDM.actionType;
                if ("bot_started".equals(action)) {
                    return true;
                } else if ("bot_ended".equals(action)) {
                    return adminBotControlMessageDM.hasNextBot;
                }
            }
        }

        return isInBetweenBotExecution;
    }

    /**
     * Each unsupported bot input among the new messages gets an automatic "unsupported_bot_input"
     * reply. The reply carries the input's body, bot info, the SDK version and the admin message's
     * server id, and it is saved, shown and sent in the background with auto-retry. Every other
     * message type falls through the switch untouched.
     */
    private void evaluateBotControlMessages(Collection<? extends MessageDM> messageDMs) {
        for (final MessageDM messageDM : messageDMs) {
            MessageType messageType = messageDM.messageType;

            switch (messageType) {
                case UNSUPPORTED_ADMIN_MESSAGE_WITH_INPUT:
                    final UnsupportedAdminMessageWithInputDM unsupportedAdminMessageWithInputDM =
                            (UnsupportedAdminMessageWithInputDM) messageDM;

                    String createdAt = HSDateFormatSpec.getCurrentAdjustedTimeForStorage(platform);

                    final UserBotControlMessageDM userBotControlMessageDM = new UserBotControlMessageDM(unsupportedAdminMessageWithInputDM.body,
                            createdAt, "mobile", "unsupported_bot_input", unsupportedAdminMessageWithInputDM.botInfo,
                            platform.getDevice().getSDKVersion(), unsupportedAdminMessageWithInputDM.serverId, 1);
                    addMessageToDbAndUI(userBotControlMessageDM);

                    sendMessageWithAutoRetry(new F() {
                        @Override
                        public void f() {
                            userBotControlMessageDM.send(userDM, ConversationDM.this);
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Clickability rule. It is always off during bot execution. It is on for in-progress and
     * REJECTED issues and off for RESOLUTION_REQUESTED, RESOLUTION_ACCEPTED and ARCHIVED. For
     * RESOLUTION_REJECTED it follows the flag set by setEnableMessageClickOnResolutionRejected,
     * and any other state gives false.
     */
    boolean shouldEnableMessagesClick() {
        if (this.isInBetweenBotExecution) {
            return false;
        }

        boolean shouldEnable = false;
        if (isIssueInProgress() || this.state == IssueState.REJECTED) {
            shouldEnable = true;
        } else if (this.state == IssueState.RESOLUTION_REQUESTED ||
                this.state == IssueState.RESOLUTION_ACCEPTED ||
                this.state == IssueState.ARCHIVED) {
            shouldEnable = false;
        } else if (this.state == IssueState.RESOLUTION_REJECTED) {
            shouldEnable = enableMessageClickOnResolutionRejected;
        }

        return shouldEnable;
    }

    /**
     * Saved first, so the row exists even when the message is not UI-supported and therefore never
     * shown.
     */
    private void addMessageToDbAndUI(final MessageDM messageDM) {
        conversationDAO.insertOrUpdateMessage(messageDM);
        addMessageToUI(messageDM);
    }

    /**
     * A message that is not UI-supported gets its dependencies but is neither observed nor listed.
     * Each add re-sorts the whole list, so the list stays in created-time order.
     */
    void addMessageToUI(final MessageDM messageDM) {
        messageDM.setDependencies(domain, platform);
        if (messageDM.isUISupportedMessage()) {
            messageDM.addObserver(this);
            messageDMs.add(messageDM);
            sortMessageDMs();
        }
    }

    /**
     * Builds a local screenshot message from the picked file, saves and shows it, and marks the
     * referenced screenshot request answered. It then uploads the image. The upload is told
     * compression is still pending when the picker has not yet finished compressing and copying
     * the file.
     */
    public void sendScreenshot(final ImagePickerFile attachmentFile, final String refersServerId) {
        String createdAt = HSDateFormatSpec.getCurrentAdjustedTimeForStorage(platform);

        final ScreenshotMessageDM screenshotMessageDM = new ScreenshotMessageDM(null, createdAt, "mobile", null,
                null, null, null, 0, false);
        screenshotMessageDM.fileName = attachmentFile.originalFileName;
        screenshotMessageDM.filePath = attachmentFile.filePath;
        screenshotMessageDM.setRefersMessageId(refersServerId);
        screenshotMessageDM.updateState(shouldEnableMessagesClick());
        screenshotMessageDM.conversationLocalId = localId;

        addMessageToDbAndUI(screenshotMessageDM);

        // Only a message with the matching server id and type REQUESTED_SCREENSHOT is marked. A
        // matching id on a message of another type keeps the search going.
        if (refersServerId != null) {
            for (MessageDM messageDM : messageDMs) {
                if (messageDM.serverId != null && messageDM.serverId.equals(refersServerId)) {
                    MessageType messageType = messageDM.messageType;
                    if (messageType == MessageType.REQUESTED_SCREENSHOT) {
                        ((RequestScreenshotMessageDM) messageDM).setIsAnswered(platform, true);
                        break;
                    }
                }
            }
        }

        sendScreenshotMessageInternal(screenshotMessageDM, !attachmentFile.isFileCompressionAndCopyingDone);
    }

    /**
     * Uploads on the calling thread. A successful upload while the issue is REJECTED moves it to
     * WAITING_FOR_AGENT; text sends react to RESOLUTION_REJECTED instead. An archived failure
     * marks the issue ARCHIVED and is swallowed; any other failure propagates.
     */
    private void sendScreenshotMessageInternal(final ScreenshotMessageDM screenshotMessageDM, boolean isAttachmentCompressionPending) {
        try {
            screenshotMessageDM.uploadImage(userDM, this, isAttachmentCompressionPending);
            if (state == IssueState.REJECTED) {
                updateIssueStatus(IssueState.WAITING_FOR_AGENT);
            }
        } catch (RootAPIException e) {
            if (e.exceptionType == NetworkException.CONVERSATION_ARCHIVED) {
                updateIssueStatus(IssueState.ARCHIVED);
            } else {
                throw e;
            }
        }
    }

    /**
     * Routes the click to the image or the generic attachment handler according to the message
     * type; any other type is ignored.
     */
    public void onAdminAttachmentMessageClicked(AttachmentMessageDM attachmentMessageDM) {
        switch (attachmentMessageDM.messageType) {
            case ADMIN_IMAGE_ATTACHMENT:
                ((AdminImageAttachmentMessageDM) attachmentMessageDM).handleClick(platform, conversationVMCallback);
                break;
            case ADMIN_ATTACHMENT:
                ((AdminAttachmentMessageDM) attachmentMessageDM).handleClick(platform, conversationVMCallback);
                break;
        }
    }

    /**
     * Merges a batch of server messages into the on-screen list. A shown message matches by server
     * id, or by the request id recorded for its still-pending send. A match is merged in place and
     * the batch copy dropped. Unmatched admin-side and bot-control messages are added and
     * observed, other unmatched types are left out, and then the list is re-sorted and the bot
     * flag updated.
     */
    void updateUIMessageDMs(List<MessageDM> unSortedMessageDMs) {

        final Map<String, MessageDM> messageDMMap = new HashMap<String, MessageDM>();
        final Map<String, MessageDM> requestIdDMMap = new HashMap<>();

        for (MessageDM messageDM : unSortedMessageDMs) {
            // If several messages share a server id, including null, the later one overwrites the
            // earlier one in this map.
            messageDMMap.put(messageDM.serverId, messageDM);
            if (!StringUtils.isEmpty(messageDM.createdRequestId)) {
                //add message with createdRequestId(md uuid generated at SDK)
                requestIdDMMap.put(messageDM.createdRequestId, messageDM);
            }
        }

        // Maps a local message id, as a string, to the request id its send used, for sends on this
        // conversation's current route that are still pending. The map may be null.
        Map<String, String> localIdToCreatedRequestIdMap = getLocalIdToPendingRequestIdMessageMap();
        List<MessageDM> remainingMessages = new ArrayList<MessageDM>(unSortedMessageDMs);

        //compare both UI and new messages list for any existing entry or pending requestId entry
        for (final MessageDM messageDM : messageDMs) {
            String serverId = messageDM.serverId;
            if (messageDMMap.containsKey(serverId)) {
                MessageDM newMessageDM = messageDMMap.get(serverId);
                messageDM.mergeAndNotify(newMessageDM);
                remainingMessages.remove(newMessageDM);
            } else if (messageDM.localId != null && localIdToCreatedRequestIdMap != null) {
                String localId = String.valueOf(messageDM.localId);
                if (localIdToCreatedRequestIdMap.containsKey(localId)) {
                    String createdRequestId = localIdToCreatedRequestIdMap.get(localId);
                    if (requestIdDMMap.containsKey(createdRequestId)) {
                        //found a pending requestId entry for an existing messageDM
                        MessageDM newMessageDM = requestIdDMMap.get(createdRequestId);
                        // The shown copy takes the server id before merging, so later polls match
                        // it by id directly. A user message is marked SENT because the server now
                        // holds it.
                        messageDM.serverId = newMessageDM.serverId;

                        if (messageDM instanceof UserMessageDM) {
                            ((UserMessageDM) messageDM).state = UserMessageState.SENT;
                        }

                        messageDM.mergeAndNotify(newMessageDM);
                        remainingMessages.remove(newMessageDM);
                        // The pending entry is removed so this message is not matched by request
                        // id again.
                        deletePendingRequestIdForMessage(localId);
                    }
                }
            }
        }

        List<MessageDM> messagesToAdd = new ArrayList<MessageDM>();
        for (MessageDM messageDM : remainingMessages) {
            messageDM.setDependencies(domain, platform);
            messageDM.shouldShowAgentNameForConversation = showAgentName;
            // Only the listed admin-side and bot-control types are added. Every other unmatched
            // type is skipped here, but it still goes through reopen tracking below.
            switch (messageDM.messageType) {

                case ADMIN_IMAGE_ATTACHMENT:
                case ADMIN_ATTACHMENT:
                case ADMIN_TEXT:
                case ADMIN_TEXT_WITH_TEXT_INPUT:
                case ADMIN_TEXT_WITH_OPTION_INPUT:
                case FAQ_LIST:
                case FAQ_LIST_WITH_OPTION_INPUT:
                case REQUESTED_SCREENSHOT:
                case REQUESTED_APP_REVIEW:
                case ADMIN_BOT_CONTROL:

                    // New messages take this conversation's local id and are observed, so later
                    // changes to them reach the list observer.
                    messageDM.conversationLocalId = this.localId;
                    messageDM.addObserver(this);
                    messagesToAdd.add(messageDM);

                    break;
            }

            // Runs for skipped types too, so a follow-up acceptance from the server can still
            // resolve a tracked reopen request.
            filterAcceptedRequestForReopenMessageDMs(messageDM);
        }

        messageDMs.addAll(messagesToAdd);

        for (MessageDM messageDM : messagesToAdd) {
            if (messageDM instanceof AdminImageAttachmentMessageDM) {
                AdminImageAttachmentMessageDM adminImageAttachmentMessageDM = (AdminImageAttachmentMessageDM) messageDM;
                adminImageAttachmentMessageDM.downloadThumbnailImage(platform);
            }
        }

        populateAcceptedRequestForReopenMessageDMs();

        sortMessageDMs();

        // Only the batch is scanned, starting from the current flag, so a batch without bot
        // control messages leaves the flag as it was.
        this.isInBetweenBotExecution = evaluateBotExecutionState(remainingMessages, this.isInBetweenBotExecution);
    }

    /**
     * Reopen requests that are still unanswered are tracked by server id. When a follow-up
     * acceptance referring to one is seen, the request is marked answered, saved and queued for
     * display. A request already answered when first seen is never tracked, so a later acceptance
     * for it changes nothing. The request has to pass through here before its acceptance does.
     */
    void filterAcceptedRequestForReopenMessageDMs(MessageDM messageDM) {
        if (messageDM instanceof RequestForReopenMessageDM) {
            RequestForReopenMessageDM requestForReopenMessageDM = (RequestForReopenMessageDM) messageDM;
            if (!requestForReopenMessageDM.isAnswered) {
                this.unansweredRequestForReopenMessageDMs.put(messageDM.serverId, messageDM);
            }
        } else if (messageDM instanceof FollowupAcceptedMessageDM) {
            String referredMessageId = ((FollowupAcceptedMessageDM) messageDM).referredMessageId;
            if (this.unansweredRequestForReopenMessageDMs.containsKey(referredMessageId)) {
                RequestForReopenMessageDM requestForReopenMessageDM = (RequestForReopenMessageDM) this.unansweredRequestForReopenMessageDMs.remove(referredMessageId);
                requestForReopenMessageDM.setDependencies(domain, platform);
                requestForReopenMessageDM.shouldShowAgentNameForConversation = showAgentName;
                requestForReopenMessageDM.isAnswered = true;
                conversationDAO.insertOrUpdateMessage(requestForReopenMessageDM);
                this.acceptedRequestForReopenMessageDMs.add(requestForReopenMessageDM);
            }
        }
    }

    /**
     * Appends the queued requests without sorting or observing them, then empties the queue so
     * they are not added twice.
     */
    void populateAcceptedRequestForReopenMessageDMs() {
        messageDMs.addAll(acceptedRequestForReopenMessageDMs);
        acceptedRequestForReopenMessageDMs.clear();
    }

    /**
     * Orders messages by epoch created time, oldest first, and equal times compare as equal. The
     * explicit branches avoid turning a long difference into an int result.
     */
    void sortMessageDMs() {
        if (sortMessagesComparator == null) {
            sortMessagesComparator = new Comparator<MessageDM>() {
                @Override
                public int compare(final MessageDM m1, final MessageDM m2) {
                    long createdAtTime1 = m1.getEpochCreatedAtTime();
                    long createdAtTime2 = m2.getEpochCreatedAtTime();
                    if (createdAtTime1 > createdAtTime2) {
                        return 1;
                    } else if (createdAtTime1 < createdAtTime2) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            };
        }
        messageDMs.sortWithComparator(sortMessagesComparator);
    }

    /**
     * Wraps the given list in a new observable list. If the issue is waiting for a resolution
     * answer, the newest message that is neither a follow-up rejection nor a reopen request
     * decides the state, without saving or notifying. An acceptance confirmation gives
     * RESOLUTION_ACCEPTED and a rejection gives RESOLUTION_REJECTED. Example: [...,
     * ConfirmationRejected, FollowupRejected] gives RESOLUTION_REJECTED.
     */
    public void setMessageDMs(List<MessageDM> messageDMs) {
        this.messageDMs = new HSObservableList<MessageDM>(messageDMs);

        if (state == IssueState.RESOLUTION_REQUESTED && messageDMs != null) {
            if (messageDMs.size() > 0) {
                MessageDM finalMessage = null;
                for (int i = messageDMs.size() - 1; i >= 0; i--) {
                    finalMessage = messageDMs.get(i);
                    if (!(finalMessage instanceof FollowupRejectedMessageDM) && !(finalMessage instanceof RequestForReopenMessageDM)) {
                        break;
                    }
                }

                if (finalMessage instanceof ConfirmationAcceptedMessageDM) {
                    state = IssueState.RESOLUTION_ACCEPTED;
                } else if (finalMessage instanceof ConfirmationRejectedMessageDM) {
                    state = IssueState.RESOLUTION_REJECTED;
                }
            }
        }
    }

    /**
     * Records the user's answer to the resolution question. Each branch saves a confirmation,
     * sends it in the background, changes the state, pushes an analytics event and tells the host
     * delegate that the user replied. Only the rejection is also added to the on-screen list.
     */
    public void markConversationResolutionStatus(boolean isResolved) {
        String createdAt = HSDateFormatSpec.getCurrentAdjustedTimeForStorage(platform);

        if (isResolved) {
            final ConfirmationAcceptedMessageDM confirmationAcceptedMessageDM = new ConfirmationAcceptedMessageDM(
                    "Accepted the solution", createdAt, "mobile", 1);
            // Dependencies are set by hand because this message skips addMessageToUI, which would
            // otherwise set them.
            confirmationAcceptedMessageDM.setDependencies(domain, platform);
            confirmationAcceptedMessageDM.conversationLocalId = localId;
            conversationDAO.insertOrUpdateMessage(confirmationAcceptedMessageDM);

            sendMessageWithAutoRetry(new F() {
                @Override
                public void f() {
                    try {
                        confirmationAcceptedMessageDM.send(userDM, ConversationDM.this);
                    } catch (RootAPIException e) {
                        if (e.exceptionType == NetworkException.CONVERSATION_ARCHIVED) {
                            updateIssueStatus(IssueState.ARCHIVED);
                        } else {
                            throw e;
                        }
                    }
                }
            });
            // The state changes as soon as the send is handed to the parallel runner, not after it
            // completes. An archived response from that send later replaces the state with
            // ARCHIVED.
            updateIssueStatus(IssueState.RESOLUTION_ACCEPTED);

            domain.getAnalyticsEventDM().pushEvent(AnalyticsEventType.RESOLUTION_ACCEPTED, serverId);
            domain.getDelegate().userRepliedToConversation("User accepted the solution");
        } else {
            final ConfirmationRejectedMessageDM confirmationRejectedMessageDM = new ConfirmationRejectedMessageDM(
                    "Did not accept the solution", createdAt, "mobile", 1);
            confirmationRejectedMessageDM.conversationLocalId = localId;
            // Unlike the acceptance, the rejection is shown, because the conversation stays usable
            // in RESOLUTION_REJECTED.
            this.addMessageToDbAndUI(confirmationRejectedMessageDM);

            sendMessageWithAutoRetry(new F() {
                @Override
                public void f() {
                    try {
                        confirmationRejectedMessageDM.send(userDM, ConversationDM.this);
                    } catch (RootAPIException e) {
                        if (e.exceptionType == NetworkException.CONVERSATION_ARCHIVED) {
                            updateIssueStatus(IssueState.ARCHIVED);
                        } else {
                            throw e;
                        }
                    }
                }
            });

            updateIssueStatus(IssueState.RESOLUTION_REJECTED);

            domain.getAnalyticsEventDM().pushEvent(AnalyticsEventType.RESOLUTION_REJECTED, serverId);
            domain.getDelegate().userRepliedToConversation("User rejected the solution");
        }
    }

    /**
     * Pushes CONVERSATION_POSTED only on the change into COMPLETED_ISSUE_CREATED. It compares
     * against this.state, so it must run before a merge overwrites that state.
     */
    public void sendConversationPostedEvent(ConversationDM mergeConversationDM) {
        if (mergeConversationDM.state == IssueState.COMPLETED_ISSUE_CREATED &&
                mergeConversationDM.state != this.state) {
            domain.getAnalyticsEventDM().pushEvent(AnalyticsEventType.CONVERSATION_POSTED, mergeConversationDM.serverId);
        }
    }

    /**
     * Fires the ended delegate only for a pre-issue that has been accepted; the delegate keeps its
     * own once-only flag.
     */
    public void sendConversationEndedDelegateForPreIssue() {
        if (this.state == IssueState.RESOLUTION_ACCEPTED) {
            this.sendConversationEndedDelegate();
        }
    }

    /**
     * Applies a polled pre-issue. A server RESOLUTION_REQUESTED becomes RESOLUTION_ACCEPTED at
     * once, so a pre-issue never asks the resolution question. The identity fields are always
     * overwritten, and the cursor only when the server sent one. On screen, the live list is
     * merged and the lighter pre-issue status path is used; otherwise the stored copy is merged.
     */
    public void mergePreIssue(/*not nil*/ ConversationDM mergeConversationDM, boolean isActiveInUI, boolean isResubscribeFlowSucceeded) {
        IssueState newState = mergeConversationDM.state;
        switch (newState) {
            case COMPLETED_ISSUE_CREATED:
                newState = IssueState.COMPLETED_ISSUE_CREATED;
                serverId = mergeConversationDM.serverId;
                break;
            case RESOLUTION_REQUESTED:
                newState = IssueState.RESOLUTION_ACCEPTED;
                break;
        }

        // A null cursor from the server keeps the current one.
        if (mergeConversationDM.messageCursor != null) {
            this.messageCursor = mergeConversationDM.messageCursor;
        }

        this.preConversationServerId = mergeConversationDM.preConversationServerId;
        this.serverId = mergeConversationDM.serverId;
        this.issueType = mergeConversationDM.issueType;
        this.title = mergeConversationDM.title;
        this.showAgentName = mergeConversationDM.showAgentName;
        this.publishId = mergeConversationDM.publishId;
        this.createdAt = mergeConversationDM.createdAt;
        this.updatedAt = mergeConversationDM.updatedAt;

        if (isActiveInUI) {
            if (this.conversationVMCallback != null) {
                this.conversationVMCallback.onConversationInboxPollSuccess();
            }

            updateUIMessageDMs(mergeConversationDM.messageDMs);
            updatePreIssueStatus(newState);
        } else {
            handleInActiveIssueUpdate(mergeConversationDM, newState, isResubscribeFlowSucceeded);
        }
    }

    /**
     * Applies a polled issue. A server RESOLUTION_REQUESTED is ignored once the user has already
     * accepted or rejected, so an answered question is not asked again. On screen, the status goes
     * through updateIssueStatus, which saves it and may fire the ended delegate.
     */
    public void merge(/*not nil*/ ConversationDM mergeConversationDM, boolean isActiveInUI, boolean isResubscribeFlowSucceeded) {
        IssueState newState = mergeConversationDM.state;
        IssueState oldState = this.state;
        switch (newState) {
            case RESOLUTION_REQUESTED:
                if (this.state == IssueState.RESOLUTION_ACCEPTED ||
                        this.state == IssueState.RESOLUTION_REJECTED) {
                    newState = oldState;
                }
                break;
        }

        if (mergeConversationDM.messageCursor != null) {
            this.messageCursor = mergeConversationDM.messageCursor;
        }

        this.serverId = mergeConversationDM.serverId;
        this.preConversationServerId = mergeConversationDM.preConversationServerId;
        this.issueType = mergeConversationDM.issueType;
        this.title = mergeConversationDM.title;
        this.showAgentName = mergeConversationDM.showAgentName;
        this.publishId = mergeConversationDM.publishId;
        this.createdAt = mergeConversationDM.createdAt;
        this.updatedAt = mergeConversationDM.updatedAt;
        if (isActiveInUI) {
            if (conversationVMCallback != null) {
                conversationVMCallback.onConversationInboxPollSuccess();
            }

            updateUIMessageDMs(mergeConversationDM.messageDMs);
            updateIssueStatus(newState);

        } else {
            handleInActiveIssueUpdate(mergeConversationDM, newState, isResubscribeFlowSucceeded);
        }
    }

    /**
     * Merges server messages against the stored copy while the conversation is not on screen. The
     * state is assigned directly, with no save or callback here. Server messages that match a
     * stored message by server id or by pending request id are merged into the stored object.
     * Everything else is treated as new.
     */
    private void handleInActiveIssueUpdate(final ConversationDM mergeConversationDM, IssueState newState, boolean isResubscribeFlowSucceeded) {
        this.state = newState;
        List<MessageDM> mergeMessages = new ArrayList<MessageDM>();

        // Indexing uses the database copy, not messageDMs, because the on-screen list may not be
        // loaded for a conversation that is not being shown.
        List<MessageDM> messages = conversationDAO.readMessages(localId);

        final Map<String, MessageDM> messageDMMap = new HashMap<String, MessageDM>();
        final Map<String, MessageDM> requestIdDMMap = new HashMap<String, MessageDM>();
        //new messages from the server which are not present locally
        final List<MessageDM> newMessages = new ArrayList<MessageDM>();
        Map<String, String> localIdToCreatedRequestIdMap = getLocalIdToPendingRequestIdMessageMap();

        for (final MessageDM messageDM : messages) {
            if (messageDM.serverId != null) {
                messageDMMap.put(messageDM.serverId, messageDM);
            }

            if (localIdToCreatedRequestIdMap != null) {
                // Indexes stored messages whose sends are still pending by the request id of that
                // send. A server message carrying that createdRequestId can then be matched even
                // though the local copy has no server id yet.
                String localMessageId = String.valueOf(messageDM.localId);
                if (localIdToCreatedRequestIdMap.containsKey(localMessageId)) {
                    requestIdDMMap.put(localIdToCreatedRequestIdMap.get(localMessageId), messageDM);
                }
            }
        }

        for (final MessageDM messageDM : mergeConversationDM.messageDMs) {
            String serverId = messageDM.serverId;
            String createdRequestId = messageDM.createdRequestId;
            if (messageDMMap.containsKey(serverId)) {
                MessageDM localMessageDM = messageDMMap.get(serverId);
                localMessageDM.merge(messageDM);
                mergeMessages.add(localMessageDM);
            } else if (createdRequestId != null && requestIdDMMap.containsKey(createdRequestId)) {
                MessageDM localMessageDM = requestIdDMMap.get(createdRequestId);
                localMessageDM.merge(messageDM);
                // The stored message takes the server id so the next poll matches it by server id.
                localMessageDM.serverId = messageDM.serverId;
                mergeMessages.add(localMessageDM);

                // After a resubscribe flow succeeds the pending entry is kept; otherwise it is
                // cleared, since the server has confirmed the message.
                if (!isResubscribeFlowSucceeded) {
                    deletePendingRequestIdForMessage(String.valueOf(localMessageDM.localId));
                }

            } else {
                // New server messages are bound to this conversation before the bot check, so any
                // automatic reply and the stored rows share its local id.
                messageDM.conversationLocalId = localId;
                newMessages.add(messageDM);
            }
        }

        evaluateBotControlMessages(newMessages);

        mergeMessages.addAll(newMessages);
        // Merged and new messages are appended in server order; nothing here sorts the list.
        messageDMs.addAll(mergeMessages);
    }

    /**
     * Pending request ids are stored per message route, so the lookup follows the route of the
     * current mode.
     */
    private Map<String, String> getLocalIdToPendingRequestIdMessageMap() {
        return platform.getNetworkRequestDAO().getPendingRequestIdMapForRoute(getRouteForSendingMessage());
    }

    /**
     * Example: a pre-issue with id p1 gives "/preissues/p1/messages/", and an issue with server id
     * 42 gives "/issues/42/messages/".
     */
    private String getRouteForSendingMessage() {
        String routeForSendingMessage;
        if (isInPreIssueMode()) {
            routeForSendingMessage = "/preissues/" + getPreIssueId() + "/messages/";
        } else {
            routeForSendingMessage = "/issues/" + getIssueId() + "/messages/";
        }
        return routeForSendingMessage;
    }

    private void deletePendingRequestIdForMessage(String localMessageId) {
        platform.getNetworkRequestDAO().deletePendingRequestId(getRouteForSendingMessage(), localMessageId);
    }

    /**
     * Marks stored admin-side messages that are not yet read as read, using the current time and
     * the message cursor. The same values are copied onto the matching on-screen messages by local
     * id, saved, and reported to the server. It returns early when nothing is unread.
     */
    public void markMessagesAsSeen() {
        String readAt = HSDateFormatSpec.getCurrentAdjustedTimeForStorage(platform);
        List<MessageDM> messages = conversationDAO.readMessages(localId);
        List<MessageDM> unReadMessages = new ArrayList<MessageDM>();
        for (final MessageDM messageDM : messages) {
            // A message whose delivery state is already 1 is skipped; the same value is written
            // below together with readAt.
            if (messageDM.deliveryState != 1) {
                switch (messageDM.messageType) {
                    case ADMIN_IMAGE_ATTACHMENT:
                    case ADMIN_ATTACHMENT:
                    case ADMIN_TEXT:
                    case ADMIN_TEXT_WITH_TEXT_INPUT:
                    case ADMIN_TEXT_WITH_OPTION_INPUT:
                    case FAQ_LIST:
                    case FAQ_LIST_WITH_OPTION_INPUT:
                    case REQUESTED_SCREENSHOT:
                    case REQUESTED_APP_REVIEW:
                    case REQUEST_FOR_REOPEN:
                        messageDM.readAt = readAt;
                        messageDM.deliveryState = 1;
                        messageDM.seenAtMessageCursor = messageCursor;
                        unReadMessages.add(messageDM);
                        break;
                }
            }
        }

        if (unReadMessages.size() == 0) {
            return;
        }

        // On-screen copies are separate objects from the rows just read, so they are updated
        // through a local-id lookup, and messages without a local id are skipped.
        Map<Long, MessageDM> localIdToUIMessage = new HashMap<Long, MessageDM>();
        for (MessageDM messageDM : messageDMs) {
            if (messageDM.localId != null) {
                localIdToUIMessage.put(messageDM.localId, messageDM);
            }
        }

        for (MessageDM unReadMessage : unReadMessages) {
            MessageDM messageDM = localIdToUIMessage.get(unReadMessage.localId);
            if (messageDM != null) {
                messageDM.readAt = unReadMessage.readAt;
                messageDM.deliveryState = 1;
                messageDM.seenAtMessageCursor = unReadMessage.seenAtMessageCursor;
            }
        }

        // Saved before the network call, so the read state survives a failed request and
        // retryMessages can send it later.
        platform.getConversationDAO().insertOrUpdateMessages(unReadMessages);
        markMessagesAsSeen(unReadMessages);
    }

    /**
     * Sends one PUT read receipt for a batch, taking readAt and the cursor from the first message,
     * so every message in a batch should share them. The list must not be empty; both callers only
     * pass non-empty batches. Attachment messages are marked synced, but their ids are left out of
     * message_ids.
     */
    private void markMessagesAsSeen(List<MessageDM> messages) {
        String readAt = messages.get(0).readAt;
        String mc = messages.get(0).seenAtMessageCursor;

        List<String> messageIds = new ArrayList<String>();

        for (MessageDM messageDM : messages) {
            switch (messageDM.messageType) {
                case ADMIN_IMAGE_ATTACHMENT:
                case ADMIN_ATTACHMENT:
                    break;

                default:
                    messageIds.add(messageDM.serverId);
            }
        }

        Map data = NetworkDataRequestUtil.getUserRequestData(userDM);
        // The server ids are sent as a single JSON array string.
        data.put("message_ids", platform.getJsonifier().jsonify(messageIds));
        data.put("read_at", readAt);
        data.put("mc", mc);
        data.put("md_state", "read");

        String route = getRouteForSendingMessage();

        try {
            Network network = new GuardOKNetwork(
                    new FailedAPICallNetworkDecorator(
                            new TSCorrectedNetwork(
                                    new AuthenticationFailureNetwork(
                                            new PUTNetwork(route, domain, platform)), platform)));
            RequestData requestData = new RequestData(data);
            network.makeRequest(requestData);
        } catch (final RootAPIException e) {
            // Auth-token failures are reported to the authentication-failure DM and swallowed, so
            // the batch is still marked synced below. Any other failure propagates and leaves the
            // batch unsynced for retryMessages.
            if (e.exceptionType == NetworkException.INVALID_AUTH_TOKEN ||
                    e.exceptionType == NetworkException.AUTH_TOKEN_NOT_PROVIDED) {
                domain.getAuthenticationFailureDM().notifyAuthenticationFailure(userDM, e.exceptionType);
            } else {
                throw e;
            }
        }


        // Reached after a successful request or a swallowed auth failure. The synced flag removes
        // the batch from retryMessages' unsynced set.
        for (MessageDM messageDM : messages) {
            messageDM.isMessageSeenSynced = true;
        }
        platform.getConversationDAO().insertOrUpdateMessages(messages);
    }

    /**
     * Reapplies clickability at once only in RESOLUTION_REJECTED, the one state where this flag is
     * read.
     */
    public void setEnableMessageClickOnResolutionRejected(boolean isEnabled) {
        enableMessageClickOnResolutionRejected = isEnabled;
        if (state == IssueState.RESOLUTION_REJECTED) {
            updateMessagesOnIssueStatusUpdate();
        }
    }

    public boolean shouldShowCSATInFooter() {
        //Don't show the button in case of a preissue
        if (isInPreIssueMode()) {
            return false;
        }
        // True only while no survey has been submitted and the configuration enables the survey.
        return this.csatState == ConversationCSATState.NONE &&
                this.sdkConfigurationDM.getBoolean("customerSatisfactionSurvey");
    }

    /**
     * Clamps the rating to 0..5, so 7 becomes 5 and -1 becomes 0, and trims the feedback. The
     * state is saved as submitted but not synced and the survey is sent in the background. The
     * host delegate is told at once, without waiting for the send.
     */
    public void sendCSATSurvey(int rating, String feedback) {

        if (rating > 5) {
            rating = 5;
        } else if (rating < 0) {
            rating = 0;
        }

        this.csatRating = rating;
        this.csatFeedback = feedback == null ? null : feedback.trim();

        setCSATState(ConversationCSATState.SUBMITTED_NOT_SYNCED);

        sendMessageWithAutoRetry(new F() {
            @Override
            public void f() {
                sendCSATSurveyInternal();
            }
        });

        domain.getDelegate().userCompletedCustomerSatisfactionSurvey(this.csatRating, this.csatFeedback);

    }

    /**
     * POSTs the rating and feedback to the issue's survey route through an idempotent wrapper
     * keyed by route and server id. Success, or a non-retriable failure, marks the survey
     * SUBMITTED_SYNCED so it is not sent again, and an auth failure notifies the authentication
     * DM. Every failure is rethrown, and any other failure leaves it SUBMITTED_NOT_SYNCED for a
     * later retry.
     */
    public void sendCSATSurveyInternal() {
        String route = "/issues/" + serverId + "/customer-survey/";
        Map data = NetworkDataRequestUtil.getUserRequestData(userDM);
        data.put("rating", String.valueOf(csatRating));
        data.put("feedback", this.csatFeedback);
        ConversationCSATState finalState = null;

        Network network = new GuardOKNetwork(new FailedAPICallNetworkDecorator(
                new TSCorrectedNetwork(new IdempotentNetwork(new POSTNetwork(route, domain, platform), platform, route, serverId), platform)));
        try {
            RequestData requestData = new RequestData(data);
            network.makeRequest(requestData);
            finalState = ConversationCSATState.SUBMITTED_SYNCED;
        } catch (final RootAPIException e) {
            if (e.exceptionType == NetworkException.INVALID_AUTH_TOKEN ||
                    e.exceptionType == NetworkException.AUTH_TOKEN_NOT_PROVIDED) {
                domain.getAuthenticationFailureDM().notifyAuthenticationFailure(userDM, e.exceptionType);
            } else if (e.exceptionType == NetworkException.NON_RETRIABLE) {
                finalState = ConversationCSATState.SUBMITTED_SYNCED;
            }
            throw e;
        } finally {
            // Runs even when the exception is rethrown, so the synced state is saved before the
            // caller sees the error.
            if (finalState != null) {
                setCSATState(finalState);
            }
        }
    }

    /**
     * Always saves the conversation row, even when the state is unchanged; only the log line is
     * skipped in that case.
     */
    private void setCSATState(ConversationCSATState state) {
        if (this.csatState != state) {
            HSLogger.d(TAG, "Update CSAT state : Conversation : " + this.serverId + ", state : " + state.toString());
        }
        this.csatState = state;
        conversationDAO.updateConversationWithoutMessages(this);
    }


    /**
     * Answers a reopen request that is the newest shown message. The checks run in order, and the
     * first hit sends a follow-up rejection and returns false: reason 1 sends code 1,
     * showInfoMessage sends 4, reason 2 sends 3, and an open conversation with another id sends 2
     * along with that id. Otherwise the issue is reopened, an acceptance is saved and sent, and
     * true is returned.
     */
    public boolean checkForReOpen(int reason, String userOpenConvId, boolean showInfoMessage) {
        boolean reOpened = false;

        if (messageDMs != null && messageDMs.size() > 0) {
            final MessageDM lastMessage = messageDMs.get(messageDMs.size() - 1);
            if (lastMessage instanceof RequestForReopenMessageDM) {
                if (reason == 1) {
                    sendReOpenRejectedMessage(1, null, lastMessage.serverId);
                    return reOpened;
                }

                if (showInfoMessage) {
                    sendReOpenRejectedMessage(4, null, lastMessage.serverId);
                    return reOpened;
                }

                if (reason == 2) {
                    sendReOpenRejectedMessage(3, null, lastMessage.serverId);
                    return reOpened;
                }

                if (userOpenConvId != null && !userOpenConvId.equals(this.serverId)) {
                    sendReOpenRejectedMessage(2, userOpenConvId, lastMessage.serverId);
                    return reOpened;
                }

                reOpened = true;
                // The state is set directly, so there is no view-model callback or clickability
                // refresh here. Resetting the flag lets the ended delegate fire again when this
                // conversation ends later.
                this.state = IssueState.WAITING_FOR_AGENT;
                this.isConversationEndedDelegateSent = false;
                conversationDAO.updateConversationWithoutMessages(this);

                //send message accepting the request for reopen
                String createdAt = HSDateFormatSpec.getCurrentAdjustedTimeForStorage(platform);

                final FollowupAcceptedMessageDM followUpAcceptedMessageDM = new FollowupAcceptedMessageDM(null, createdAt, "mobile", lastMessage.serverId, 1);
                followUpAcceptedMessageDM.conversationLocalId = localId;
                followUpAcceptedMessageDM.setDependencies(domain, platform);

                // The acceptance and the answered request are saved, but neither is added to or
                // refreshed in the on-screen list here.
                platform.getConversationDAO().insertOrUpdateMessage(followUpAcceptedMessageDM);

                RequestForReopenMessageDM reOpenMessage = (RequestForReopenMessageDM) lastMessage;
                reOpenMessage.isAnswered = true;
                platform.getConversationDAO().insertOrUpdateMessage(reOpenMessage);

                sendMessageWithAutoRetry(new F() {
                    @Override
                    public void f() {
                        followUpAcceptedMessageDM.send(userDM, ConversationDM.this);
                    }
                });
            }
        }

        return reOpened;
    }

    /**
     * Runs the send on the domain's parallel runner. A retriable failure schedules a retry for the
     * conversation event type with the server status code and is rethrown. A NON_RETRIABLE failure
     * is dropped without a retry.
     */
    private void sendMessageWithAutoRetry(final F f) {
        domain.runParallel(new F() {
            @Override
            public void f() {
                try {
                    f.f();
                } catch (RootAPIException e) {
                    if (e.exceptionType != NetworkException.NON_RETRIABLE) {
                        domain.getAutoRetryFailedEventDM().
                                scheduleRetryTaskForEventType(AutoRetryFailedEventDM.EventType.CONVERSATION, e.getServerStatusCode());
                        throw e;
                    }
                }
            }
        });
    }

    /**
     * Saves the rejection without adding it to the on-screen list, then sends it in the
     * background. The reason code and any open conversation id travel with the message.
     */
    private void sendReOpenRejectedMessage(int reason, String userOpenConvId, String referredId) {
        String createdAt = HSDateFormatSpec.getCurrentAdjustedTimeForStorage(platform);

        final FollowupRejectedMessageDM followUpRejectedMessageDM = new FollowupRejectedMessageDM(null, createdAt, "mobile", referredId, 1);
        followUpRejectedMessageDM.reason = reason;
        followUpRejectedMessageDM.openConversationId = userOpenConvId;
        followUpRejectedMessageDM.conversationLocalId = localId;
        followUpRejectedMessageDM.setDependencies(domain, platform);
        platform.getConversationDAO().insertOrUpdateMessage(followUpRejectedMessageDM);

        sendMessageWithAutoRetry(new F() {
            @Override
            public void f() {
                followUpRejectedMessageDM.send(userDM, ConversationDM.this);
            }
        });
    }


    /**
     * Saves only when updateDb is true.
     */
    public void setStartNewConversationButtonClicked(boolean clicked, boolean updateDb) {
        this.isStartNewConversationClicked = clicked;

        if (updateDb) {
            conversationDAO.updateConversationWithoutMessages(this);
        }
    }

    /**
     * Skips both the assignment and the save when the value is unchanged.
     */
    public void setShouldIncrementMessageCount(boolean shouldIncrement, boolean updateDb) {
        if (this.shouldIncrementMessageCount != shouldIncrement) {
            this.shouldIncrementMessageCount = shouldIncrement;

            if (updateDb) {
                conversationDAO.updateConversationWithoutMessages(this);
            }
        }
    }

    /**
     * Returns 0 for a conversation shouldOpen would not show. Otherwise it counts stored,
     * UI-supported admin-side messages whose delivery state is not 1; a text-input question counts
     * only when its message is not empty. The pending-increment flag adds one. Example: two unread
     * admin texts, one empty text-input question and the flag set give 2 + 0 + 1 = 3.
     */
    public int getUnSeenMessageCount() {

        if (!shouldOpen()) {
            return 0;
        }

        int messageCount = 0;

        List<MessageDM> messages = conversationDAO.readMessages(localId);

        if (messages != null) {
            for (MessageDM messageDM : messages) {
                if (!messageDM.isUISupportedMessage()) {
                    continue;
                }

                boolean isIncrementRequired = false;
                if (messageDM.deliveryState != 1) {
                    switch (messageDM.messageType) {
                        case ADMIN_TEXT_WITH_TEXT_INPUT:
                            if (messageDM instanceof AdminMessageWithTextInputDM) {
                                AdminMessageWithTextInputDM inputDM = (AdminMessageWithTextInputDM) messageDM;
                                if (!inputDM.isMessageEmpty) {
                                    isIncrementRequired = true;
                                }
                            }
                            break;
                        case ADMIN_IMAGE_ATTACHMENT:
                        case ADMIN_ATTACHMENT:
                        case ADMIN_TEXT:
                        case ADMIN_TEXT_WITH_OPTION_INPUT:
                        case FAQ_LIST:
                        case FAQ_LIST_WITH_OPTION_INPUT:
                        case REQUESTED_SCREENSHOT:
                        case REQUESTED_APP_REVIEW:
                        case REQUEST_FOR_REOPEN:
                            isIncrementRequired = true;
                            break;
                    }
                }

                if (isIncrementRequired) {
                    messageCount++;
                }
            }
        }

        if (shouldIncrementMessageCount) {
            messageCount++;
        }

        return messageCount;
    }


    /**
     * Replays unfinished work from the database in three passes: resend retriable messages, send
     * read receipts not yet synced, then send pending FAQ suggestion-read events. Once the issue
     * is archived, the method returns during the first pass and skips the later passes. A
     * non-retriable error is passed over; any other error stops the remaining work.
     */
    public void retryMessages(boolean fromNotification) {
        List<MessageDM> messages = conversationDAO.readMessages(localId);
        List<AutoRetriableMessageDM> retriableMessages = new ArrayList<AutoRetriableMessageDM>();
        List<MessageDM> unsyncedSeenMessages = new ArrayList<MessageDM>();
        Map<String, RequestAppReviewMessageDM> requestAppReviewMessages = new HashMap<String, RequestAppReviewMessageDM>();
        List<FAQListMessageDM> pendingFaqSuggestionsRead = new ArrayList<FAQListMessageDM>();

        for (final MessageDM messageDM : messages) {
            if (messageDM instanceof AutoRetriableMessageDM) {
                AutoRetriableMessageDM autoRetriableMessageDM = (AutoRetriableMessageDM) messageDM;
                if (autoRetriableMessageDM.isRetriable()) {
                    retriableMessages.add(autoRetriableMessageDM);
                }
            }
            // A readAt without a synced flag means markMessagesAsSeen saved the read state but its
            // network call did not finish.
            if (!StringUtils.isEmpty(messageDM.readAt) && !messageDM.isMessageSeenSynced) {
                unsyncedSeenMessages.add(messageDM);
            }
            if (messageDM instanceof RequestAppReviewMessageDM) {
                requestAppReviewMessages.put(messageDM.serverId, (RequestAppReviewMessageDM) messageDM);
            }
            if (messageDM instanceof FAQListMessageDM) {
                FAQListMessageDM faqListMessageDM = (FAQListMessageDM) messageDM;
                if (faqListMessageDM.isSuggestionsReadEventPending()) {
                    pendingFaqSuggestionsRead.add(faqListMessageDM);
                }
            }
        }

        for (AutoRetriableMessageDM autoRetriableMessageDM : retriableMessages) {
            if (this.state == IssueState.ARCHIVED) {
                return;
            }
            try {
                autoRetriableMessageDM.setDependencies(this.domain, this.platform);
                autoRetriableMessageDM.send(this.userDM, this);

                // A resent app-review acceptance also marks its request handled. When the retry
                // comes from a notification, the acceptance is shown and both messages are merged
                // into the on-screen list.
                if (autoRetriableMessageDM instanceof AcceptedAppReviewMessageDM) {
                    List<MessageDM> messagesToMerge = new ArrayList<MessageDM>();
                    AcceptedAppReviewMessageDM acceptedAppReviewMessageDM = (AcceptedAppReviewMessageDM) autoRetriableMessageDM;
                    String referredMessageId = acceptedAppReviewMessageDM.referredMessageId;
                    if (requestAppReviewMessages.containsKey(referredMessageId)) {
                        RequestAppReviewMessageDM requestAppReviewMessageDM = requestAppReviewMessages.get(referredMessageId);
                        requestAppReviewMessageDM.handleAcceptedReviewSuccess(this.platform);
                        messagesToMerge.add(requestAppReviewMessageDM);
                    }

                    if (fromNotification) {
                        messagesToMerge.add(autoRetriableMessageDM);
                        addMessageToUI(acceptedAppReviewMessageDM);
                        updateUIMessageDMs(messagesToMerge);
                    }
                }
            } catch (RootAPIException e) {
                // After marking ARCHIVED, the next loop iteration sees that state and returns.
                if (e.exceptionType == NetworkException.CONVERSATION_ARCHIVED) {
                    updateIssueStatus(IssueState.ARCHIVED);
                } else if (e.exceptionType != NetworkException.NON_RETRIABLE) {
                    throw e;
                }
            }
        }

        // markMessagesAsSeen sends a single readAt per call, so unsynced messages are grouped by
        // readAt first. Example: three messages read at t1 and one at t2 make two requests.
        Map<String, List<MessageDM>> readAtToMessageMap = new HashMap<String, List<MessageDM>>();

        for (MessageDM messageDM : unsyncedSeenMessages) {
            String readAt = messageDM.readAt;
            List<MessageDM> messagesForReadAt = readAtToMessageMap.get(readAt);
            if (messagesForReadAt == null) {
                messagesForReadAt = new ArrayList<MessageDM>();
            }
            messagesForReadAt.add(messageDM);
            readAtToMessageMap.put(readAt, messagesForReadAt);
        }

        Set<String> readAts = readAtToMessageMap.keySet();
        for (String readAt : readAts) {
            try {
                markMessagesAsSeen(readAtToMessageMap.get(readAt));
            } catch (RootAPIException e) {
                if (e.exceptionType != NetworkException.NON_RETRIABLE) {
                    throw e;
                }
            }
        }

        // iterate pending faq list messages with suggestion read events pending.
        for (FAQListMessageDM faqListMessageDM : pendingFaqSuggestionsRead) {
            // Stored rows have no dependencies yet, so they are injected before sending.
            faqListMessageDM.setDependencies(domain, platform);
            faqListMessageDM.sendSuggestionReadEvent(this, userDM);
        }

    }

    //Callback for typing indicator
    @Override
    public void onAgentTypingUpdate(boolean isAgentTyping) {
        // Forwarded only when a view model is attached.
        if (conversationVMCallback != null) {
            conversationVMCallback.onAgentTypingUpdate(isAgentTyping);
        }
    }

    /**
     * Takes the incoming server state and compares it with this.state, so it must run before
     * this.state takes the new value. On screen the flag is cleared. Off screen, an in-progress
     * incoming state over a local resolution state sets it, which makes getUnSeenMessageCount add
     * one. Otherwise, if the local state is in progress, the flag is cleared.
     */
    public void checkAndIncrementMessageCount(IssueState issueState) {

        if (isVisibleOnUI()) {
            setShouldIncrementMessageCount(false, true);
        } else if (isInProgressState(issueState) &&
                (this.state == IssueState.RESOLUTION_REQUESTED
                        || this.state == IssueState.RESOLUTION_ACCEPTED
                        || this.state == IssueState.RESOLUTION_REJECTED)) {
            setShouldIncrementMessageCount(true, true);
        } else if (isIssueInProgress()) {
            setShouldIncrementMessageCount(false, true);
        }
    }

    /**
     * Delete all cached screenshot files stored locally
     */
    public void deleteCachedScreenshotFiles() {

        // Deletes each stored screenshot's local file. Only files actually deleted get their path
        // cleared and saved, and an exception on one file is ignored so the rest still go ahead.
        // The on-screen copies keep their old paths.
        List<MessageDM> messages = this.conversationDAO.readMessages(this.localId);
        List<MessageDM> screenshotMessagesToStore = new ArrayList<MessageDM>();
        for (MessageDM messageDM : messages) {
            if (messageDM instanceof ScreenshotMessageDM) {
                ScreenshotMessageDM screenshotMessageDM = (ScreenshotMessageDM) messageDM;
                String filePath = screenshotMessageDM.getFilePath();
                if (filePath != null) {
                    try {
                        File imageFile = new File(filePath);
                        boolean isDeleted = imageFile.delete();
                        if (isDeleted) {
                            screenshotMessageDM.filePath = null;
                            screenshotMessagesToStore.add(screenshotMessageDM);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        this.conversationDAO.insertOrUpdateMessages(screenshotMessagesToStore);
    }

    /**
     * False when no view model is attached.
     */
    public boolean isVisibleOnUI() {
        if (conversationVMCallback != null) {
            return conversationVMCallback.isVisibleOnUI();
        }
        return false;
    }

    /**
     * Registers for typing updates by server id only for a real issue, when a LiveUpdateDM is
     * present and the configuration enables the indicator.
     */
    public void startLiveUpdates() {
        if (liveUpdateDM != null && !isInPreIssueMode() &&
                sdkConfigurationDM.shouldEnableTypingIndicator()) {
            liveUpdateDM.registerListener(this, this.serverId);
        }
    }

    /**
     * Safe to call without a LiveUpdateDM; registration state is left to LiveUpdateDM.
     */
    public void stopLiveUpdates() {
        if (liveUpdateDM != null) {
            liveUpdateDM.unregisterListener();
        }
    }

    public boolean isAgentTyping() {
        // Reports typing only while the indicator is still enabled in the configuration as well.
        return liveUpdateDM != null && liveUpdateDM.isAgentTyping() && sdkConfigurationDM.shouldEnableTypingIndicator();
    }

    @Override
    public boolean isInPreIssueMode() {
        // Pre-issue mode depends only on issueType, which merge and mergePreIssue copy from the
        // server.
        return "preissue".equals(issueType);
    }

    @Override
    public String getPreIssueId() {
        return preConversationServerId;
    }

    @Override
    public String getIssueId() {
        return serverId;
    }


    /**
     * Saves the whole conversation row along with the new time.
     */
    public void updateLastUserActivityTime(long timestamp) {
        this.lastUserActivityTime = timestamp;
        conversationDAO.updateConversationWithoutMessages(this);
    }

    public boolean isIssueInProgress() {
        return isInProgressState(state);
    }

    public boolean isInProgressState(IssueState state) {
        // COMPLETED_ISSUE_CREATED counts as in progress; the resolution states, REJECTED, ARCHIVED
        // and AUTHOR_MISMATCH do not.
        return state == IssueState.NEW || state == IssueState.NEW_FOR_AGENT || state == IssueState.AGENT_REPLIED ||
                state == IssueState.WAITING_FOR_AGENT || state == IssueState.PENDING_REASSIGNMENT ||
                state == IssueState.COMPLETED_ISSUE_CREATED;
    }

    /**
     * Finds the first FAQ-list message in the on-screen list with the given server id and sends
     * the suggestion click in the background; if no such message is listed, nothing happens.
     * messageServerId must not be null.
     */
    public void handleAdminSuggestedQuestionRead(String messageServerId, final String questionServerId,
                                                 final String publishId) {
        for (final MessageDM messageDM : messageDMs) {
            if (messageDM instanceof FAQListMessageDM && messageServerId.equals(messageDM.serverId)) {
                sendMessageWithAutoRetry(new F() {
                    @Override
                    public void f() {
                        ((FAQListMessageDM) messageDM).handleSuggestionClick(ConversationDM.this, userDM, questionServerId, publishId);
                    }
                });
                break;
            }
        }
    }

    public void handlePreIssueCreationSuccess(boolean shouldClearPreIssue) {
        // Uses the device clock rather than the adjusted time used for messages, and unlike
        // updateLastUserActivityTime it does not save the value.
        lastUserActivityTime = System.currentTimeMillis();
        if (shouldClearPreIssue && this.conversationVMCallback != null) {
            conversationVMCallback.handlePreIssueCreationSuccess();
        }
    }
}
