/*
 * Spring Data JPA repository for Cliente: the method names become queries through Spring Data's
 * naming rules, and the annotated methods run native SQL against the cliente table, including a
 * projection and a direct delete.
 */
package cma.gestionpos.repository;

import cma.gestionpos.model.Cliente;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface ClienteRepository extends JpaRepository<Cliente, Long> {

	Cliente findFirstByOrderByIdDesc();

	/**
	 * If several rows share this cliente value, Spring Data throws
	 * IncorrectResultSizeDataAccessException; the next method instead returns the lowest id.
	 */
	Cliente findByCliente(String cliente);

	Cliente findFirstByClienteOrderByIdAsc(String cliente);

	List<Cliente> findAllByOrderByIdAsc();

	List<Cliente> findByDeletedFalseOrderByIdAsc();

	List<Cliente> findByDeletedFalseAndStatusTrueOrderByIdAsc();

	List<Cliente> findByDeletedFalseAndStatusTrueOrderByRazonSocial();
	
	boolean existsByCliente(String cliente);

	/**
	 * Projection filled by column alias, so the native query must select columns named cliente and
	 * saldo.
	 */
	interface ClienteSaldo{
		String getCliente();
		Double getSaldo();
	}
	
	@Query(value = "select cliente, saldo " + 
			"from cliente", nativeQuery = true)
	List<ClienteSaldo> selectClienteSaldo();

	@Query(value = "select * from cliente where saldo > 0", nativeQuery = true)
	List<Cliente> findAllWithNegativeSaldo();
	
	@Modifying
	@Transactional
	@Query(value = "DELETE FROM cliente WHERE id = ?1", nativeQuery = true)
	void deleteClient(Long id);
	
}
