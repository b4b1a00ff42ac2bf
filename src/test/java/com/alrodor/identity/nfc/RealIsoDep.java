package com.alrodor.identity.nfc;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implements;

/**
 * Replace Robolectric's canned-answer IsoDep shadows, so IsoDep talks to the service of the Tag it
 * was made from (the passport chip stand-in): {@code @Config(shadows = {RealIsoDep.Base.class,
 * RealIsoDep.class})}.
 */
@Implements(IsoDep.class)
public class RealIsoDep extends RealIsoDepBase {
}

@Implements(className = "android.nfc.tech.BasicTagTechnology")
class RealIsoDepBase {
}
