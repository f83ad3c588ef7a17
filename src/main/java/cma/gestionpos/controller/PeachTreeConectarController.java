/*
 * Keeps a list of saved database connection entries (Gestion) in a combo box and lets the user
 * add, delete or connect to one. The list is loaded from GestionService when the dropdown first
 * opens. onAddDatabase builds a Pervasive JDBC URL from a dialog and saves it. onConectar
 * test-opens a connection with the selected entry's credentials and, on success, passes the URL,
 * user, password and id to mainController. mainController is inherited from BaseController and is
 * only assigned in setParent, so setParent must run before onConectar or visualize.
 */
package cma.gestionpos.controller;

import cma.gestionpos.GestionPos;
import cma.gestionpos.gui.Dialogs;
import cma.gestionpos.gui.FacturaDialog;
import cma.gestionpos.model.Gestion;
import cma.gestionpos.service.GestionService;

import com.jfoenix.controls.JFXComboBox;

import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.apache.commons.dbcp2.BasicDataSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class PeachTreeConectarController extends BaseController implements Initializable {

    @Autowired
    private JdbcTemplate jtmp;

    @Autowired
    private GestionService gs;

    @FXML
    private JFXComboBox<Gestion> cbxCompanies;

    @FXML
    private Label lblInfo;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Entries are fetched only when the popup is about to show and the list is still empty, so
        // the first open queries gs.findAll() and later opens reuse the loaded items.
        cbxCompanies.setOnShowing(e -> {
            if (cbxCompanies.getItems().isEmpty()) {
                cbxCompanies.getItems().addAll(gs.findAll());
            }
        });
        // The converter is used for display text only; fromString is only called when the combo
        // box is editable, and here it throws.
        cbxCompanies.setConverter(new StringConverter<Gestion>() {
            @Override
            public String toString(Gestion object) {
                return object.getCompany();
            }

            @Override
            public Gestion fromString(String string) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        });

    }

    @FXML
    private void onConectar(ActionEvent event) {
        // Both checks are needed: an empty selection model, and a selection that holds a null
        // item, each count as nothing selected.
        if (cbxCompanies.getSelectionModel().isEmpty() || cbxCompanies.getSelectionModel().getSelectedItem() == null) {
            showError("Error, al ejecutar esta operación", "Primero debe seleccionar una opción.");
        } else {
            try {
                Gestion gestion = cbxCompanies.getSelectionModel().getSelectedItem();
                // This runs before the connection test, so mainController's database name changes
                // even when getConnection throws.
                mainController.setDatabase(gestion.getCompany());

                // A new pool is made for each attempt and used only to prove that the credentials
                // open a connection. mainController receives the raw URL, user and password rather
                // than this pool, which is closed in the finally block.
                BasicDataSource dataSource = new BasicDataSource();
                dataSource.setDriverClassName("com.pervasive.jdbc.v2.Driver");
                dataSource.setUsername(gestion.getUserdb());
                dataSource.setPassword(gestion.getPass());
                dataSource.setUrl(gestion.getUrl());
                dataSource.setValidationQuery("SELECT 1");
                // try-with-resources closes the test connection before the finally block closes
                // the pool.
                try (Connection con = dataSource.getConnection()) {
                if (con != null) {
                    mainController.setUrl(gestion.getUrl());
                    mainController.setUsername(gestion.getUserdb());
                    mainController.setPass(gestion.getPass());
                    // Selection is cleared after a successful connect, so the next connect needs a
                    // new pick; lblInfo keeps showing which company is active.
                    cbxCompanies.getSelectionModel().clearSelection();
                    lblInfo.setText("Compañia actual: (" + gestion.getCompany() + ")");
                    mainController.setActualDbPt(gestion.getId());

                    showInfo("Conexión exitosa", "Se ha conectado a la base de datos: " + gestion.getCompany());
                }
                } finally {
                    dataSource.close();
                }
            } catch (SQLException ex) {
                showError("Error, al intentar conectar", "verifique los datos.");
                Logger.getLogger(PeachTreeConectarController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    @Override
    public void visualize(Parent parent) {
        super.visualize(parent);
        // The label is left as it is when no database is set or when the current one is
        // "GPosSystem".
        if (mainController.isSetDatabase()) {
            if (!mainController.getDatabase().equals("GPosSystem")) {
                lblInfo.setText("Compañia actual: (" + mainController.getDatabase() + ")");
            }
        }
    }

    @Override
    public void setParent(GestionPosController gpc) {
        // Every later use of mainController in this class depends on this assignment.
        mainController = gpc;
    }

    @FXML
    private void onAddDatabase(ActionEvent event) {

        // The server and port fields start as localhost and 1583; all five values are used as
        // typed, without trimming or checks.
        TextField server = new TextField("localhost");
        TextField port = new TextField("1583");
        TextField database = new TextField();
        TextField user = new TextField();
        PasswordField pass = new PasswordField();
        server.setPromptText("IP de servidor");
        port.setPromptText("Puerto (1583)");
        database.setPromptText("Nombre de base de datos");
        user.setPromptText("Nombre de usuario");
        pass.setPromptText("Contraseña de usuario");

        GridPane root = new GridPane();
        root.add(new Label("Servidor:"), 0, 0);
        root.add(new Label("Puerto:"), 0, 1);
        root.add(new Label("Database:"), 0, 2);
        root.add(new Label("User:"), 0, 3);
        root.add(new Label("Password:"), 0, 4);
        root.add(server, 1, 0);
        root.add(port, 1, 1);
        root.add(database, 1, 2);
        root.add(user, 1, 3);
        root.add(pass, 1, 4);
        root.setHgap(10);
        root.setVgap(10);
        root.setPadding(new Insets(10));
        root.setPrefWidth(350);

        Dialog<Boolean> dialog = new Dialog<>();
        dialog.setTitle("Conexión Peachtree");
        dialog.setHeaderText("Detalles de conexión:");
        dialog.getDialogPane().setContent(root);
        dialog.setResizable(true);
        dialog.getDialogPane().getStylesheets().add(FacturaDialog.class.getResource("/resources/css/dialog.css").toExternalForm());
        ((Stage) dialog.getDialogPane().getScene().getWindow()).getIcons().addAll(GestionPos.icons());

        ButtonType btnOk = new ButtonType("Aceptar", ButtonBar.ButtonData.OK_DONE);
        ButtonType btnCl = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().add(btnOk);
        dialog.getDialogPane().getButtonTypes().add(btnCl);

        // Aceptar maps to true and Cancelar to false, so only Aceptar creates an entry.
        dialog.setResultConverter(buttonType -> {
            return buttonType == btnOk;
        });

        dialog.showAndWait().ifPresent(result -> {
            if (result) {
                String url = "jdbc:pervasive://" + server.getText() + ":" + port.getText() + "/" + database.getText();
                Gestion gestion = new Gestion();
                // The entry's port is set to the fixed value "COM3"; the dialog's port field only
                // goes into the URL.
                gestion.setPort("COM3");
                gestion.setUrl(url);
                gestion.setPass(pass.getText());
                gestion.setUserdb(user.getText());
                gestion.setCompany(database.getText());

                // The object returned by save replaces the local one, and only a non-null result
                // is added. The contains check relies on Gestion's equals, so an equal entry
                // already in the list is neither added again nor selected.
                gestion = gs.save(gestion);

                if (gestion != null) {
                    if (!cbxCompanies.getItems().contains(gestion)) {
                        cbxCompanies.getItems().add(gestion);
                        cbxCompanies.getSelectionModel().select(gestion);
                    }
                }

                System.out.println("Url: " + url);
            }
        });
    }

    @FXML
    private void onDelDatabase(ActionEvent event) {
        // With nothing selected this does nothing. After confirmation, the entry is removed from
        // the combo box before gs.delete is called.
        if (!cbxCompanies.getSelectionModel().isEmpty()) {
            Gestion gestion = cbxCompanies.getSelectionModel().getSelectedItem();
            if (Dialogs.confirm("Eliminar conexión", "Seguro que desea eliminar la conexión: " + gestion.getCompany() + ".\n")) {
                cbxCompanies.getItems().remove(gestion);
                gs.delete(gestion);
            }
        }
    }

}
