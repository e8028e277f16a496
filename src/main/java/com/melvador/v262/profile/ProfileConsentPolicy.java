package com.melvador.v262.profile;

/** Pure rules deciding whether a launch needs a consent review. */
public final class ProfileConsentPolicy {
    /**
     * Outcomes of a consent check for one launch offer.
     */
    public enum Action {
        REVIEW,
        REASSERT_REMEMBERED,
        CONTINUE
    }

    private ProfileConsentPolicy() {
    }

    /**
     * Reasserts a remembered destination when the server requires consent and this offer was not
     * approved; continues without review when the server does not require consent and the offer was
     * approved or the destination is remembered; otherwise asks for a review.
     */
    public static Action action(boolean serverRequiresConsent,
                                boolean approvedThisOffer,
                                boolean rememberedExactDestination) {
        // A remembered destination never skips review on its own when consent is required; it is
        // reasserted instead.
        if (serverRequiresConsent && rememberedExactDestination && !approvedThisOffer) {
            return Action.REASSERT_REMEMBERED;
        }
        if (!serverRequiresConsent && (approvedThisOffer || rememberedExactDestination)) {
            return Action.CONTINUE;
        }
        return Action.REVIEW;
    }

    /**
     * A fresh review is needed when blocked or in disagreement with the server, regardless of
     * approval; otherwise only when nothing is approved, remembered or fully matched.
     */
    public static boolean requiresFreshReview(boolean blocked,
                                              boolean disagreesWithServer,
                                              boolean approvedThisOffer,
                                              boolean rememberedExactDestination,
                                              boolean allMatched) {
        return blocked
                || disagreesWithServer
                || (!approvedThisOffer && !rememberedExactDestination && !allMatched);
    }
}
