/*
 * Says when a contact-us option is offered, with fromInt turning integer codes into constants.
 */
package com.norrivik.engine.helpshift;

public enum HelpshiftContactUsEnum {
    Always,
    AfterViewingFAQs,
    AfterMarkingAnswerUnhelpful,
    Never;

    /**
     * Codes 0 to 2 follow declaration order, and any other value, such as 3 or -1, gives Never.
     */
    public static HelpshiftContactUsEnum fromInt(int i) {
        switch(i){
            case 0: return Always;
            case 1: return AfterViewingFAQs;
            case 2: return AfterMarkingAnswerUnhelpful;
            default: return Never;
        }
    }
}
