/*
 * Stand-in for LitePal (org.litepal), written for this project because LitePal is not served by
 * any registry the build can reach. This part is the stand-in's own table mapping, used by
 * LitePal, FluentQuery and LitePalSupport: one model class is one table named by the lower-case
 * simple class name; its non-static, non-transient fields of type String, int, long, double,
 * float, boolean (or their boxed forms), found in the class and its superclasses below
 * LitePalSupport, are the columns, named by the lower-case field name (the names the project's
 * raw SQL uses). The field "id" is the INTEGER PRIMARY KEY AUTOINCREMENT column. Booleans are
 * stored as 0/1. It creates missing tables and columns, turns rows into model objects and model
 * objects into ContentValues.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ModelTable {
    private static final Map<Class<?>, ModelTable> TABLES = new ConcurrentHashMap<>();

    /** Table name: the lower-case simple class name. */
    public final String name;
    private final Class<?> type;
    private final Field idField;
    /** Persisted fields other than id. */
    private final List<Field> fields = new ArrayList<>();

    private ModelTable(Class<?> type) {
        this.type = type;
        this.name = type.getSimpleName().toLowerCase(Locale.ROOT);
        Field id = null;
        Set<String> seen = new HashSet<>();
        // The subclass is walked first, so a field it redeclares wins over the superclass one.
        for (Class<?> c = type; c != null && c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || sqlType(field.getType()) == null || !seen.add(column(field))) {
                    continue;
                }
                field.setAccessible(true);
                if ("id".equals(column(field))) {
                    id = field;
                } else {
                    fields.add(field);
                }
            }
        }
        this.idField = id;
    }

    public static ModelTable of(Class<?> type) {
        return TABLES.computeIfAbsent(type, ModelTable::new);
    }

    private static String column(Field field) {
        return field.getName().toLowerCase(Locale.ROOT);
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) return "TEXT";
        if (t == long.class || t == Long.class || t == int.class || t == Integer.class
                || t == boolean.class || t == Boolean.class) return "INTEGER";
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) return "REAL";
        return null;
    }

    /** Primitive columns default to 0, so rows that predate a column read as the Java default. */
    private static String definition(Field field) {
        return sqlType(field.getType()) + (field.getType().isPrimitive() ? " DEFAULT 0" : "");
    }

    /** Creates the table when it is missing and adds the columns it lacks. */
    public void sync(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : fields) {
            sql.append(", ").append(column(field)).append(' ').append(definition(field));
        }
        db.execSQL(sql.append(')').toString());
        Set<String> existing = new HashSet<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + name + ")", null)) {
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(nameIndex).toLowerCase(Locale.ROOT));
            }
        }
        for (Field field : fields) {
            if (!existing.contains(column(field))) {
                db.execSQL("ALTER TABLE " + name + " ADD COLUMN " + column(field) + " " + definition(field));
            }
        }
    }

    /**
     * Builds one model per row through the no-arg constructor. A NULL column leaves a primitive
     * field as the constructor set it and makes an object field null. Each model is marked saved
     * with its row id.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> readAll(Cursor cursor) {
        Map<String, Integer> index = new HashMap<>();
        String[] names = cursor.getColumnNames();
        for (int i = 0; i < names.length; i++) {
            index.put(names[i].toLowerCase(Locale.ROOT), i);
        }
        List<T> rows = new ArrayList<>();
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Integer idIndex = index.get("id");
            while (cursor.moveToNext()) {
                Object model = constructor.newInstance();
                long id = idIndex == null || cursor.isNull(idIndex) ? 0 : cursor.getLong(idIndex);
                setId(model, id);
                for (Field field : fields) {
                    Integer i = index.get(column(field));
                    if (i == null) continue;
                    if (cursor.isNull(i)) {
                        if (!field.getType().isPrimitive()) field.set(model, null);
                        continue;
                    }
                    field.set(model, read(cursor, i, field.getType()));
                }
                if (model instanceof LitePalSupport) {
                    ((LitePalSupport) model).baseObjId = id;
                }
                rows.add((T) model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + type.getName() + " from table " + name, e);
        }
        return rows;
    }

    private static Object read(Cursor cursor, int i, Class<?> t) {
        if (t == String.class) return cursor.getString(i);
        if (t == long.class || t == Long.class) return cursor.getLong(i);
        if (t == int.class || t == Integer.class) return cursor.getInt(i);
        if (t == boolean.class || t == Boolean.class) return cursor.getInt(i) != 0;
        if (t == float.class || t == Float.class) return cursor.getFloat(i);
        return cursor.getDouble(i);
    }

    /** The model's id field as a long, 0 when it has none or it is null. */
    long id(Object model) {
        if (idField == null) return 0;
        try {
            Object value = idField.get(model);
            return value instanceof Number ? ((Number) value).longValue() : 0;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    void setId(Object model, long id) {
        if (idField == null) return;
        try {
            Class<?> t = idField.getType();
            if (t == int.class || t == Integer.class) {
                idField.set(model, (int) id);
            } else {
                idField.set(model, id);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Column values of a model, id left out: every field's value, except that a column in
     * toDefault gets the field's Java default (0, false, null).
     */
    ContentValues values(Object model, Set<String> toDefault) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields) {
                String column = column(field);
                Object value = field.get(model);
                if (toDefault != null && toDefault.contains(column)) {
                    value = field.getType().isPrimitive() ? Integer.valueOf(0) : null;
                }
                put(values, column, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    private static void put(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof String) {
            values.put(column, (String) value);
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else if (value instanceof Long) {
            values.put(column, (Long) value);
        } else if (value instanceof Integer) {
            values.put(column, (Integer) value);
        } else if (value instanceof Float) {
            values.put(column, (Float) value);
        } else {
            values.put(column, (Double) value);
        }
    }
}
