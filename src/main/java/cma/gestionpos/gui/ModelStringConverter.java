/*
 * Supplies display-only StringConverters for clients, quotations, products and invoices, which
 * JavaFX controls use to label items. Each toString dereferences its argument, so it needs a
 * non-null item. Every fromString throws UnsupportedOperationException, so none of these fits a
 * control that must parse typed text back into an object.
 */
package cma.gestionpos.gui;

import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Cotizacion;
import cma.gestionpos.model.Factura;
import cma.gestionpos.model.Producto;

import java.text.DecimalFormat;

import javafx.util.StringConverter;

public class ModelStringConverter {

    public static StringConverter<Cliente> cliente() {

        return new StringConverter<Cliente>() {

            @Override
            public String toString(Cliente object) {
                // A client with name X and id 123 shows as "X (123)".
                String name_c = object.getRazonSocial() + " (" + object.getCliente() + ")";
                return name_c;
            }

            @Override
            public Cliente fromString(String string) {

                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
    }

    public static StringConverter<Cotizacion> clienteCotizacion() {

        return new StringConverter<Cotizacion>() {

            @Override
            public String toString(Cotizacion object) {
                // The pattern has no required integer digit, so 1234.5 shows as 1,234.50 but 0.5
                // shows as .50; the separators follow the default locale.
                DecimalFormat df3 = new DecimalFormat("#,###.00");
                String name_c ="N°: " + object.getNumero() +  " Cliente: " +  object.getCliente().getRazonSocial() +" Total: $ "+df3.format(object.getTotal());
                return name_c;
            }

            @Override
            public Cotizacion fromString(String string) {

                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
    }

    /**
     * Gives the same text as cliente(): the name followed by the id in parentheses.
     */
    public static StringConverter<Cliente> clienteRS() {

        return new StringConverter<Cliente>() {

            @Override
            public String toString(Cliente object) {
                String name_c = object.getRazonSocial() + " (" + object.getCliente() + ")";
                return name_c;
            }

            @Override
            public Cliente fromString(String string) {

                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
    }

    public static StringConverter<Producto> producto() {

        return new StringConverter<Producto>() {

            @Override
            public String toString(Producto object) {
                // Description first, then the code in parentheses, for example "Pen (P1)".
                String name_c = object.getDescripcion() + " (" + object.getCodigo() + ")";
                return name_c;
            }

            @Override
            public Producto fromString(String string) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
    }

    public static StringConverter<Factura> factura() {

        return new StringConverter<Factura>() {

            @Override
            public String toString(Factura object) {
                // Number, then the client name in parentheses, then the fiscal number after
                // "#Fiscal: "; the client must be non-null.
                return object.getNumero() + " (" + object.getCliente().getRazonSocial() + ") #Fiscal: " + object.getNumeroFiscal();
            }

            @Override
            public Factura fromString(String string) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
    }

    public static StringConverter<Factura> facturaFE() {

        return new StringConverter<Factura>() {

            @Override
            public String toString(Factura object) {
                // Same as factura() but ends with the getCufe value instead of the fiscal number.
                return object.getNumero() + " Cliente: " + object.getCliente().getRazonSocial() + " #CUFE: " + object.getCufe();
            }

            @Override
            public Factura fromString(String string) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
    }

    /**
     * Returns the raw StringConverter type, so callers receive it without a type argument and
     * assignments to a typed converter are unchecked; its text matches producto().
     */
    public static StringConverter productoDesc() {

        return new StringConverter<Producto>() {

            @Override
            public String toString(Producto object) {
                String name_c = object.getDescripcion() + " (" + object.getCodigo() + ")";
                return name_c;
            }

            @Override
            public Producto fromString(String string) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
    }

}
