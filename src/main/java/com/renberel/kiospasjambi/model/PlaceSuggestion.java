package com.renberel.kiospasjambi.model;

/**
 * A place offered while the user types an address; the list shows its description.
 */
public class PlaceSuggestion {

    private final String description;

    public PlaceSuggestion(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
