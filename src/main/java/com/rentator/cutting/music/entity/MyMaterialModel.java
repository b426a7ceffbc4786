package com.rentator.cutting.music.entity;

import org.litepal.crud.LitePalSupport;

/**
 * A material the user added from the device, stored in the database (id from LitePalSupport).
 */
public class MyMaterialModel extends LitePalSupport {
    private String name;
    private String path;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
