/*
 * Flat JPA entity for one credit-note line, with an identity key and no associations. Unlike the
 * invoice line it has no total, discount or isc, and its alicuota is a Double.
 */
package cma.gestionpos.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Data;

/**
 * A line of an interface credit note (Ncti), as read from its NCMV file.
 */
@Entity
@Data
public class Ncmv {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    private String documento;
    private String codigo;
    private String nombre;
    private String unidad_venta;
    private String comentario1;
    private String comentario2;
    private String comentario3;
    private String comentario4;
    private String comentario5;
    private String comentario6;
    private String comentario7;
    private String comentario8;
    private Double cantidad;
    private Double precio_neto;
    private Double alicuota;
    /**
     * An Integer object, so a row stored without a value loads it as null.
     */
    private Integer agrupado;
}
