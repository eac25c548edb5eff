package com.ixtario;

/**
 * File list entry (name, size, date, path and icon name), ordered case-insensitively by name.
 */
public class SortableEntry implements Comparable {
    private final String path;
    private final String date;
    private final String name;
    private final String size;
    private final String iconName;

    public SortableEntry(String name, String size, String date, String path, String iconName) {
        this.name = name;
        this.size = size;
        this.date = date;
        this.path = path;
        this.iconName = iconName;
    }

    /**
     * Throws IllegalArgumentException when this name is null. A null name in other fails on the call
     * instead. Lowercasing uses the default locale.
     */
    public int compareName(SortableEntry other) {
        if (name == null) {
            throw new IllegalArgumentException();
        }
        return name.toLowerCase().compareTo(other.getName().toLowerCase());
    }

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }

    public String getDate() {
        return date;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int compareTo(Object o) {
        // Any argument that is not a SortableEntry throws ClassCastException.
        return compareName((SortableEntry) o);
    }

    public String getIconName() {
        return iconName;
    }
}
