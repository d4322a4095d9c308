/*
 * Holds a string-keyed map of loosely typed values and converts it to and from org.json trees.
 * fromJson turns every nested JSONObject into a Map and every JSONArray into a List, and toJson
 * walks the map back, also expanding nested Params and lists. The typed getters read that same map
 * and coerce what they find, so a value parsed from JSON as Integer or String can be read as a
 * long, int or boolean. An optional tag string travels with the values but never enters the JSON.
 */
package cn.cydevex.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Params {
    /**
     * Stays null after the no-argument constructor until put or getValues creates an empty
     * HashMap; a map passed to the other constructor is used as given.
     */
    private Map<String,Object> values;
    private String tag;

    public Params() {

    }

    public Params(Map<String,Object> values) {
        this.values = values;
    }

    public void put(String key, Object value) {
        if (null == values) {
            values = new HashMap<>();
        }
        values.put(key,value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    /**
     * @return 支持非int的整数类型, 比如long
     */
    public int getInt(String key) {
        return getInt(key,0);
    }

    /**
     * A missing key or a null value gives defVal; anything else goes through toLong and is then
     * cast down, so a long outside int range keeps only its low 32 bits.
     */
    public int getInt(String key, int defVal) {
        int val = defVal;
        Object ov = values.get(key);
        if (null != ov) {
            val = (int)toLong(ov);
        }
        return val;
    }

    public long getLong(String key) {
        return getLong(key,0);
    }

    public long getLong(String key, long defVal) {
        long val = defVal;
        Object ov = values.get(key);
        if (null != ov) {
            val = toLong(ov);
        }
        return val;
    }

    public boolean getBoolean(String key) {
        return getBoolean(key,false);
    }

    /**
     * Integers count as true when non-zero, and a String is true only for "true" in any letter
     * case, so "1" gives false.
     */
    public boolean getBoolean(String key, boolean defaultVal) {
        boolean val = defaultVal;
        Object ov = values.get(key);
        if (null != ov) {
            val = toBoolean(ov);
        }
        return val;
    }

    public String getString(String key) {
        return (String) values.get(key);
    }

    public String getString(String key,String defVal) {
        String val = defVal;
        Object ov = values.get(key);
        if (null != ov) {
            val = (String)ov;
        }
        return val;
    }

    /**
     * A Params with no values yet gives an empty object instead of reaching toJsonObject with a
     * null map.
     */
    public JSONObject toJson() {
        if (null == values) {
            return new JSONObject();
        }
        return toJsonObject(values);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    public Map<String,Object> getValues() {
        if (null == values) {
            values = new HashMap<>();
        }
        return values;
    }

    public static Params fromJson(JSONObject json) {
        if (null == json) {
            return null;
        }

        Map<String,Object> map = toMap(json);
        return new Params(map);
    }

    /**
     * Only Long, Integer and numeric String are converted; any other type, such as a Double,
     * yields 0, and a non-numeric String makes Long.parseLong throw NumberFormatException.
     */
    private static long toLong(Object value) {
        long ret = 0;
        if (null != value) {
            if (value instanceof Long) {
                ret = (long) value;
            } else if (value instanceof Integer) {
                ret = (int) value;
            } else if (value instanceof String) {
                ret = Long.parseLong((String) value);
            }
        }
        return ret;
    }

    private static boolean toBoolean(Object value) {
        boolean ret = false;
        if (null != value) {
            if (value instanceof Boolean) {
                ret = (boolean)value;
            } else if (value instanceof Integer) {
                ret = (int)value != 0;
            } else if (value instanceof Long) {
                ret = (long)value != 0;
            } else if (value instanceof String) {
                ret = Boolean.parseBoolean((String)value);
            }
        }
        return ret;
    }

    /**
     * Recursive: List and Map values become JSONArray and JSONObject, nested Params use their own
     * toJson, and everything else is stored as is; a JSONException is rethrown unchecked.
     */
    public static JSONObject toJsonObject(Map<String,Object> map) {
        JSONObject json = new JSONObject();
        try {
            Set<String> keys = map.keySet();
            for (String key : keys) {
                Object o = map.get(key);
                if (o instanceof List) {
                    json.put(key,toJsonArray((List<Object>)o));
                } else if (o instanceof Map) {
                    json.put(key,toJsonObject((Map<String,Object>)o));
                } else if (o instanceof Params) {
                    json.put(key,((Params) o).toJson());
                } else {
                    json.put(key,o);
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }

    public static JSONArray toJsonArray(List<Object> arr) {
        JSONArray json = new JSONArray();
        for (Object o : arr) {
            if (o instanceof List) {
                json.put(toJsonArray((List<Object>)o));
            } else if (o instanceof Map) {
                json.put(toJsonObject((Map<String,Object>)o));
            } else if (o instanceof Params) {
                json.put(((Params) o).toJson());
            } else {
                json.put(o);
            }
        }
        return json;
    }

    /**
     * Mirror of toJsonObject: nested objects and arrays are converted depth first, so the result
     * holds only Map, List and the leaf values org.json returned.
     */
    private static Map<String,Object> toMap(JSONObject json) {
        try {
            Map<String, Object> map = new HashMap<String, Object>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.get(key);

                if (value instanceof JSONArray) {
                    value = toList((JSONArray) value);
                } else if (value instanceof JSONObject) {
                    value = toMap((JSONObject) value);
                }
                map.put(key, value);
            }
            return map;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Element order is preserved.
     */
    private static ArrayList<Object> toList(JSONArray arr) {
        try {
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i = 0, len = arr.length(); i < len; ++i) {
                Object o = arr.get(i);
                if (o instanceof JSONArray) {
                    o = toList((JSONArray)o);
                    list.add(o);
                } else if (o instanceof JSONObject) {
                    o = toMap((JSONObject)o);
                    list.add(o);
                } else {
                    list.add(o);
                }
            }
            return list;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
