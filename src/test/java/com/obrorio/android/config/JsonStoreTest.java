/*
 * Checks a JSON-backed settings store and its helpers: typed getters that fall back to defaults,
 * nested stores written back into their parent, merging of priority layers, diffs after editing
 * one layer, key-path listing and pruning, an in-place text editor, and config objects that keep
 * their fields in a store. Inputs are lenient JSON text with unquoted keys and single quotes.
 * Outputs are compared as compact JSON strings, so key order in each expected string is part of
 * what is checked.
 */
package com.obrorio.android.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obrorio.android.adcolony.ZoneConfig;
import com.obrorio.android.config.UrlConfig.UrlInfo;
import com.obrorio.android.logging.ErrorReporter;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonStoreTest {
    /**
     * Parses lenient JSON text into a fresh org.json object for one assertion.
     */
    static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    @Test
    public void typedGettersConvertIntegerLongAndDoubleAndFallBackToDefaults() throws Exception {
        // l holds 3000000000, above the int maximum of 2147483647, and a mixes a small and a large
        // integer, so the getters face values of more than one width.
        JsonStore store = new JsonStore("{i:1, l:3000000000, d:1.5, s:'x', n:null, a:[1, 3000000000]}");
        assertEquals(Integer.valueOf(1), store.getInt("i", null));
        assertEquals(Long.valueOf(1), store.getLong("i", null));
        assertEquals(Long.valueOf(3000000000L), store.getLong("l", null));
        // 3000000000 does not fit an int, so getInt gives back the default 7 instead of a
        // truncated value.
        assertEquals(Integer.valueOf(7), store.getInt("l", 7));
        assertEquals(Double.valueOf(1.0), store.getDouble("i", null));
        assertEquals(Double.valueOf(1.5), store.getDouble("d", 9.0));
        // The string "x" is not turned into a number; the default 9.0 comes back.
        assertEquals(Double.valueOf(9.0), store.getDouble("s", 9.0));
        // getString does not stringify the number 1, and a JSON null is treated like a missing
        // key.
        assertEquals("def", store.getString("i", "def"));
        assertEquals(Integer.valueOf(5), store.getInt("missing", 5));
        assertEquals("def", store.getAny("n", "def"));
        assertArrayEquals(new Long[]{1L, 3000000000L}, store.getArray("a", null, Long.class));
        // A value that is not an array yields the default array.
        assertArrayEquals(new Integer[]{3}, store.getArray("s", new Integer[]{3}, Integer.class));
        // getDouble widens an int, but getArray with Double.class does not widen the integral
        // elements: the whole default is returned, not a partly converted array.
        assertArrayEquals(new Double[]{9.0}, store.getArray("a", new Double[]{9.0}, Double.class));
    }

    @Test
    public void getStoreWritesItsDefaultBack() throws Exception {
        JsonStore store = new JsonStore("{s:'text'}");
        // A missing key makes getStore parse the default text, store it under k after the existing
        // s, and return a store over it.
        assertEquals(Integer.valueOf(1), store.getStore("k", "{v:1}").getInt("v", null));
        assertEquals("{\"s\":\"text\",\"k\":{\"v\":1}}", store.asString());
        // The existing string value is not an object and the default text is not JSON, so s is
        // replaced by an empty object.
        store.getStore("s", "not json");
        assertEquals("{}", store.toJSONObject().getJSONObject("s").toString());
        assertNull(store.getStore("none", null));
    }

    @Test
    public void mergeLetsEarlierLayersWinAndMergesObjects() throws Exception {
        // Layers run from highest priority to lowest, and null layers are skipped. The scalar c:5
        // beats the later object, the objects under b merge key by key, and d comes only from the
        // last layer.
        Object merged = JsonStore.merge(new Object[]{null, json("{a:1, b:{x:1}, c:5}"), json("{a:2, b:{y:2}, c:{z:3}, d:4}")});
        assertEquals("{\"a\":1,\"b\":{\"x\":1,\"y\":2},\"c\":5,\"d\":4}", merged.toString());
        // When every layer is null there is nothing to merge, and the result is null.
        assertNull(JsonStore.merge(new Object[]{null, null}));
    }

    @Test
    public void mergeDiffAppliesNewShadowedAndDeletedKeys() throws Exception {
        // Layer 0 shadows layer 1, which is edited, and layer 1 shadows layer 2. The merged view
        // starts as s top, o 5, t old, u u.
        JSONObject[] layers = {json("{s:'top', o:5}"), json("{s:'mine', t:'old', u:'u'}"), json("{t:'low'}")};
        JSONObject result = (JSONObject) JsonStore.merge(layers);
        ErrorReporter log = ErrorReporter.getInstance();

        // The edit is applied to layer 1 only. s and o change there but stay shadowed by layer 0.
        // Deleting t lets layer 2's "low" show through. Deleting u leaves no value in any layer,
        // so it is reported as a JSON null.
        JSONObject diff = JsonStore.mergeDiff(result, layers, 1, json("{n:1, s:'new', t:null, u:null, o:{x:1}}"), log);
        assertEquals("{\"s\":\"new\",\"n\":1,\"o\":{\"x\":1}}", layers[1].toString());
        assertEquals("{\"s\":\"top\",\"o\":5,\"t\":\"low\",\"n\":1}", result.toString());
        assertEquals(1, diff.getInt("n"));
        assertEquals("low", diff.getString("t"));
        assertTrue(diff.has("u") && diff.isNull("u"));

        // n is already 1 in layer 1 and zz exists nowhere, so the merged view does not change and
        // mergeDiff returns null.
        assertNull(JsonStore.mergeDiff(result, layers, 1, json("{n:1, zz:null}"), log));
    }

    @Test
    public void diffKeyPathsListsKeysMissingFromTheSecondObject() throws Exception {
        // Only keys absent from the second object are listed. x differs in value but exists, and r
        // exists as a scalar, so neither is listed. The search descends into o, and gone is listed
        // even though it is empty.
        ArrayList paths = JsonStore.diffKeyPaths(json("{x:1, o:{p:1, q:1}, r:{s:1}, gone:{}}"), json("{x:2, o:{p:1}, r:5}"));
        ArrayList<String> listed = new ArrayList<>();
        for (Object path : paths) listed.add(Arrays.toString((String[]) path));
        assertEquals(Arrays.asList("[o, q]", "[gone]"), listed);
    }

    @Test
    public void removePathPrunesEmptiedParents() throws Exception {
        JSONObject target = json("{a:{b:{c:1}, e:{f:1, g:1}}, d:2}");
        JsonStore.removePath(target, new String[]{"a", "e", "f"});
        // A path whose middle key is missing changes nothing and does not throw.
        JsonStore.removePath(target, new String[]{"a", "x", "y"});
        assertEquals("{\"a\":{\"b\":{\"c\":1},\"e\":{\"g\":1}},\"d\":2}", target.toString());
        // Removing c empties b, which is pruned. Removing g then empties e and, after it, a, so
        // both go and only d is left.
        JsonStore.removePath(target, new String[]{"a", "b", "c"});
        JsonStore.removePath(target, new String[]{"a", "e", "g"});
        assertEquals("{\"d\":2}", target.toString());
    }

    @Test
    public void jsonEditorPatchesTheTextInPlace() throws Exception {
        // toMutable gives an editor that patches the JSON text; each check reparses that text, so
        // spacing does not matter but key order does.
        JsonEditor editor = new JsonStore("{a:1, o:{x:'s', w:true}, arr:[1]}").toMutable();
        // In this patch an object replaces a scalar, null deletes o.x, an array becomes a string,
        // new keys y and b are appended, and the quote in y's value survives reparsing.
        editor.merge(json("{a:{n:2}, o:{x:null, y:'q\"/'}, arr:'text', b:'new'}"));
        String expected = "{\"a\":{\"n\":2},\"o\":{\"w\":true,\"y\":\"q\\\"\\/\"},\"arr\":\"text\",\"b\":\"new\"}";
        assertEquals(expected, new JSONObject(editor.toString()).toString());

        // Deleting every key of o leaves an empty object in place, unlike removePath, and deleting
        // the absent key none is ignored.
        editor.merge(json("{a:null, o:{w:null, y:null}, none:null}"));
        assertEquals("{\"o\":{},\"arr\":\"text\",\"b\":\"new\"}", new JSONObject(editor.toString()).toString());
    }

    @Test
    public void configNodesKeepTheirValuesInTheStore() throws Exception {
        // Built without a store; the setters below still work.
        UrlConfig urls = new UrlConfig(null);
        urls.setUrl("http://127.0.0.1/config");
        urls.setUrlInfo(UrlInfo.System);
        urls.setUrlInfo(UrlInfo.App);
        // Each setUrlInfo call appends, and insertion order is kept.
        assertArrayEquals(new UrlInfo[]{UrlInfo.System, UrlInfo.App}, urls.getUrlInfos());

        // A name that matches no UrlInfo constant is dropped, leaving an empty array.
        UrlConfig copy = new UrlConfig(new JsonStore("{url_info:['bogus']}"));
        assertEquals(0, copy.getUrlInfos().length);
        copy.copyFrom(urls);
        assertEquals(urls, copy);
        // Equality looks only at the config's own settings, so an unrelated key in its store does
        // not break it.
        copy.strategy.putString("other", "not a url setting");
        assertEquals(urls, copy);
        assertArrayEquals(urls.getUrlInfos(), copy.getUrlInfos());

        ZoneConfig zone = new ZoneConfig(new JsonStore("{zone_id:'z'}"));
        zone.setAvailable(true);
        assertTrue(zone.strategy.getBoolean("is_available", false));
        // Setting false removes is_available from the store instead of writing false.
        zone.setAvailable(false);
        assertFalse(zone.strategy.has("is_available"));
    }
}
