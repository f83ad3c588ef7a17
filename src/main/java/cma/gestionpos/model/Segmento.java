/*
 * Top level of the classification; Familia rows point to it by a many-to-one key. The all-args
 * constructor takes id, name and code, in that order.
 */
package cma.gestionpos.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A segment of the goods and services classification that lines sold to the government carry.
 */
@Entity
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Segmento {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    private String name;
    private String code;

    /**
     * The choice lists show the name.
     */
    @Override
    public String toString() {
        return name;
    }
}
