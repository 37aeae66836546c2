/*
 * Helpers for org.json values: wrapNull and mapToJson build JSON content, and diff reports how two
 * JSON objects differ, recursing into nested objects and using equalJsonValue to compare
 * everything else.
 */
package io.peltadex.crash.utils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Maps a Java null to JSONObject.NULL, so a value written with put is kept as an explicit JSON
     * null.
     */
    public static Object wrapNull(Object obj) {
        return obj != null ? obj : JSONObject.NULL;
    }

    /**
     * Any exception inside the try, including a NullPointerException from a null map, makes the
     * whole result null rather than a partial object.
     */
    public static JSONObject mapToJson(final Map<String, String> map) {
        try {
            JSONObject obj = new JSONObject();

            for (String key : map.keySet()) {
                obj.put(key, map.get(key));
            }

            return obj;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Walks the union of both key sets; each differing key maps to an object with "curr" and
     * "prev", or, for two nested objects, to their own diff. Example: prev {"a":1,"b":{"c":2}} and
     * curr {"a":1,"b":{"c":3},"d":true} give
     * {"b":{"c":{"curr":3,"prev":2}},"d":{"curr":true,"prev":null}}. With no differences the
     * result is null, not an empty object.
     */
    public static JSONObject diff(JSONObject prev, JSONObject curr) throws JSONException {
        JSONObject diff = new JSONObject();

        Set<String> keys = new HashSet<>();
        for (Iterator<String> iter = curr.keys(); iter.hasNext(); ) {
            keys.add(iter.next());
        }
        for (Iterator<String> iter = prev.keys(); iter.hasNext(); ) {
            keys.add(iter.next());
        }

        for (String key : keys) {
            Object prevVal = prev.opt(key);
            Object currVal = curr.opt(key);

            if (prevVal != null || currVal != null) {

                JSONObject diffNode = new JSONObject();

                // Branches are tried in order: one side missing, then differing classes, then
                // nested objects, then any other value through equalJsonValue. Classes are
                // compared exactly, so an Integer 1 and a Long 1 count as different.
                if (prevVal == null || currVal == null) {

                    // Key present on only one side
                    diffNode.put("curr", currVal == null ? JSONObject.NULL : currVal);
                    diffNode.put("prev", prevVal == null ? JSONObject.NULL : prevVal);
                    diff.put(key, diffNode);

                } else if (!prevVal.getClass().equals(currVal.getClass())) {

                    // Difference of object type
                    diffNode.put("curr", currVal);
                    diffNode.put("prev", prevVal);
                    diff.put(key, diffNode);

                } else if (prevVal instanceof JSONObject) {

                    // A null nested diff means the nested objects match, so the key is left out.
                    diffNode = diff((JSONObject) prevVal, (JSONObject) currVal);
                    if (diffNode != null) {
                        diff.put(key, diffNode);
                    }

                } else if (!equalJsonValue(prevVal, currVal)) {

                    diffNode.put("curr", currVal);
                    diffNode.put("prev", prevVal);
                    diff.put(key, diffNode);

                }
            }
        }

        return diff.length() == 0 ? null : diff;
    }


    /**
     * Deep equality: objects match when every key in the union of both sides has equal values,
     * arrays when they have the same length and equal elements in order, and other values through
     * equals.
     */
    private static boolean equalJsonValue(Object lhs, Object rhs) {
        if (lhs == null && rhs == null) {
            return true;
        } else if (lhs == null || rhs == null) {
            return false;
        } else if (!lhs.getClass().equals(rhs.getClass())) {
            return false;
        } else if (lhs instanceof JSONObject) {

            JSONObject lhsObj = (JSONObject) lhs;
            JSONObject rhsObj = (JSONObject) rhs;

            Set<String> keys = new HashSet<>();
            for (Iterator<String> iter = lhsObj.keys(); iter.hasNext(); ) {
                keys.add(iter.next());
            }
            for (Iterator<String> iter = rhsObj.keys(); iter.hasNext(); ) {
                keys.add(iter.next());
            }

            boolean ret = true;
            for (String key : keys) {
                if (!equalJsonValue(lhsObj.opt(key), rhsObj.opt(key))) {
                    ret = false;
                    break;
                }
            }
            return ret;

        } else if (lhs instanceof JSONArray) {

            JSONArray lhsArray = (JSONArray) lhs;
            JSONArray rhsArray = (JSONArray) rhs;

            if (lhsArray.length() != rhsArray.length()) {
                return false;
            }

            boolean ret = true;
            for (int i = 0; i < rhsArray.length(); i++) {
                if (!equalJsonValue(rhsArray.opt(i), lhsArray.opt(i))) {
                    ret = false;
                    break;
                }
            }
            return ret;

        } else {
            return lhs.equals(rhs);
        }
    }

}
