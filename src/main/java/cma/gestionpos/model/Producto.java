/*
 * JPA product entity. Lombok's @Data builds equals and hashCode over every field, including the
 * non-stored temporal.
 */
package cma.gestionpos.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

import lombok.Data;

/**
 * A product. Catalogue products have reference false; the lines typed freely on a document or
 * imported with an invoice are reference products. A new product starts active.
 */
@Entity
@Data
public class Producto {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String codigo;
    private String descripcion;
    private String tipo;
    /**
     * precio, costo and existencia are Double objects that start as null, unlike status and
     * reference, which have defaults.
     */
    private Double precio;
    private Double costo;
    // Tax rate in percent: 0, 7, 10 or 15.
    private Double impuesto;
    private Double existencia;
    private Boolean status = true;
    private Boolean reference = false;

    /**
     * Quantity typed in the stock load and unload tables; not stored.
     */
    @Transient
    private Double temporal;
}
