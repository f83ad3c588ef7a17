/*
 * Persists one printed record as a JPA entity, holding client details, eight free-text comment
 * lines, fiscal numbering and a net total. Lombok generates its accessors, and equality also
 * compares the audit fields inherited from Auditable.
 */
package cma.gestionpos.model;

import cma.gestionpos.audit.Auditable;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper=true)
@Entity
public class Ndti extends Auditable<String> {

  /**
   * The database assigns this key through an identity column on insert, so id stays null until the
   * entity is first persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Integer id;
  private Date fecha_impresion;
  private String documento;
  private String cliente;
  private String ruc;
  private String direccion;
  private String nota;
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
  private String doc_base;
  private Float alicuota;
  private Float totalneto;
}
