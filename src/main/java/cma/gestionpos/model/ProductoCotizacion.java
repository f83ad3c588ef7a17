/*
 * JPA entity for one product line of a quote, holding per-line price, tax, discount and quantity,
 * with an eagerly fetched many-to-one link to Producto that cascades every operation. After each
 * load, onLoad copies the product's tax and recomputes the unstored total from quantity and the
 * product's price.
 */
package cma.gestionpos.model;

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
import javax.persistence.PostLoad;
import javax.persistence.SequenceGenerator;
import javax.persistence.Transient;

import lombok.Data;
import lombok.ToString;

@Entity
@Data
@ToString
public class ProductoCotizacion {
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "prodcot_seq")
    @SequenceGenerator(name = "prodcot_seq", sequenceName = "GEN_SEQUENCE_PRODCOT",allocationSize = 1)
    private Long id;
    /**
     * Not stored; only onLoad sets it, so it is null until the entity is loaded.
     */
    @Transient
    private Double total;
    private Double impuesto;
    /**
     * The column defaults to 0.00 in the database, and new instances start at 0.0 as well.
     */
    @Column(columnDefinition = "double default 0.00")
    private Double descuento = 0.0;
    private Double precio_venta = 0.0;
    private Double impuesto_linea = 0.0;
    private Double total_linea = 0.0;
    private Double precio_item = 0.0;
    private Double por_descuento;
    private Double qty_base;
    private String comentario;
    private Double cantidad = 0.0;
    @ManyToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    private Producto producto;
    @Transient
    private BooleanProperty PtPrecesar = new SimpleBooleanProperty(false);

    /**
     * descuento is per unit: descuento 2.0 with cantidad 3.0 gives 6.0.
     */
    public Double getDescByLine() {
        return this.descuento * this.cantidad;
    }

    public Double getTotalR() {
        return total_linea - (this.descuento * this.cantidad);
    }

    public Double getDescByLineNC(int cant) {
        return this.descuento * cant;
    }

    public Double getTotalWithDiscount() {
        return this.total - (this.descuento * this.cantidad);
    }

    /**
     * Per-unit price: total_linea 30.0 over qty_base 3.0 gives 10.0.
     */
    public Double individualPrice() {
        return this.total_linea / this.qty_base;
    }

    @PostLoad
    private void onLoad() {
        // Without a producto the price stays 0.0, so total becomes 0.0; cantidad 2.0 at price 5.0
        // gives 10.0.
        Double precio = 0.0;
        if (this.producto != null) {
            this.impuesto = this.producto.getImpuesto();
            precio = this.producto.getPrecio();
        }
        total = cantidad * precio;
    }

}
