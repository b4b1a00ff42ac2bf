/*
 * Three kinds, with ordinals OTHER 0, ID_CARD 1 and PASSPORT 2.
 */
package com.alrodor.identity.nfc.model;

/**
 * Document kind taken from the MRZ document code: "I" is an ID card, "P" a passport.
 */
public enum DocType {
    OTHER, ID_CARD, PASSPORT
}
