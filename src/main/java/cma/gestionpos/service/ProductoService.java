/*
 * Catalogue service, limited to products with reference false for the existence check and the
 * lookup by code. It lists the whole catalogue, saves products singly or in batches that drop null
 * entries, and toggles a product between active and inactive.
 */
package cma.gestionpos.service;

import cma.gestionpos.model.Producto;
import cma.gestionpos.repository.ProductoRepository;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The product catalogue (products with reference false).
 */
@Service
public class ProductoService {

	@Autowired
	private ProductoRepository repo;

	/**
	 * Whether a catalogue product has this code.
	 */
	public boolean exist(String codigo) {
		// Products with reference true are not counted, so the same code can appear among them.
		return repo.existsByCodigoAndReferenceFalse(codigo);
	}

	/**
	 * The catalogue, active and inactive products.
	 */
	public List<Producto> findAllNotRef() {
		return repo.findByReferenceFalseOrderByIdAsc();
	}

	/**
	 * The catalogue product with this code, or null.
	 */
	public Producto findByCodigo(String codigo) {
		// When codes repeat, the first match is returned.
		return repo.findFirstByCodigoAndReferenceFalse(codigo);
	}

	public Producto save(Producto producto) {
		return repo.save(producto);
	}

	/**
	 * Saves the given products, skipping null entries (rows left out of an import), and returns
	 * those saved.
	 */
	public List<Producto> saveAll(List<Producto> productos) {
		// Example: the list [p1, null, p2] saves and returns p1 and p2.
		return repo.saveAll(productos.stream().filter(Objects::nonNull).collect(Collectors.toList()));
	}

	/**
	 * Switches the product between active and inactive.
	 */
	public void saveStatus(Producto producto) {
		// A null status counts as inactive, so the first toggle makes it true.
		producto.setStatus(!Boolean.TRUE.equals(producto.getStatus()));
		repo.save(producto);
	}
}
