/*
 * Drives the conversation screen. The constructor hooks into configuration and authentication
 * events, builds each widget through the widget gateway and hands it to the mediator, attaches the
 * renderer, renders all widgets, and only then builds the message list. UI events arrive as public
 * methods that mostly queue work with runSerial or runParallel and pass it to the conversation or
 * inbox model. Model callbacks come back through the ConversationVMCallback, message-list and
 * Observer methods and are moved onto the UI thread with runOnUI. The renderer is the shared link
 * to the screen, and the posted UI work checks it for null because unregisterRenderer clears it
 * while queued tasks may still run.
 */
package com.helpshift.conversation.viewmodel;

import com.helpshift.account.AuthenticationFailureDM;
import com.helpshift.account.domainmodel.UserDM;
import com.helpshift.analytics.AnalyticsEventType;
import com.helpshift.common.StringUtils;
import com.helpshift.common.domain.Domain;
import com.helpshift.common.domain.F;
import com.helpshift.common.platform.Platform;
import com.helpshift.configuration.domainmodel.SDKConfigurationDM;
import com.helpshift.conversation.activeconversation.ConversationDM;
import com.helpshift.conversation.activeconversation.ConversationRenderer;
import com.helpshift.conversation.activeconversation.message.AttachmentMessageDM;
import com.helpshift.conversation.activeconversation.message.ConversationFooterState;
import com.helpshift.conversation.activeconversation.message.MessageDM;
import com.helpshift.conversation.activeconversation.message.RequestAppReviewMessageDM;
import com.helpshift.conversation.domainmodel.ConversationInboxDM;
import com.helpshift.conversation.dto.ImagePickerFile;
import com.helpshift.conversation.dto.IssueState;
import com.helpshift.util.HSLogger;
import com.helpshift.widget.ButtonWidget;
import com.helpshift.widget.ConversationFooterWidget;
import com.helpshift.widget.ReplyFieldWidget;
import com.helpshift.widget.WidgetGateway;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * VM for the conversation screen.
 * All events from UI should be forwarded to VM.
 * VM should not implement rendering on UI.
 */
public class ConversationVM implements ConversationVMCallback, MessageListVMCallback,
        AuthenticationFailureDM.AuthenticationFailureObserver, Observer {
    private static final String TAG = "Helpshift_ConvVM";

    /**
     * Created in initMessagesList and set to null in unregisterRenderer, so the message callbacks
     * test it before use.
     */
    MessageListVM messageListVM;

    WidgetGateway widgetGateway;

    Domain domain;
    Platform platform;
    public final ConversationDM conversationDM;
    final ConversationInboxDM conversationInboxDM;
    final SDKConfigurationDM sdkConfigurationDM;

    /**
     * When true, the reply box is kept for a resolution-rejected conversation even with no draft;
     * see shouldShowReplyBoxOnConversationRejected.
     */
    private boolean retainMessageBoxOnUI;

    /**
     * Holds the widgets and the renderer they are drawn to; made by createMediator so a subclass
     * can supply its own.
     */
    ConversationMediator conversationMediator;

    // VM Widgets
    protected ButtonWidget conversationInfoButtonWidget;
    protected ButtonWidget attachImageButtonWidget;
    ReplyFieldWidget replyFieldWidget;
    ButtonWidget replyBoxWidget;
    private ButtonWidget confirmationBoxWidget;
    private ConversationFooterWidget conversationFooterWidget;


    /**
     * Null once unregisterRenderer has run; UI work posted later checks it before drawing.
     */
    ConversationRenderer renderer;



    public ConversationVM(Platform platform, Domain domain, ConversationInboxDM conversationInboxDM, ConversationDM conversationDM, ConversationRenderer renderer, boolean retainMessageBoxOnUI) {
        this.domain = domain;
        this.platform = platform;
        this.conversationInboxDM = conversationInboxDM;
        this.conversationDM = conversationDM;
        this.sdkConfigurationDM = domain.getSDKConfigurationDM();
        this.retainMessageBoxOnUI = retainMessageBoxOnUI;
        // The observer is added before the renderer is set; update only draws when renderer is
        // non-null, so an early notification is harmless.
        sdkConfigurationDM.addObserver(this);
        domain.getAuthenticationFailureDM().registerListener(this);
        // The gateway must exist before the mediator and the widgets below, because each widget is
        // made through it.
        createWidgetGateway();
        // mediator
        conversationMediator = createMediator(domain);

        // VM Widgets
        // conversation info button
        conversationInfoButtonWidget = widgetGateway.makeConversationInfoButtonWidget();
        conversationMediator.setConversationInfoButton(conversationInfoButtonWidget);

        // attach image button widget
        attachImageButtonWidget = widgetGateway.makeAttachImageButtonWidget();
        conversationMediator.setAttachImageButton(attachImageButtonWidget);

        // reply button widget
        ButtonWidget replyButtonWidget = new ButtonWidget();
        replyFieldWidget = widgetGateway.makeReplyFieldWidget();
        conversationMediator.setReplyButtonWidget(replyButtonWidget);
        conversationMediator.setReplyFieldWidget(replyFieldWidget);

        // Computed once and shared by the message-click flag, the reply box and the footer, so all
        // three agree on whether a resolution-rejected conversation keeps its input.
        boolean shouldShowReplyBox = shouldShowReplyBoxOnConversationRejected();
        conversationDM.setEnableMessageClickOnResolutionRejected(shouldShowReplyBox);
        // reply box widget
        replyBoxWidget = widgetGateway.makeReplyBoxWidget(conversationDM, shouldShowReplyBox);
        conversationMediator.setReplyBoxWidget(replyBoxWidget);

        // confirmation box widget
        confirmationBoxWidget = widgetGateway.makeConfirmationBoxWidget(conversationDM);
        conversationMediator.setConfirmationBoxWidget(confirmationBoxWidget);

        // Conversation Footer Widget
        conversationFooterWidget = widgetGateway.makeConversationFooterWidget(conversationDM, shouldShowReplyBox);
        conversationMediator.setConversationFooterWidget(conversationFooterWidget);

        // View state 2 records that the reply box is shown and -1 that it is not.
        if (replyBoxWidget.isVisible()) {
            conversationInboxDM.setConversationViewState(2);
        } else {
            conversationInboxDM.setConversationViewState(-1);
        }

        // Example: with no saved draft, the persist flag false and retainMessageBoxOnUI false, a
        // RESOLUTION_REJECTED conversation gets no reply box, so it is reported as ended at once.
        if (!shouldShowReplyBox && conversationDM.state == IssueState.RESOLUTION_REJECTED) {
            // mark conversation as ended, as the reply box is not shown on resolution rejected
            conversationDM.sendConversationEndedDelegate();
        }

        // Lets the conversation model send status, typing and message callbacks back to this VM.
        this.conversationDM.conversationVMCallback = this;

        this.renderer = renderer;
        conversationMediator.setRenderer(renderer);
        // Render all widgets after renderer is set, but before message list is initialised.
        conversationMediator.renderAll();

        initMessagesList();
    }

    /**
     * Overridable factory; it must assign widgetGateway, because the constructor uses it right
     * after this call.
     */
    protected void createWidgetGateway() {
        widgetGateway = new WidgetGateway(sdkConfigurationDM, conversationInboxDM);
    }

    protected ConversationMediator createMediator(Domain domain) {
        return new ConversationMediator(domain);
    }

    /**
     * Called from initMessagesList; a subclass may return a specialised list VM.
     */
    protected MessageListVM createMessageListVM() {
        return new MessageListVM(platform, domain);
    }

    /**
     * Order matters: the model prepares its status and UI messages, the list VM is built from
     * them, the renderer gets the initial list, and only then is this VM registered as the message
     * observer, so later additions arrive through addAll.
     */
    protected void initMessagesList() {
        conversationDM.initializeIssueStatusForUI();
        conversationDM.initializeMessagesForUI();

        messageListVM = createMessageListVM();
        messageListVM.initializeMessageList(conversationDM.messageDMs, this);

        renderer.initializeMessages(messageListVM.getUiMessageDMs());
        conversationDM.registerMessagesObserver(this);
        // Only the REJECTED state marks the mediator as rejected here.
        conversationMediator.setConversationRejected(conversationDM.state == IssueState.REJECTED);

        // Restores any saved draft into the reply field.
        renderer.setReply(conversationInboxDM.getUserReplyText());
    }

    /**
     * Applies the same reply-box rule as the constructor to the existing widgets instead of making
     * new ones, then registers this VM with the conversation model again.
     */
    public void refreshVM() {
        boolean shouldShowReplyBox = shouldShowReplyBoxOnConversationRejected();
        widgetGateway.updateReplyBoxWidget(replyBoxWidget, conversationDM, shouldShowReplyBox);
        widgetGateway.updateConfirmationBoxWidget(confirmationBoxWidget, conversationDM);
        widgetGateway.updateConversationFooterWidget(conversationFooterWidget, conversationDM, shouldShowReplyBox);
        if (replyBoxWidget.isVisible()) {
            conversationInboxDM.setConversationViewState(2);
        } else {
            conversationInboxDM.setConversationViewState(-1);
        }

        // Mark that an issue exists for the active user whenever a conversation
        // with a server id lands on this screen.
        conversationDM.registerMessagesObserver(this);
        conversationDM.conversationVMCallback = this;
        UserDM activeUser = domain.getUserManagerDM().getActiveUser();
        // Example: an active user without the issue flag gets it set if the conversation has a
        // serverId or only a preConversationServerId; with neither id, or with the flag already
        // set, nothing changes.
        if ((!activeUser.issueExists()) && (conversationDM.serverId != null || conversationDM.preConversationServerId != null)) {
            domain.getUserManagerDM().updateIssueExists(activeUser, true);
        }
    }

    /**
     * Detaches from the screen. A REJECTED conversation is reported ended on leave, and the list
     * VM is dropped. The renderer is cleared here and in the mediator, so later UI work does
     * nothing. Both listeners are removed, and the inbox is asked to drop a pre-issue that was
     * never created.
     */
    public void unregisterRenderer() {
        if (conversationDM.state == IssueState.REJECTED) {
            conversationDM.sendConversationEndedDelegate();
        }
        if (messageListVM != null) {
            messageListVM.unregisterMessageListVMCallback();
            messageListVM = null;
        }
        renderer = null;
        conversationMediator.setRenderer(null);
        sdkConfigurationDM.deleteObserver(this);
        conversationInboxDM.deletePreIssueIfNotCreated(conversationDM);
        domain.getAuthenticationFailureDM().unregisterListener(this);
    }

    /**
     * Sends the current typing state again after the read flag changes.
     */
    public void setUserCanReadMessages(boolean canReadMessages) {
        conversationInboxDM.setUserCanReadMessages(canReadMessages);
        onAgentTypingUpdate(conversationDM.isAgentTyping());
    }

    public void saveReplyText(String newText) {
        conversationInboxDM.saveUserReplyText(newText);
    }

    /**
     * Clears both the stored draft and the field on screen.
     */
    public void clearUserReplyDraft() {
        conversationInboxDM.saveUserReplyText("");
        clearReply();
    }

    public void sendTextMessage() {
        // The reply is read from the renderer on the calling thread before any work is queued;
        // empty text sends nothing.
        final String replyToBeSent = renderer.getReply();
        if (StringUtils.isEmpty(replyToBeSent)) {
            return;
        }
        domain.runParallel(new F() {
            @Override
            public void f() {
                // The message box is marked to persist before sending, so it stays for a later
                // rejected resolution.
                conversationInboxDM.setPersistMessageBox(true);
                sendTextMessage(replyToBeSent.trim());
            }
        });
    }

    /**
     * clears the reply on UI. Could be used for when sending reply or clearing the reply
     */
    void clearReply() {
        // Posted to the UI thread because callers such as sendTextMessage run on a worker task.
        domain.runOnUI(new F() {
            @Override
            public void f() {
                if (renderer != null) {
                    renderer.setReply("");
                }
            }
        });
    }

    protected void sendTextMessage(final String inputText) {
        clearReply();
        conversationDM.sendTextMessage(inputText);
    }

    // called by UI when message is tapped
    public void retryMessage(final MessageDM readableMessage) {
        // The retry is queued on the serial queue and from there handed to a parallel task, so it
        // starts only once the serial queue reaches it.
        domain.runSerial(new F() {
            @Override
            public void f() {
                domain.runParallel(new F() {
                    @Override
                    public void f() {
                        conversationDM.retryMessage(readableMessage);
                    }
                });
            }
        });
    }

    public void handleAppReviewRequestClick(final RequestAppReviewMessageDM requestAppReviewMessageDM) {
        domain.runSerial(new F() {
            @Override
            public void f() {
                // Runs on the serial queue. The review flag is set and the store opened only for a
                // non-empty URL, but the model learns of the click in both cases.
                final String reviewUrl = sdkConfigurationDM.getString("reviewUrl").trim();

                if (!StringUtils.isEmpty(reviewUrl)) {
                    sdkConfigurationDM.setAppReviewed(true);
                    domain.runOnUI(new F() {
                        @Override
                        public void f() {
                            if (renderer != null) {
                                renderer.openAppReviewStore(reviewUrl);
                            }
                        }
                    });
                }
                conversationDM.handleAppReviewRequestClick(requestAppReviewMessageDM);
            }
        });
    }

    @Override
    public boolean isMessageBoxVisible() {
        return replyBoxWidget.isVisible();
    }

    @Override
    public boolean isVisibleOnUI() {
        // The VM counts as visible only while a renderer is attached.
        return renderer != null;
    }

    @Override
    public void onAgentTypingUpdate(final boolean isAgentTyping) {
        domain.runOnUI(new F() {
            @Override
            public void f() {
                if (renderer != null) {
                    // Outside an in-progress issue the indicator is forced off, whatever the model
                    // reports.
                    if (conversationDM.isIssueInProgress()) {
                        renderer.updateAgentTypingIndicator(isAgentTyping);
                    } else {
                        renderer.updateAgentTypingIndicator(false);
                    }
                }
            }
        });
    }

    public void sendScreenShot(final ImagePickerFile imagePickerFile, final String refersId) {
        domain.runParallel(new F() {
            @Override
            public void f() {
                conversationDM.sendScreenshot(imagePickerFile, refersId);
            }
        });
    }

    public void handleAdminAttachmentMessageClick(final AttachmentMessageDM message) {
        domain.runSerial(new F() {
            @Override
            public void f() {
                conversationDM.onAdminAttachmentMessageClicked(message);
            }
        });
    }

    @Override
    public void launchAttachment(final String filePath, final String contentType) {
        domain.runOnUI(new F() {
            @Override
            public void f() {
                if (renderer != null) {
                    renderer.launchAttachment(filePath, contentType);
                }
            }
        });
    }

    public void markConversationResolutionStatus(final boolean isAccepted) {
        domain.runSerial(new F() {
            @Override
            public void f() {
                HSLogger.d(TAG, "Sending resolution event : Accepted? " + isAccepted);
                // The state is checked on the serial queue, so a resolution answer that arrives
                // outside RESOLUTION_REQUESTED is dropped.
                if (conversationDM.state == IssueState.RESOLUTION_REQUESTED) {
                    conversationDM.markConversationResolutionStatus(isAccepted);
                }
            }
        });
    }

    public void markMessagesAsSeen() {
        domain.runParallel(new F() {
            @Override
            public void f() {
                conversationDM.markMessagesAsSeen();
            }
        });
    }

    public void renderMenuItems() {
        conversationMediator.renderAll();
    }

    public void onConversationInfoButtonClick() {
        if (renderer != null) {
            renderer.showConversationInfoScreen(conversationDM.serverId, conversationDM.publishId);
        }
    }

    /**
     * Maps the new state to widget changes, a view state and the rejected flag. The view state is
     * 2 for the in-progress, REJECTED and RESOLUTION_REJECTED states and -1 for the others. The
     * typing indicator is cleared for every state except in-progress.
     */
    @Override
    public void onIssueStatusChange(final IssueState issueState) {
        HSLogger.d(TAG, "Changing conversation status to: " + issueState);
        int conversationViewType = -1;
        boolean conversationRejected = false; //set this true only when conversation has been rejected
        boolean resetAgentTyping = true;
        // Show the reply box only when it is in
        // in progress, rejected or resolutionRejected state.
        if (conversationDM.isInProgressState(issueState)) {
            resetDefaultMenuItemsVisibility();
            conversationMediator.showMessageBox();
            resetAgentTyping = false;
            conversationViewType = 2;
        } else if (issueState == IssueState.RESOLUTION_REQUESTED) {
            conversationInboxDM.setPersistMessageBox(false);
            boolean shouldShowConfirmationBox = sdkConfigurationDM.shouldShowConversationResolutionQuestion();
            if (shouldShowConfirmationBox) {
                conversationMediator.confirmationBox();
            } else {
                // With the resolution question turned off, the resolution is accepted without
                // asking.
                markConversationResolutionStatus(true);
            }
        } else if (issueState == IssueState.REJECTED) {
            // REJECTED only sets the rejected flag and the view state; no widget is shown in this
            // branch.
            conversationRejected = true;
            conversationViewType = 2;
        } else if (issueState == IssueState.RESOLUTION_ACCEPTED) {
            // The draft is discarded and the persist flag cleared, so a later rejected resolution
            // keeps the reply box only if retainMessageBoxOnUI is set.
            conversationInboxDM.saveUserReplyText("");
            conversationInboxDM.setPersistMessageBox(false);
            //only in resolution accepted state, csat footer ui + start new conversation button is also shown
            if (conversationDM.shouldShowCSATInFooter()) {
                conversationMediator.showStartNewConversation(ConversationFooterState.CSAT_RATING);
            } else { //in the case where hide csat footer is true, prevent csat rating from showing
                conversationMediator.showStartNewConversation(ConversationFooterState.START_NEW_CONVERSATION);
            }
        } else if (issueState == IssueState.RESOLUTION_REJECTED) {
            conversationMediator.showMessageBox();
            conversationDM.setEnableMessageClickOnResolutionRejected(true);
            conversationViewType = 2;
        } else if (issueState == IssueState.ARCHIVED) {
            conversationMediator.showStartNewConversation(ConversationFooterState.ARCHIVAL_MESSAGE);
        } else if (issueState == IssueState.AUTHOR_MISMATCH) {
            // Show the author mismatch message and hide input fields.
            conversationMediator.showStartNewConversation(ConversationFooterState.AUTHOR_MISMATCH);
        }
        if(resetAgentTyping) {
            onAgentTypingUpdate(false);
        }
        // Applied after the branches, so any state not matched above still resets the view state
        // to -1 and the rejected flag to false.
        conversationInboxDM.setConversationViewState(conversationViewType);
        conversationMediator.setConversationRejected(conversationRejected);
    }

    /**
     * Sets the default visibility for the attach image and conversation info widgets.
     */
    private void resetDefaultMenuItemsVisibility() {
        attachImageButtonWidget
                .setVisible(widgetGateway.getDefaultVisibilityForAttachImageButton());
        conversationInfoButtonWidget
                .setVisible(widgetGateway.getDefaultVisibilityForConversationInfoButtonWidget());
    }


    /**
     * Sets the persist flag so the reply box is kept for a later rejected resolution.
     */
    public void onImageAttachmentButtonClick() {
        domain.runSerial(new F() {
            @Override
            public void f() {
                conversationInboxDM.setPersistMessageBox(true);
            }
        });
    }

    /**
     * True if any one of three holds: a non-empty saved draft, the persist flag, or
     * retainMessageBoxOnUI. Example: an empty draft with the persist flag false and retain false
     * gives false.
     */
    private boolean shouldShowReplyBoxOnConversationRejected() {
        return !StringUtils.isEmpty(conversationInboxDM.getUserReplyText()) ||
                conversationInboxDM.shouldPersistMessageBox() || retainMessageBoxOnUI;
    }

    public void onSkipClick() {
        // No op
    }

    /**
     * The submitted view and the footer change happen at once on the calling thread, while the
     * rating is sent later on the serial queue.
     */
    public void onCSATSurveySubmitted(final int rating, final String feedback) {
        if (renderer != null) {
            renderer.showCSATSubmittedView();
        }

        // The footer switches to a new-conversation button only when the issue is no longer in
        // progress.
        if (!conversationDM.isIssueInProgress()) {
            // Show start new conversation button
            conversationMediator.showStartNewConversation(ConversationFooterState.START_NEW_CONVERSATION);
        }
        domain.runSerial(new F() {
            @Override
            public void f() {
                HSLogger.d(TAG, "Sending CSAT rating : " + rating + ", feedback: " + feedback);
                conversationDM.sendCSATSurvey(rating, feedback);
            }
        });
    }

    public void setConversationViewState(int conversationViewState) {
        conversationInboxDM.setConversationViewState(conversationViewState);
    }

    public void onNewConversationButtonClicked() {
        // Live updates stop before the model is asked to start a new conversation.
        stopLiveUpdates();
        conversationDM.setStartNewConversationButtonClicked(true, true);
    }

    public void clearNotifications() {
        // The notification clear and the push-count reset run together in one serial task, in that
        // order.
        domain.runSerial(new F() {
            @Override
            public void f() {
                conversationInboxDM.clearNotification(conversationDM);
                conversationInboxDM.resetPushNotificationCount(conversationDM);
            }
        });
    }

    public void resetIncrementMessageCountFlag() {
        domain.runSerial(new F() {
            @Override
            public void f() {
                conversationDM.setShouldIncrementMessageCount(false, true);
            }
        });
    }

    public void pushAnalyticsEvent(AnalyticsEventType eventType, Map<String, Object> data) {
        domain.getAnalyticsEventDM().pushEvent(eventType, data);
    }

    public void onAdminMessageLinkClicked(String linkUrl) {
        // Only links with a readable URI scheme are reported. A malformed link makes URI.create
        // throw, which is ignored, and a link such as "some/path" has no scheme, so neither sends
        // an event.
        String linkProtocol = null;
        try {
            URI linkUri = URI.create(linkUrl);
            if (linkUri != null) {
                linkProtocol = linkUri.getScheme();
            }
        } catch (Exception ignore) {
        }
        if (!StringUtils.isEmpty(linkProtocol)) {
            Map<String, Object> data = new HashMap<>();
            data.put("id", conversationDM.serverId);
            data.put("p", linkProtocol);
            data.put("u", linkUrl);
            pushAnalyticsEvent(AnalyticsEventType.ADMIN_MESSAGE_DEEPLINK_CLICKED, data);
        }
    }

    public void startLiveUpdates() {
        conversationDM.startLiveUpdates();
    }

    public void stopLiveUpdates() {
        conversationDM.stopLiveUpdates();
    }

    /**
     * Called by sdkConfigurationDM when its configuration changes; redraws the message list.
     */
    @Override
    public void update(Observable o, Object arg) {
        domain.runOnUI(new F() {
            @Override
            public void f() {
                if (renderer != null && o instanceof SDKConfigurationDM) {
                    // Redraws every message from index 0 up to the current list size.
                    renderer.updateMessages(0, conversationDM.messageDMs.size());
                }
            }
        });

    }

    @Override
    public void add(MessageDM messageDM) {
        // A single addition is passed to addAll as a one-element list.
        addAll(Collections.singletonList(messageDM));
    }

    @Override
    public void addAll(Collection<? extends MessageDM> messages) {
        HSLogger.d(TAG, "addAll called : " + messages.size());
        // Messages that arrive after unregisterRenderer dropped the list VM are ignored.
        if (messageListVM != null) {
            messageListVM.addMessages(messages);
        }
    }

    @Override
    public void update(MessageDM updated) {
        HSLogger.d(TAG, "update called : " + updated);
        if (messageListVM != null) {
            messageListVM.updateMessage(updated);
        }
    }

    public void updateLastUserActivityTime() {
        conversationDM.updateLastUserActivityTime(System.currentTimeMillis());
    }

    @Override
    public void addMessages(int start, int count) {
        // Called by the list VM; the range reaches the screen only while a renderer is attached.
        if (renderer != null) {
            renderer.addMessages(start, count);
        }
    }

    @Override
    public void updateMessages(int start, int count) {
        if (renderer != null) {
            renderer.updateMessages(start, count);
        }
    }

    @Override
    public void refreshAll() {
        if (renderer != null) {
            renderer.notifyRefreshList();
        }
    }

    /**
     * Does nothing in this class, and the two poll callbacks below do nothing either; a subclass
     * can override them.
     */
    @Override
    public void handlePreIssueCreationSuccess() {

    }

    @Override
    public void onConversationInboxPollFailure() {

    }

    @Override
    public void onConversationInboxPollSuccess() {

    }

    @Override
    public void onAuthenticationFailure() {
        // Posted to the UI thread and dropped if the screen has already detached.
        domain.runOnUI(new F() {
            @Override
            public void f() {
                if (renderer != null) {
                    renderer.onAuthenticationFailure();
                }
            }
        });
    }
}
