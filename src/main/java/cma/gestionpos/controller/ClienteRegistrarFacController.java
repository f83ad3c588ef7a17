/*
 * Registers a single customer from a four-field form and offers a button back to the
 * archivoFactura view. initialize only wires the ENTER focus chain between the fields.
 * onGuardarCliente builds a Cliente with zero saldo, rejects a blank name or RUC, and saves
 * through ClienteService only when no customer with that RUC exists yet.
 */
package cma.gestionpos.controller;

import cma.gestionpos.model.Cliente;
import cma.gestionpos.service.ClienteService;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.input.KeyCode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class ClienteRegistrarFacController extends BaseController implements Initializable {
	@Autowired
	private ClienteService cs;
	@Autowired
	private JdbcTemplate jt;

	@FXML
	private JFXTextField tfRuc;
	@FXML
	private JFXTextField tfCliente;
	@FXML
	private JFXTextField tfDireccion;
	@FXML
	private JFXTextField tfTelefono;
	@FXML
	private JFXButton saveClient;

	private FilteredList<Cliente> filtered;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// ENTER moves focus from RUC to name to address to phone; the phone field ends the chain
		// with no handler.
		tfRuc.setOnKeyPressed(event -> {
			if (event.getCode().equals(KeyCode.ENTER)) {
				tfCliente.requestFocus();
			}
		});
		tfCliente.setOnKeyPressed(event -> {
			if (event.getCode().equals(KeyCode.ENTER)) {
				tfDireccion.requestFocus();
			}
		});
		tfDireccion.setOnKeyPressed(event -> {
			if (event.getCode().equals(KeyCode.ENTER)) {
				tfTelefono.requestFocus();
			}
		});
	}

	@FXML
	private void onGuardarCliente(ActionEvent event) {
		// Saldo starts at zero, and every value is trimmed first, so input of only spaces fails
		// the emptiness checks below.
		Cliente cliente = new Cliente();
		cliente.setCliente(tfRuc.getText().trim());
		cliente.setDireccion(tfDireccion.getText().trim());
		cliente.setRazonSocial(tfCliente.getText().trim());
		cliente.setTelefono(tfTelefono.getText().trim());
		cliente.setSaldo(0d);

		// Razón Social is checked before RUC, so with both blank only the Razón Social error is
		// shown; each failure returns before the service is called.
		if (cliente.getRazonSocial().isEmpty()) {
			showError("Registrar cliente", "El campo Razón Social no puede estar vacío. ");
			return;
		}
		if (cliente.getCliente().isEmpty()) {
			showError("Registrar cliente", "El campo Ruc no puede estar vacío. ");
			return;
		}
		// RUC is the uniqueness key; on a match nothing is saved and the fields keep their text so
		// the user can correct it.
		if (!cs.exist(cliente.getCliente())) {
			cs.save(cliente);
			clean();
			showInfo("Registrar cliente", "El cliente ha sido almacenado correctamente.");
		} else {
			showError("Registrar cliente", "Ya existe un cliente con RUC: " + cliente.getCliente());
		}
	}

	@FXML
	private void onLimpiarCliente(ActionEvent event) {
		clean();
	}

	@FXML
	private void onBack(ActionEvent event) {
		// Navigation goes through mainController by view name.
		mainController.showView("archivoFactura");
	}
	
	/**
	 * Used after a successful save and by the clear button.
	 */
	private void clean() {
		tfCliente.clear();
		tfDireccion.clear();
		tfRuc.clear();
		tfTelefono.clear();
	}
}
