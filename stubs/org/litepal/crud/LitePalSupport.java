// A small stand-in written for this project, replacing the LitePal ORM library's base class for
// stored models: save() writes the object's fields as one row and sets its id.
package org.litepal.crud;

import org.litepal.LitePalStore;

public class LitePalSupport {

    /** Row id; 0 until the object is saved or read back. Set by the store. */
    long id;

    /** Inserts the object (or updates its row once it has an id); false if the write failed. */
    public boolean save() {
        return LitePalStore.save(this);
    }

    public long getId() {
        return id;
    }
}
