/*
 * Pairs a title with a key and orders entries by title, ignoring case.
 */
package com.ixtario;

public class NamedEntry implements Comparable {

    private final String title;
    private final String key;

    /**
     * The text argument is not stored; only the title and key are kept.
     */
    public NamedEntry(String title, String text, String key) {

      this.title = title;
      this.key = key;
    }

    /**
     * Lower-cases both titles before comparing, so "apple" sorts before "Banana"; a null title on
     * this entry throws IllegalArgumentException.
     */
    public int compareTitleIgnoreCase(NamedEntry another) {

      if (title == null)
        throw new IllegalArgumentException();

      return title.toLowerCase().compareTo(another.getTitle().toLowerCase());
    }

    public String getKey() {
      return key;
    }

    public String getTitle() {
      return title;
    }

    @Override
    public int compareTo(Object another) {
      // Throws ClassCastException when another is not a NamedEntry.
      return compareTitleIgnoreCase((NamedEntry) another);
    }
}
