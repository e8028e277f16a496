package com.melvador.v263.profile;

/** Small pure decision model for profile consent. */
public final class ProfileConsentPolicy {
    public enum Action { REVIEW, REASSERT_REMEMBERED, CONTINUE }
    private ProfileConsentPolicy() {}

    public static Action action(boolean serverRequiresConsent, boolean approvedThisOffer, boolean rememberedExactDestination) {
        // A remembered destination alone is not enough when the server requires consent; it has to
        // be reasserted.
        if (serverRequiresConsent && rememberedExactDestination && !approvedThisOffer) return Action.REASSERT_REMEMBERED;
        // Without a consent requirement, either approving this offer or remembering the
        // destination lets it continue.
        if (!serverRequiresConsent && (approvedThisOffer || rememberedExactDestination)) return Action.CONTINUE;
        return Action.REVIEW;
    }

    /** Blocked or server-disagreeing mappings, or ones neither approved, remembered nor fully matched, need a fresh review. */
    public static boolean requiresFreshReview(boolean blocked, boolean disagreesWithServer, boolean approvedThisOffer, boolean rememberedExactDestination, boolean allMatched) {
        // Blocked or disagreeing always forces review, whatever was approved or remembered.
        return blocked || disagreesWithServer || !approvedThisOffer && !rememberedExactDestination && !allMatched;
    }
}
