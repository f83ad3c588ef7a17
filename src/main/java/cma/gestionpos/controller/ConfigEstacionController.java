/*
 * JavaFX form, obtained as a Spring bean, that edits the station part of the single GPosSystem
 * settings row. visualize fills the printer list from the print services the system reports, then
 * copies each stored setting into its control. saveParameters looks the same row up again, copies
 * every control back and saves it through GestionService. Because both methods fetch the row fresh
 * by name, settings that other views changed in between are kept for the fields this form does not
 * touch.
 */
package cma.gestionpos.controller;

import cma.gestionpos.model.Gestion;
import cma.gestionpos.service.GestionService;

import com.github.anastaciocintra.output.PrinterOutputStream;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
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
 * Spring-managed FXML controller for the station settings kept on the Gestion record named
 * "GPosSystem": the branch and station codes the e-invoices carry, the receipt printer and its
 * flags, and the company data the documents print as issuer.
 */
@Component
public class ConfigEstacionController extends BaseController implements Initializable {

    @Autowired
    private GestionService gs;
    @FXML
    private JFXTextField tfSucursal;
    @FXML
    private JFXTextField tfEstacion;
    @FXML
    private JFXComboBox<String> cbxPrinter;
    @FXML
    private JFXCheckBox chkUsePrinter;
    @FXML
    private JFXCheckBox chkPrintAutomatic;
    @FXML
    private JFXTextField tfCompany;
    @FXML
    private JFXTextField tfRuc;
    @FXML
    private JFXTextField tfDv;
    @FXML
    private JFXTextField tfAddress;
    @FXML
    private JFXTextField tfPhone;
    @FXML
    private JFXComboBox<String> cbxContri;

    /**
     * The issuer's taxpayer type: 1 natural person, 2 legal entity.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // This runs once per FXML load, not on every visualize, so the two entries are added only
        // once; they are stored as the strings "1" and "2".
        cbxContri.getItems().addAll("1", "2");
    }

    @FXML
    private void saveParameters(ActionEvent event) {
        // Reloaded instead of reusing the copy read in visualize, so values saved meanwhile by
        // other forms, such as the fiscal folders, are not overwritten with stale ones.
        Gestion gestion = gs.findByName("GPosSystem");
        gestion.setSucursal_pac(tfSucursal.getText());
        gestion.setEstacion(tfEstacion.getText());
        // cbxPrinter.getValue() is null when nothing is selected.
        gestion.setPrinter(cbxPrinter.getValue());
        gestion.setUse_printer(chkUsePrinter.isSelected());
        gestion.setPrint_automatic(chkPrintAutomatic.isSelected());
        gestion.setCompany_name(tfCompany.getText());
        gestion.setRuc(tfRuc.getText());
        gestion.setDv(tfDv.getText());
        gestion.setAddress(tfAddress.getText());
        gestion.setPhone(tfPhone.getText());
        gestion.setContri(cbxContri.getValue());
        gs.update(gestion);

        showInfo("Guardar Parámetros", "Cambios guardados correctamente.");
    }

    /**
     * Lists the printers the system offers and loads the saved settings.
     */
    @Override
    public void visualize(Parent parent) {
        super.visualize(parent);
        Gestion gestion = gs.findByName("GPosSystem");
        // setAll replaces the list each time the view opens, so printers added or removed since
        // the last visit show up.
        cbxPrinter.getItems().setAll(PrinterOutputStream.getListPrintServicesNames());
        tfSucursal.setText(gestion.getSucursal_pac());
        tfEstacion.setText(gestion.getEstacion());
        cbxPrinter.setValue(gestion.getPrinter());
        chkUsePrinter.setSelected(gestion.isUse_printer());
        chkPrintAutomatic.setSelected(gestion.isPrint_automatic());
        tfCompany.setText(gestion.getCompany_name());
        tfRuc.setText(gestion.getRuc());
        tfDv.setText(gestion.getDv());
        tfAddress.setText(gestion.getAddress());
        tfPhone.setText(gestion.getPhone());
        cbxContri.setValue(gestion.getContri());
    }
}
