/*
 * Plain immutable value, not an entity. compareTo uses String.compareTo on the name, so sorting is
 * case-sensitive and puts uppercase initials before lowercase ones.
 */
package cma.gestionpos.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A country of the foreign-client form: ISO two-letter code and display name, sorted and shown by
 * name.
 */
@Getter
@AllArgsConstructor
public class Country implements Comparable<Country> {

    private final String code;
    private final String name;

    @Override
    public int compareTo(Country other) {
        return name.compareTo(other.name);
    }

    @Override
    public String toString() {
        return name;
    }
}
