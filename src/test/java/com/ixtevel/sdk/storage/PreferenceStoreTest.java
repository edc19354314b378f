/*
 * Tests PreferenceStore, a singleton over the "ixtevel_sdk_preferences" shared preferences, by
 * writing that file directly and reading it back through the store. The static instance is cleared
 * by reflection before each test and again in the middle of one, so that getInstance builds a new
 * store, which must see what the earlier store wrote.
 */
package com.ixtevel.sdk.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonSyntaxException;
import com.ixtevel.sdk.model.OfferConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the same file the store uses, so the test can write "data json" directly and check
     * that clearAll empties the file.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("ixtevel_sdk_preferences", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(PreferenceStore.class, "instance", null);
    }

    @Test
    public void flagIsStoredAndClearAllDropsEveryValue() {
        PreferenceStore store = PreferenceStore.getInstance(context);
        assertFalse(store.getShouldCallOnVideoWatchedAndClosed());
        store.setShouldCallOnVideoWatchedAndClosed(true);
        // Puts a second key beside the flag, so clearAll has more than the flag to remove.
        prefs.edit().putString("data json", "{}").apply();
        ReflectionHelpers.setStaticField(PreferenceStore.class, "instance", null);
        // A fresh instance still reads true, so the flag is persisted in the file and not only
        // held by the old object.
        store = PreferenceStore.getInstance(context);
        assertTrue(store.getShouldCallOnVideoWatchedAndClosed());

        store.clearAll();
        assertFalse(store.getShouldCallOnVideoWatchedAndClosed());
        assertNull(store.getData());
        // The whole preferences file ends up empty, not just the keys the store reads.
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void getDataParsesTheStoredJson() {
        PreferenceStore store = PreferenceStore.getInstance(context);
        assertNull(store.getData());

        // Top-level keys are camelCase and the nested ones are snake_case; the asserts show both
        // reaching the model's fields, for example "offer_id" landing in offerId.
        prefs.edit().putString("data json", "{\"userId\":\"u1\",\"appId\":\"a1\",\"subids\":{\"s2\":\"x\"},"
                + "\"offerInfo\":{\"offer_id\":5,\"redirect_url\":\"r\"},\"videoSource\":{\"url\":\"v\",\"duration\":30}}").apply();
        OfferConfig config = store.getData();
        assertEquals("u1", config.userId);
        assertEquals("a1", config.appId);
        // toolId is absent from the JSON, so it stays null.
        assertNull(config.toolId);
        assertEquals("x", config.subids.get("s2"));
        assertEquals(5, config.offerInfo.offerId);
        assertEquals("r", config.offerInfo.redirectUrl);
        assertEquals(30, config.videoSource.duration);

        prefs.edit().putString("data json", "{\"userId\":").apply();
        // Truncated JSON is not swallowed: Gson's JsonSyntaxException comes straight out of
        // getData.
        assertThrows(JsonSyntaxException.class, store::getData);
    }
}
