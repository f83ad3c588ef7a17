/*
 * Root of the province, district and corregimiento hierarchy. It holds only a name, because
 * Distrito rows point to it rather than the other way round.
 */
package cma.gestionpos.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Data;

/**
 * A province or comarca of Panama. Its id is the province number of the address code, and the
 * address forms list each one at its id, so ids run 1..N without gaps (data.sql).
 */
@Entity
@Data
public class Provincia {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    private String name;
}
