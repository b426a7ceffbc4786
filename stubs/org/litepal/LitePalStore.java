// Part of a small stand-in written for this project, replacing the LitePal ORM library: the
// SQLite work behind LitePal and LitePalSupport. Not called by the app directly.
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.litepal.crud.LitePalSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class LitePalStore {

    private static final String DB_NAME = "litepal.db";
    private static SQLiteOpenHelper helper;
    private static Context appContext;
    private static final Set<String> readyTables = new HashSet<>();

    private LitePalStore() {
    }

    static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app == appContext && helper != null) return;
        // A new application (e.g. a new test) gets its own database file.
        if (helper != null) helper.close();
        appContext = app;
        helper = new SQLiteOpenHelper(app, DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Tables are created on first use of each model class.
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        readyTables.clear();
    }

    private static synchronized SQLiteDatabase db(Class<?> modelClass) {
        if (helper == null) {
            throw new IllegalStateException("LitePal.initialize(context) was not called");
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = tableName(modelClass);
        if (!readyTables.contains(table)) {
            createTable(db, table, fields(modelClass));
            readyTables.add(table);
        }
        return db;
    }

    /** True if the row was written; the object's id is set after an insert. */
    public static boolean save(LitePalSupport model) {
        try {
            Class<?> modelClass = model.getClass();
            SQLiteDatabase db = db(modelClass);
            String table = tableName(modelClass);
            ContentValues values = new ContentValues();
            for (Field f : fields(modelClass)) {
                putValue(values, f.getName(), f.get(model));
            }
            long id = model.getId();
            if (id > 0 && db.update(table, values, "id = ?", new String[]{String.valueOf(id)}) > 0) {
                return true;
            }
            if (id > 0) values.put("id", id);
            long rowId = db.insert(table, null, values);
            if (rowId == -1) return false;
            setId(model, rowId);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        SQLiteDatabase db = db(modelClass);
        List<Field> fields = fields(modelClass);
        List<T> result = new ArrayList<>();
        try (Cursor c = db.query(tableName(modelClass), null, null, null, null, null, "id ASC")) {
            while (c.moveToNext()) {
                T item = modelClass.getDeclaredConstructor().newInstance();
                for (Field f : fields) {
                    int col = c.getColumnIndex(f.getName());
                    if (col >= 0) f.set(item, readValue(c, col, f.getType()));
                }
                if (item instanceof LitePalSupport) {
                    setId((LitePalSupport) item, c.getLong(c.getColumnIndexOrThrow("id")));
                }
                result.add(item);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build " + modelClass.getName(), e);
        }
        return result;
    }

    public static int delete(Class<?> modelClass, long id) {
        return db(modelClass).delete(tableName(modelClass), "id = ?", new String[]{String.valueOf(id)});
    }

    private static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase(Locale.ROOT);
    }

    /** Stored fields: non-static, non-transient fields of the model class and its parents below LitePalSupport. */
    private static List<Field> fields(Class<?> modelClass) {
        List<Field> list = new ArrayList<>();
        for (Class<?> k = modelClass; k != null && k != LitePalSupport.class && k != Object.class;
             k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) continue;
                if (f.getName().equalsIgnoreCase("id") || sqlType(f.getType()) == null) continue;
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) return "TEXT";
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == boolean.class || t == Boolean.class) {
            return "INTEGER";
        }
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) return "REAL";
        return null;
    }

    private static void createTable(SQLiteDatabase db, String table, List<Field> fields) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : fields) {
            sql.append(", ").append(f.getName()).append(' ').append(sqlType(f.getType()));
        }
        db.execSQL(sql.append(')').toString());
        // A table made by an older model version gets the columns it lacks.
        Set<String> existing = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) existing.add(c.getString(c.getColumnIndexOrThrow("name")).toLowerCase(Locale.ROOT));
        }
        for (Field f : fields) {
            if (!existing.contains(f.getName().toLowerCase(Locale.ROOT))) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + f.getName() + " " + sqlType(f.getType()));
            }
        }
    }

    private static void putValue(ContentValues values, String key, Object v) {
        if (v == null) values.putNull(key);
        else if (v instanceof String) values.put(key, (String) v);
        else if (v instanceof Integer) values.put(key, (Integer) v);
        else if (v instanceof Long) values.put(key, (Long) v);
        else if (v instanceof Short) values.put(key, (Short) v);
        else if (v instanceof Boolean) values.put(key, ((Boolean) v) ? 1 : 0);
        else if (v instanceof Double) values.put(key, (Double) v);
        else if (v instanceof Float) values.put(key, (Float) v);
    }

    private static Object readValue(Cursor c, int col, Class<?> t) {
        if (c.isNull(col)) {
            if (!t.isPrimitive()) return null;
            if (t == boolean.class) return false;
        }
        if (t == String.class) return c.getString(col);
        if (t == int.class || t == Integer.class) return c.getInt(col);
        if (t == long.class || t == Long.class) return c.getLong(col);
        if (t == short.class || t == Short.class) return c.getShort(col);
        if (t == boolean.class || t == Boolean.class) return c.getInt(col) != 0;
        if (t == double.class || t == Double.class) return c.getDouble(col);
        if (t == float.class || t == Float.class) return c.getFloat(col);
        return null;
    }

    private static void setId(LitePalSupport model, long id) {
        try {
            Field f = LitePalSupport.class.getDeclaredField("id");
            f.setAccessible(true);
            f.setLong(model, id);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
