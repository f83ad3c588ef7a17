/*
 * Maps one result-set row from a query that aliases client columns as Id, Cliente, Direccion,
 * RazonSocial, Saldo and Telefono onto a new Cliente; a missing alias makes mapRow throw
 * SQLException.
 */
package cma.gestionpos.model.mapper;

import cma.gestionpos.model.Cliente;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ClienteRowMapper implements RowMapper<Cliente>{

	@Override
	public Cliente mapRow(ResultSet rs, int rowNum) throws SQLException {
		Cliente cliente = new Cliente();
		
		// The Id column is stored through setNumeroPeachTree, not through an id setter, so the
		// mapped Cliente keeps its id field unset.
		cliente.setNumeroPeachTree(rs.getLong("Id"));
		cliente.setCliente(rs.getString("Cliente"));
		cliente.setDireccion(rs.getString("Direccion"));
		cliente.setRazonSocial(rs.getString("RazonSocial"));
		cliente.setSaldo(rs.getDouble("Saldo"));
		cliente.setTelefono(rs.getString("Telefono"));
		return cliente;
	}

}
