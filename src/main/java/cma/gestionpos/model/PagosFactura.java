/*
 * Stores one payment against a Factura as a JPA entity, with its date, amount, payment type,
 * reference and comment, plus inherited audit fields. The eagerly loaded Factura link is left out
 * of equals, hashCode and toString, so comparing or printing a payment never walks into the
 * invoice.
 */
package cma.gestionpos.model;

import cma.gestionpos.audit.Auditable;

import java.time.LocalDate;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper=true)
@Entity
public class PagosFactura extends Auditable<String> {

  /**
   * With allocationSize 1, each new payment takes its id straight from GEN_SEQUENCE_PAYFACT rather
   * than from a block cached in memory.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "payfact_seq")
  @SequenceGenerator(name = "payfact_seq", sequenceName = "GEN_SEQUENCE_PAYFACT", allocationSize = 1)
  private Long id;
  private LocalDate fecha;
  private Double pago;
  private String tipo_pago;
  private String comentario;
  private String referencia;
  /**
   * Keeps the invoice key as a plain column, alongside the factura relationship.
   */
  private Long id_factura;

  /**
   * Removing a payment does not cascade to its Factura.
   */
  @ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH}, fetch = FetchType.EAGER)
  @EqualsAndHashCode.Exclude
  @ToString.Exclude
  private Factura factura;
}
