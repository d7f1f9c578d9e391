/*
 * Stand-in for LitePal's org.litepal.LitePal, written for this project because LitePal is not
 * served by any registry the build can reach. It works over Android's own SQLite and covers the
 * static members the project calls: initialize(Context), getDatabase(), where / order / limit
 * (start of a FluentQuery), find(Class, long), findAll(Class), count(Class),
 * sum(Class, String, Class), delete(Class, long), deleteAll(Class, String...),
 * update(Class, ContentValues, long) and updateAll(Class, ContentValues, String...).
 *
 * The database is described by assets/litepal.xml: <dbname value="..."/> (file NAME.db in the
 * app's databases dir), <version value="..."/> (SQLite user_version) and one
 * <mapping class="..."/> per model inside <list>. Each time the database is opened, every mapped
 * class gets its table if it is missing and the columns its table lacks (so an older version
 * opens at the current one). getDatabase() returns the single open database and opens it again
 * after a caller closed it (LocalBackupService closes it around backup and restore).
 */
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import org.litepal.crud.ModelTable;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class LitePal {
    private static final Object LOCK = new Object();
    private static Context context;
    private static SQLiteOpenHelper helper;

    private LitePal() {
    }

    /** Binds LitePal to the app; a different context drops the helper opened for the old one. */
    public static void initialize(Context ctx) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        synchronized (LOCK) {
            if (context != app && helper != null) {
                helper.close();
                helper = null;
            }
            context = app;
        }
    }

    public static SQLiteDatabase getDatabase() {
        synchronized (LOCK) {
            if (helper == null) {
                if (context == null) {
                    throw new IllegalStateException("LitePal.initialize(Context) has not been called");
                }
                helper = openHelper(context);
            }
            // SQLiteOpenHelper opens the database again when a caller closed it.
            return helper.getWritableDatabase();
        }
    }

    public static FluentQuery where(String... conditions) {
        FluentQuery query = new FluentQuery();
        query.conditions = conditions;
        return query;
    }

    public static FluentQuery order(String column) {
        return new FluentQuery().order(column);
    }

    public static FluentQuery limit(int value) {
        return new FluentQuery().limit(value);
    }

    /** The row with this id, or null. */
    public static <T> T find(Class<T> modelClass, long id) {
        List<T> rows = where("id = ?", String.valueOf(id)).limit(1).find(modelClass);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return new FluentQuery().find(modelClass);
    }

    public static int count(Class<?> modelClass) {
        return new FluentQuery().count(modelClass);
    }

    /** Sum of a numeric column over all rows (0 for none), as int, long, float or double. */
    @SuppressWarnings("unchecked")
    public static <T> T sum(Class<?> modelClass, String columnName, Class<T> columnType) {
        String sql = "SELECT SUM(" + columnName + ") FROM " + ModelTable.of(modelClass).name;
        try (Cursor cursor = getDatabase().rawQuery(sql, null)) {
            boolean any = cursor.moveToFirst() && !cursor.isNull(0);
            Object result;
            if (columnType == int.class || columnType == Integer.class) {
                result = any ? cursor.getInt(0) : 0;
            } else if (columnType == long.class || columnType == Long.class) {
                result = any ? cursor.getLong(0) : 0L;
            } else if (columnType == float.class || columnType == Float.class) {
                result = any ? cursor.getFloat(0) : 0f;
            } else if (columnType == double.class || columnType == Double.class) {
                result = any ? cursor.getDouble(0) : 0d;
            } else {
                throw new IllegalArgumentException("sum supports int, long, float and double, not " + columnType);
            }
            return (T) result;
        }
    }

    /** Deletes the row with this id; returns the number of rows deleted. */
    public static int delete(Class<?> modelClass, long id) {
        return getDatabase().delete(ModelTable.of(modelClass).name, "id = ?", new String[]{String.valueOf(id)});
    }

    /** Deletes the rows matching the conditions (all rows without any); returns how many. */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return getDatabase().delete(ModelTable.of(modelClass).name,
                FluentQuery.clause(conditions), FluentQuery.args(conditions));
    }

    /** Writes the values (keys are column names) into the row with this id; returns rows changed. */
    public static int update(Class<?> modelClass, ContentValues values, long id) {
        return getDatabase().update(ModelTable.of(modelClass).name, values, "id = ?", new String[]{String.valueOf(id)});
    }

    /** Writes the values into the rows matching the conditions; returns rows changed. */
    public static int updateAll(Class<?> modelClass, ContentValues values, String... conditions) {
        return getDatabase().update(ModelTable.of(modelClass).name, values,
                FluentQuery.clause(conditions), FluentQuery.args(conditions));
    }

    private static SQLiteOpenHelper openHelper(Context ctx) {
        String dbName = null;
        int version = 1;
        List<Class<?>> classes = new ArrayList<>();
        try (InputStream in = ctx.getAssets().open("litepal.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                String tag = parser.getName();
                if ("dbname".equals(tag)) {
                    dbName = parser.getAttributeValue(null, "value").trim();
                } else if ("version".equals(tag)) {
                    version = Integer.parseInt(parser.getAttributeValue(null, "value").trim());
                } else if ("mapping".equals(tag)) {
                    classes.add(Class.forName(parser.getAttributeValue(null, "class").trim()));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read assets/litepal.xml", e);
        }
        if (dbName == null || dbName.isEmpty()) {
            throw new IllegalStateException("assets/litepal.xml names no dbname");
        }
        return new Helper(ctx, dbName.endsWith(".db") ? dbName : dbName + ".db", version, classes);
    }

    private static final class Helper extends SQLiteOpenHelper {
        private final List<Class<?>> classes;

        Helper(Context context, String file, int version, List<Class<?>> classes) {
            super(context, file, null, version);
            this.classes = classes;
        }

        // Tables are created and extended in onOpen, which runs after onCreate and onUpgrade.
        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            if (db.isReadOnly()) return;
            db.beginTransaction();
            try {
                for (Class<?> type : classes) {
                    ModelTable.of(type).sync(db);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }
}
