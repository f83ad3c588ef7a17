/*
 * Registers a new product from a form. A listener keeps the SKU free of whitespace and at most 12
 * characters, and Enter moves focus from SKU to description, price, tax and stock. onGuardar
 * builds a Producto, rejects a non-numeric price or an empty code, then saves only if ps.exist
 * finds no product with that code. It clears the form on success. Choosing "Servicio" hides the
 * stock field.
 */
package cma.gestionpos.controller;

import cma.gestionpos.gui.Dialogs;
import cma.gestionpos.model.Producto;
import cma.gestionpos.service.ProductoService;

import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.StackPane;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InventarioRegistrarController extends BaseController implements Initializable {

    @Autowired
    private ProductoService ps;

    @FXML
    private JFXTextField tfSku;

    @FXML
    private JFXTextField tfDescripcion;

    @FXML
    private JFXTextField tfCosto;

    @FXML
    private JFXTextField tfPrecio;

    @FXML
    private JFXComboBox<String> cbxImpuesto;

    @FXML
    private JFXComboBox<String> cbxTipo;

    @FXML
    private Label lblExist;

    @FXML
    private JFXTextField tfExistencia;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Quitar espacios del código y limitarlo a 12 caracteres
        tfSku.textProperty().addListener((observable, oldValue, newValue) -> {
            // Calling setText inside the listener fires it again with the new value, and that pass
            // finds nothing left to change. For example "AB C" becomes "ABC", and a 14-character
            // code is cut to its first 12.
            String textoSinEspacios = newValue.replaceAll("\\s", "");
            tfSku.setText(textoSinEspacios);
            if (textoSinEspacios.length() > 12) {
                tfSku.setText(textoSinEspacios.substring(0, 12));
            }
        });

        tfSku.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                tfDescripcion.requestFocus();
            }
        });

        tfDescripcion.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                tfPrecio.requestFocus();
            }
        });

        tfPrecio.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                cbxImpuesto.requestFocus();
            }
        });

        cbxImpuesto.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                tfExistencia.requestFocus();
            }
        });

        // The labels are mapped to numeric rates in onGuardar by substring match, so changing them
        // requires changing that mapping too.
        cbxImpuesto.getItems().addAll("Sin impuesto", "7 %", "10 %", "15 %");
        cbxImpuesto.getSelectionModel().selectFirst();

        cbxTipo.getItems().addAll("Producto", "Servicio");
        cbxTipo.getSelectionModel().selectFirst();
    }

    @FXML
    private void onGuardar(ActionEvent event) {
        try {
            String impuesto = cbxImpuesto.getSelectionModel().getSelectedItem();
            Producto p = new Producto();
            p.setCodigo(tfSku.getText().trim());
            p.setDescripcion(tfDescripcion.getText().trim());
            // Empty text becomes 0; non-numeric text such as "abc" or "1,5" is rejected.
            String precio = tfPrecio.getText().trim();
            // A price that is not parsable stops the save before any other check, so it is
            // reported even if the code is also empty.
            if (!precio.isEmpty() && !NumberUtils.isParsable(precio)) {
                showError("Nuevo producto", "Ingrese un precio válido");
                return;
            }
            p.setPrecio(NumberUtils.toDouble(precio, 0));
            // Unlike price, stock is not validated: text that cannot be parsed silently becomes 0.
            // A hidden stock field keeps its text and is still read here.
            p.setExistencia(NumberUtils.toDouble(tfExistencia.getText(), 0));
            // New products are always created as active and not as references, which matches the
            // table view loading products through findAllNotRef.
            p.setReference(Boolean.FALSE);
            p.setStatus(Boolean.TRUE);
            p.setTipo(cbxTipo.getSelectionModel().getSelectedItem());
            // For example "10 %" contains neither "7" nor "15" but contains "10", so it maps to
            // 10.0; "Sin impuesto" matches none and maps to 0.0.
            if (impuesto.contains("7")) {
                p.setImpuesto(7.0);
            } else if (impuesto.contains("10")) {
                p.setImpuesto(10.0);
            } else if (impuesto.contains("15")) {
                p.setImpuesto(15.0);
            } else {
                p.setImpuesto(0.0);
            }

            // The code is checked after trimming, so a code of only spaces counts as empty.
            if (p.getCodigo().equals("")) {
                showError("Nuevo producto", "Ingrese código del producto");
                return;
            }

            if (!ps.exist(p.getCodigo())) {
                ps.save(p);
                showInfo("Nuevo producto", "Nuevo producto guardado correctamente.");
                clear();
            } else {
                showError("Nuevo producto", "Ya existe un producto con código: " + p.getCodigo());
            }
        } catch (Exception e) {
            System.out.println(e);
            // The error dialog is attached to parent as a StackPane, so the view's root must be
            // one.
            Dialogs.error((StackPane) parent, "Error al crear producto", "No se ha podido guardar el producto");
        }

    }

    @FXML
    private void onCancelar(ActionEvent event) {
        clear();
    }

    /**
     * cbxTipo is not reset here, so the chosen type carries over to the next product.
     */
    private void clear() {
        tfDescripcion.clear();
        tfPrecio.clear();
        tfSku.clear();
        tfExistencia.clear();
        cbxImpuesto.getSelectionModel().selectFirst();
    }

    @FXML
    private void onChangeImpuesto(ActionEvent event) {
        String impuesto = cbxImpuesto.getSelectionModel().getSelectedItem();

    }

    @FXML
    private void onChangeTipo(ActionEvent event) {
        // Hiding the stock field does not clear its text.
        if (cbxTipo.getSelectionModel().getSelectedItem().equals("Servicio")) {
            tfExistencia.setVisible(false);
            lblExist.setVisible(false);
        } else {
            tfExistencia.setVisible(true);
            lblExist.setVisible(true);
        }
    }

}
