package com.veldavan.toyger.base.blob;

import java.util.Map;

/**
 * Stand-in for the face engine SDK's security hook, which is told each numbered action. The
 * stand-in has no security component behind it and does nothing with them.
 */
public class SecurityExt {

    public static void lp(int action, Map<String, String> extra) {
    }
}
