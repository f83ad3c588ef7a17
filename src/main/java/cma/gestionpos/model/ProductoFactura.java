/*
 * JPA entity for one invoice line, storing quantity, unit price, per-unit discount, tax, line
 * total and returned quantity alongside its product. Derived amounts are computed on demand from
 * these fields. After each load, onLoad copies tax from the product and fills the unstored total,
 * which getTotalWithDiscount needs.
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
import lombok.NoArgsConstructor;

@Entity
@Data
@NoArgsConstructor
public class ProductoFactura {
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "prodfac_seq")
    @SequenceGenerator(name = "prodfac_seq", sequenceName = "GEN_SEQUENCE_PRODFAC", allocationSize = 1)
    private Long id;

    /**
     * Not persisted and set only in onLoad, so it stays null on an instance that was never loaded.
     */
    @Transient
    private Double total;

    private Double impuesto;

    @Column(columnDefinition = "double default 0.00")
    private Double descuento = 0.00;

    private Double precio_venta = 0.00;

    private Double impuesto_linea = 0.00;

    private Double total_linea = 0.00;

    private Double precio_item = 0.00;

    private Double por_descuento = 0.00;

    private Double cantidad = 0.00;

    private Boolean devuelto;

    private Double cantdev = 0.00;

    private Double disponible;

    private Double qty_base;

    private String codigo_familia;

    private String codigo_segmento;

    private String comentario;

    private String lote;

    private String formulacion;

    private String vence;

    private String cajas;

    @ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH}, fetch = FetchType.EAGER)
    private Producto producto;

    /**
     * Transient JavaFX property for UI binding, starting false.
     */
    @Transient
    private BooleanProperty PtPrecesar = new SimpleBooleanProperty(false);

    /**
     * @return Double return the descByLine
     */
    public Double getDescByLine() {
        // Discount is per unit, e.g. descuento 2.0 and cantidad 3.0 give 6.0.
        return this.descuento * this.cantidad;
    }

    /**
     * @return Double return the totalByRow
     */
    public Double getTotalR() {
        // e.g. total_linea 30.0, descuento 2.0 and cantidad 3.0 give 30 - 6 = 24.0.
        return this.total_linea - (this.descuento * this.cantidad);
    }

    /**
     * @return Double return the RealPriceItem
     */
    public Double getRealPriceItem() {
        return this.precio_item - this.descuento;
    }

    /**
     * @return Double return the descByLine
     */
    public Double getDescByLineNC(int cantidad) {
        // Uses the caller's quantity rather than the stored cantidad.
        return this.descuento * cantidad;
    }

    public Double getTotalWithDiscount() {
        return this.total - (this.descuento * this.cantidad);
    }

    public Double individualPrice() {
        // e.g. 30.0 / 3.0 = 10.0; a qty_base of zero yields Infinity or NaN, and null throws on
        // unboxing.
        return total_linea / qty_base;
    }

    @PostLoad
    private void onLoad() {
        // Stays 0.0 when there is no product, so total becomes 0.
        Double precio = 0.0;
        if (producto != null) {
            // Replaces the stored impuesto with the product's current value.
            this.impuesto = producto.getImpuesto();
            precio = producto.getPrecio();
        }

        this.total = this.cantidad * precio;
    }

}
