package cma.gestionpos.controller;

import cma.gestionpos.GestionPos;
import cma.gestionpos.model.Familia;
import cma.gestionpos.model.ProductoFactura;
import cma.gestionpos.model.Segmento;
import cma.gestionpos.service.FamiliaService;
import cma.gestionpos.service.SegmentoService;
import com.jfoenix.controls.JFXComboBox;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIcon;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.StringConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This is a Spring bean, so the two services are injected only into instances that Spring creates.
 */
@Component
public class ArchivoFacturaFEController extends BaseController implements Initializable {

    @Autowired
    private SegmentoService sservice;
    @Autowired
    private FamiliaService fservice;

    /**
     * This flag is read each time a dialog is built, so it must be set before opening the dialog.
     * Changing it later does not alter a dialog that is already shown.
     */
    public boolean isZonaLibre;

    /**
     * These hold the text that the totals dialog shows when it opens. A null value leaves the
     * matching field empty.
     */
    String totalexcol;
    String dochadling;
    String fobcolon;
    String ground;
    String insura;
    String totalcif;

    /**
     * Parses the editor's current text with the factory's own converter and sets the result as the
     * value, so text typed into the editor counts even if the user never confirmed it. It does
     * nothing for a non-editable spinner or when no factory or converter is set. Whatever the
     * converter returns for unparsable text becomes the value.
     */
    private <T> void commitEditorText(Spinner<T> spinner) {
        if (!spinner.isEditable()) {
            return;
        }
        String text = spinner.getEditor().getText();
        SpinnerValueFactory<T> valueFactory = spinner.getValueFactory();
        if (valueFactory != null) {
            StringConverter<T> converter = valueFactory.getConverter();
            if (converter != null) {
                T value = converter.fromString(text);
                valueFactory.setValue(value);
            }
        }
    }

    private void updateItemsxx(ProductoFactura item) {

        Label lblDetalles = new Label("Descripción del producto:");
        Label lblComentario = new Label("Comentario del producto:");
        Label lblSegmento = new Label("Seleccione Segmento:");
        Label lblFamilia = new Label("Seleccione Familia:");
        Label lblDescuento = new Label("Descuento: (Ingrese el monto de descuento a aplicar en el producto)");
        Label lblLote = new Label("Lote:");
        Label lblFormula = new Label("Formulación:");
        Label lblVence = new Label("Vencimiento:");
        Label lblCajas = new Label("Cajas:");

        lblLote.setStyle("-fx-font-weight: bold");
        lblFormula.setStyle("-fx-font-weight: bold");
        lblVence.setStyle("-fx-font-weight: bold");
        lblCajas.setStyle("-fx-font-weight: bold");

        TextField lote = new TextField();
        lote.setText(item.getLote());

        TextField formula = new TextField();
        formula.setText(item.getFormulacion());

        TextField vence = new TextField();
        vence.setText(item.getVence());

        TextField cajas = new TextField();
        cajas.setText(item.getCajas());

        lblFamilia.setStyle("-fx-font-weight: bold");
        lblSegmento.setStyle("-fx-font-weight: bold");
        lblDescuento.setStyle("-fx-font-weight: bold");
        lblComentario.setStyle("-fx-font-weight: bold");

        double initValue = 0.0;

        System.out.println("VALOR REGISTRADO");
        System.out.println(item.getPor_descuento());

        if (item.getDescuento() == null) {
            initValue = 0.0;
        } else {
            initValue = item.getDescuento();
        }
        TextField descuento = new TextField();
        descuento.setText(String.valueOf(initValue));
        descuento.setEditable(true);

        TextField message = new TextField();
        message.setText(item.getProducto().getDescripcion());

        JFXComboBox<Segmento> segmentobox = new JFXComboBox();
        JFXComboBox<Familia> familia = new JFXComboBox();

        ObservableList<Segmento> segmentos
                = FXCollections.observableArrayList(sservice.findAll());
        for (Segmento s : segmentos) {
            segmentobox.getItems().add(new Segmento(s.getId(), s.getName().toUpperCase(), s.getCode()));
        }

        segmentobox.getSelectionModel().selectFirst();
        segmentobox.valueProperty().addListener(new ChangeListener<Segmento>() {
            @Override
            public void changed(ObservableValue<? extends Segmento> observable, Segmento oldValue, Segmento newValue) {
                Segmento s_seleted = (Segmento) segmentobox.getSelectionModel().getSelectedItem();

                ObservableList<Familia> familias
                        = FXCollections.observableArrayList(fservice.findBySegmento(s_seleted.getId()));

                familia.getItems().clear();

                for (Familia s : familias) {
                    familia.getItems().add(new Familia(s.getId(), s.getName().toUpperCase(), s.getCode()));
                }
                
            }
        });

        TextArea commentProducto = new TextArea();

        // Crear un TextFormatter para limitar la longitud del mensaje
        int MAX_CHARS = 100;
        commentProducto.setTextFormatter(new TextFormatter<String>(change
                -> change.getControlNewText().length() <= MAX_CHARS ? change : null));
        commentProducto.setText(item.getComentario());

        descuento.focusedProperty().addListener((observable, oldValue, newValue)
                -> _lambda$updateItemsxx$83(observable, oldValue, newValue));

        Button btnAceptar = new Button("Guardar");
        Button btnCancelar = new Button("Cerrar");

        MaterialDesignIconView icon2 = new MaterialDesignIconView(MaterialDesignIcon.CHECKBOX_MULTIPLE_MARKED_OUTLINE);
        btnAceptar.setGraphic(icon2);

        MaterialDesignIconView icon3 = new MaterialDesignIconView(MaterialDesignIcon.CLOSE);
        btnCancelar.setGraphic(icon3);

        Label lblInfo = new Label("");
        lblInfo.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(lblInfo, Priority.ALWAYS);

        btnAceptar.setOnAction((event) -> _lambda$updateItemsxx$84(item, message, commentProducto, descuento, lote,
                formula, vence, cajas, familia, segmentobox, btnCancelar, event));
        btnCancelar.setOnAction((event) -> _lambda$updateItemsxx$85(event));

        HBox bar = new HBox(lblInfo, btnCancelar, btnAceptar);
        bar.setAlignment(Pos.CENTER_RIGHT);
        bar.setSpacing(10);

        VBox root = null;
        Scene escene = null;

        if (isZonaLibre) {
            escene = new Scene(root, 600, 700);
        } else {
            escene = new Scene(root, 450, 400);
        }
        Stage stage = new Stage();
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(true);
        stage.setScene(escene);
        stage.setTitle("Editar Producto");
        stage.getIcons().addAll(GestionPos.icons());
        stage.show();

    }

    /**
     * Builds and opens the modal editor for a single invoice line. Its fields are prefilled from
     * the item, and the item's product must be non-null because its description fills the first
     * field.
     */
    private void updateItems(ProductoFactura item) {

        Label lblDetalles = new Label("Descripción del producto:");
        Label lblComentario = new Label("Comentario del producto:");
        Label lblSegmento = new Label("Seleccione Segmento:");
        Label lblFamilia = new Label("Seleccione Familia:");
        Label lblDescuento = new Label("Descuento: (Ingrese el monto de descuento a aplicar en el producto)");
        Label lblLote = new Label("Lote:");
        Label lblFormula = new Label("Formulación:");
        Label lblVence = new Label("Vencimiento:");
        Label lblCajas = new Label("Cajas:");

        lblLote.setStyle("-fx-font-weight: bold");
        lblFormula.setStyle("-fx-font-weight: bold");
        lblVence.setStyle("-fx-font-weight: bold");
        lblCajas.setStyle("-fx-font-weight: bold");

        TextField lote = new TextField();
        lote.setText(item.getLote());

        TextField formula = new TextField();
        formula.setText(item.getFormulacion());

        TextField vence = new TextField();
        vence.setText(item.getVence());

        TextField cajas = new TextField();
        cajas.setText(item.getCajas());

        lblFamilia.setStyle("-fx-font-weight: bold");
        lblSegmento.setStyle("-fx-font-weight: bold");
        lblDescuento.setStyle("-fx-font-weight: bold");
        lblComentario.setStyle("-fx-font-weight: bold");

        double initValue = 0.0;

        if (item.getPor_descuento() == null) {
            initValue = 0.0;
        } else {
            initValue = item.getDescuento();
        }
        TextField descuento = new TextField();
        // The field holds the double as text, for example 12.5 shows as "12.5" and no discount
        // shows as "0.0".
        descuento.setText(String.valueOf(initValue));
        descuento.setEditable(true);

        TextField message = new TextField();
        message.setText(item.getProducto().getDescripcion());

        TextArea commentProducto = new TextArea();

        // Crear un TextFormatter para limitar la longitud del mensaje
        int MAX_CHARS = 100;
        // The filter sees the whole resulting text of every edit, so typing and pasting are both
        // covered. Returning null drops the edit entirely rather than truncating it: with 95
        // characters present, pasting 10 more is rejected and the text stays at 95.
        commentProducto.setTextFormatter(new TextFormatter<String>(change
                -> change.getControlNewText().length() <= MAX_CHARS ? change : null));
        commentProducto.setText(item.getComentario());

        descuento.focusedProperty().addListener((observable, oldValue, newValue)
                -> _lambda$updateItems$87(observable, oldValue, newValue));

        JFXComboBox<Segmento> segmentobox = new JFXComboBox();
        JFXComboBox<Familia> familia = new JFXComboBox();

        ObservableList<Segmento> segmentos
                = FXCollections.observableArrayList(sservice.findAll());
        for (Segmento s : segmentos) {
            // Adds copies with the name uppercased, so the combo shows uppercase names while the
            // objects returned by the service keep their own names.
            segmentobox.getItems().add(new Segmento(s.getId(), s.getName().toUpperCase(), s.getCode()));
        }

        segmentobox.getSelectionModel().selectFirst();
        // Rebuilds the Familia list for the newly selected segment. The items are cleared first so
        // that only the current segment's families are offered. The listener is registered after
        // selectFirst, so the initial selection does not fire it, and the Familia box stays empty
        // until the segment changes.
        segmentobox.valueProperty().addListener(new ChangeListener<Segmento>() {
            @Override
            public void changed(ObservableValue<? extends Segmento> observable, Segmento oldValue, Segmento newValue) {
                Segmento s_seleted = (Segmento) segmentobox.getSelectionModel().getSelectedItem();

                ObservableList<Familia> familias
                        = FXCollections.observableArrayList(fservice.findBySegmento(s_seleted.getId()));

                familia.getItems().clear();

                for (Familia s : familias) {
                    familia.getItems().add(new Familia(s.getId(), s.getName().toUpperCase(), s.getCode()));
                }
            }
        });

        // This runs before any family has been loaded, since the list is filled only by the
        // segment listener.
        familia.getSelectionModel().selectFirst();

        TextField email = new TextField("correo");
        email.setPromptText("cuenta de correo");

        Button btnAceptar = new Button("Guardar");
        Button btnCancelar = new Button("Cerrar");

        MaterialDesignIconView icon2 = new MaterialDesignIconView(MaterialDesignIcon.CHECKBOX_MULTIPLE_MARKED_OUTLINE);
        btnAceptar.setGraphic(icon2);

        MaterialDesignIconView icon3 = new MaterialDesignIconView(MaterialDesignIcon.CLOSE);
        btnCancelar.setGraphic(icon3);

        Label lblInfo = new Label("");
        lblInfo.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(lblInfo, Priority.ALWAYS);

        // The handler gets the controls themselves rather than their values, so it reads whatever
        // they hold when Guardar is clicked.
        btnAceptar.setOnAction((event) -> _lambda$updateItems$88(item, message, commentProducto, descuento, lote,
                formula, vence, cajas, familia, segmentobox, btnCancelar, event));
        btnCancelar.setOnAction((event) -> _lambda$updateItems$89(event));

        // The label comes first and grows horizontally, which pushes both buttons to the right
        // edge.
        HBox bar = new HBox(lblInfo, btnCancelar, btnAceptar);
        bar.setAlignment(Pos.CENTER_RIGHT);
        bar.setSpacing(10);

        VBox root = null;

        // The free-zone layout adds lote, formulación, vencimiento and cajas. Both branches reuse
        // the same controls, and the save handler receives all of them whichever layout is shown.
        if (isZonaLibre) {
            root = new VBox(lblDetalles, message, lblComentario, commentProducto, lblDescuento, descuento, lblLote, lote, lblFormula, formula, lblVence,
                    vence, lblCajas, cajas, lblSegmento, segmentobox, lblFamilia, familia, bar);
        } else {
            root = new VBox(lblDetalles, message, lblComentario, commentProducto, lblDescuento, descuento, lblSegmento, segmentobox, lblFamilia, familia, bar);
        }
        root.setSpacing(10);
        root.setPadding(new Insets(10));
        // Any extra vertical space goes to the description field.
        VBox.setVgrow(message, Priority.ALWAYS);

        Scene escene = null;

        // The larger free-zone window fits the four extra fields. Keep these sizes in step with
        // the layout chosen above.
        if (isZonaLibre) {
            escene = new Scene(root, 600, 700);
        } else {
            escene = new Scene(root, 450, 400);
        }

        Stage stage = new Stage();
        // APPLICATION_MODAL blocks input to every other window of the application. show() returns
        // at once, so this method ends while the dialog is still open, and any result comes only
        // through the button handlers.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(true);
        stage.setScene(escene);
        stage.setTitle("Editar Producto");
        stage.getIcons().addAll(GestionPos.icons());
        stage.show();

    }

    /**
     * Opens a modal dialog with six editable totals, each prefilled from the matching string
     * field. The buttons receive the text fields, which are read when clicked.
     */
    private void addInfoTotal() {

        Label lbltventa = new Label("Total EX Colon:");
        Label lbladdress = new Label("Documentation & Handling:");
        Label lblpedido = new Label("Total FOB Colon:");
        Label lblcajas = new Label("Ground Transportation:");
        Label lblpeso = new Label("Insurance:");
        Label lblcif = new Label("TOTAL CIF:");
        
        lblpeso.setStyle("-fx-font-weight: bold");
        lblcajas.setStyle("-fx-font-weight: bold");
        lblpedido.setStyle("-fx-font-weight: bold");
        lbltventa.setStyle("-fx-font-weight: bold");
        lblcif.setStyle("-fx-font-weight: bold");
        
        TextField totalexcolon = new TextField();
        totalexcolon.setText(totalexcol);

        TextField dochandling = new TextField();
        dochandling.setText(dochadling);

        TextField fodcolon = new TextField();
        fodcolon.setText(fobcolon);

        TextField groundtrans = new TextField();
        groundtrans.setText(ground);

        TextField insurance = new TextField();
        insurance.setText(insura);

        TextField cif = new TextField();
        cif.setText(totalcif);

        Button btnAceptar = new Button("Guardar");
        Button btnCancelar = new Button("Cerrar");

        MaterialDesignIconView icon2 = new MaterialDesignIconView(MaterialDesignIcon.CHECKBOX_MULTIPLE_MARKED_OUTLINE);
        btnAceptar.setGraphic(icon2);

        MaterialDesignIconView icon3 = new MaterialDesignIconView(MaterialDesignIcon.CLOSE);
        btnCancelar.setGraphic(icon3);

        Label lblInfo = new Label("");
        lblInfo.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(lblInfo, Priority.ALWAYS);

        btnAceptar.setOnAction((event) -> _lambda$addInfoTotal$90(totalexcolon, dochandling, fodcolon, groundtrans,
                insurance, cif, btnCancelar, event));
        btnCancelar.setOnAction((event) -> _lambda$addInfoTotal$91(event));

        HBox bar = new HBox(lblInfo, btnCancelar, btnAceptar);
        bar.setAlignment(Pos.CENTER_RIGHT);
        bar.setSpacing(10);

        VBox root = new VBox(lbltventa, totalexcolon, lbladdress, dochandling, lblpedido, fodcolon
         , lblcajas, groundtrans, lblpeso, insurance, lblcif, cif,  bar);
        root.setSpacing(10);
        root.setPadding(new Insets(10));
        // Only the first field takes extra height, and the window cannot be resized, so this
        // applies only within the fixed 400x500 scene.
        VBox.setVgrow(totalexcolon, Priority.ALWAYS);

        Scene escene = new Scene(root, 400, 500);

        Stage stage = new Stage();
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.setScene(escene);
        stage.setTitle("Información Adicional de Totales");
        stage.getIcons().addAll(GestionPos.icons());
        stage.show();

    }

}
