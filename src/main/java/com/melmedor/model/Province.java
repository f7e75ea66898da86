/*
 * Province name and its cities, the two levels of the location data.
 */
package com.melmedor.model;

import java.util.List;

/**
 * 省份，读自 res/raw/city_data.json
 */
public class Province {
    public String name;
    public List<City> city;

    public String getName() {
        return name;
    }

    public List<City> getCity() {
        return city;
    }
}
