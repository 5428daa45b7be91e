/*
 * Reads typed values out of nested maps of parsed JSON by slash-separated paths such as "a/b/c":
 * every segment but the last selects a nested map, and the last is looked up in it. The getters
 * for strings, numbers and booleans accept a native value or, for numbers and booleans, its string
 * form. They fall back to a default when the final key is absent or null, while the list getters
 * return the stored list as it is. A missing intermediate map is not defaulted; its null is passed
 * on to the next lookup.
 */
package com.evlalor.cashew.tool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JsonMapHelper {
    public static Map<String, Object> getNestedMap(String path, Map<String, Object> resultSet) {
        return resolveMapPath(path.split("/"), resultSet);
    }

    private static Map<String, Object> resolveMapPath(String[] parts, Map<String, Object> map) {
        Map<String, Object> currentMap = map;
        for (String part : parts) {
            // Each segment must map to another Map. A missing segment gives null, and a further
            // segment then throws NullPointerException, while a non-map value throws
            // ClassCastException.
            currentMap = (Map<String, Object>) currentMap.get(part);
        }
        return currentMap;
    }

    public static List<Map<String, Object>> getMapList(String path, Map<String, Object> map) {
        String[] parts = path.split("/");
        Map<String, Object> nestedMap;
        // Example: "a/b/items" walks "a/b" and then reads "items"; plain "items" reads from map
        // itself.
        int index = path.lastIndexOf('/');
        if (index != -1) {
            nestedMap = getNestedMap(path.substring(0, index), map);
        } else {
            nestedMap = map;
        }
        // The value must be an ArrayList or the cast throws; an absent key returns null.
        return (ArrayList<Map<String, Object>>) nestedMap.get(parts[parts.length - 1]);
    }

    public static List<String> getStringList(String path, Map<String, Object> map) {
        String[] parts = path.split("/");
        Map<String, Object> nestedMap;
        int index = path.lastIndexOf('/');
        if (index != -1) {
            nestedMap = getNestedMap(path.substring(0, index), map);
        } else {
            nestedMap = map;
        }
        return (ArrayList<String>) nestedMap.get(parts[parts.length - 1]);
    }

    public static boolean isMissingKey(String metaKey, Map<String, Object> content) {
        // True for a missing key and for a key stored with null, so both get the default.
        return !content.containsKey(metaKey) || (content.get(metaKey) == null);
    }

    public static String getString(String path, Map<String, Object> map, String defaultValue) {
        String value;
        String[] parts = path.split("/");
        if (parts.length == 1) {
            // A value of a type other than String makes the cast throw ClassCastException.
            value = !isMissingKey(path, map) ? (String) map.get(path) : defaultValue;
        } else {
            map = getNestedMap(path.substring(0, path.lastIndexOf('/')), map);
            value = getString(parts[parts.length - 1], map, defaultValue);
        }
        return value;
    }

    public static int getInt(String path, Map<String, Object> map) {
        // -1 doubles as the missing marker, so a stored -1 cannot be told apart from an absent
        // key.
        return getIntOrDefault(path, map, -1);
    }

    public static int getIntOrDefault(String path, Map<String, Object> map, int defaultValue) {
        int value;
        String[] parts = path.split("/");
        if (parts.length == 1) {
            if (!isMissingKey(path, map)) {
                Object objValue = map.get(path);
                // Numeric strings are parsed, so "42" gives 42; a non-numeric string throws
                // NumberFormatException, and a value that is neither String nor Integer throws
                // ClassCastException.
                if (objValue instanceof String) {
                    value = Integer.parseInt((String) objValue);
                } else {
                    value = (Integer) objValue;
                }
            } else {
                value = defaultValue;
            }
        } else {
            map = getNestedMap(path.substring(0, path.lastIndexOf('/')), map);
            value = getIntOrDefault(parts[parts.length - 1], map, defaultValue);
        }
        return value;
    }

    public static double getDouble(String path, Map<String, Object> map) {
        return getDoubleOrDefault(path, map, -1);
    }

    public static double getDoubleOrDefault(String path, Map<String, Object> map, int defaultValue) {
        double value;
        String[] parts = path.split("/");
        if (parts.length == 1) {
            if (!isMissingKey(path, map)) {
                Object objValue = map.get(path);
                if (objValue instanceof String) {
                    value = Double.parseDouble((String) objValue);
                } else if (objValue instanceof Integer) {
                    // Integers are widened, so 3 gives 3.0.
                    value = (Integer) objValue;
                } else {
                    value = (Double) objValue;
                }
            } else {
                value = defaultValue;
            }
        } else {
            Map<String, Object> nestedMap = getNestedMap(path.substring(0, path.lastIndexOf('/')), map);
            value = getDoubleOrDefault(parts[parts.length - 1], nestedMap, defaultValue);
        }
        return value;
    }

    public static boolean getBoolean(String path, Map<String, Object> map, boolean defaultValue) {
        boolean value;
        String[] parts = path.split("/");
        if (parts.length == 1) {
            if (!isMissingKey(path, map)) {
                Object objValue = map.get(path);
                if (objValue instanceof String) {
                    // parseBoolean ignores case, so "TRUE" gives true and any other string false.
                    value = Boolean.parseBoolean((String) objValue);
                } else if (objValue instanceof Boolean) {
                    value = (Boolean) objValue;
                } else if (objValue instanceof Integer) {
                    // Positive integers read as true, and 0 and negatives as false; values of any
                    // other type fall back to the default.
                    value = (Integer) objValue > 0;
                } else {
                    value = defaultValue;
                }
            } else {
                value = defaultValue;
            }
        } else {
            map = getNestedMap(path.substring(0, path.lastIndexOf('/')), map);
            value = getBoolean(parts[parts.length - 1], map, defaultValue);
        }
        return value;
    }
}
