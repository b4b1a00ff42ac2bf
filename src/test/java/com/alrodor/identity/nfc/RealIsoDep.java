/*
 * Two empty shadow classes registered in place of Robolectric's IsoDep and BasicTagTechnology
 * shadows; Iso extends Base to mirror IsoDep's superclass.
 */
package com.alrodor.identity.nfc;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implements;

/**
 * Shadows that replace Robolectric's canned-answer IsoDep ones, so IsoDep talks to the service of
 * the Tag it was made from (the passport chip stand-in):
 * {@code @Config(shadows = {RealIsoDep.Iso.class, RealIsoDep.Base.class})}.
 */
public class RealIsoDep {

    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class Base {
    }

    @Implements(IsoDep.class)
    public static class Iso extends Base {
    }
}
