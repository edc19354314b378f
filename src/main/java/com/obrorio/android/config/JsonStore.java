/*
 * Wraps an org.json JSONObject as a ConfigStore. Typed getters return a default when a key is
 * missing or holds another type, and every setter goes through putIfChanged, so writing an equal
 * value leaves the object untouched. Static helpers treat nested JSONObjects as trees: merge
 * combines layers where earlier ones win, mergeDiff applies a change to one layer and reports
 * which merged keys changed, and projectBy and matchesPaths limit copying or comparing to a tree
 * of selected paths. deepCopy and deepEquals back these helpers. With the default wrap, nested
 * stores share the child object, so writes to them reach this tree.
 */
package com.obrorio.android.config;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.obrorio.android.logging.ErrorReporter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonStore implements ConfigStore {

    /**
     * Element categories accepted for arrays. INT and LONG are kept apart so that getArray can
     * convert between Integer and Long elements.
     */
    enum ElementKind {
        E_OK_INT, E_OK_LONG, E_OK_OTHER
    }

    /**
     * The store's only state. The JSONObject constructor keeps the caller's object rather than a
     * copy, so changes on either side show through the other.
     */
    private JSONObject json;

    /**
     * String, Double and Boolean need no conversion. Any other class, for example Float or
     * JSONObject, throws, and putArray and addToArray call this purely as a check before writing
     * anything.
     */
    private static ElementKind kindOf(Class<?> type) {
        if (type == String.class || type == Double.class || type == Boolean.class) {
            return ElementKind.E_OK_OTHER;
        } else if (type == Integer.class) {
            return ElementKind.E_OK_INT;
        } else if (type == Long.class) {
            return ElementKind.E_OK_LONG;
        } else {
            throw new IllegalArgumentException("type is not supported for the arrays");
        }
    }

    public JsonStore() {
        json = new JSONObject();
    }

    /**
     * Throws JSONException when raw is not the text of a JSON object.
     */
    public JsonStore(String raw) throws JSONException {
        json = new JSONObject(raw);
    }

    public JsonStore(JSONObject raw) {
        json = raw;
    }

    /**
     * Deep-copies JSONObject and JSONArray trees and returns any other value as is. The checked
     * JSONException is rethrown unchecked, so callers need no throws clause.
     */
    public static Object copyJson(Object object) {
        try {
            return deepCopy(object);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Returns the stored value only when it is an instance of type, with two widenings: a Long
     * within int range becomes an Integer, and any Integer becomes a Long. For example,
     * 3000000000L read as Integer is out of range and yields defaultValue. Other mismatches, such
     * as the String "5" read as Integer or JSONObject.NULL, also give defaultValue without being
     * logged; only a JSONException is logged.
     */
    private Object getChecked(String key, Object defaultValue, Class<?> type) {
        if (!json.has(key)) {
            return defaultValue;
        }
        try {
            Object jsonVal = json.get(key);
            if (type.isInstance(jsonVal)) {
                return jsonVal;
            }
            if (type == Integer.class && jsonVal instanceof Long) {
                long jsonL = (Long) jsonVal;
                if (jsonL >= Integer.MIN_VALUE && jsonL <= Integer.MAX_VALUE) {
                    return (int) jsonL;
                }
            } else if (type == Long.class && jsonVal instanceof Integer) {
                int jsonI = (Integer) jsonVal;
                return (long) jsonI;
            }
            return defaultValue;
        } catch (JSONException e) {
            logError(e);
            return defaultValue;
        }
    }

    /**
     * Each step takes the object under the next key. A missing key or a non-object value makes
     * json null, which returns null, and so does a non-object at the last key. With path ["a","b"]
     * where b holds 5, the result is null, so getPath only ever yields a JSONObject or null.
     */
    private static Object walkPath(JSONObject json, String[] path, int pos) {
        if (path == null) {
            return json;
        }
        while (true) {
            if (pos >= path.length) {
                return json;
            }
            if (json == null) {
                return null;
            }
            json = json.optJSONObject(path[pos]);
            pos++;
        }
    }

    /**
     * The first non-null argument decides the kind of the result. If it is not a JSONObject, a
     * deep copy of it is returned and later arguments are ignored. Otherwise every key from every
     * object argument is merged recursively from all arguments' values at that key, and non-object
     * arguments that come after an object are skipped. Example: merge({a:1,b:{x:1}},
     * {b:{y:2},c:3}) gives {a:1,b:{x:1,y:2},c:3}. If every argument is null, the result is null.
     */
    public static Object merge(Object[] args) throws JSONException {
        JSONObject result = null;
        for (Object obj : args) {
            if (obj == null) {
                continue;
            }
            if (!(obj instanceof JSONObject)) {
                if (result == null) {
                    return copyJson(obj);
                } else {
                    continue;
                }
            }
            JSONObject json = (JSONObject) obj;
            if (result == null) {
                result = new JSONObject();
            }
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A key already in result was merged from every argument's value at the first
                // occurrence, so it is skipped here.
                if (result.has(key)) {
                    continue;
                }
                result.put(key, merge(valuesFor(args, key)));
            }
        }
        return result;
    }


    /**
     * Writes ", " between items and " : " after each key. Both Java null and JSONObject.NULL print
     * as null, numbers and booleans print through their toString, and key order follows the
     * object's iterator.
     */
    private static void appendJson(StringBuilder builder, Object json) {
        if (null == json || json == JSONObject.NULL) {
            builder.append("null");
        } else if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            builder.append("{");
            Iterator<String> i = object.keys();
            boolean firstPass = true;
            while (i.hasNext()) {
                if (!firstPass) {
                    builder.append(", ");
                } else {
                    firstPass = false;
                }
                String key = i.next();
                Object value = object.opt(key);

                builder.append(quote(key)).append(" : ");
                appendJson(builder, value);
            }
            builder.append("}");
        } else if (json instanceof JSONArray) {
            JSONArray arr = (JSONArray) json;
            builder.append("[");
            boolean firstPass = true;
            for (int i = 0; i < arr.length(); i++) {
                if (!firstPass) {
                    builder.append(", ");
                } else {
                    firstPass = false;
                }
                Object value = arr.opt(i);
                appendJson(builder, value);
            }
            builder.append("]");
        } else if (json instanceof String) {
            builder.append(quote((String) json));
        } else {
            builder.append(json);
        }
    }

    /**
     * A JSON string literal with quotes, backslashes and control characters escaped. '/' is left
     * as it is, which JSONObject.quote would escape.
     */
    private static String quote(String text) {
        return JSONObject.quote(text).replace("\\/", "/");
    }

    /**
     * Reports through an ErrorReporter scoped to this instance. The static helpers cannot use it,
     * which is why mergeDiff takes a reporter parameter.
     */
    private void logError(Throwable throwable) {
        ErrorReporter.getInstance().forOwner(this).report(throwable);
    }

    /**
     * Lists key paths present in a but absent from b, descending only where both sides hold
     * objects under the same key. Keys found only in b and differing scalar values are not
     * reported. Example: a={x:{y:1,z:2},w:3} and b={x:{y:5}} give the paths x/z and w.
     */
    public static ArrayList<String[]> diffKeyPaths(JSONObject a, JSONObject b) {
        ArrayList<String[]> list = new ArrayList<String[]>();
        collectDiffPaths(new String[0], a, b, list);
        return list;
    }

    private static void collectDiffPaths(String[] path, JSONObject a, JSONObject b, ArrayList<String[]> list) {
        Iterator<String> keys = a.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!b.has(key)) {
                // A fresh array for each entry keeps the stored paths from sharing storage with
                // the recursion's path.
                String[] newPath = Arrays.copyOf(path, path.length + 1);
                newPath[path.length] = key;
                list.add(newPath);
                continue;
            }
            JSONObject innerA = a.optJSONObject(key);
            JSONObject innerB = b.optJSONObject(key);
            if (innerA != null && innerB != null) {
                String[] newPath = Arrays.copyOf(path, path.length + 1);
                newPath[path.length] = key;
                collectDiffPaths(newPath, innerA, innerB, list);
            }
        }
    }

    /**
     * Compares by structure, and classes must match exactly, so Integer 1 and Long 1 are unequal,
     * as are Double 1.0 and Integer 1. Inside objects, JSONObject.NULL is mapped to null on both
     * sides before recursing. Inside arrays, two NULLs still match through the identity check.
     */
    private static boolean deepEquals(Object objA, Object objB) throws JSONException {
        if (objA == objB) {
            return true;
        }
        // Once identity has failed, a single null side means unequal; two nulls were caught above.
        if (objA == null && objB != null) {
            return false;
        }
        if (objA != null && objB == null) {
            return false;
        }
        if (objA.getClass() != objB.getClass()) {
            return false;
        }

        if (objA instanceof JSONArray) {
            JSONArray arrA = (JSONArray) objA;
            JSONArray arrB = (JSONArray) objB;
            if (arrA.length() != arrB.length()) {
                return false;
            }
            for (int  i = 0; i < arrA.length(); i++) {
                if (!deepEquals(arrA.get(i), arrB.get(i))) {
                    return false;
                }
            }
            return true;
        } else if (objA instanceof JSONObject) {
            JSONObject jsonA = (JSONObject) objA;
            JSONObject jsonB = (JSONObject) objB;
            // Since the key counts match, checking each of a's keys in b is enough.
            if (jsonA.length() != jsonB.length()) {
                return false;
            }
            Iterator<String> keys = jsonA.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!jsonB.has(key)) {
                    return false;
                }
                Object subObjA = jsonA.get(key);
                if (subObjA == JSONObject.NULL) {
                    subObjA = null;
                }
                Object subObjB = jsonB.get(key);
                if (subObjB == JSONObject.NULL) {
                    subObjB = null;
                }
                if (!deepEquals(subObjA, subObjB)) {
                    return false;
                }
            }
            return true;
        } else  {
            return objA.equals(objB);
        }
    }

    /**
     * paths is a tree of keys. null compares the whole objects, and an empty object selects
     * nothing, so it matches. A key whose child tree is empty compares the two values deeply; a
     * non-empty child tree descends. Example: {"net":{"timeout":{}}} compares only a.net.timeout
     * with b.net.timeout.
     */
    private static boolean matchesPaths(JSONObject a, JSONObject b, JSONObject paths) throws JSONException {
        if (null == paths) {
            return deepEquals(a, b);
        }
        if (paths.length() == 0) {
            return true;
        }

        Iterator<String> keys = paths.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // getJSONObject throws when an entry of paths is not an object, and matchesFilter
            // rethrows that unchecked.
            JSONObject childPaths = paths.getJSONObject(key);
            Object aChild = a != null ? a.opt(key) : null;
            Object bChild = b != null ? b.opt(key) : null;
            if (childPaths.length() == 0 && !deepEquals(aChild, bChild)) {
                return false;
            }

            // A non-object or missing value gives a null subtree. When neither side holds an
            // object here, each leaf below compares null with null and matches.
            JSONObject aSubTree = a == null ? null : a.optJSONObject(key);
            JSONObject bSubTree = b == null ? null : b.optJSONObject(key);

            if (!matchesPaths(aSubTree, bSubTree, childPaths)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies change to the layer others[target] and updates result, the merged view of others in
     * which lower indices win. JSONObject.NULL in change deletes the key from the target. Returns
     * the keys whose merged value changed, with JSONObject.NULL for a key that no layer holds any
     * more, or null when none did. others[target] must not be null.
     */
    public static JSONObject mergeDiff(JSONObject result, JSONObject[] others, int target, JSONObject change, ErrorReporter errorReporter) throws JSONException {
        JSONObject diff = new JSONObject();
        JSONObject targetObj = others[target];
        Iterator<String> changeKeys = change.keys();

        while (changeKeys.hasNext()) {
            String key = changeKeys.next();

            Object resVal = result.opt(key);
            Object tgtVal = targetObj.opt(key);
            Object changeVal = change.opt(key);
            // When both the merged value and the change are objects, the change is applied key by
            // key inside them rather than replacing the whole value. This holds unless a
            // higher-priority layer, one with an index below target, holds a non-object at this
            // key.
            if (resVal instanceof JSONObject && changeVal instanceof JSONObject) {
                boolean found = false;
                for (int i = 0; i < target; i++) {
                    if (others[i] == null) {
                        continue;
                    }
                    Object obj = others[i].opt(key);
                    if (obj != null && !(obj instanceof JSONObject)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // The recursive call requires others[target] to be non-null, so an object is
                    // created here, replacing any non-object the target held under this key.
                    if (others[target].optJSONObject(key) == null) {
                        others[target].put(key, new JSONObject());
                    }
                    // objectsFor gives each layer's child object, or null. resVal is the object
                    // stored in result, so the recursion updates the merged view in place and
                    // returns only the nested diff.
                    Object returnVal = mergeDiff((JSONObject) resVal, objectsFor(others, key), target, (JSONObject) changeVal, errorReporter);
                    if (returnVal != null) {
                        diff.put(key, returnVal);
                    }
                    continue;
                }
            }
            // The target layer is updated first, and the merged value is then worked out from it
            // and the other layers.
            if (changeVal == JSONObject.NULL) {
                targetObj.remove(key);
            } else {
                targetObj.put(key, changeVal);
            }

            // No layer held the key, so a non-null change becomes the merged value as it is.
            // Separate copies keep result and diff from sharing objects with the target layer.
            // Deleting an absent key reports nothing.
            if (resVal == null && tgtVal == null) {
                if (changeVal != JSONObject.NULL && changeVal != null) {
                    diff.put(key, copyJson(changeVal));
                    result.put(key, copyJson(changeVal));
                }
                continue;
            }
            Object newVal;
            // The merged view lacked a key that the target held, so this is reported and the value
            // is rebuilt from all layers.
            if (resVal == null && tgtVal != null) {
                errorReporter.report(new RuntimeException("unexpected behavior"));
                newVal = merge(valuesFor(others, key));
            } else if (resVal != null && tgtVal == null) {
                // The merged value came from another layer and the target never held the key, so
                // deleting it changes nothing.
                if (changeVal == JSONObject.NULL) {
                    continue;
                }
                newVal = merge(valuesFor(others, key));
            } else if (resVal.getClass() != tgtVal.getClass()) {
                // With different classes, the merged value is not the target's own value, so the
                // change is skipped unless the merged value and the change are both objects.
                if (!(resVal instanceof JSONObject) || !(changeVal instanceof JSONObject)) {
                    continue;
                }
                newVal = merge(valuesFor(others, key));
            } else {
                // A change equal to the target's value, such as 5 over 5, is skipped. Otherwise
                // the value is rebuilt, because a layer with a lower index may still override it.
                if (tgtVal == changeVal || tgtVal.equals(changeVal)) {
                    continue;
                }
                newVal = merge(valuesFor(others, key));
            }
            result.put(key, newVal);
            // newVal is null when no layer holds the key any more, and JSONObject.NULL marks that
            // in the diff.
            diff.put(key, newVal == null ? JSONObject.NULL : copyJson(newVal));
        }
        // Returning null rather than an empty object lets the caller at the recursive step leave
        // unchanged subtrees out of its own diff.
        if (diff.length() == 0) {
            diff = null;
        }
        return diff;
    }

    /**
     * Keeps positions aligned with args, so layer priority survives. Non-object arguments
     * contribute null.
     */
    private static Object[] valuesFor(Object[] args, String key) {
        Object[] result = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object obj = args[i];
            result[i] = obj instanceof JSONObject ? ((JSONObject) obj).opt(key) : null;

        }
        return result;
    }

    /**
     * Like valuesFor, but keeps only object children, so a layer holding a scalar under key
     * contributes null.
     */
    private static JSONObject[] objectsFor(JSONObject[] args, String key) {
        JSONObject[] result = new JSONObject[args.length];
        for (int i = 0; i < args.length; i++) {
            result[i] = args[i] == null ? null : args[i].optJSONObject(key);
        }
        return result;
    }

    /**
     * Unlike JSONObject.toString, this puts spaces after separators and leaves '/' unescaped.
     */
    public static String toJson(Object json) {
        StringBuilder builder = new StringBuilder();
        appendJson(builder, json);
        return builder.toString();
    }


    /**
     * Copies only the selected paths: null copies everything and an empty object gives an empty
     * result. Missing keys are skipped, and a non-object value whose path goes deeper is dropped.
     * Example: target {a:{b:1,c:2},d:3} with paths {a:{b:{}},d:{}} gives {a:{b:1},d:3}.
     */
    private static JSONObject projectBy(JSONObject target, JSONObject paths) throws JSONException {
        if (null == paths) {
            return (JSONObject) copyJson(target);
        }
        if (paths.length() == 0) {
            return new JSONObject();
        }


        JSONObject result = new JSONObject();
        Iterator<String> keys = paths.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object child = target.opt(key);
            if (child == null) {
              continue;
            }

            JSONObject childPaths = paths.getJSONObject(key);

            if (child instanceof JSONObject) {
                JSONObject jsonChild = (JSONObject) child;
                // Below the top level, an empty child tree means the whole subtree, so it becomes
                // null and is deep-copied.
                if (childPaths.length() == 0) {
                    childPaths = null;
                }
                child = projectBy(jsonChild, childPaths);
            } else if (childPaths.length() > 0) {
                continue;
            } else if (child instanceof JSONArray) {
                // Arrays are copied so the projection shares no mutable value with target; scalars
                // are immutable and reused.
                child = copyJson(child);
            }
            result.put(key, child);
        }
        return result;
    }

    /**
     * Walks the path from pos, putting a new empty object wherever a key is missing or holds a
     * non-object, and returns the innermost object.
     */
    private static JSONObject createPath(JSONObject target, String[] path, int pos) throws JSONException {
        if (path == null) {
            return target;
        }
        while (true) {
            if (path.length - pos == 0) {
                return target;
            }

            String key = path[pos];
            JSONObject child = target.optJSONObject(key);

            if (child == null) {
                child = new JSONObject();
                target.put(key, child);
            }
            target = child;
            pos++;
        }
    }

    /**
     * Removes the last key of the path, then removes each parent left empty on the way back up.
     * Example: removing [a,b,c] from {a:{b:{c:1}}} leaves {}. A missing intermediate object makes
     * the call do nothing, while a parent that was already empty is still removed.
     */
    public static void removePath(JSONObject target, String[] path) throws JSONException {
        if (path.length == 0) {
            return;
        } else if (path.length == 1) {
            target.remove(path[0]);
            return;
        }

        JSONObject child = target.optJSONObject(path[0]);
        if (child == null) {
            return;
        }
        removePath(child, Arrays.copyOfRange(path, 1, path.length));

        Iterator<String> childKeys = child.keys();
        int keysCount = 0;
        while (childKeys.hasNext()) {
            childKeys.next();
            keysCount++;
        }
        if (keysCount == 0) {
            target.remove(path[0]);
        }
    }

    /**
     * Rebuilds objects and arrays recursively. Scalars and JSONObject.NULL are shared, not copied.
     */
    private static Object deepCopy(Object object) throws JSONException {
        if (object instanceof  JSONObject) {
            JSONObject jsonObject = (JSONObject) object;
            JSONObject result = new JSONObject();
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonObject.opt(key);

                if (value instanceof JSONObject || value instanceof JSONArray) {
                    value = deepCopy(value);
                }
                result.put(key, value);
            }
            return result;
        } else if (object instanceof JSONArray) {
            JSONArray arr = (JSONArray) object;
            JSONArray result = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                Object value = arr.get(i);
                if (value instanceof JSONObject || value instanceof JSONArray) {
                    value = deepCopy(value);
                }
                result.put(value);
            }
            return result;
        } else {
            return object;
        }
    }

    /**
     * Returns the object at path, or null; see walkPath.
     */
    public static Object getPath(JSONObject json, String[] path) {
        return walkPath(json, path, 0);
    }

    /**
     * Returns the object at path, creating empty objects along the way.
     */
    public static JSONObject ensurePath(JSONObject json, String[] path) throws JSONException {
        return createPath(json, path, 0);
    }

    @Override
    public final Double getDouble(String key, Double defaultValue) {
        // A null default lets absence be detected, and the fallback to getLong makes an Integer 2
        // or Long 2 read as 2.0. Any other type gives defaultValue.
        Double result = (Double) getChecked(key, null, Double.class);
        if (result == null) {
            Long integer = getLong(key, null);
            if (integer != null) {
                result =  Double.valueOf(integer);
            } else {
                result = defaultValue;
            }
        }
        return result;
    }

    @Override
    public final Integer getInt(String key, Integer defaultValue) {
        return (Integer) getChecked(key, defaultValue, Integer.class);
    }

    @Override
    public final Long getLong(String key, Long defaultValue) {
        return (Long) getChecked(key, defaultValue, Long.class);

    }

    @Override
    public final Object getAny(String key, Object defaultValue) {
        // JSONObject.NULL gives defaultValue and an array gives null. A nested object is wrapped
        // through getStore, which casts defaultValue to String.
        Object result = json.opt(key);
        if (result != null) {
            if (result == JSONObject.NULL) {
                return defaultValue;
            } else if (result instanceof JSONObject) {
                return getStore(key, (String) defaultValue);
            } else if (result instanceof JSONArray) {
                return null;
            }
            return result;
        }
        return defaultValue;
    }

    @Override
    public final String getString(String key, String defaultValue) {
        return (String) getChecked(key, defaultValue, String.class);
    }

    @Override
    public final Set<String> keySet() {
        // Returns a snapshot: later changes to the store do not show in the returned set.
        Iterator<String> keys = json.keys();
        Set<String> result = new HashSet<String>();
        while (keys.hasNext()) {
            result.add(keys.next());
        }

        return result;
    }

    @Override
    public final void putBoolean(String key, Boolean value) {
        putIfChanged(key, value);
    }

    @Override
    public final void putObject(String key, JSONObject jsonObject) {
        // With the default wrap this stores the caller's own object, so later changes to it show
        // in the store. The cast requires wrap to return a JsonStore.
        JsonStore objectStore = (JsonStore) wrap(jsonObject);
        putIfChanged(key, objectStore.json);
    }

    @Override
    public final void putArray(String key, Object[] arr) {
        // The check uses the array's declared component type, so an Object[] is rejected with
        // IllegalArgumentException before anything is written.
        kindOf(arr.getClass().getComponentType());
        JSONArray array = new JSONArray();
        for (Object obj : arr) {
            array.put(obj);
        }
        putIfChanged(key, array);
    }

    @Override
    public ConfigStore overlay(JSONObject paths) {
        try {
            // projectBy builds new objects and copies arrays, so the overlay shares no mutable
            // JSON with this store.
            return wrap(projectBy(this.json, paths));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final boolean matchesFilter(ConfigStore configStore, JSONObject paths) {
        if (configStore instanceof JsonStore == false) {
            throw new RuntimeException("please implement");
        }
        JsonStore otherStore = (JsonStore) configStore;
        try {
            // See matchesPaths for how the paths tree selects what is compared.
            return matchesPaths(this.json, otherStore.json, paths);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final boolean has(String key) {
        return json.has(key);
    }

    /**
     * Integer and Long elements are converted to tClass. If the key holds a non-array, or an
     * element of another type, the error is logged and defaultValue returned.
     */
    @Override
    public final Object[] getArray(String key, Object[] defaultValue, Class<?> tClass) {
        // An unsupported tClass throws even when the key is absent.
        ElementKind kind = kindOf(tClass);
        Object[] result = null;
        if (json.has(key)) {
            try {
                JSONArray array = json.getJSONArray(key);
                // A typed array makes storing an element of another class throw
                // ArrayStoreException, which is caught below.
                result = (Object[]) Array.newInstance(tClass, array.length());
                for (int i = 0; i < array.length(); i++) {
                    Object val = array.get(i);
                    if (val instanceof Integer && kind == ElementKind.E_OK_LONG) {
                        val = Long.valueOf(((Integer) val).longValue());
                    } else if (val instanceof Long && kind == ElementKind.E_OK_INT) {
                        // intValue keeps only the low 32 bits, so 4294967297L becomes 1.
                        val = ((Long) val).intValue();
                    }
                    result[i] = val;
                }
            } catch (JSONException | ArrayStoreException e) {
                logError(e);
                return defaultValue;
            }
        }
        if (result == null) {
            return defaultValue;
        } else {
            return result;
        }
    }

    /**
     * Factory for nested stores used by getStore, overlay and putObject. putObject and getStore
     * cast its result, so it must return a JsonStore.
     */
    protected ConfigStore wrap(JSONObject jsonObject) {
        return new JsonStore(jsonObject);
    }

    @Override
    public final Boolean getBoolean(String key, Boolean defaultValue) {
        return (Boolean) getChecked(key, defaultValue, Boolean.class);

    }

    @Override
    public final JSONObject toJSONObject() {
        // Returns a deep copy, so callers cannot change the store through it.
        return (JSONObject) copyJson(this.json);
    }

    @Override
    public final void remove(String key) {
        // A null value makes putIfChanged delete the key. For an absent key, deepEquals(null,
        // null) holds and nothing happens.
        putIfChanged(key, null);
    }

    @Override
    public final void putDouble(String key, Double value) {
        putIfChanged(key, value);
    }

    @Override
    public final void putInt(String key, Integer value) {
        putIfChanged(key, value);
    }

    @Override
    public final void putLong(String key, Long value) {
        putIfChanged(key, value);
    }

    @Override
    public final void addToArray(String key, Object value) {
        // A non-array value at key is treated as absent and replaced by a one-element array. The
        // existing array is copied through its text, so putIfChanged compares the old array with a
        // new one instead of seeing the same object after an in-place append.
        kindOf(value.getClass());
        try {
            JSONArray old = json.optJSONArray(key);
            JSONArray array;
            if (old == null) {
                array = new JSONArray();
            } else {
                array = new JSONArray(old.toString());
            }
            array.put(value);
            putIfChanged(key, array);
        } catch (JSONException e) {
            logError(e);
        }
    }

    @Override
    public final void putString(String key, String value) {
        putIfChanged(key, value);
    }

    @Override
    public ConfigStore getStore(String key, String defaultValue) {
        ConfigStore result = null;
        if (json.has(key) && json.opt(key) != JSONObject.NULL) {
            try {
                result = wrap(json.getJSONObject(key));
            } catch (JSONException e) {
                logError(e);
            }
        }
        if (result == null && defaultValue != null) {
            result = parseStore(defaultValue);
            JsonStore fallback = (JsonStore) result;
            putIfChanged(key, fallback.json);
        }
        return result;
    }

    @Override
    public final String asString() {
        // org.json's own compact form, which escapes '/', unlike toJsonString.
        return json.toString();
    }

    @Override
    public final boolean isNestedObject(String key) {
        return json.has(key) && json.optJSONObject(key) != null;
    }

    /**
     * Returns true only when the object changed. A value that deepEquals the stored one is not
     * written, while Integer 1 over Long 1 is. A null value removes the key. A JSONException from
     * put is logged and gives false.
     */
    protected boolean putIfChanged(String key, Object value) {
        Object data = json.opt(key);
        try {
            if (deepEquals(data, value)) {
                return false;
            }
            if (value != null) {
                json.put(key, value);
            } else {
                json.remove(key);
            }
            return true;
        } catch (JSONException e) {
            logError(e);
        }
        return false;
    }

    /**
     * Invalid text is logged and yields an empty store instead of throwing, and getStore then
     * stores that empty object.
     */
    protected ConfigStore parseStore(String defaultValue) {
        try {
            return new JsonStore(defaultValue);
        } catch (JSONException e) {
            logError(e);
        }
        return new JsonStore();
    }

    public final String toJsonString() {
        return toJson(json);
    }

    /**
     * Hands JsonEditor the live object, not a copy.
     */
    public final JsonEditor toMutable() throws JSONException {
        return new JsonEditor(json);
    }
}
