package com.alrodor.identity.base.algorithm.doc;

/**
 * The detector's states, reported with each processed frame.
 */
public enum State {
    /** No card in the frame. */
    NO_CARD,
    /** A card is in the frame but not yet held still. */
    CARD_FOUND,
    /** The card was held still long enough; the frame follows through handleFinish. */
    CARD_CAPTURED
}
