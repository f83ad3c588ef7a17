/*
 * JPA entity for the second address level. Each district points to its Provincia by a many-to-one
 * key, and Correguimiento rows point to it in turn.
 */
package cma.gestionpos.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import lombok.Data;

/**
 * A district of a province; code is its two-digit number in the address code.
 */
@Entity
@Data
public class Distrito {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    private String name;
    private String code;
    @ManyToOne
    private Provincia provincia;
}
