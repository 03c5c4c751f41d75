/*
 * Stand-in for the Realtime Database's DataSnapshot (part of the in-process replacement described
 * in FirebaseDatabase): an immutable copy of one node of the tree, and the mapping between the
 * tree (maps, strings, numbers, booleans) and the app's model classes (public fields, getters).
 */
package com.google.firebase.database;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {
    /** Children in the server's key order: integer keys by value first, then the rest as text. */
    private static final Comparator<String> KEY_ORDER = (a, b) -> {
        boolean aNumber = a.matches("-?\\d{1,18}");
        boolean bNumber = b.matches("-?\\d{1,18}");
        if (aNumber && bNumber) {
            int byValue = Long.compare(Long.parseLong(a), Long.parseLong(b));
            return byValue != 0 ? byValue : a.compareTo(b);
        }
        return aNumber ? -1 : bNumber ? 1 : a.compareTo(b);
    };

    private final DatabaseReference ref;
    private final String orderByChild;
    private final Object value;

    DataSnapshot(Query query, Object value) {
        this(new DatabaseReference(query.database, query.path), query.orderByChild, value);
    }

    private DataSnapshot(DatabaseReference ref, String orderByChild, Object value) {
        this.ref = ref;
        this.orderByChild = orderByChild;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DataSnapshot child(String path) {
        Object node = value;
        for (String key : FirebaseDatabase.segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return new DataSnapshot(ref.child(path), null, node);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    /** In key order, or with orderByChild by that child's value: none, false, true, numbers, text. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child(entry.getKey()), null, entry.getValue()));
            }
        }
        if (orderByChild != null) {
            children.sort(Comparator.comparing((DataSnapshot child) -> child.child(orderByChild).value,
                    DataSnapshot::compareValues));
        }
        return children;
    }

    private static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) {
            return rank;
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object node) {
        return node == null ? 0 : node instanceof Boolean ? 1 : node instanceof Number ? 2 : node instanceof String ? 3 : 4;
    }

    /**
     * Only String, Long, Double and model classes are read here. Boolean.class or Integer.class,
     * which the real client accepts, take the model-class branch and throw the mismatch
     * DatabaseException, because a boolean or number node is not a map.
     */
    public <T> T getValue(Class<T> type) {
        return convert(value, type);
    }

    static Map<String, Object> newNode() {
        return new TreeMap<>(KEY_ORDER);
    }

    static Map<String, Object> fromJson(JSONObject json) throws Exception {
        Map<String, Object> node = newNode();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object child = json.get(key);
            node.put(key, child instanceof JSONObject ? fromJson((JSONObject) child) : toTree(child));
        }
        return node;
    }

    static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> copy = newNode();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
            copy.put(entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    /** A value as the app hands it to setValue, in the tree's form; null where it holds nothing. */
    static Object toTree(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (value instanceof Float || value instanceof Double) {
                return number == Math.rint(number) && !Double.isInfinite(number) ? (Object) (long) number : number;
            }
            return ((Number) value).longValue();
        }
        Map<String, Object> node = newNode();
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (map.size() == 1 && ServerValue.TIMESTAMP.equals(map)) {
                // Here the stored value is this machine's clock at the moment of the write, not a
                // time filled in by the server.
                return System.currentTimeMillis();
            }
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Map keys become text through String.valueOf, so a map with non-String keys is
                // stored, where the real client refuses it with a DatabaseException.
                putChild(node, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                putChild(node, String.valueOf(i), list.get(i));
            }
        } else {
            try {
                for (Field field : value.getClass().getFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        putChild(node, field.getName(), field.get(value));
                    }
                }
                for (Method method : value.getClass().getMethods()) {
                    String property = getterProperty(method);
                    if (property != null) {
                        putChild(node, property, method.invoke(value));
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Can't serialize " + value.getClass().getName() + ": " + e);
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static void putChild(Map<String, Object> node, String key, Object value) {
        Object child = toTree(value);
        if (child != null) {
            node.put(key, child);
        }
    }

    private static String getterProperty(Method method) {
        String name = method.getName();
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getDeclaringClass() == Object.class) {
            return null;
        }
        int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
        if (prefix == 0 || name.length() == prefix) {
            return null;
        }
        return Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
    }

    /** The node as the types the app reads: String, Long, Double or a model class. */
    private static <T> T convert(Object node, Class<T> type) {
        if (node == null) {
            return null;
        }
        if (type == Long.class || type == Double.class) {
            if (!(node instanceof Number)) {
                throw mismatch(node, type);
            }
            Number number = (Number) node;
            return (T) (type == Long.class ? (Object) number.longValue() : (Object) number.doubleValue());
        }
        if (type == String.class ? !(node instanceof String) : !(node instanceof Map)) {
            throw mismatch(node, type);
        }
        return (T) (type == String.class ? node : toBean((Map<String, Object>) node, type));
    }

    /**
     * Model objects are filled through public non-static fields only. Setters, which the real
     * mapper also uses, are never called here, so a property that has only a setter stays unset.
     */
    private static Object toBean(Map<String, Object> node, Class<?> type) {
        try {
            Object bean = type.getConstructor().newInstance();
            for (Map.Entry<String, Object> entry : node.entrySet()) {
                Field field = publicField(type, entry.getKey());
                if (field != null) {
                    field.set(bean, convert(entry.getValue(), field.getType()));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't map onto " + type.getName() + ": " + e);
        }
    }

    private static Field publicField(Class<?> type, String name) {
        try {
            Field field = type.getField(name);
            return Modifier.isStatic(field.getModifiers()) ? null : field;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    private static DatabaseException mismatch(Object node, Class<?> type) {
        return new DatabaseException("Failed to convert value of type " + node.getClass().getName()
                + " to " + type.getName());
    }
}
