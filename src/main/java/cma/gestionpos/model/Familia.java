/*
 * JPA entity in the classification, attached to its Segmento through a many-to-one key.
 */
package cma.gestionpos.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A family within a segment of the goods and services classification.
 */
@Entity
@Data
@NoArgsConstructor
public class Familia {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    private String name;
    private String code;
    @ManyToOne
    private Segmento segmento;

    /**
     * Sets only id, name and code, leaving segmento null. Because id is not null, Spring Data's
     * save treats the object as existing and merges it instead of inserting it.
     */
    public Familia(Integer id, String name, String code) {
        this.id = id;
        this.name = name;
        this.code = code;
    }

    /**
     * The choice lists show the name.
     */
    @Override
    public String toString() {
        return name;
    }
}
