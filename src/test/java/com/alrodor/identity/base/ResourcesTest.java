/*
 * Checks under Robolectric that resources from this module and from the rtc package's R class all
 * resolve in the merged test resources. It reads a string's value, an animation's entry name and
 * the first byte of a raw file.
 */
package com.alrodor.identity.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void givenIdsResolveInTheCompiledResources() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Confirm", context.getString(R.string.identity_message_box_btn_confirm));
        assertEquals("rtc_fade_in", context.getResources().getResourceEntryName(com.jalvevan.rtc.R.anim.rtc_fade_in));
        try (InputStream in = context.getResources().openRawResource(com.jalvevan.rtc.R.raw.call)) {
            // read returns -1 at end of stream, so this fails if the raw call resource is empty.
            assertTrue(in.read() >= 0);
        }
    }
}
