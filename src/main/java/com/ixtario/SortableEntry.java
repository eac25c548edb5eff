package com.ixtario;

/**
 * Entry of five strings, ordered case-insensitively by name.
 */
public class SortableEntry implements Comparable {
    private final String category;
    private final String description;
    private final String name;
    private final String partNumber;
    private final String unit;

    public SortableEntry(String name2, String partNumber2, String description2, String category2, String unit2) {
        name = name2;
        partNumber = partNumber2;
        description = description2;
        category = category2;
        unit = unit2;
    }

    /**
     * Throws IllegalArgumentException when this name is null. A null name in mp2 fails on the call
     * instead. Lowercasing uses the default locale.
     */
    public int compareName(SortableEntry mp2) {
        if (name == null) {
            throw new IllegalArgumentException();
        }
        return name.toLowerCase().compareTo(mp2.getName().toLowerCase());
    }

    public String getName() {
        return name;
    }

    public String getPartNumber() {
        return partNumber;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    @Override
    public int compareTo(Object o) {
        // Any argument that is not a SortableEntry throws ClassCastException.
        return compareName((SortableEntry) o);
    }

    public String getUnit() {
        return unit;
    }
}
