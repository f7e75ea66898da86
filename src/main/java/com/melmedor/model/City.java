/*
 * City entry with its display name, nested inside a Province.
 */
package com.melmedor.model;

/**
 * 城市
 */
public class City {
    public String name;

    public String getName() {
        return name;
    }
}
