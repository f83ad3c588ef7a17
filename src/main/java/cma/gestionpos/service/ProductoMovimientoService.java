/*
 * Stock movements: lists the catalogue products and a product's movements, newest first, and
 * stores a batch of movements after saving the product each one refers to.
 */
package cma.gestionpos.service;

import cma.gestionpos.model.Producto;
import cma.gestionpos.model.ProductoMovimiento;
import cma.gestionpos.repository.ProductoMovimientoRepository;
import cma.gestionpos.repository.ProductoRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stock loads and unloads.
 */
@Service
public class ProductoMovimientoService {

	@Autowired
	private ProductoMovimientoRepository repo;
	@Autowired
	private ProductoRepository productos;

	/**
	 * The catalogue products, whose stock can be loaded or unloaded.
	 */
	public List<Producto> findAllNotRef() {
		return productos.findByReferenceFalseOrderByIdAsc();
	}

	public List<ProductoMovimiento> findMovimientoProducto(Producto producto) {
		// Sorted by descending id, so the latest movement comes first.
		return repo.findByProductoOrderByIdDesc(producto);
	}

	/**
	 * Stores the movements together with the new stock their products already carry.
	 */
	@Transactional
	public List<ProductoMovimiento> saveAll(List<ProductoMovimiento> movimientos) {
		// Each product is saved first and the saved instance is set back on its movement, so the
		// movement points to the stored row. The caller must already have put the new stock on the
		// product.
		movimientos.forEach(pm -> pm.setProducto(productos.save(pm.getProducto())));
		// Runs in the same transaction as the product saves, so a failure here also undoes them.
		return repo.saveAll(movimientos);
	}
}
