/*
 * Defines the persisted quotation: its dates, customer, product lines, money totals and a numeric
 * status that getStatusString turns into a label. Lombok generates the accessors, and its equals
 * and hashCode also compare the Auditable fields.
 */
package cma.gestionpos.model;

import cma.gestionpos.audit.Auditable;

import java.time.LocalDate;
import java.util.Set;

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

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@Entity
public class Cotizacion extends Auditable<String> {
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "cot_seq")
    @SequenceGenerator(name = "cot_seq", sequenceName = "GEN_SEQUENCE_COT", allocationSize = 1)
    private Long id;
    private LocalDate fecha;
    private LocalDate vence;
    private String numero;
    private String comment;
    /**
     * Saving a quotation also saves its Cliente; removing a quotation leaves the Cliente in place.
     */
    @ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH})
    private Cliente cliente;
    /**
     * Product lines load with the quotation and follow all of its operations, including remove.
     */
    @OneToMany(cascade= CascadeType.ALL, fetch = FetchType.EAGER)
    private Set<ProductoCotizacion> productos;
    @Column(columnDefinition = "double default 0.00")
    private Double descuento;
    private Double impuesto;
    private Double subtotal;
    private Double total;
    private int estado;
    private String sucursal;
    private String estacion;
    private String usuario;
    /**
     * Maps 0 to Borrador, 1 to Creada and 2 to Facturada, and any other value, such as 3 or -1,
     * gives No válida. A new object has estado 0, so it reads as Borrador.
     */
    public String getStatusString(){
    	if(estado == 1){
    		return "Creada";
    	}else if(estado == 0){
    		return "Borrador";
    	}else if(estado == 2){
    		return "Facturada";
    	}else{
    		return "No válida";
    	}
    }
}
