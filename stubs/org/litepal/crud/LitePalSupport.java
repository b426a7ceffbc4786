// A small stand-in written for this project, replacing the LitePal ORM library's base class for
// stored models: save() writes the object's String fields as one row and sets its id.
package org.litepal.crud;

import org.litepal.LitePal;

public class LitePalSupport {

    /** Row id; 0 until the object is saved or read back (LitePal.findAll sets it). */
    long id;

    /** Inserts the object as a new row; false if the write failed. */
    public boolean save() {
        long rowId = LitePal.insert(this);
        if (rowId == -1) return false;
        id = rowId;
        return true;
    }

    public long getId() {
        return id;
    }
}
