/*
 * Form for the two interface folder paths on the GPosSystem row. visualize copies them into the
 * text fields each time the view opens. saveParameters reloads the row, replaces only those two
 * values and saves it, leaving every other setting as stored.
 */
package cma.gestionpos.controller;

import cma.gestionpos.model.Gestion;
import cma.gestionpos.service.GestionService;

import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring-managed FXML controller for the fiscal interface folders kept on the Gestion record named
 * "GPosSystem": IN, where the other system leaves its documents, and OUT, where the results go.
 * The fiscal printer port is set from the main window's COM dialog.
 */
@Component
public class ConfigInterfaseFiscalController extends BaseController implements Initializable {

    @Autowired
    private GestionService gs;
    @FXML
    private JFXTextField tfIn;
    @FXML
    private JFXTextField tfOut;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    @FXML
    private void saveParameters(ActionEvent event) {
        // Fetched again rather than cached, so settings other views saved since this one opened
        // survive the update.
        Gestion gestion = gs.findByName("GPosSystem");
        gestion.setIf_in(tfIn.getText());
        gestion.setIf_out(tfOut.getText());
        gs.update(gestion);

        showInfo("Guardar Parámetros", "Cambios guardados correctamente.");
    }

    @Override
    public void visualize(Parent parent) {
        super.visualize(parent);
        Gestion gestion = gs.findByName("GPosSystem");
        tfIn.setText(gestion.getIf_in());
        tfOut.setText(gestion.getIf_out());
    }
}
