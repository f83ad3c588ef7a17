/*
 * Turns each joined invoice row into a new Factura holding its client and exactly one product
 * line, so a multi-line invoice comes back as several Factura objects, one per row. The tax code
 * column is read first because both the product and the line reuse the rate it selects.
 */
package cma.gestionpos.model.mapper;

import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Factura;
import cma.gestionpos.model.Producto;
import cma.gestionpos.model.ProductoFactura;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;

import org.springframework.jdbc.core.RowMapper;

public class FacturaRowMapper implements RowMapper<Factura> {

    @Override
    public Factura mapRow(ResultSet rs, int rowNum) throws SQLException {
        Factura factura = new Factura();

        // Codes "1", "2" and "3" map to 7.0, 10.0 and 15.0; any other code leaves 0.0. Example:
        // tax "2" gives 10.0 on both Producto and ProductoFactura.
        Double tax = 0.0;
        String typeTax = rs.getString("tax");

        Cliente cliente = new Cliente();
        cliente.setCliente(rs.getString("c_cliente"));
        cliente.setDireccion(rs.getString("c_direccion"));
        cliente.setRazonSocial(rs.getString("c_razon_social"));
        cliente.setTelefono(rs.getString("c_telefono"));
        cliente.setSaldo(rs.getDouble("c_saldo"));

        Producto producto = new Producto();
        // The unit price is taken from the costo column, while the product's own costo field is
        // later forced to 0.0.
        producto.setPrecio(rs.getDouble("costo"));
        producto.setCodigo(rs.getString("codigo"));

        producto.setDescripcion(rs.getString("descripcion"));
        if (typeTax.equals("1")) {
            tax = 7.0;
        } else if (typeTax.equals("2")) {
            tax = 10.0;
        } else if (typeTax.equals("3")) {
            tax = 15.0;
        }
        producto.setImpuesto(tax);
        producto.setReference(Boolean.TRUE);
        producto.setExistencia(0.0);
        producto.setCosto(0.0);

        ProductoFactura pf = new ProductoFactura();
        // The same cantidad value fills cantidad, qty_base and disponible, so all three start
        // equal.
        pf.setCantidad(rs.getDouble("cantidad"));
        pf.setQty_base(rs.getDouble("cantidad"));
        pf.setDisponible(rs.getDouble("cantidad"));
        pf.setImpuesto(tax);
        // Line total is quantity times price: cantidad 3 and costo 2.5 give 7.5.
        pf.setTotal(pf.getCantidad() * producto.getPrecio());
        pf.setImpuesto(pf.getImpuesto());
        pf.setProducto(producto);

        Set<ProductoFactura> productos = new HashSet<>();
        productos.add(pf);

        factura.setNumero(rs.getString("numero"));
        // LocalDate.parse needs ISO text such as 2020-01-31; any other format throws
        // DateTimeParseException.
        factura.setFecha(LocalDate.parse(rs.getString("fecha")));
        factura.setTotal(rs.getDouble("total"));
        factura.setSubtotal(rs.getDouble("subtotal"));
        // Invoice-level impuesto is always 0.0 here; the rate lives only on the product line.
        factura.setImpuesto(0.0);
        factura.setCliente(cliente);
        factura.setProductos(productos);
        return factura;
    }

}
