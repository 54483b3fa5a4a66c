/*
 * Holds the active map filter in a lazily created singleton shared by all callers; it is ALL until
 * setActiveFilter changes it.
 */
package com.raltavel.managers;

/**
 * Which kind of content the map filters for.
 */
public class FilterManager {

    public enum FilterType { ALL, PEOPLE }

    private static FilterManager instance;

    private FilterType activeFilter = FilterType.ALL;

    public static FilterManager getInstance() {
        if (instance == null) {
            instance = new FilterManager();
        }
        return instance;
    }

    public void setActiveFilter(FilterType filterType) {
        activeFilter = filterType;
    }

    public FilterType getActiveFilter() {
        return activeFilter;
    }
}
