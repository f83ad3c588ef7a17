/*
 * Service over the client repository: it looks clients up by RUC, lists the clients not deleted
 * and saves them. It also has a soft delete and an active/inactive toggle, which change the passed
 * entity and then write it back.
 */
package cma.gestionpos.service;

import cma.gestionpos.model.Cliente;
import cma.gestionpos.repository.ClienteRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClienteService {

	@Autowired
	private ClienteRepository repo;

	/**
	 * Whether a client with this RUC is stored.
	 */
	public boolean exist(String ruc) {
		// The RUC is matched against the stored cliente field.
		return repo.existsByCliente(ruc);
	}

	/**
	 * The clients not deleted, active or not.
	 */
	public List<Cliente> findAllActive() {
		return repo.findByDeletedFalseOrderByIdAsc();
	}

	public Cliente findRuc(String ruc) {
		return repo.findByCliente(ruc);
	}

	/**
	 * The client stored last.
	 */
	public Cliente lastClient() {
		// Sorted by id descending, so the result is the client with the greatest id.
		return repo.findFirstByOrderByIdDesc();
	}

	public Cliente save(Cliente cliente) {
		return repo.save(cliente);
	}

	public List<Cliente> save(List<Cliente> clientes) {
		return repo.saveAll(clientes);
	}

	/**
	 * Deletes the client from the lists; its row stays.
	 */
	public void saveDeleted(Cliente cliente) {
		// The flag is set on the caller's object before the save, so that object shows the
		// deletion too.
		cliente.setDeleted(true);
		repo.save(cliente);
	}

	/**
	 * Switches the client between active and inactive.
	 */
	public void saveStatus(Cliente cliente) {
		// A null status counts as inactive, so the first toggle of a client with no status makes
		// it true.
		cliente.setStatus(!Boolean.TRUE.equals(cliente.getStatus()));
		repo.save(cliente);
	}

	public void update(Cliente cliente) {
		// The same write as save, but the stored entity is not returned.
		repo.save(cliente);
	}
}
