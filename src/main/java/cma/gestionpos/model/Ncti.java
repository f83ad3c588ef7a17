/*
 * Maps a credit note header and its product lines to a database table through JPA. Lombok
 * generates accessors, equality, hashing and toString from every field, and equality and hashing
 * also use the fields inherited from Auditable.
 */
package cma.gestionpos.model;

import cma.gestionpos.audit.Auditable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/*
 * The Class Ncti
 * Estructura de la Nota de credito cabecera con sus productos.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString

@Entity
public class Ncti extends Auditable<String> {
    
/**
 * Stays null until the database assigns it on insert, because identity generation takes the value
 * from the table's auto-increment column.
 */
@Id
@GeneratedValue(strategy=GenerationType.IDENTITY)
private Integer id;    
private Date fecha_impresion;
private Date fecha_devolucion;   
private String documento;
private String cliente;
private String ruc;
private String direccion;
private String nota;
private String hora_devolucion;
private String num_factura_soft;

private String comentario1;
private String comentario2;
private String comentario3;
private String comentario4;
private String comentario5;
private String comentario6;
private String comentario7;
private String comentario8;

private String serialfiscal;

private String numero_fiscal;

private String tipo;

private Double totalneto;
private Double alicuota;

private String cufe;

private String recepcion;

private String protocolo;

/**
 * Declared TEXT so the QR payload is not held to the default string column length.
 */
@Column(columnDefinition = "TEXT") 
private String qr;


/**
 * Eager fetch loads every product line with each note, and cascade ALL applies persist, merge and
 * remove on a note to its lines too. Starting as an empty list keeps this null-free on new notes.
 */
@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
private List<Ncmv> productos = new ArrayList<>();

   
    
}
