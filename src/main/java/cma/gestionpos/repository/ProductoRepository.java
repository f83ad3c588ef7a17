/*
 * Spring Data repository whose single-result finders return null when nothing matches.
 */
package cma.gestionpos.repository;

import cma.gestionpos.model.Producto;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Catalogue products have reference false; codes are unique among them.
 */
public interface ProductoRepository extends JpaRepository<Producto, Long> {

	Producto findFirstByCodigoAndReferenceFalse(String codigo);
	/**
	 * Also matches reference products, using an exact Double match on precio and impuesto, oldest
	 * first.
	 */
	Producto findFirstByCodigoAndPrecioAndImpuestoOrderByIdAsc(String codigo, Double precio, Double impuesto);

	boolean existsByCodigoAndReferenceFalse(String codigo);

	List<Producto> findByReferenceFalseOrderByIdAsc();

	/**
	 * Passing false lists active catalogue products by description, and passing true lists the
	 * active reference products.
	 */
	List<Producto> findByReferenceAndStatusTrueOrderByDescripcion(Boolean reference);
}
