/*
 * Lets the reply area follow the last message in the conversational list. An admin text-input or
 * option-input message replaces the normal reply UI with that message's input. Otherwise the reply
 * box widget's visibility decides whether the send-reply UI is shown. The renderer is cast to
 * ConversationalRenderer when an input must be shown.
 */
package com.helpshift.conversation.viewmodel;

import com.helpshift.common.domain.Domain;
import com.helpshift.conversation.activeconversation.ConversationalRenderer;
import com.helpshift.conversation.activeconversation.message.AdminMessageWithTextInputDM;
import com.helpshift.conversation.activeconversation.message.MessageDM;
import com.helpshift.conversation.activeconversation.message.OptionInputMessageDM;

class ConversationalMediator extends ConversationMediator {
    ConversationalMediator(Domain domain) {
        super(domain);
    }

    /**
     * Set from outside this class; while it is null, the method below uses the plain reply box
     * rule.
     */
    public ConversationalMessageListVM messageListVM;

    private ConversationalRenderer getConversationalRenderer() {
        return (ConversationalRenderer) renderer;
    }

    @Override
    protected void renderReplyBoxWidget() {
        if (renderer == null) {
            return;
        }
        if (messageListVM != null) {
            MessageDM lastMessage = messageListVM.getLastUIMessage();
            if (lastMessage != null) {
                // Any other message type falls through to the reply box check below.
                switch (lastMessage.messageType) {
                    case ADMIN_TEXT_WITH_TEXT_INPUT:
                        AdminMessageWithTextInputDM textInputMessageDM = (AdminMessageWithTextInputDM) lastMessage;
                        getConversationalRenderer().showInput(textInputMessageDM.input);
                        return;
                    case OPTION_INPUT:
                        OptionInputMessageDM optionInputMessageDM = (OptionInputMessageDM) lastMessage;
                        getConversationalRenderer().showInput(optionInputMessageDM.input);
                        return;
                }
            }
        }
        // Used when there is no list VM, no last message, or a last message without its own input.
        if (replyBoxWidget.isVisible()) {
            renderer.showSendReplyUI();
        } else {
            renderer.hideSendReplyUI();
        }

    }
}
