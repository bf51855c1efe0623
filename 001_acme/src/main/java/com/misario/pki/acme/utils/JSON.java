/*
 * Wraps a parsed JSON object so fields can be read without casts at each call: get returns a
 * Value, a Value turns into a string, a nested JSON, an Array or a primitive, and an Array yields
 * Values again, so reads chain through nested objects and arrays. Absent members and JSON null
 * look the same throughout.
 */
package com.misario.pki.acme.utils;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jose4j.json.JsonUtil;
import org.jose4j.lang.JoseException;

/**
 * A parsed JSON object (parsing and writing through jose4j's JsonUtil). Reading an absent key gives
 * an empty Value rather than an error.
 */
public class JSON {

    private final Map<String, Object> data;

    /**
     * Private: instances come only from parse, empty and asObject, and they share the map they are
     * given rather than copying it.
     */
    private JSON(Map<String, Object> data) {
        this.data = data;
    }

    public static JSON parse(String json) throws JoseException {
        return new JSON(JsonUtil.parseJson(json));
    }

    public static JSON empty() {
        // The map is immutable, so only reads work; toMap still returns a writable copy.
        return new JSON(Collections.emptyMap());
    }

    public boolean contains(String key) {
        // A key mapped to JSON null counts as absent too.
        return data.get(key) != null;
    }

    public Value get(String key) {
        return new Value(data.get(key));
    }

    public Map<String, Object> toMap() {
        // Shallow copy: top-level changes don't reach data, but nested maps and lists are shared.
        return new LinkedHashMap<>(data);
    }

    @Override
    public String toString() {
        return JsonUtil.toJson(data);
    }

    /**
     * One value of a JSON object or array; null when absent.
     */
    public static class Value {

        private final Object val;

        Value(Object val) {
            this.val = val;
        }

        public boolean isPresent() {
            return val != null;
        }

        /**
         * Null for an absent value.
         */
        public String asString() {
            return val == null ? null : val.toString();
        }

        /**
         * Null for an absent value.
         */
        @SuppressWarnings("unchecked")
        public JSON asObject() {
            // The cast is unchecked; a value that is not an object throws ClassCastException.
            return val == null ? null : new JSON((Map<String, Object>) val);
        }

        /**
         * An empty array for an absent value.
         */
        @SuppressWarnings("unchecked")
        public Array asArray() {
            return new Array(val == null ? Collections.emptyList() : (List<Object>) val);
        }

        public boolean asBoolean() {
            // Unboxing: an absent value throws NullPointerException and a non-boolean throws
            // ClassCastException.
            return (Boolean) val;
        }

        public int asInt() {
            // Any JSON number is truncated to int, e.g. 2.9 gives 2; an absent value throws.
            return ((Number) val).intValue();
        }
    }

    /**
     * A JSON array, iterated as Values.
     */
    public static class Array implements Iterable<Value> {

        private final List<Object> items;

        Array(List<Object> items) {
            this.items = items;
        }

        @Override
        public Iterator<Value> iterator() {
            Iterator<Object> it = items.iterator();
            // Wraps each element lazily; remove keeps Iterator's default and throws
            // UnsupportedOperationException.
            return new Iterator<>() {
                public boolean hasNext() {
                    return it.hasNext();
                }

                public Value next() {
                    return new Value(it.next());
                }
            };
        }
    }
}
