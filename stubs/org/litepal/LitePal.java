// A small stand-in written for this project, replacing the LitePal ORM library's entry point
// (initialize, findAll, delete), on real SQLite through android.database.
package org.litepal;

import android.content.Context;

import java.util.List;

public final class LitePal {

    private LitePal() {
    }

    /** Remembers the application; the database file "litepal.db" is opened on first use. */
    public static void initialize(Context context) {
        LitePalStore.init(context);
    }

    /** Every row of the table of {@code modelClass}, as new instances with their ids set. */
    public static <T> List<T> findAll(Class<T> modelClass) {
        return LitePalStore.findAll(modelClass);
    }

    /** Deletes the row with {@code id}; returns the number of rows deleted. */
    public static int delete(Class<?> modelClass, long id) {
        return LitePalStore.delete(modelClass, id);
    }
}
