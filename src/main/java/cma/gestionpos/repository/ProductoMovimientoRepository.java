/*
 * Repository for stock movements; it lists one product's history newest first by id, matching on
 * the product's key.
 */
package cma.gestionpos.repository;

import cma.gestionpos.model.Producto;
import cma.gestionpos.model.ProductoMovimiento;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ProductoMovimientoRepository extends JpaRepository<ProductoMovimiento, Long> {

	List<ProductoMovimiento> findByProductoOrderByIdDesc(Producto producto);
}
