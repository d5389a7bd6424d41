/*
 * Only public non-static fields are mapped; Firestore's own class mapper also uses public getters
 * and setters and honours annotations such as @Exclude and @PropertyName.
 */
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN helper of the Cloud Firestore stand-in: maps the public fields of a class to document
 * data and back (a Date becomes a Timestamp), and document data to the JSON of StubCloudFile.
 */
@SuppressWarnings("unchecked")
final class DocumentMapper {

    private static final String TIMESTAMP_KEY = "__timestamp__";

    private DocumentMapper() {
    }

    /** The documents of a collection in the file's root, by id; created when asked for. */
    static Map<String, Object> collection(Map<String, Object> root, String name, boolean create) {
        Map<String, Object> collections = (Map<String, Object>) root.get("collections");
        if (collections == null) {
            collections = new LinkedHashMap<>();
            if (create) root.put("collections", collections);
        }
        Map<String, Object> documents = (Map<String, Object>) collections.get(name);
        if (documents == null) {
            documents = new LinkedHashMap<>();
            if (create) collections.put(name, documents);
        }
        return documents;
    }

    /** File JSON to document data. */
    static Object decode(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            if (map.size() == 1 && map.containsKey(TIMESTAMP_KEY)) {
                return new Timestamp(Date.from(Instant.parse((String) map.get(TIMESTAMP_KEY))));
            }
            Map<String, Object> out = new LinkedHashMap<>();
            map.forEach((k, v) -> out.put(k, decode(v)));
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            ((List<Object>) value).forEach(v -> out.add(decode(v)));
            return out;
        }
        return value;
    }

    /** Document data to file JSON. */
    static Object encode(Object value) {
        if (value instanceof Timestamp) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put(TIMESTAMP_KEY, ((Timestamp) value).toDate().toInstant().toString());
            return out;
        }
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            ((Map<String, Object>) value).forEach((k, v) -> out.put(k, encode(v)));
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            ((List<Object>) value).forEach(v -> out.add(encode(v)));
            return out;
        }
        return value;
    }

    /** An object's public fields as document data. */
    static Object toData(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Timestamp) {
            return value;
        }
        if (value instanceof Date) {
            return new Timestamp((Date) value);
        }
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            ((Map<Object, Object>) value).forEach((k, v) -> out.put(String.valueOf(k), toData(v)));
            return out;
        }
        if (value instanceof Collection) {
            List<Object> out = new ArrayList<>();
            ((Collection<Object>) value).forEach(v -> out.add(toData(v)));
            return out;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Field field : fields(value.getClass())) {
            try {
                out.put(field.getName(), toData(field.get(value)));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return out;
    }

    /** Document data as an object of the class, through its public fields. */
    static <T> T toObject(Map<String, Object> data, Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Field field : fields(type)) {
                Object value = data.get(field.getName());
                if (value != null) {
                    field.set(object, convert(value, field.getGenericType()));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not map to " + type.getName(), e);
        }
    }

    private static Object convert(Object value, Type type) {
        if (type instanceof ParameterizedType) {
            ParameterizedType generic = (ParameterizedType) type;
            Class<?> raw = (Class<?>) generic.getRawType();
            Type[] args = generic.getActualTypeArguments();
            if (Map.class.isAssignableFrom(raw)) {
                Map<String, Object> out = new LinkedHashMap<>();
                ((Map<String, Object>) value).forEach((k, v) -> out.put(k, convert(v, args[1])));
                return out;
            }
            List<Object> out = new ArrayList<>();
            ((List<Object>) value).forEach(v -> out.add(convert(v, args[0])));
            return out;
        }
        Class<?> target = (Class<?>) type;
        // Any stored value is turned into text here, whereas Firestore fails to convert a
        // non-string value into a String field.
        if (target == String.class) return value.toString();
        if (target == boolean.class || target == Boolean.class) return value;
        // intValue cuts a fraction and wraps a value beyond the int range, whereas Firestore
        // refuses both.
        if (target == int.class || target == Integer.class) return ((Number) value).intValue();
        if (target == long.class || target == Long.class) return ((Number) value).longValue();
        if (target == double.class || target == Double.class) return ((Number) value).doubleValue();
        if (target == Date.class) return ((Timestamp) value).toDate();
        if (target == Timestamp.class || target == Object.class) return value;
        return toObject((Map<String, Object>) value, target);
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> out = new ArrayList<>();
        for (Field field : type.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                // The class itself may be package-private, like the users' Device.
                field.setAccessible(true);
                out.add(field);
            }
        }
        return out;
    }
}
