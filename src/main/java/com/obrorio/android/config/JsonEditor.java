/*
 * Holds JSON text built from a value alongside a tree of nodes that records where every property
 * and value sits, so that merge can patch changed values straight into the text instead of writing
 * it all again. serialize writes the text and fills the tree in one pass. update walks a merged
 * JSONObject against the tree and deletes, replaces or appends text; shiftProperty and shiftObject
 * then push each size change onto later siblings and up through the owning properties and objects.
 * Positions are stored relative to the parent and offsetOf sums them to the root on demand, so the
 * text and the tree must always be changed together.
 */
package com.obrorio.android.config;

import com.obrorio.android.logging.ErrorReporter;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the serialized JSON text together with the offsets and sizes of its
 * nodes, so that merged values can be patched into the text in place.
 */
public final class JsonEditor {
    /**
     * Current serialized text; every offset and size in the node tree refers to positions in it.
     */
    private StringBuilder json = new StringBuilder();
    /**
     * Top of the node tree; it has no owner, so offsetOf places it at position 0.
     */
    private ObjectNode root = new ObjectNode();

    private ErrorReporter log = ErrorReporter.getInstance().forOwner(this);

    /**
     * size is the number of characters the node covers in the text.
     */
    static abstract class Node {
        int size;
    }

    /**
     * offset is measured from the start of the parent object's text, and offset and size both
     * start at the entry's leading comma when it has one, so deleting size characters removes the
     * whole entry with its separator. keyLength covers that comma, the quoted key and the colon
     * with its spaces, so the value starts at offset + keyLength. Example: for input {"a":1,"b":2}
     * serialize writes {"a" : 1,"b" : 2}, and b gets offset 8, keyLength 7 and size 8.
     */
    static final class PropertyNode extends Node {
        int offset;
        String key;

        int keyLength;

        ObjectNode parent;
        ObjectNode value;
    }

    /**
     * Stands for any value, not only objects: properties is filled only for a JSON object, and
     * inline is true exactly when the value was serialized as an object, which decides whether
     * update merges into it key by key or replaces it whole. properties is a LinkedHashMap so its
     * order matches the order of entries in the text, which shiftProperty relies on to find the
     * entries after a changed one.
     */
    static final class ObjectNode extends Node {
        LinkedHashMap<String, PropertyNode> properties = new LinkedHashMap<String, PropertyNode>();
        PropertyNode owner;

        boolean inline;
    }

    // absolute position of the node within the serialized text
    private static int offsetOf(Node node) {
        // An object starts keyLength after its owning property, and a property starts offset after
        // its parent object; a null node and the root both count as 0. For b above, offsetOf(b) =
        // 0 + 8 = 8 and offsetOf(b.value) = 8 + 7 = 15, the position of the digit 2.
        if (node == null)
            return 0;

        int offset = 0;

        if (node instanceof ObjectNode) {
            ObjectNode objectNode = (ObjectNode) node;

            if (objectNode.owner == null) {
                return 0;
            }

            offset += offsetOf(objectNode.owner);
            offset += objectNode.owner.keyLength;

        } else if (node instanceof PropertyNode) {
            PropertyNode propertyNode = (PropertyNode) node;
            offset += offsetOf(propertyNode.parent);
            offset += propertyNode.offset;
        }

        return offset;
    }

    /**
     * Quote, backslash and slash get a backslash put before them. The five named control
     * characters become two-character escapes, and any other character up to 0x1F becomes a
     * backslash-u escape with four hex digits. The named cases continue the loop to skip the final
     * append; the three prefixed cases break so the character itself is appended after the
     * backslash.
     */
    public static String escape(String s) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0, len = s.length(); i < len; ++i) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                case '\\':
                case '/':
                    sb.append('\\');
                    break;
                case '\b':
                    sb.append("\\b");
                    continue;
                case '\f':
                    sb.append("\\f");
                    continue;
                case '\n':
                    sb.append("\\n");
                    continue;
                case '\r':
                    sb.append("\\r");
                    continue;
                case '\t':
                    sb.append("\\t");
                    continue;

                default:
                    if (c <= 0x1F) {
                        sb.append(String.format("\\u%04x", (int) c));
                        continue;
                    }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Records that the property's text grew by offset characters (negative when it shrank): its
     * own size changes, every sibling after it in its parent's map moves by the same amount, and
     * the parent object and, through shiftObject, each ancestor up to the root grow too.
     */
    private void shiftProperty(PropertyNode property, int offset) {
        if (property == null)
            return;

        if (offset == 0)
            return;

        property.size += offset;

        // Siblings are visited in map order, which matches text order, so only those after the
        // changed entry are moved.
        boolean shift = false;
        for (PropertyNode subProp : property.parent.properties.values()) {
            if (subProp == property) {
                shift = true;
            } else if (shift) {
                subProp.offset = subProp.offset + offset;
            }
        }

        shiftObject(property.parent, offset);
    }

    /**
     * Grows the object's size and hands the same change to its owning property; the walk ends at
     * the root, whose owner is null.
     */
    private void shiftObject(ObjectNode object, int offset) {
        if (object == null)
            return;

        if (offset == 0)
            return;

        object.size += offset;
        shiftProperty(object.owner, offset);
    }

    // applies the value onto the node, rewriting only the affected part of the text
    private void update(Object value, ObjectNode objectNode)
            throws JSONException {

        // Null or JSONObject.NULL deletes the entry, a non-object value replaces the old text in
        // place, and an object is merged key by key into an existing object (inline) or else
        // replaces the old value whole. The root has no owning property, so the first two cases
        // throw IllegalStateException for it.
        PropertyNode property = objectNode.owner;

        if (value == null || value == JSONObject.NULL) {
            if (property == null)
                throw new IllegalStateException(
                        "unable to remove the parent node");

            // The entry's text is cut out and the change propagated before the node leaves the
            // map, because shiftProperty looks the property up in its parent's map to find the
            // siblings after it.
            int start = offsetOf(property);

            json.delete(start, start + property.size);
            shiftProperty(property, -property.size);
            property.parent.properties.remove(property.key);

            Set<Map.Entry<String, PropertyNode>> properties = property.parent.properties.entrySet();

            // the new first property must not start with a comma
            for (Map.Entry<String, PropertyNode> sibling : properties) {
                // Only the first remaining entry is checked; swapping its comma for a space keeps
                // the text length, so no stored offset or size changes.
                start = offsetOf(sibling.getValue());
                if (json.charAt(start) == ',') {
                    json.replace(start, start + 1, " ");
                }
                break;
            }

        } else if (!(value instanceof JSONObject)) {
            // not a JSONObject
            if (property == null) {
                throw new IllegalStateException(
                        "unable to substitute the parent node");
            }

            // The new value is serialized into its own buffer with a fresh node and spliced over
            // the old value's text; the property is then pointed at the new node, detaching the
            // old one.
            StringBuilder buffer = new StringBuilder();

            ObjectNode newValue = new ObjectNode();
            serialize(buffer, value, newValue);

            int start = offsetOf(objectNode);
            json.replace(start, start + objectNode.size, buffer.toString());

            int oldSize = objectNode.size;
            int newSize = newValue.size;

            newValue.owner = property;
            property.value = newValue;
            // The new node starts at the old size so that shiftObject adds exactly newSize -
            // oldSize, ending at newSize, while the property, later siblings and ancestors get the
            // same change. Example: replacing 1 with 100 gives a change of +2.
            newValue.size = oldSize;

            shiftObject(newValue, -oldSize + newSize);

        } else {
            JSONObject subObject = (JSONObject) value;

            // A value that was not serialized as an object has no property nodes to merge into, so
            // it is replaced whole, as in the scalar case.
            if (!objectNode.inline) {
                StringBuilder buffer = new StringBuilder();

                ObjectNode newValue = new ObjectNode();
                serialize(buffer, value, newValue);

                int start = offsetOf(objectNode);
                json.delete(start, start + objectNode.size);
                json.insert(start, buffer.toString());

                objectNode.owner.value = newValue;
                newValue.owner = objectNode.owner;

                int oldSize = objectNode.size;
                int newSize = newValue.size;

                newValue.size = oldSize;

                shiftObject(newValue, -oldSize + newSize);

            } else {
                // Existing keys are updated recursively, which also covers removal by null; keys
                // not yet present are appended before the closing brace.
                for (Iterator<String> iterator = subObject.keys(); iterator
                        .hasNext(); ) {
                    String key = iterator.next();

                    PropertyNode propertyNode = objectNode.properties.get(key);
                    if (propertyNode != null) {
                        // replace values
                        update(subObject.get(key), propertyNode.value);
                    } else {
                        // add new property
                        Object newPropValue = subObject.get(key);

                        // A null for a key that is not present has nothing to remove, so it is
                        // skipped.
                        if (newPropValue == null
                                || newPropValue == JSONObject.NULL) {
                            continue;
                        }

                        StringBuilder buffer = new StringBuilder();

                        ObjectNode newValue = new ObjectNode();
                        serialize(buffer, subObject.get(key), newValue);

                        StringBuilder propertyStr = new StringBuilder();

                        // Any remaining entry, including a first entry whose comma was turned into
                        // a space, means a separating comma is needed.
                        if (objectNode.properties.size() != 0) {
                            propertyStr.append(", ");
                        }

                        propertyStr.append("\"");
                        propertyStr.append(escape(key));
                        propertyStr.append("\": ");

                        buffer.insert(0, propertyStr.toString());

                        // inserted right before the closing brace
                        int start = offsetOf(objectNode) + objectNode.size - 1;
                        // Example: adding a with value 1 to {} at position 0 with size 2 inserts
                        // the six characters "a": 1 at position 1, giving {"a": 1}, a property at
                        // offset 1 and an object size of 8.
                        json.insert(start, buffer.toString());

                        propertyNode = new PropertyNode();

                        // The entry starts where the closing brace was, relative to the object;
                        // size starts at 0 so that shiftProperty sets it to the inserted length
                        // and grows the object and ancestors by the same amount. The entry is last
                        // in the map, so no sibling moves.
                        propertyNode.offset = objectNode.size - 1;
                        propertyNode.parent = objectNode;
                        propertyNode.size = 0;
                        propertyNode.value = newValue;
                        newValue.owner = propertyNode;

                        // This prefix uses ", " and ": " rather than the "," and " : " that
                        // serialize writes, so keyLength must be taken from propertyStr, not
                        // recomputed.
                        propertyNode.keyLength = propertyStr.length();
                        propertyNode.key = key;

                        objectNode.properties.put(key, propertyNode);

                        shiftProperty(propertyNode, buffer.length());
                    }
                }
            }
        }
    }

    /**
     * Appends value's JSON text to buffer and records in objectNode its size and, for a
     * JSONObject, one property node per key with offsets relative to where this value starts.
     * Measuring from startOffset lets the same method build the whole document or a fragment that
     * update splices in later.
     */
    private static void serialize(StringBuilder buffer, Object value,
            ObjectNode objectNode) throws JSONException {

        int startOffset = buffer.length();

        objectNode.inline = false;

        if (value == null || value == JSONObject.NULL) {
            buffer.append("null");
        } else if (value instanceof JSONObject) {

            objectNode.inline = true;

            JSONObject jsonObject = (JSONObject) value;

            buffer.append("{");

            boolean firstEntry = true;
            for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
                String key = iterator.next();

                PropertyNode propertyNode = new PropertyNode();
                propertyNode.parent = objectNode;

                int startProperty = buffer.length();
                propertyNode.offset = startProperty - startOffset;
                propertyNode.key = key;

                int startKey = buffer.length();
                String keyStr = escape(key);

                if (!firstEntry) {
                    buffer.append(",");
                }

                buffer.append("\"");
                buffer.append(keyStr);
                buffer.append("\" : ");

                // keyLength runs from the comma, if any, through the space after the colon, so the
                // value's text starts right after it.
                propertyNode.keyLength = buffer.length() - startKey;

                objectNode.properties.put(key, propertyNode);

                propertyNode.value = new ObjectNode();
                propertyNode.value.owner = propertyNode;

                // The child node is registered and linked before recursing; the recursive call
                // fills in its size and inline flag.
                serialize(buffer, jsonObject.get(key), propertyNode.value);

                propertyNode.size = buffer.length() - startKey;

                firstEntry = false;
            }
            buffer.append("}");

        } else if (!(value instanceof String)) {
            // Numbers, booleans and any other non-string values are written with their toString
            // text, unquoted.
            buffer.append(value);
        } else {
            buffer.append("\"");
            buffer.append(escape(value.toString()));
            buffer.append("\"");
        }

        int endOffset = buffer.length();

        objectNode.size = endOffset - startOffset;
    }

    /**
     * A JSONObject gives an inline root that merge can update key by key.
     */
    public JsonEditor(Object jsonObject) throws JSONException {
        serialize(json, jsonObject, root);
    }

    /**
     * Starts from an empty object; a JSONException is logged and reported rather than thrown.
     */
    public JsonEditor() {
        try {
            serialize(json, new JSONObject(), root);
        } catch (JSONException e) {
            log.debug(e.getMessage());
            log.report(e);
        }
    }

    /**
     * Keys of jsonObject already present are replaced, or removed when null, and absent ones
     * appended, rewriting only those parts of the text.
     */
    public final void merge(JSONObject jsonObject) throws JSONException {
        update(jsonObject, root);
    }

    @Override
    public final String toString() {
        return json.toString();
    }
}
