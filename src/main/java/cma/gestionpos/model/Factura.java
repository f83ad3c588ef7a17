/*
 * JPA entity for an invoice: it stores date, numbering, payment flags and amounts, and links to
 * one client and to eagerly loaded sets of product lines and payments. Saving or deleting an
 * invoice carries the same operation to its lines and payments. The two transient fields live only
 * in memory, and the pending amount is derived from the stored total and paid amount.
 */
package cma.gestionpos.model;

import cma.gestionpos.audit.Auditable;

import java.time.LocalDate;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Transient;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Entity
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public class Factura extends Auditable<String> {

    /**
     * With allocationSize 1, each new invoice takes the next value of GEN_SEQUENCE_FAC directly.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE,
            generator = "fact_seq")
    @SequenceGenerator(name = "fact_seq",sequenceName = "GEN_SEQUENCE_FAC",
            allocationSize=1)
    private Long id;


    private LocalDate fecha;
    private String numero;
    private String tipoPago;
    private String numeroFiscal;
    private String comment;
    private String typeNC;
    private Boolean notaCredito;
    private Boolean pagoCredito;
    private Boolean pagado;
    private Boolean devuelta;//(Se refiere a la devolución de los articulos)
    private Boolean fac_pt;//(Variable que sirve para predecir que la factura se puede precesar de forma eventual)

    /**
     * Every operation except removal cascades to the cliente.
     */
    @ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH})
    private Cliente cliente;

    /**
     * CascadeType.ALL saves and removes product lines together with the invoice.
     */
    @OneToMany(cascade = CascadeType.ALL,fetch = FetchType.EAGER)
    private Set<ProductoFactura> productos;


    @OneToMany(cascade = CascadeType.ALL,fetch = FetchType.EAGER)
    private Set<PagosFactura> pagos;


    /**
     * The default applies only inside the database column; the Java field stays null until set.
     */
    @Column(columnDefinition = "double default 0.00")
    private Double descuento;

    @Column(columnDefinition = "double default 0.00")
    private Double monto_pagado;
/**
 * Returns total minus monto_pagado, e.g. 100 - 40 = 60; with no paid amount it returns total
 * unchanged.
 */
public Double getMontPendiente(){
if(monto_pagado!=null){
    return (total-monto_pagado);
}
return total;
}
    private Double impuesto;

    private Double subtotal;
    private Double total;

    /**
     * Not mapped to a column.
     */
    @Transient
    private Long PtPostOrder;//Id de la factura en el pt


    /**
     * Every new instance, including reloaded ones, starts with this property false.
     */
    @Transient
    private BooleanProperty PtPrecesar=new SimpleBooleanProperty(false);



    private int estado;
    private String cufe;
    private String recepcion;
    private String protocolo;
    private String sucursal;
    private String estacion;

    @Column(columnDefinition = "TEXT")
    private String qr;
    
    private boolean fromCotizacion;
    private String cotNumber;
}
