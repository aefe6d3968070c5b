/*
 * Deserializes JSON text into objects of a given class by reflection, filling public fields that
 * carry the JsonParsableAttribute annotation. parse reads the whole stream, picks the object or
 * array to read through the getParsableObject and getParsableArray hooks, and creates the empty
 * result. It then hands the result to populateFromJson, which recurses through nested objects and
 * arrays, with setFieldValue converting each value by field type, parseJsonDate reading dates and
 * parseHashMap building map fields. A static flag set by setRequireAllAttributes is shared by
 * every parser instance: it makes every annotated field required and logs JSON keys that no field
 * consumed. convertObjectToJsonObject goes the other way, for one level of annotated fields.
 */
package com.drarivex.shared.engine.parsers;

import android.text.TextUtils;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser<Result> implements Parser<Result> {

    /**
     * Target class given to the constructor; whether it is an array class decides the path taken
     * in parse, and it is what createInitialResult and createInitialArrayResult instantiate.
     */
    private final Class<Result> mClass;

    /**
     * Together with the suffix this marks the epoch-millisecond date form, e.g. "/Date(1000)/" is
     * read as 1000 ms after the epoch.
     */
    private static final String JSON_DATE_PREFIX = "/Date(";
    private static final String JSON_DATE_SUFFIX = ")/";
    /**
     * Static, so a call to setRequireAllAttributes on any instance changes the behaviour of every
     * parser in the process.
     */
    private static boolean sRequireAllAttributes = false;

    public JsonParser(Class<Result> result_class) {
        mClass = result_class;
    }

    /**
     * These are the scalar types: setFieldValue converts them from the value's string form, and
     * parseHashMap accepts only these as key types.
     */
    private static boolean isJsonType(Class<?> type) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.parsers.JsonParser", "isJsonType", new Object[]{type});
        return type.equals(String.class) || type.equals(Boolean.class) || type.equals(boolean.class)  || type.equals(Float.class) || type.equals(float.class) || type.equals(Double.class) || type.equals(double.class) || type.equals(Integer.class) || type.equals(int.class) || type.equals(Long.class) || type.equals(long.class);
    }

    @SuppressWarnings("unchecked")
    private static <A extends Annotation> A getAnnotation(Class<A> annotation, Field field) {
        A result = null;
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.parsers.JsonParser", "getAnnotation", new Object[]{annotation, field});
        Annotation[] annotations = field.getAnnotations();
        for (Annotation a : annotations) {
            if (annotation.isInstance(a)) {
                result = (A) a;
                break;
            }
        }
        return result;
    }

    /**
     * Converts an annotation defaultValue or a JSON object key into the requested type, turning
     * unparsable text into a JSONException; e.g. "TRUE" for boolean gives true while "yes" throws.
     * Float and float have no branch here, so they reach the unsupported-type exception.
     */
    private static Object getValueFromString(String value, Class<?> type) throws Exception {
        Object result = value;
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.parsers.JsonParser", "getValueFromString", new Object[]{value, type});
        if (type.equals(String.class)) {
            result = value;
        } else if (type.equals(Boolean.class) || type.equals(boolean.class)) {
            // Matching ignores case, and anything other than the two words is rejected rather than
            // read as false.
            if (value.equalsIgnoreCase("true")) {
                result = true;
            } else if (value.equalsIgnoreCase("false")) {
                result = false;
            } else {
                throw new JSONException("Inappropriate string value \"" + value + "\" for Boolean");
            }
        } else if (type.equals(Double.class) || type.equals(double.class)) {
            try {
                result = Double.valueOf(value);
            } catch (Exception e) {
                throw new JSONException("Inappropriate string value \"" + value + "\" for Double");
            }
        } else if (type.equals(Integer.class) || type.equals(int.class)) {
            try {
                result = Integer.valueOf(value);
            } catch (Exception e) {
                throw new JSONException("Inappropriate string value \"" + value + "\" for Integer");
            }
        } else if (type.equals(Long.class) || type.equals(long.class)) {
            try {
                result = Long.valueOf(value);
            } catch (Exception e) {
                throw new JSONException("Inappropriate string value \"" + value + "\" for Long");
            }
        } else if (type.equals(Date.class)) {
            try {
                result = parseJsonDate(value);
            } catch (Exception e) {
                throw new JSONException("Inappropriate string value \"" + value + "\" for Long");
            }
        } else {
            throw new JSONException("Unsupported type for JsonParseableAttribute: " + type.getSimpleName());
        }
        return result;
    }

    /**
     * Accepts the "/Date(ms)/" epoch form, ISO-like "yyyy-MM-dd'T'HH:mm:ss" with optional
     * milliseconds, or the space-separated form with a fractional part.
     */
    private static Date parseJsonDate(String string) throws Exception {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.parsers.JsonParser", "parseJsonDate", new Object[]{string});
        Date result = new Date();

        // Either marker selects the epoch form; the text between the prefix length and the suffix
        // length is read as a Long, so "/Date(86400000)/" gives one day after the epoch.
        if (string.startsWith(JSON_DATE_PREFIX) || string.endsWith(JSON_DATE_SUFFIX)) {
            String dateString = string.substring(JSON_DATE_PREFIX.length(), string.length() - JSON_DATE_SUFFIX.length());
            Long datelong = Long.valueOf(dateString);
            result = new Date(datelong);
        } else {
            // The pattern-based forms carry no offset, so they are always read as UTC.
            TimeZone tz = TimeZone.getTimeZone("UTC");
            SimpleDateFormat sdf;
            // A 'T' selects the ISO-like pattern, and a '.' in the text adds the millisecond
            // field.
            if (string.contains("T")) {
                if (string.contains(".")){
                    sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                }
                else {
                    sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                }
            } else {
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
                // Digits past milliseconds are dropped so the fraction is read as milliseconds.
                string = string.replaceFirst("(\\.\\d{3})\\d+$", "$1");
            }
            sdf.setTimeZone(tz);
            result = sdf.parse(string);
        }

        return result;
    }

    /**
     * Builds a raw HashMap from a JSONObject: each key is converted to hashMapKeyType, and each
     * value is either filled in as a new hashMapValueType or stored as-is when it is already of
     * that type. Non-object data throws.
     */
    private static HashMap parseHashMap(JsonParsableAttribute jsonParsableAttribute, Object data) throws Exception {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.parsers.JsonParser", "parseHashMap", new Object[]{jsonParsableAttribute, data});
        HashMap hashMap;
        JSONObject json;
        if (data instanceof JSONObject) {
            json = (JSONObject) data;
        } else {
            throw new JSONException("cannot parse HashMap out of object - json data is not a JSON Object: " + data.getClass().getSimpleName());
        }
       hashMap = new HashMap();
        Object key;

        Iterator<?> iter = json.keys();

        // The key type is checked once, before any entry, so an unsupported key type throws even
        // for an empty JSON object.
        Class<?> type = jsonParsableAttribute.hashMapKeyType();
        if (isJsonType(type)) {
            while (iter.hasNext()) {
                key = iter.next();
                String keyString = key.toString();
                key = getValueFromString(keyString, type);
                // The lookup uses the original string key, because key now holds the converted
                // value.
                Object value =  json.get(keyString);
                if (value instanceof JSONObject || value instanceof JSONArray) {
                    // An array value type gets a fresh array sized to the JSON array; any other
                    // container value needs a no-argument constructor on hashMapValueType.
                    if (jsonParsableAttribute.hashMapValueType ().isArray () && value instanceof JSONArray) {
                        JSONArray arrayFromJson = ((JSONArray) value);
                        int len = arrayFromJson.length();
                        Object array = Array.newInstance(jsonParsableAttribute.hashMapValueType ().getComponentType(), len);

                        populateFromJson(jsonParsableAttribute.hashMapValueType (), value, array);
                        hashMap.put(key, array);
                    } else {
                        Object newObject = jsonParsableAttribute.hashMapValueType ().newInstance();

                        populateFromJson(jsonParsableAttribute.hashMapValueType (), value, newObject);
                        hashMap.put(key, newObject);
                    }
                } else {
                    // Scalar values must already be instances of the value type, e.g. a JSON
                    // number 5 arrives from org.json as Integer, so under the default String value
                    // type it throws.
                    if (jsonParsableAttribute.hashMapValueType ().isInstance(value)) {
                        hashMap.put(key, value);
                    } else {
                        throw new JSONException ("json value for hashmap is not of correct type. Expected: " + jsonParsableAttribute.hashMapValueType ().getSimpleName() +", Actual: " + value.getClass().getSimpleName());
                    }
                }
            }
        } else {
            throw new JSONException("Unsupported type used for Key in HashMap");
        }
        return hashMap;
    }

    /**
     * Assigns one JSON value to one field according to the field's type: scalars from their string
     * form, Date through parseJsonDate, HashMap through parseHashMap, and other types by recursing
     * into arrays or objects.
     */
    private static void setFieldValue(Object newObject, Field field, JsonParsableAttribute jsonParsableAttribute, Object data) throws Exception {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.parsers.JsonParser", "setFieldValue", new Object[]{newObject, field, jsonParsableAttribute, data});
        try {
            Object subObject;
            Class<?> ftype = field.getType();

            if (isJsonType(ftype)) {
                // Scalars go through toString, so both JSON 42 and "42" fill an Integer field with
                // 42.
                String value = data.toString();
                if (field.getType().equals(String.class)) {
                    field.set(newObject, String.valueOf(value));
                } else if (field.getType().equals(Long.class)) {
                    // For the boxed numeric types an empty string stores zero instead of failing
                    // the parse.
                    if (!TextUtils.isEmpty(value)) {
                        field.set(newObject, Long.parseLong(value));
                    } else {
                        field.set(newObject, 0L);
                    }
                } else if (field.getType().equals(Integer.class)) {
                    if (!TextUtils.isEmpty(value)) {
                        field.set(newObject, Integer.parseInt(value));
                    } else {
                        field.set(newObject, 0);
                    }
                } else if (field.getType().equals(Float.class)) {
                    if (!TextUtils.isEmpty(value)) {
                        field.set(newObject, Float.parseFloat(value));
                    } else {
                        field.set(newObject, 0f);
                    }
                } else if (field.getType().equals(Double.class)) {
                    if (!TextUtils.isEmpty(value)) {
                        field.set(newObject, Double.parseDouble(value));
                    } else {
                        field.set(newObject, 0d);
                    }
                } else if (field.getType().equals(Boolean.class)) {
                    // The result is true when the text is "true" in any case (Boolean.valueOf
                    // returns the cached TRUE, so == works) or parses to a positive integer; "1"
                    // gives true, while "0" or "no" give false. A failed integer parse is printed
                    // and leaves intVal at 0.
                    int intVal = 0;
                    if (!TextUtils.isEmpty(value)) {
                        try {
                            intVal = Integer.parseInt(value);
                        } catch (NumberFormatException ex) {
                            System.out.println("Could not parse " + ex);
                        }
                    }
                    if ((Boolean.valueOf(value) == Boolean.TRUE) || intVal > 0) {
                        field.set(newObject, Boolean.TRUE);
                    } else {
                        field.set(newObject, Boolean.FALSE);
                    }
                } else {
                    // Only the primitive scalar types reach this branch; the raw org.json value is
                    // handed to Field.set, which must be able to unbox or widen it into the field.
                    field.set(newObject, data);
                }
            } else if (ftype.equals(Date.class)) {
                Date dateValue = parseJsonDate(data.toString());
                field.set(newObject, dateValue);
            } else if (ftype.equals(HashMap.class)) {
                field.set(newObject, parseHashMap(jsonParsableAttribute, data));
            } else {
                // The field's current value is reused: an existing object always, and an existing
                // array when its length matches the JSON array. Values already set in the instance
                // therefore survive unless the JSON overwrites them.
                subObject = field.get(newObject);
                if (ftype.isArray()) {
                    JSONArray arrayFromJson;
                    if (data instanceof JSONArray) {
                        arrayFromJson = (JSONArray) data;
                    } else {
                        throw new JSONException("cannot initialise array of type: " + ftype.getSimpleName() + " - json data is not an array: " + data.getClass().getSimpleName());
                    }
                    if ((subObject == null) || (Array.getLength(subObject) != arrayFromJson.length())) {
                        subObject = Array.newInstance(ftype.getComponentType(), arrayFromJson.length());
                    }
                } else {
                    if (!(data instanceof JSONObject)) {
                        throw new JSONException("cannot initialise object of type: " + ftype.getSimpleName() + " - json data is not a JSON Object: " + data.getClass().getSimpleName());
                    }
                    if (subObject == null) {
                        subObject = ftype.newInstance();
                    }
                }

                // The instance is stored in the field first and then filled in place by the
                // recursive call.
                field.set(newObject, subObject);
                populateFromJson(ftype, data, subObject);
            }
        } catch (Exception e) {
            // Every failure, including reflection errors, is rethrown as a JSONException whose
            // message combines the original message, the field name and the JSON value.
            throw new JSONException(e.getLocalizedMessage() + ": Unable to set field " + field.getName() + " from JSON " + data);
        }
    }

    /**
     * Fills an existing object or array in place; clz decides whether data must be a JSONArray or
     * a JSONObject. The target array must be at least as long as the JSON array, which the callers
     * guarantee by sizing it exactly.
     */
    private static void populateFromJson(Class<?> clz, Object data, Object newObject) throws Exception {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.parsers.JsonParser", "populateFromJson", new Object[]{clz, data, newObject});
        if (clz.isArray()) {
            JSONArray arrayFromJson;

            if (data instanceof JSONArray) {
                arrayFromJson = (JSONArray) data;
            } else {
                throw new JSONException("cannot populate array of type: " + clz.getSimpleName() + " - json data is not an array: " + data.getClass().getSimpleName());
            }
            int len = arrayFromJson.length();
            for (int i = 0; i < len; i++) {
                // A null slot that receives a JSON container gets a new component instance through
                // its no-argument constructor; scalar elements are stored exactly as org.json
                // produced them, so the component type must accept that value.
                Object subObject = Array.get(newObject, i);
                Object sub2Object = arrayFromJson.get(i);
                if (sub2Object instanceof JSONObject || sub2Object instanceof JSONArray) {
                    if (subObject == null) {
                        subObject = clz.getComponentType().newInstance();
                        Array.set(newObject, i, subObject);
                    }
                    // The recursion uses the element's runtime class, so a subclass instance
                    // already in the slot is filled as that subclass.
                    populateFromJson(subObject.getClass(), sub2Object, subObject);
                } else {
                    Array.set(newObject, i, sub2Object);
                }
            }
        } else {
            JSONObject jsonFromData;

            if (data instanceof JSONObject) {
                jsonFromData = (JSONObject) data;
            } else {
                throw new JSONException("cannot populate object of type: " + clz.getSimpleName() + " - json data is not a JSON Object: " + data.getClass().getSimpleName());
            }

            Object subObject = newObject;
            populateFromJson(subObject, jsonFromData);
        }
    }

    /**
     * Fills the public fields of newObject, inherited ones included, from one JSONObject.
     * Annotated fields are matched by annotation name or field name, and a field named rawjson
     * receives the object's full text.
     */
    private static void populateFromJson(Object newObject, JSONObject jsonFromData) throws Exception {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.parsers.JsonParser", "populateFromJson", new Object[]{newObject, jsonFromData});
        ArrayList<String> jsonKeys = null;
        // In require-all mode the key names are recovered by stripping brackets and quotes from
        // the names() text; each consumed key is removed and any remainder is logged. For an empty
        // object names() is null, so nothing is tracked or logged.
        if (sRequireAllAttributes && jsonFromData.names() != null) {
            jsonKeys = new ArrayList<String>(Arrays.asList(jsonFromData.names().toString().replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\"", "").split(",")));
        }

        // Un-required attribute [rawjson] => an attribute that will contain the raw json data for the entity
        Field[] fields;
        fields = newObject.getClass().getFields();
        for (Field field : fields) {
            // rawjson is filled whether or not it is annotated, so its type must accept a String.
            if (field.getName().equals("rawjson")) {
                field.set(newObject, jsonFromData.toString());
                if (sRequireAllAttributes) {
                    if (jsonKeys != null) {
                        jsonKeys.remove(field.getName());
                    }
                }
            }
            {
                JsonParsableAttribute jsonParsableAttribute = getAnnotation(JsonParsableAttribute.class, field);
                if (jsonParsableAttribute != null) {
                    String fieldName = jsonParsableAttribute.name();
                    // An empty annotation name falls back to the Java field name.
                    if (TextUtils.isEmpty(fieldName)) {
                        fieldName = field.getName();
                    }
                    boolean required;
                    // The global flag overrides the per-field required setting.
                    if (sRequireAllAttributes || jsonParsableAttribute.required()) {
                        required = true;
                    } else {
                        required = false;
                    }
                    // opt gives null for an absent key, and an explicit JSON null arrives as
                    // JSONObject.NULL; both count as missing.
                    Object data = jsonFromData.opt(fieldName);

                    if (data == null || data.equals(JSONObject.NULL)) {
                        if (required) {
                            throw new JSONException("Required field not found in JSON: " + fieldName);
                        } else {
                            // The default is converted to the field type; e.g. defaultValue "10"
                            // on an Integer field becomes Integer 10, and setFieldValue then
                            // parses its text "10" back into the field. An empty default leaves
                            // the field as it was.
                            String defaultValue = jsonParsableAttribute.defaultValue();
                            if (!TextUtils.isEmpty(defaultValue)) {
                                data = getValueFromString(defaultValue, field.getType());
                            }
                        }
                    }

                    // A missing value without a default leaves whatever the field already holds.
                    if (data != null && !data.equals(JSONObject.NULL)) {
                        setFieldValue(newObject, field, jsonParsableAttribute, data);
                    }

                    if (sRequireAllAttributes) {
                        if (jsonKeys != null) {
                            // The JSON key name is removed, not the Java field name, since the
                            // list holds JSON keys.
                            jsonKeys.remove(fieldName);
                        }
                    }
                }
            }
        }

        // determine if any keys were missed
        if (sRequireAllAttributes) {
            if (jsonKeys != null) {
                if (!jsonKeys.isEmpty()) {
                    // Sorting gives the logged list a stable order.
                    Collections.sort(jsonKeys);

                    Log.debug(JsonParser.class, jsonKeys.size() + " JSON attributes in bundled config file not recognised/stored: " + jsonKeys.toString());
                }
            }
        }
    }

    @Override
    public Result parse(InputStream inputStream, String encoding, boolean json_array) throws ParseException {
        Meldelio.evaluateEvent(this, "parse", new Object[]{inputStream, encoding, json_array});

        try {
            Result result = null;
            long start = System.currentTimeMillis();
            JSONObject toplevelObject = null;
            Object targetObject = null;
            JSONArray toplevelArray = null;
            if (json_array) {
                toplevelArray = new JSONArray(Utils.drainInputStream(inputStream, encoding));
            } else {
                toplevelObject = new JSONObject(Utils.drainInputStream(inputStream, encoding));
            }

            // With an array result class, a hook supplies the JSONArray and the result is an array
            // of exactly that length; with a non-array result and json_array true, toplevelObject
            // is null and that null is what getParsableObject receives.
            if (mClass.isArray()) {
                if (toplevelArray != null) {
                    JSONArray parsable = getParsableArray(toplevelArray);
                    targetObject = parsable;
                    // The base getParsableArray hooks return null, so without an override length()
                    // fails here and parse ends in a ParseException.
                    result = (Result) createInitialArrayResult(parsable.length());
                } else if (toplevelObject != null) {
                    JSONArray parsable = getParsableArray(toplevelObject); // for any objects
                    targetObject = parsable;
                    result = (Result) createInitialArrayResult(parsable.length());
                }
            } else {
                targetObject = getParsableObject(toplevelObject);
                result = (Result) createInitialResult();
            }

            // For arrays the result starts as all nulls, and each element is created while it is
            // populated.
            populateFromJson(mClass, targetObject, result);

            Log.debug(getClass(), "parse took: " + (System.currentTimeMillis() - start) + "ms");

            return result;
        } catch (Exception e) {
            throw new ParseException(e);
        }
    }

    /**
     * Creates an instance to be populated from parsing the raw JSON. It is intended that subclasses can override this if they want to provide
     * custom constructor logic to the post-parsed object.
     */
    protected Result createInitialResult() throws Exception {
        Meldelio.evaluateEvent(this, "createInitialResult", null);
        // Requires an accessible no-argument constructor on the target class.
        return mClass.newInstance();
    }

    Result createInitialArrayResult(int size) throws Exception {
        Meldelio.evaluateEvent(this, "createInitialArrayResult", new Object[]{size});
        // For a class such as ContestantJson[] and size 3 this makes a ContestantJson array of
        // three nulls.
        return (Result) mClass.cast(Array.newInstance(mClass.getComponentType(), size));
    }

    /**
     * Override this if you want to get the correct object from the json. for example, if the raw json contains an outer object with some plumbing (response status, etc),
     * you could return e.g. toplevelObject.optJSONObject("objectName"); in order for the parser to correctly populate your object.
     *
     * @param toplevelObject the top level json object
     * @return either the created object, or the child object to deserialize into
     */
    protected JSONObject getParsableObject(JSONObject toplevelObject) throws JSONException {
        Meldelio.evaluateEvent(this, "getParsableObject", new Object[]{toplevelObject});
        // The default reads the whole top-level object.
        return toplevelObject;
    }

    /**
     * Override this if you want to get the correct array from the json. for example, if the raw json contains an outer array of objects with some plumbing (response status, etc),
     * you could return e.g. toplevelObject.optJSONArray("objectName"); in order for the parser to correctly populate your object.
     *
     * @param toplevelArray the top level json array
     * @return the array to deserialize into, or null by default
     */
    protected JSONArray getParsableArray(JSONArray toplevelArray) throws JSONException {
        Meldelio.evaluateEvent(this, "getParsableArray", new Object[]{toplevelArray});
        return null;
    }

    /**
     * Used when the top level is an object but the result class is an array; a subclass would
     * return the nested array from here.
     */
    protected JSONArray getParsableArray(JSONObject toplevelObject) throws JSONException {
        Meldelio.evaluateEvent(this, "getParsableArray", new Object[]{toplevelObject});
        return null;
    }

    /**
     * Although this is an instance method, it writes the static flag, so it affects every later
     * parse by any parser.
     */
    public void setRequireAllAttributes(boolean value) {
        Meldelio.evaluateEvent(this, "setRequireAllAttributes", new Object[]{value});
        Log.debug(getClass(), "setRequireAllAttributes: " + value);
        sRequireAllAttributes = value;
    }

    /**
     * Converts one level only: each annotated public field is put under its annotation name or
     * field name with the value as reflection returns it, without recursion. A failing field is
     * logged, reported to AppAnalytics and skipped.
     */
    public static JSONObject convertObjectToJsonObject(Object object){
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.parsers.JsonParser", "convertObjectToJsonObject", new Object[]{object});
        JSONObject result = new JSONObject();
        for(Field field:object.getClass().getFields()){
            JsonParsableAttribute jsonParsableAttribute = getAnnotation(JsonParsableAttribute.class, field);
            if(jsonParsableAttribute != null){
                String fieldName = jsonParsableAttribute.name();
                if(TextUtils.isEmpty(fieldName)){
                    fieldName = field.getName();
                }
                try {
                    result.put(fieldName, field.get(object));
                } catch (JSONException | IllegalAccessException e) {
                    Log.debug(JSONObject.class, e.getLocalizedMessage());
                    AppAnalytics.getInstance().onHandledException(e);
                }
            }
        }
        return result;
    }

    /**
     * Runtime retention is needed because getAnnotation finds it by reflection while parsing.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface JsonParsableAttribute {
        String name() default "";

        /**
         * Used only for HashMap fields; the type must be one accepted by isJsonType.
         */
        Class<?> hashMapKeyType() default String.class;

        /**
         * Used only for HashMap fields; JSON containers are instantiated as this type, while
         * scalars must already be instances of it.
         */
        Class<?> hashMapValueType() default String.class;

        boolean required() default false;

        /**
         * Converted by getValueFromString when the key is missing or null; an empty value means no
         * default.
         */
        String defaultValue() default "";
    }
}
