/*
 * Registers customers one at a time from a form, and bulk-imports customers from an external JDBC
 * source into an editable table whose activated rows are then saved through ClienteService. The
 * form path reads the four text fields, validates them and saves a single Cliente. The import path
 * builds its own data source from connection values held by mainController, runs one query and
 * hands the result to fillTableFilter. The filtered field is shared by import, search and table:
 * it stays null until an import lambda has built it. Cell edits change the Cliente objects in
 * memory only, and nothing reaches the service until the save-all handler runs.
 */
package cma.gestionpos.controller;

import cma.gestionpos.gui.ClienteActionTableCell;
import cma.gestionpos.gui.SafeDoubleStringConverter;
import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.mapper.ClienteRowMapper;
import cma.gestionpos.service.ClienteService;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;

import org.apache.commons.dbcp2.BasicDataSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class ClienteRegistrarController extends BaseController implements Initializable {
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
	private JFXTextField tfClienteBuscar;
	@FXML
	private TableView<Cliente> tvClientesPeachTree;
	@FXML
	private TableColumn<Cliente, Long> tcNo;
	@FXML
	private TableColumn<Cliente, String> tcCliente;
	@FXML
	private TableColumn<Cliente, String> tcRuc;
	@FXML
	private TableColumn<Cliente, String> tcDireccion;
	@FXML
	private TableColumn<Cliente, Double> tcSaldo;
	@FXML
	private TableColumn<Cliente, String> tcTelefono;
	@FXML
	private TableColumn<?, ?> tcAccion;
	@FXML
	private JFXButton saveClient;

	/**
	 * Wraps the imported rows so the search box can narrow the table without querying again; each
	 * import replaces it with a new list.
	 */
	private FilteredList<Cliente> filtered;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// ENTER moves focus from RUC to name to address to phone, so the form can be filled
		// without the mouse; the phone field has no handler, which ends the chain.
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

		// Table-level editing must be on for the TextFieldTableCell factories below to open
		// editors at all.
		tvClientesPeachTree.setEditable(true);

		// tcNo and tcRuc get no editing cell factory, so they stay read-only; tcRuc shows the
		// cliente value, the same value the form fills from tfRuc.
		tcNo.setCellValueFactory(cell -> new SimpleLongProperty(cell.getValue().getNumeroPeachTree()).asObject());
		tcRuc.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getCliente()));
		tcCliente.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getRazonSocial()));
		tcCliente.setCellFactory(TextFieldTableCell.forTableColumn());
		// Each commit handler writes straight into the row's Cliente, so edits live only in memory
		// until onGuardarClientesPeachtree saves the rows.
		tcCliente.setOnEditCommit(v -> {
			v.getRowValue().setRazonSocial(v.getNewValue());
		});
		tcDireccion.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getDireccion()));
		tcDireccion.setCellFactory(TextFieldTableCell.forTableColumn());
		tcDireccion.setOnEditCommit(v -> {
			v.getRowValue().setDireccion(v.getNewValue());
		});
		tcTelefono.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getTelefono()));
		tcTelefono.setCellFactory(TextFieldTableCell.forTableColumn());
		tcTelefono.setOnEditCommit(v -> {
			v.getRowValue().setTelefono(v.getNewValue());
		});
		tcSaldo.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getSaldo()).asObject());
		tcSaldo.setCellFactory(TextFieldTableCell.forTableColumn(new SafeDoubleStringConverter()));
		tcSaldo.setOnEditCommit(v -> {
			v.getRowValue().setSaldo(v.getNewValue());
		});
		tcAccion.setCellFactory(cf -> new ClienteActionTableCell<>(null, null));
	}

	@FXML
	private void onGuardarCliente(ActionEvent event) {
		// Saldo starts at zero for every customer registered by hand. Each value is trimmed first,
		// so a field holding only spaces counts as empty.
		Cliente cliente = new Cliente();
		cliente.setCliente(tfRuc.getText().trim());
		cliente.setDireccion(tfDireccion.getText().trim());
		cliente.setRazonSocial(tfCliente.getText().trim());
		cliente.setTelefono(tfTelefono.getText().trim());
		cliente.setSaldo(0d);

		// Razón Social is checked before RUC, so with both blank only the Razón Social error
		// appears; either failure returns before any service call.
		if (cliente.getRazonSocial().isEmpty()) {
			showError("Registrar cliente", "El campo Razón Social no puede estar vacío. ");
			return;
		}
		if (cliente.getCliente().isEmpty()) {
			showError("Registrar cliente", "El campo Ruc no puede estar vacío. ");
			return;
		}
		// RUC is the uniqueness key: exist is asked first, and a match reports that RUC instead of
		// saving. Fields are cleared only after a successful save, so a rejected entry stays on
		// screen for correction.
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

	private void clean() {
		tfCliente.clear();
		tfDireccion.clear();
		tfRuc.clear();
		tfTelefono.clear();
	}

	@FXML
	private void onImportarClientes(ActionEvent event) {
		String sql;
		try {
			// An empty URL from mainController ends the import silently, with no message.
			if (mainController.getUrl().isEmpty())
				return;

			// A new BasicDataSource is built on every import from the credentials held by
			// mainController; the local jt shadows the injected field, so this query goes to the
			// external source and not to the local database.
			BasicDataSource dataSource = new BasicDataSource();
			dataSource.setDriverClassName("com.pervasive.jdbc.v2.Driver");
			dataSource.setUsername(mainController.getUsername());
			dataSource.setPassword(mainController.getPass());
			dataSource.setUrl(mainController.getUrl());
			dataSource.setValidationQuery("SELECT 1");
			JdbcTemplate jt = new JdbcTemplate(dataSource);

			// The INNER JOIN keeps only customers that have an Address row, and Direccion is
			// filled from the address Country column; the aliases rename the source columns to the
			// Cliente field names.
			sql = "SELECT                              " + "C.CustomerRecordNumber as Id,          "
					+ "C.CustomerID           as Cliente,     " + "C.Customer_Bill_Name   as RazonSocial, "
					+ "C.Balance              as Saldo,       " + "C.Phone_Number         as Telefono,    "
					+ "A.Country              as Direccion    " + "FROM Customers AS C                    "
					+ "INNER JOIN Address AS A ON A.CustomerRecordNumber = C.CustomerRecordNumber;";
			// The supplier runs the query, wraps the rows in a new FilteredList, stores it in
			// filtered for later searches and returns it; the match-all predicate shows every row.
			fillTableFilter(tvClientesPeachTree, () -> {
				List<Cliente> clientes_pt = jt.query(sql, new ClienteRowMapper());
				filtered = new FilteredList<Cliente>(FXCollections.observableArrayList(clientes_pt));
				filtered.setPredicate(p -> true);
				return filtered;
			});

		} catch (Exception ex) {
			// Any exception raised in this method, such as a bad URL or bad credentials, is
			// reported as this single connection error.
			showError("Error, al conectar a ODBC", "No se ha podido conectar a la base de datos.");
		}
	}

	@FXML
	private void onBuscarCliente(ActionEvent event) {
		// Before any import has built filtered the search button does nothing.
		if (filtered == null)
			return;
		// Case-insensitive substring match on the cliente value; for example, typing " 2060 "
		// trims to "2060" and keeps a row whose value is "20601234567". Empty search text matches
		// every row, since contains("") is true.
		filtered.setPredicate(c -> c.getCliente().toLowerCase().contains(tfClienteBuscar.getText().trim().toLowerCase()));
	}

	@FXML
	private void onGuardarClientesPeachtree(ActionEvent event) {
		try {
			// Only rows whose isActivado flag is true are saved; the count shown is the size of
			// the list the service returns.
			List<Cliente> clientes = tvClientesPeachTree.getItems().stream().filter(c -> c.isActivado())
					.collect(Collectors.toList());
			int count = cs.save(clientes).size();
			// Emptying the table after the save means a second click saves an empty list rather
			// than the same rows again.
			tvClientesPeachTree.setItems(FXCollections.emptyObservableList());
			showInfo("Clientes guardados", "Se guardaron ("+count+") clientes.");
		} catch (Exception e) {
			// A failure inside the save is caught before the table is emptied, so the rows stay
			// visible alongside this generic error.
			showError("Error al guardar","No se ha podido guardar los datos en local.");
		}
	}
}
