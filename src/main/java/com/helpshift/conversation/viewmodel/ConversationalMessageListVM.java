/*
 * Reshapes the message list for a bot-driven conversation so that only the final message keeps an
 * interactive options part. After the base class processes added messages, earlier option-input
 * messages are dropped and combined admin-text or FAQ-list messages with options are replaced by
 * their plain part. A combined last message is instead split into a plain message followed by a
 * separate option-input message. Split messages get createdAt times spaced one millisecond per
 * position and have domain and platform set. After each UI list update the mediator, when present,
 * re-renders the reply box.
 */
package com.helpshift.conversation.viewmodel;

import com.helpshift.common.domain.Domain;
import com.helpshift.common.platform.Platform;
import com.helpshift.common.util.HSDateFormatSpec;
import com.helpshift.conversation.activeconversation.message.AdminMessageDM;
import com.helpshift.conversation.activeconversation.message.AdminMessageWithOptionInputDM;
import com.helpshift.conversation.activeconversation.message.FAQListMessageDM;
import com.helpshift.conversation.activeconversation.message.FAQListMessageWithOptionInputDM;
import com.helpshift.conversation.activeconversation.message.MessageDM;
import com.helpshift.conversation.activeconversation.message.OptionInputMessageDM;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

class ConversationalMessageListVM extends MessageListVM {

    /**
     * Receives a reply-box re-render request after each UI list update; it may be null, which
     * onUIMessageListUpdated checks.
     */
    final ConversationalMediator mediator;

    ConversationalMessageListVM(Domain domain, Platform platform, ConversationalMediator mediator) {
        super(platform, domain);
        this.mediator = mediator;
    }

    /**
     * Returns the newest message in uiMessageDMs, or null when that list is empty.
     */
    MessageDM getLastUIMessage() {
        int size = uiMessageDMs.size();
        if (size > 0) {
            return uiMessageDMs.get(size - 1);
        }
        return null;
    }

    @Override
    protected List<MessageDM> processAddedMessages(Collection<? extends MessageDM> messages) {
        // The split is applied in place to the list the base class returns, and that same list is
        // handed back.
        List<MessageDM> readableMessages = super.processAddedMessages(messages);
        processMessagesAfterSort(readableMessages);
        return readableMessages;
    }

    @Override
    protected void onUIMessageListUpdated() {
        super.onUIMessageListUpdated();
        if (mediator != null) {
            mediator.renderReplyBoxWidget();
        }
    }

    /**
     * For all but the last message, OPTION_INPUT messages are removed and messages with type
     * FAQ_LIST_WITH_OPTION_INPUT or ADMIN_TEXT_WITH_OPTION_INPUT are replaced by their FAQ_LIST or ADMIN_TEXT part.
     * <br/>If the last message has one of these types, it is split into two messages:
     * <br/>(i) type: FAQ_LIST or ADMIN_TEXT, (ii) type: OPTION_INPUT
     */
    void processMessagesAfterSort(List<MessageDM> readableMessages) {
        // The early return matters: with an empty list, processAllButLast would call subList(0,
        // -1), which throws.
        if (readableMessages == null || readableMessages.size() == 0) {
            return;
        }
        // processAllButLast works on a view that stops before the last element, so the last
        // element is still at the end when processLast looks for it.
        processAllButLast(readableMessages);
        processLast(readableMessages);
    }

    private void processAllButLast(List<MessageDM> messages) {
        // The sublist is a view backed by messages, so removals and insertions through its
        // iterator change the caller's list directly.
        List<MessageDM> subList = messages.subList(0, messages.size() - 1);
        ListIterator<MessageDM> listIterator = subList.listIterator();
        while (listIterator.hasNext()) {
            MessageDM messageDM = listIterator.next();
            switch (messageDM.messageType) {
                // An option input that is not the last message is removed entirely.
                case OPTION_INPUT: {
                    listIterator.remove();
                    break;
                }
                case FAQ_LIST_WITH_OPTION_INPUT:
                case ADMIN_TEXT_WITH_OPTION_INPUT: {
                    // The plain part is inserted where the combined message was; ListIterator.add
                    // places it before the cursor, so the loop goes on with the next original
                    // message and never revisits the inserted one.
                    listIterator.remove();
                    List<MessageDM> splitMessageDMs = splitMessageDMs(messageDM, false);
                    if (splitMessageDMs.size() > 0) {
                        for (MessageDM splitMessageDM : splitMessageDMs) {
                            listIterator.add(splitMessageDM);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * With addOptionInput true the result is [plain part, option input], with false only [plain
     * part]; any other type gives an empty list, so the callers' size checks leave the removed
     * message unreplaced.
     */
    private List<MessageDM> splitMessageDMs(MessageDM messageDM, boolean addOptionInput) {
        switch (messageDM.messageType) {
            case FAQ_LIST_WITH_OPTION_INPUT: {
                return splitFAQListWithOptionInput((FAQListMessageWithOptionInputDM)messageDM, addOptionInput);
            }
            case ADMIN_TEXT_WITH_OPTION_INPUT: {
                return splitAdminTextWithOptionInput((AdminMessageWithOptionInputDM)messageDM, addOptionInput);
            }
            default: {
                return new ArrayList<>();
            }
        }
    }

    private List<MessageDM> splitAdminTextWithOptionInput(AdminMessageWithOptionInputDM messageDM, boolean addOptionInput) {
        List<MessageDM> list = new ArrayList<>();
        list.add(new AdminMessageDM(messageDM));
        if (addOptionInput) {
            list.add(new OptionInputMessageDM(messageDM));
        }
        setDependencies(incrementCreatedAt(list));
        return list;
    }

    private List<MessageDM> splitFAQListWithOptionInput(FAQListMessageWithOptionInputDM messageDM, boolean addOptionInput) {
        List<MessageDM> list = new ArrayList<>();
        list.add(new FAQListMessageDM(messageDM));
        if (addOptionInput) {
            list.add(new OptionInputMessageDM(messageDM));
        }
        setDependencies(incrementCreatedAt(list));
        return list;
    }

    /**
     * Moves the `createdAt` of every message after the first one forward by its index in milliseconds,
     * so that the split messages do not share the same `createdAt` time.
     */
    private List<MessageDM> incrementCreatedAt(List<MessageDM> list) {
        for (int i = 1; i < list.size(); i++) {
            MessageDM messageDM = list.get(i);
            // Index 0 keeps its time; for a two-element split, index 1 gets its epoch time plus 1
            // ms (e.g. 1000 becomes 1001), written back in storage format.
            Date date = new Date(messageDM.getEpochCreatedAtTime() + i);
            messageDM.setCreatedAt(HSDateFormatSpec.STORAGE_TIME_FORMAT.format(date));
        }
        return list;
    }

    private void processLast(List<MessageDM> messages) {
        MessageDM messageDM = getLastMessageFromList(messages);
        if (messageDM == null) {
            return;
        }
        switch (messageDM.messageType) {
            case FAQ_LIST_WITH_OPTION_INPUT:
            case ADMIN_TEXT_WITH_OPTION_INPUT: {
                // The last message is removed and the split pair inserted at the same index, so
                // the option input becomes the new last element.
                int index = messages.indexOf(messageDM);
                messages.remove(index);
                List<MessageDM> splitMessageDMs = splitMessageDMs(messageDM, true);
                if (splitMessageDMs.size() > 0) {
                    messages.addAll(index, splitMessageDMs);
                }
            }
        }
    }

    private MessageDM getLastMessageFromList(List<MessageDM> list) {
        int size = list.size();
        if (size > 0) {
            return list.get(size - 1);
        }
        return null;
    }

    /**
     * The split messages are newly constructed here, so they receive domain and platform before
     * being returned into the list.
     */
    private void setDependencies(List<MessageDM> list) {
        for (MessageDM messageDM : list) {
            messageDM.setDependencies(domain, platform);
        }
    }

}
