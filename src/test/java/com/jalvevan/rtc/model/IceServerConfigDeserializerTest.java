/*
 * Checks that IceServerConfigDeserializer, registered on Gson, accepts every shape of the urls
 * field and always yields a list, and that GroupUserInfo reads its JSON field names.
 */
package com.jalvevan.rtc.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;

public class IceServerConfigDeserializerTest {

    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(IceServerConfig.class, new IceServerConfigDeserializer())
            .create();

    @Test
    public void readsEachShapeOfUrlsInItsPrecedence() {
        // When both urls and url are present, urls wins and stun:c is ignored; username and
        // credential are copied.
        IceServerConfig array = gson.fromJson(
                "{\"urls\":[\"stun:a\",\"turn:b\"],\"url\":\"stun:c\",\"username\":\"u\",\"credential\":\"p\"}",
                IceServerConfig.class);
        assertEquals(Arrays.asList("stun:a", "turn:b"), array.getUrls());
        assertEquals("u", array.getUsername());
        assertEquals("p", array.getCredential());

        // A single string becomes a one-element list; an explicit null username and an absent
        // credential both read as null.
        IceServerConfig single = gson.fromJson("{\"urls\":\"stun:a\",\"username\":null}", IceServerConfig.class);
        assertEquals(Collections.singletonList("stun:a"), single.getUrls());
        assertNull(single.getUsername());
        assertNull(single.getCredential());

        assertEquals(Collections.singletonList("stun:c"),
                gson.fromJson("{\"url\":\"stun:c\"}", IceServerConfig.class).getUrls());
        // An object without urls or url yields an empty list rather than null.
        assertEquals(Collections.emptyList(), gson.fromJson("{}", IceServerConfig.class).getUrls());
    }

    @Test
    public void groupUserInfoTakesTheAlternateNames() {
        // Plain Gson without the adapter, so mapping userId and showNickName onto id and nickName
        // must come from GroupUserInfo itself.
        GroupUserInfo info = new Gson().fromJson(
                "{\"userId\":7,\"showNickName\":\"Ann\",\"headImage\":\"h\",\"isCamera\":true}", GroupUserInfo.class);
        assertEquals(7L, info.getId());
        assertEquals("Ann", info.getNickName());
        assertEquals(true, info.isCamera());
    }
}
