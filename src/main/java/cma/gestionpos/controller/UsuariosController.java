/*
 * Manages application users: a table lists them with a delete action per row, and a form creates
 * new ones. visualize reloads the role choices and the table from UsuarioService each time the
 * view is shown. onSave validates the form in order, saves through the service, then refreshes the
 * table and clears the inputs.
 */
package cma.gestionpos.controller;

import cma.gestionpos.gui.BorrarActionTableCell;
import cma.gestionpos.gui.Dialogs;
import cma.gestionpos.model.Usuario;
import cma.gestionpos.service.UsuarioService;

import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXPasswordField;
import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UsuariosController extends BaseController implements Initializable{
	@Autowired
	private UsuarioService us;
	@FXML
	private TableView<Usuario> tvUsers;
	@FXML
	private TableColumn<Usuario, String> tcNombre;
	@FXML
	private TableColumn<Usuario, String> tcContraseña;
	@FXML
	private TableColumn<Usuario, String> tcCorreo;
	@FXML
	private TableColumn<Usuario, LocalDate> tcFecha;
	@FXML
	private TableColumn<Usuario, Boolean> tcActivo;
	@FXML
	private TableColumn<?, ?> tcAccion;
	
	@FXML
	private JFXTextField tfName;
	@FXML
	private JFXTextField tfMail;
	@FXML
	private JFXPasswordField tfPass;
	@FXML
	private JFXPasswordField tfConfirm;
	@FXML
	private JFXComboBox<String> rolBox;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		tcNombre.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getNombre()));
		// The column shows a fixed mask, never the stored password.
		tcContraseña.setCellValueFactory(cell -> new SimpleStringProperty("************"));
		tcActivo.setCellValueFactory(cell -> new SimpleBooleanProperty(cell.getValue().getActivo()));
		tcCorreo.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getCorreo()));
		tcFecha.setCellValueFactory(cell -> new SimpleObjectProperty<>(cell.getValue().getFecha()));
		tcActivo.setCellFactory(CheckBoxTableCell.forTableColumn(tcActivo));
		tcAccion.setCellFactory(cell -> {
			// On confirm, the user is deleted through the service; otherwise the item is added
			// back to the end of the table's items.
			return new BorrarActionTableCell<>(item -> {
				final String hText = "Eliminar usuario";
				final String cText = "Esta seguro que desea eliminar este usuario.\nLa acción no se puede revertir.";
				if(Dialogs.confirm(hText, cText))
					us.delete((Usuario) item);
				else
					tvUsers.getItems().add((Usuario) item);
			});
		});
	}
	
	@Override
	public void visualize(Parent parent) {
		super.visualize(parent);
		// Clearing first keeps repeated visits from duplicating the two roles.
		rolBox.getItems().clear();
		rolBox.getItems().add(0, "CLIENTE");
		rolBox.getItems().add(1, "ADMINISTRADOR");
		// The table is reloaded from us.all on every visit.
		fillTable(tvUsers, us::all);
	}
	
	@FXML
	private void onSave(ActionEvent event) {
		// Any exception, including from the service, ends in the generic error below.
		try{
			final String nombre = tfName.getText().trim();
			final String correo = tfMail.getText().trim();
			final String password = tfPass.getText().trim();
			final String confirm = tfConfirm.getText().trim();
			final String rol = rolBox.getSelectionModel().getSelectedItem();

			// Checks run in order and stop at the first failure: "ab" is rejected, while "  abc "
			// trims to "abc" and passes; the e-mail is not checked.
			if(nombre.length() < 3){
				showError("Crear usuario", "Nombre demasiado corto.");
				return;
			}
			
			if(password.length() < 3){
				showError("Crear usuario", "Contraseña demasiado corto.");
				return;
			}
			
			if(!password.equals(confirm)) {
				showError("Crear usuario", "La contraseña y su confirmación no coinciden.");
				return;
			}
		
			// The name is checked for duplicates only after the password checks pass.
			if(us.exists(nombre)){
				showError("Crear usuario", "Este nombre de usuario ya fue registrado.");
				return;
			}

			// rol may be null if no role was selected.
			us.save(nombre, correo ,password, rol);
			showInfo("Nuevo usuario", "El nuevo usuario se ha creado correctamente.");
			fillTable(tvUsers, us::all);
			clean();
		}catch(Exception e){	
			showError("Guardar usuario", "No se ha podido crear el usuario.");
		}
	}
	
	@FXML
	private void onCancel(ActionEvent event) {
		clean();
	}
	
	/**
	 * The role selection is left unchanged.
	 */
	private void clean() {
		tfName.clear();
		tfPass.clear();
		tfConfirm.clear();
		tfMail.clear();
	}
}
