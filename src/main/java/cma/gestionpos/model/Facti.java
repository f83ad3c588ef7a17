/*
 * JPA entity holding one printed sales document: customer details, fiscal identifiers, discount
 * and surcharge totals, amounts by payment kind, and its Facmv line items, with Lombok generating
 * accessors, equality and string form.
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

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Data
@ToString
@EqualsAndHashCode(callSuper=true)
public class Facti extends Auditable<String>{

	/**
	 * Filled in by the database identity column on insert, so it stays null until the entity is
	 * persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id ;
	private Date fecha_impresion ;
	private String documento ;
	private String cliente ;
	private String ruc ;
	private String direccion ;
	private String dv ;
	private String comentario ;
	private String vendedor ;
	private String comentario1 ;
	private String comentario2 ;
	private String comentario3 ;
	private String comentario4 ;
	private String comentario5 ;
	private String comentario6 ;
	private String comentario7 ;
	private String comentario8 ;
	private String serialfiscal ;
	private String numero_fiscal ;
	private Float totaldescuento ;
	private Float totalpago ;
	private Float totalfinal ;
	private Float recargos ;
	private Float por_recargos ;
	private Float efectivo ;
	private Float cheque ;
	private Float tdc ;
	private Float tdd ;
	private Float notacredito ;
	private Float otraforma ;
	private String cufe ;
	private String recepcion ;
	private String protocolo ;
	/**
	 * Declared as TEXT so the column is not held to the default string length.
	 */
	@Column(columnDefinition="TEXT")
	private String qr ;
	/**
	 * Persisting or deleting a Facti applies the same operation to its Facmv rows, which load
	 * together with it.
	 */
	@OneToMany(cascade=CascadeType.ALL,fetch=FetchType.EAGER)
	private List<Facmv> productos = new ArrayList<>();
}
