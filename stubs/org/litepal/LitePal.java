// A small stand-in written for this project, replacing the LitePal ORM library's entry point
// (initialize, findAll, delete), on real SQLite through android.database. A model's table has an
// id column and one text column per String field (the only field type the app's models use).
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
import java.util.List;

public final class LitePal {

    private static SQLiteOpenHelper helper;

    /** Opens the application's "litepal.db" (a new application, e.g. a new test, gets its own). */
    public static synchronized void initialize(Context context) {
        if (helper != null) helper.close();
        helper = new SQLiteOpenHelper(context, "litepal.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Tables are created on first use of each model class.
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** Every row of the table of {@code modelClass}, as new instances with their ids set. */
    public static <T> List<T> findAll(Class<T> modelClass) {
        List<T> result = new ArrayList<>();
        try (Cursor c = database(modelClass).query(table(modelClass), null, null, null, null, null, "id")) {
            while (c.moveToNext()) {
                T item = modelClass.getDeclaredConstructor().newInstance();
                for (Field f : columns(modelClass)) {
                    f.set(item, c.getString(c.getColumnIndexOrThrow(f.getName())));
                }
                Field id = LitePalSupport.class.getDeclaredField("id");
                id.setAccessible(true);
                id.setLong(item, c.getLong(c.getColumnIndexOrThrow("id")));
                result.add(item);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build " + modelClass.getName(), e);
        }
        return result;
    }

    /** Deletes the row with {@code id}; returns the number of rows deleted. */
    public static int delete(Class<?> modelClass, long id) {
        return database(modelClass).delete(table(modelClass), "id = ?", new String[]{String.valueOf(id)});
    }

    /** Behind {@link LitePalSupport#save()}: writes the model as a new row; its id, or -1. */
    public static long insert(LitePalSupport model) {
        Class<?> modelClass = model.getClass();
        ContentValues values = new ContentValues();
        try {
            for (Field f : columns(modelClass)) {
                values.put(f.getName(), (String) f.get(model));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return database(modelClass).insert(table(modelClass), null, values);
    }

    private static String table(Class<?> modelClass) {
        return modelClass.getSimpleName();
    }

    /** The model's own non-static String fields. */
    private static List<Field> columns(Class<?> modelClass) {
        List<Field> list = new ArrayList<>();
        for (Field f : modelClass.getDeclaredFields()) {
            if (f.getType() != String.class || Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            list.add(f);
        }
        return list;
    }

    /** The database, with the table of {@code modelClass} created if it is not there yet. */
    private static synchronized SQLiteDatabase database(Class<?> modelClass) {
        if (helper == null) throw new IllegalStateException("LitePal.initialize(context) was not called");
        SQLiteDatabase db = helper.getWritableDatabase();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(modelClass))
                .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : columns(modelClass)) {
            sql.append(", ").append(f.getName()).append(" TEXT");
        }
        db.execSQL(sql.append(')').toString());
        return db;
    }
}
