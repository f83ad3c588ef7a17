/*
 * JPA customer entity. Lombok's @Data generates accessors, plus equals and hashCode over every
 * field, id and the transient flag included.
 */
package cma.gestionpos.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

import lombok.Data;

/**
 * A customer; {@code cliente} holds its RUC or cédula. A new client starts active, not deleted
 * and with no balance, as the lists expect.
 */
@Entity
@Data
public class Cliente {

    /**
     * Assigned by the database on insert, so it stays null until the entity is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String cliente;
    private String dv;
    private String razonSocial;
    private String direccion;
    private String telefono;
    private String tel2;
    private String email;
    private Double saldo = 0.0;
    /**
     * status and deleted are Boolean objects, so a row stored with nulls loads them as null, not
     * false.
     */
    private Boolean status = true;
    private Boolean deleted = false;
    // "01" Contribuyente, "02" Consumidor Final, "03" Gobierno, "04" Extranjero.
    private String type_client;
    // "1" natural, "2" jurídica.
    private String type_contr;
    private String prov;
    private String dis;
    private String corr;
    // Province id, district code and corregimiento code: "8-08-07".
    private String cod_direccion;
    private String country;
    private Long numeroPeachTree;

    /**
     * Marks the row picked in the PeachTree client import; not stored.
     */
    @Transient
    private boolean activado;
}
