/*
 * Stores one set of application settings as a JPA entity, and Lombok generates accessors, equals,
 * hashCode and toString from every field below.
 */
package cma.gestionpos.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Data;

@Entity
@Data
public class Gestion {

    /**
     * The provider chooses the generation strategy, and a new instance keeps a null id until the
     * provider assigns one on persist.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;
    private String company;
    private String port;
    private String url;
    private String userdb;
    private String pass;
    /**
     * Primitive booleans start as false on a new instance and can never hold null, unlike the Long
     * fields.
     */
    private boolean system_value;
    private boolean use_printer;
    private boolean print_automatic;
    private boolean prod;
    private Long actual;
    private String if_in;
    private String if_out;
    private String type_fac;
    private String token_pac;
    private String token_pass_pac;
    private String sucursal_pac;
    private String wsdl;
    private String estacion;
    private String printer;
    private String pac;
    private String provincia;
    private String correguimiento;
    private String distrito;
    private String code_direccion;

    /**
     * Declared as TEXT so its length is not capped by the default limit of a string column.
     */
    @Column(columnDefinition = "TEXT")
    private String authdigifact;
    private String validkey;
    private String company_name;
    // The company's own data, which the e-invoices and reports carry as the issuer.
    private String ruc;
    private String dv;
    private String address;
    private String phone;
    private String contri;
    /**
     * Lombok names this field's accessors isZonaLibre and setZonaLibre, dropping the leading "is"
     * from the setter.
     */
    private boolean isZonaLibre;

}
