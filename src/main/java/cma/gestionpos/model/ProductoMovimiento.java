/*
 * JPA entity with an eager many-to-one link to its Producto, so the product is already loaded when
 * the repository returns, even outside a transaction.
 */
package cma.gestionpos.model;

import java.time.LocalDate;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import lombok.Data;

/**
 * One stock movement of a product: a load (descarga false) or an unload (descarga true).
 */
@Entity
@Data
public class ProductoMovimiento {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Boolean descarga;
    /**
     * LocalDate keeps only the day, so movements on the same day are ordered only by id.
     */
    private LocalDate fecha;
    private String tipo;
    private Double cantidad;
    @ManyToOne(fetch = FetchType.EAGER)
    private Producto producto;
}
