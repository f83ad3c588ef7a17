/*
 * Edits an existing client in a JavaFX form managed by Spring. showClient fills the controls from
 * a Cliente and the province list, the province, district and corregimiento combo boxes load each
 * other through the services, and onGuardarCliente reloads the client by its RUC, copies the
 * edited values in, validates them and calls update. The chosen client type decides which controls
 * are visible, and foreign clients get a country list instead of the address cascade. The fields
 * dis and corr hold the district and corregimiento picked so far and feed the address code built
 * on save. typeCall switches every message between the base controller's helpers and plain Alerts,
 * and in "dialog" mode a successful save hides the window.
 */
package cma.gestionpos.controller;

import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Correguimiento;
import cma.gestionpos.model.Country;
import cma.gestionpos.model.Distrito;
import cma.gestionpos.model.Provincia;
import cma.gestionpos.service.ClienteService;
import cma.gestionpos.service.CorreguimientoService;
import cma.gestionpos.service.DistritoService;
import cma.gestionpos.service.ProvinciaService;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.stage.Stage;

import org.apache.commons.validator.EmailValidator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClienteFEEditarController extends BaseController implements Initializable {

    /**
     * The four services are overwritten by the arguments of showClient or showScreen, so after
     * either call the controller uses the caller's instances, not the injected ones.
     */
    @Autowired
    private ClienteService cs;
    @Autowired
    private ProvinciaService pservice;
    @Autowired
    private DistritoService dservice;
    @Autowired
    private CorreguimientoService cservice;

    @FXML
    private VBox typeNormal;
    @FXML
    private JFXComboBox<String> tClient;
    @FXML
    private JFXComboBox<String> tContri;
    @FXML
    private JFXTextField tfRuc;
    @FXML
    private JFXTextField tfDV;
    @FXML
    private JFXTextField tfCliente;
    @FXML
    private JFXTextField tfEmail;
    @FXML
    private JFXTextField tfTelefono;
    @FXML
    private JFXTextField tfTelefono1;
    @FXML
    private JFXComboBox<String> listProvincia;
    @FXML
    private JFXComboBox<String> listDistri;
    @FXML
    private JFXComboBox<String> listCorre;
    @FXML
    private JFXTextField tfDireccion;
    @FXML
    private JFXButton saveClient;

    @FXML
    private Label lblTypeContr;
    @FXML
    private Label lblRUC;
    @FXML
    private Label lblName;
    @FXML
    private Label lblDV;
    @FXML
    private Label lblProv;
    @FXML
    private Label lblDist;
    @FXML
    private Label lblCorr;
    @FXML
    private Label lblAddress;
    @FXML
    private JFXComboBox<Country> tCountry;
    @FXML
    private Label lblCountry;

    /**
     * District resolved from the district combo. Its id finds the corregimientos, and its code
     * forms the middle part of the address code on save.
     */
    Distrito dis = new Distrito();
    /**
     * Corregimiento whose code forms the last part of the address code. changeDistrito(String)
     * only writes a code into this object, while changeCorre replaces the object with a service
     * lookup.
     */
    Correguimiento corr = new Correguimiento();
    /**
     * Set by showClient or showScreen. The value "dialog" makes messages use Alerts and makes a
     * successful save hide the window; any other value uses showError and showInfo.
     */
    String typeCall = "";
    Cliente newClient;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Enter moves focus along the form: RUC, DV, name, email, both phones, province, district,
        // corregimiento, address and finally the save button. The two type combos lead into the
        // RUC field.
        tfRuc.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                tfDV.requestFocus();
            }
        });
        tfDV.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                tfCliente.requestFocus();
            }
        });
        tfCliente.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                tfEmail.requestFocus();
            }
        });
        tfEmail.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                tfTelefono.requestFocus();
            }
        });

        tfTelefono.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                tfTelefono1.requestFocus();

            }
        });
        tfTelefono1.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                listProvincia.requestFocus();

            }
        });
        listProvincia.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                listDistri.requestFocus();

            }
        });
        listDistri.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                listCorre.requestFocus();

            }
        });
        listCorre.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                tfDireccion.requestFocus();

            }
        });
        tClient.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                tContri.requestFocus();

            }
        });
        tContri.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                tfRuc.requestFocus();

            }
        });
        tfDireccion.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                saveClient.requestFocus();
            }
        });

        //Carga de tipo de Cliente
        tClient.getItems().clear();
        // The order matters: showClient selects by index, so codes "01" to "04" map to these four
        // entries in this order, and onGuardarCliente maps the names back to the same codes.
        tClient.getItems().addAll("Contribuyente", "Consumidor Final", "Gobierno", "Extranjero");
        // The taxpayer-type combo stays hidden until Consumidor Final is chosen.
        lblTypeContr.setVisible(false);
        tContri.setVisible(false);

        //FORMATEAR TELEFONO
        tfTelefono.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                tfTelefono.setText(formatNumber(newValue));
            }
        });

        tfTelefono1.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                tfTelefono1.setText(formatNumber(newValue));
            }
        });
        // Only the focus colour reflects validity: the accent colour when validEmail passes and
        // red otherwise. Saving does not check the format.
        tfEmail.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (validEmail(newValue)) {
                    tfEmail.setFocusColor(Paint.valueOf("#4059a9"));
                } else {
                    tfEmail.setFocusColor(Paint.valueOf("#eb3a3a"));
                }
            }
        });
        // The country combo is filled once here and becomes visible only for the Extranjero type.
        Country[] listCountry = createCountryList();
        tCountry.getItems().addAll(listCountry);
    }

    /**
     * Fills the form from an existing client and puts the screen in edit mode. The services passed
     * in override the injected ones.
     */
    void showClient(Cliente client, String type, ProvinciaService p, DistritoService d, CorreguimientoService c, ClienteService cs) {
        typeCall = type;
        pservice = p;
        dservice = d;
        cservice = c;
        this.cs = cs;

        if (client.getType_client() != null) {
            // Stored codes map to combo indexes: "01" Contribuyente, "02" Consumidor Final, "03"
            // Gobierno, "04" Extranjero. Any other code falls back to Contribuyente, and a null
            // type also picks the first entry.
            switch (client.getType_client()) {
                case "01":
                    tClient.getSelectionModel().select(0);
                    break;
                case "02":
                    tClient.getSelectionModel().select(1);
                    break;
                case "03":
                    tClient.getSelectionModel().select(2);
                    break;
                case "04":
                    tClient.getSelectionModel().select(3);
                    break;
                default:
                    tClient.getSelectionModel().select(0);
                    break;
            }
        } else {
            tClient.getSelectionModel().selectFirst();
            lblTypeContr.setVisible(false);
            tContri.setVisible(false);
        }

        // These layout branches mirror onTypeClient for the same four types, but here Consumidor
        // Final also hides the DV label and field.
        if (tClient.getSelectionModel().getSelectedItem().equals("Consumidor Final")) {
            tContri.setVisible(true);
            lblTypeContr.setVisible(true);
            lblDV.setVisible(false);
            tfDV.setVisible(false);
            tContri.getItems().clear();
            tContri.getItems().addAll("Persona Natural");
            normalShow();
            // Persona Natural is the only offered entry. Selecting it makes the save map the
            // taxpayer type to "1".
            tContri.getSelectionModel().selectFirst();
        } else if (tClient.getSelectionModel().getSelectedItem().equals("Gobierno")) {
            lblRUC.setText("RUC:");
            lblName.setText("Razón Social:");
            lblTypeContr.setVisible(false);
            tContri.setVisible(false);
            normalShow();
        } else if (tClient.getSelectionModel().getSelectedItem().equals("Extranjero")) {
            // Foreign clients get a passport number and a country instead of the address cascade
            // and the DV.
            lblRUC.setText("Nº Pasaporte:");
            lblName.setText("Nombre y Apellido:");
            this.tfDireccion.setVisible(false);
            this.listDistri.setVisible(false);
            this.listCorre.setVisible(false);
            this.lblAddress.setVisible(false);
            this.lblCorr.setVisible(false);
            this.lblDist.setVisible(false);
            lblDV.setVisible(false);
            tfDV.setVisible(false);
            this.listProvincia.setVisible(false);
            this.lblProv.setVisible(false);
            this.tCountry.setVisible(true);
            this.lblCountry.setVisible(true);
            lblTypeContr.setVisible(false);
            tContri.setVisible(false);
        } else {
            normalShow();
            lblTypeContr.setVisible(false);
            tContri.setVisible(false);
            lblRUC.setText("RUC / Cédula:");
            lblName.setText("Razón Social:");
            lblDV.setVisible(true);
            tfDV.setVisible(true);
            tfRuc.requestFocus();
        }
        // The RUC is the lookup key in onGuardarCliente, so it cannot be edited here.
        tfRuc.setDisable(true);
        tfRuc.setText(client.getCliente());
        tfCliente.setText(client.getRazonSocial());
        tfEmail.setText(client.getEmail());
        tfTelefono.setText(client.getTelefono());
        tfTelefono1.setText(client.getTel2());
        tfDV.setText(client.getDv());
        tfDV.setText(client.getDv());
        tfDireccion.setText(client.getDireccion());

        //Carga de Provincias
        ObservableList<Provincia> items = FXCollections.observableArrayList(p.findAll());
        // A placeholder goes at index 0, then each province is inserted at the index equal to its
        // id. The ids must therefore start at 1 and arrive so that each insert stays within the
        // list size, or add throws. With ids 1, 2 and 3 the list is placeholder, 1, 2, 3, so the
        // selected index equals the province id used by the district lookups.
        listProvincia.getItems().add(0, "SELECCIONE PROVINCIA");
        for (Provincia s : items) {
            listProvincia.getItems().add(s.getId().intValue(), s.getName().toUpperCase());
        }
        // A stored province is selected by its uppercase name. The String overloads then fill the
        // district and corregimiento lists and select the stored names.
        if (client.getProv() == null) {
            listProvincia.getSelectionModel().selectFirst();
        } else {
            listProvincia.getSelectionModel().select(client.getProv());
            changeProvincia(client.getDis());
            changeDistrito(client.getCorr());
        }
    }

    /**
     * Prepares the form for a fresh entry. It stores the services and the call type and loads the
     * provinces with the placeholder selected, like showClient, but fills and disables no field.
     */
    void showScreen(String type, ProvinciaService p, DistritoService d, CorreguimientoService c, ClienteService cs) {
        typeCall = type;
        pservice = p;
        dservice = d;
        cservice = c;
        this.cs = cs;

        //Carga de Provincias
        ObservableList<Provincia> items = FXCollections.observableArrayList(p.findAll());
        listProvincia.getItems().add(0, "SELECCIONE PROVINCIA");
        for (Provincia s : items) {
            listProvincia.getItems().add(s.getId().intValue(), s.getName().toUpperCase());
        }
        listProvincia.getSelectionModel().selectFirst();
    }

    /**
     * Wraps the Commons Validator EmailValidator. Only the email focus colour uses the result.
     */
    public boolean validEmail(String emailAddress) {
        EmailValidator validator = EmailValidator.getInstance();

        if (validator.isValid(emailAddress)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds one Country for each ISO 3166 two-letter code, named in the default locale's
     * language. Arrays.sort orders them by Country's natural ordering for the country combo.
     */
    private Country[] createCountryList() {
        String[] countryCodes = Locale.getISOCountries();
        Country[] listCountry = new Country[countryCodes.length];

        for (int i = 0; i < countryCodes.length; i++) {
            Locale locale = new Locale("", countryCodes[i]);
            String code = locale.getCountry();
            String name = locale.getDisplayCountry();

            listCountry[i] = new Country(code, name);
        }
        Arrays.sort(listCountry);
        return listCountry;
    }

    /**
     * Keeps only digits, capped at 8, and inserts a dash. For example, "12" gives "12", "12345"
     * gives "123-45" and "12345678" gives "1234-5678". No digits gives "", and null stays null.
     * Formatting its own output gives the same text, so the setText inside the listeners settles
     * after one extra change.
     */
    private String formatNumber(String numbers) {
        if (numbers != null) {
            numbers = numbers.replaceAll("[^\\d]", "");
            numbers = numbers.substring(0, Math.min(8, numbers.length()));
            if (numbers.length() == 0) {
                return "";
            } else if (numbers.length() < 4) {
                return numbers;
            } else if (numbers.length() < 8) {
                return numbers.replaceFirst("(\\d{3})(\\d+)", "$1-$2");
            } else {
                return numbers.replaceFirst("(\\d{4})(\\d{4})", "$1-$2");
            }
        }
        return null;

    }

    /**
     * Runs the base class's visualize, then loads the provinces with the injected pservice, using
     * the same id-as-index insertion as showClient.
     */
    @Override
    public void visualize(Parent parent) {
        super.visualize(parent);
        //Carga de Provincias
        ObservableList<Provincia> items = FXCollections.observableArrayList(pservice.findAll());
        listProvincia.getItems().add(0, "SELECCIONE PROVINCIA");
        for (Provincia s : items) {
            listProvincia.getItems().add(s.getId().intValue(), s.getName().toUpperCase());
        }
        listProvincia.getSelectionModel().selectFirst();
    }

    @FXML
    private void onTypeContr(ActionEvent event) {
        // A null selection, such as right after the items are cleared, changes nothing. Persona
        // Natural relabels the fields for a personal ID and hides the DV, while any other taxpayer
        // type restores the RUC and business-name labels and the DV.
        if (tContri.getSelectionModel().getSelectedItem() != null) {
            if (tContri.getSelectionModel().getSelectedItem().equals("Persona Natural")) {
                lblRUC.setText("Número de Identificación:");
                lblName.setText("Nombre y Apellido:");
                lblDV.setVisible(false);
                tfDV.setVisible(false);
                tfRuc.requestFocus();
            } else {
                lblRUC.setText("RUC / Cédula:");
                lblName.setText("Razón Social:");
                lblDV.setVisible(true);
                tfDV.setVisible(true);
                tfRuc.requestFocus();
            }
        }

    }

    /**
     * Switches the visible controls when the client type changes. Extranjero hides the whole
     * address cascade and shows the country combo, and the other types restore the cascade through
     * normalShow.
     */
    @FXML
    private void onTypeClient(ActionEvent event) {
        if (tClient.getSelectionModel().getSelectedItem().equals("Consumidor Final")) {
            tContri.setVisible(true);
            lblTypeContr.setVisible(true);
            tContri.getItems().clear();
            tContri.getItems().addAll("Persona Natural");
            normalShow();
            tContri.getSelectionModel().selectFirst();
        } else if (tClient.getSelectionModel().getSelectedItem().equals("Gobierno")) {
            lblRUC.setText("RUC:");
            lblName.setText("Razón Social:");
            lblTypeContr.setVisible(false);
            tContri.setVisible(false);
            normalShow();
        } else if (tClient.getSelectionModel().getSelectedItem().equals("Extranjero")) {
            lblRUC.setText("Nº Pasaporte:");
            lblName.setText("Nombre y Apellido:");
            this.tfDireccion.setVisible(false);
            this.listDistri.setVisible(false);
            this.listCorre.setVisible(false);
            this.lblAddress.setVisible(false);
            this.lblCorr.setVisible(false);
            this.lblDist.setVisible(false);
            lblDV.setVisible(false);
            tfDV.setVisible(false);
            this.listProvincia.setVisible(false);
            this.lblProv.setVisible(false);
            this.tCountry.setVisible(true);
            this.lblCountry.setVisible(true);
            lblTypeContr.setVisible(false);
            tContri.setVisible(false);
        } else {
            normalShow();
            lblTypeContr.setVisible(false);
            tContri.setVisible(false);
            lblRUC.setText("RUC / Cédula:");
            lblName.setText("Razón Social:");
            lblDV.setVisible(true);
            tfDV.setVisible(true);

            tfRuc.requestFocus();
        }
    }

    @FXML
    private void changeProvincia(ActionEvent event) {
        listDistri.getItems().clear();
        listDistri.getItems().add(0, "SELECCIONE DISTRITO");
        for (Distrito s : dservice.findByProvinciaId(listProvincia.getSelectionModel().getSelectedIndex())) {
            listDistri.getItems().add(s.getName().toUpperCase());
        }
        listDistri.getSelectionModel().selectFirst();
        listDistri.requestFocus();

        listCorre.getItems().clear();
    }

    /**
     * Edit-mode loader. It resolves the selected district within the selected province, lists its
     * corregimientos without a placeholder and selects the stored name Corr. The code of the
     * matching entry is copied into corr, so the address code is complete on save even if the user
     * never touches the combo.
     */
    private void changeDistrito(String Corr) {
        dis = dservice.findByNameAndProvincia(listDistri.getSelectionModel().getSelectedItem(), listProvincia.getSelectionModel().getSelectedIndex());

        if (dis != null) {
            for (Correguimiento s : cservice.findByDistritoId(dis.getId())) {
                // Names are compared in upper case, matching how they are listed and stored.
                if (s.getName().toUpperCase().equals(Corr)) {
                    corr.setCode(s.getCode());
                }
                listCorre.getItems().add(s.getName().toUpperCase());
            }

            listCorre.getSelectionModel().select(Corr);

        }
    }

    /**
     * Edit-mode district loader. It appends the districts of the selected province without
     * clearing the list or adding a placeholder, then selects the given name prov.
     */
    private void changeProvincia(String prov) {
        for (Distrito s : dservice.findByProvinciaId(listProvincia.getSelectionModel().getSelectedIndex())) {
            listDistri.getItems().add(s.getName().toUpperCase());
        }
        listDistri.getSelectionModel().select(prov);
    }

    @FXML
    private void onCountry(ActionEvent event) {
    }

    @FXML
    private void changeDistrito(ActionEvent event) {
        // Index 0 is the placeholder row, so picking it does nothing. Otherwise the district is
        // resolved by name and province id, and the corregimiento list is rebuilt with its own
        // placeholder. If no district matches, dis becomes null and the list keeps only the
        // placeholder.
        if (listDistri.getSelectionModel().getSelectedIndex() != 0) {
            dis = dservice.findByNameAndProvincia(listDistri.getSelectionModel().getSelectedItem(), listProvincia.getSelectionModel().getSelectedIndex());
            listCorre.getItems().clear();
            listCorre.getItems().add(0, "SELECCIONE CORREGUIMIENTO");
            if (dis != null) {
                for (Correguimiento s : cservice.findByDistritoId(dis.getId())) {
                    listCorre.getItems().add(s.getName().toUpperCase());
                }
                listCorre.getSelectionModel().selectFirst();
                listCorre.requestFocus();
            }
        }
    }

    @FXML
    private void changeCorre(ActionEvent event) {
        // Replaces corr with the service's match for the chosen name in the current district. The
        // placeholder row or a null dis leaves corr unchanged.
        if (listCorre.getSelectionModel().getSelectedIndex() != 0) {
            if (dis != null) {
                corr = cservice.findByNameAndDistrito(dis.getId(), listCorre.getSelectionModel().getSelectedItem());
                tfDireccion.requestFocus();
            }
        }
    }

    /**
     * Validation runs in a fixed order: RUC, name and email, then province, district,
     * corregimiento and address for non-foreign clients. The first failure shows a message and
     * returns before update is called.
     */
    @FXML
    private void onGuardarCliente(ActionEvent event) {
        // The client is looked up again by the RUC text rather than reusing the object given to
        // showClient.
        Cliente cliente = cs.findRuc(tfRuc.getText());
        cliente.setCliente(tfRuc.getText().trim());
        cliente.setDireccion(tfDireccion.getText().trim());
        cliente.setRazonSocial(tfCliente.getText().trim());
        if (tfTelefono.getText() != null) {
            cliente.setTelefono(tfTelefono.getText().trim());
        }
        String cont = "";
        String typeCont = "";

        // Client type names map back to codes "01" to "04". A name that matches none leaves the
        // code empty.
        if (tClient.getSelectionModel().getSelectedItem().equals("Contribuyente")) {
            cont = "01";
        } else if (tClient.getSelectionModel().getSelectedItem().equals("Consumidor Final")) {
            cont = "02";
        } else if (tClient.getSelectionModel().getSelectedItem().equals("Gobierno")) {
            cont = "03";

        } else if (tClient.getSelectionModel().getSelectedItem().equals("Extranjero")) {
            cont = "04";

        }

        // The taxpayer type is set only for Consumidor Final, where Persona Juridica gives "2" and
        // Persona Natural "1". Every other client type saves an empty value.
        if (tClient.getSelectionModel().getSelectedItem().equals("Consumidor Final")) {
            if (tContri.getSelectionModel().getSelectedItem().equals("Persona Juridica")) {
                typeCont = "2";

            } else if (tContri.getSelectionModel().getSelectedItem().equals("Persona Natural")) {
                typeCont = "1";
            }
        }
        // Foreign clients ("04") keep their stored address fields. Only the country is written for
        // them. Every client keeps its stored balance.
        if (!cont.equals("04")) {
            cliente.setProv(listProvincia.getSelectionModel().getSelectedItem());
            cliente.setDis(listDistri.getSelectionModel().getSelectedItem());
            cliente.setCorr(listCorre.getSelectionModel().getSelectedItem());
            // The address code joins the province index, the district code and the corregimiento
            // code with dashes. For example, province 8 with district code "01" and corregimiento
            // code "05" gives "8-01-05". It reads dis and corr as left by the combo handlers or
            // the edit-mode loaders.
            cliente.setCod_direccion(listProvincia.getSelectionModel().getSelectedIndex() + "-" + dis.getCode() + "-" + corr.getCode());
        }

        if (cont.equals("04")) {
            // A foreign client with no country chosen keeps its stored country.
            Country c = tCountry.getSelectionModel().getSelectedItem();
            if (c != null) {
                cliente.setCountry(c.getCode());
            }
        }
        // Each check has two branches that differ only in how the message appears: showError from
        // the base controller, or an Alert when the screen runs as a dialog.
        if (cliente.getCliente().isEmpty() && !typeCall.equals("dialog")) {
            this.showError("Registrar cliente", "El campo RUC no puede estar vacío. ");
            return;
        } else if (cliente.getCliente().isEmpty() && typeCall.equals("dialog")) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Registrar cliente");
            alert.setContentText("El campo RUC no puede estar vacío.");
            alert.setHeaderText(null);
            alert.showAndWait();
            return;
        }
        if (cliente.getRazonSocial().isEmpty() && !typeCall.equals("dialog")) {
            this.showError("Registrar cliente", "El campo Razón Social no puede estar vacío. ");
            return;
        } else if (cliente.getRazonSocial().isEmpty() && typeCall.equals("dialog")) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Registrar cliente");
            alert.setContentText("El campo Razón Social no puede estar vacío.");
            alert.setHeaderText(null);
            alert.showAndWait();
            return;
        }
        //validar el email
        if (tfEmail.getText() == null) {
            // Only a null text blocks the save, shown as an Alert in both modes. An empty or
            // malformed address is saved as typed.
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Registrar cliente");
            alert.setContentText("Ingrese email del cliente");
            alert.setHeaderText(null);
            alert.showAndWait();
            return;
        }
        cliente.setEmail(tfEmail.getText().trim());
        // The address checks compare against each combo's placeholder text, so the placeholders
        // must keep exactly these strings.
        if (!cont.equals("04")) {
            //Validar la provincia.
            if (cliente.getProv().equals("SELECCIONE PROVINCIA") && !typeCall.equals("dialog")) {
                this.showError("Registrar cliente", "El campo provincia no puede estar vacío.");
                return;
            } else if (cliente.getProv().equals("SELECCIONE PROVINCIA") && typeCall.equals("dialog")) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Registrar cliente");
                alert.setContentText("El campo provincia no puede estar vacío.");
                alert.setHeaderText(null);
                alert.showAndWait();
                return;
            }
            //Validar el distrito.
            if (cliente.getDis().equals("SELECCIONE DISTRITO") && !typeCall.equals("dialog")) {
                this.showError("Registrar cliente", "El campo distrito no puede estar vacío.");
                return;
            } else if (cliente.getDis().equals("SELECCIONE DISTRITO") && typeCall.equals("dialog")) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Registrar cliente");
                alert.setContentText("El campo distrito no puede estar vacío.");
                alert.setHeaderText(null);
                alert.showAndWait();
                return;
            }
            //Validar corrguimiento
            if (cliente.getCorr().equals("SELECCIONE CORREGUIMIENTO") && !typeCall.equals("dialog")) {
                this.showError("Registrar cliente", "El campo correguimiento no puede estar vacío. ");
                return;
            } else if (cliente.getCorr().equals("SELECCIONE CORREGUIMIENTO") && typeCall.equals("dialog")) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Registrar cliente");
                alert.setContentText("El campo correguimiento no puede estar vacío.");
                alert.setHeaderText(null);
                alert.showAndWait();
                return;
            }
            // validad la dirrección
            if (cliente.getDireccion().isEmpty() && !typeCall.equals("dialog")) {
                this.showError("Registrar cliente", "El campo dirección no puede estar vacío. ");
                return;
            } else if (cliente.getDireccion().isEmpty() && typeCall.equals("dialog")) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Registrar cliente");
                alert.setContentText("El campo dirección no puede estar vacío.");
                alert.setHeaderText(null);
                alert.showAndWait();
                return;
            }
        }

        // The types, DV and second phone are written only after every check passes. A null DV or
        // second phone keeps the stored value.
        cliente.setType_client(cont);
        cliente.setType_contr(typeCont);
        if (tfDV.getText() != null) {
            cliente.setDv(tfDV.getText().trim());
        }
        if (tfTelefono1.getText() != null) {
            cliente.setTel2(tfTelefono1.getText().trim());
        }
        // update receives the modified entity. In dialog mode the confirmation Alert blocks, and
        // then the window holding the save button is hidden.
        cs.update(cliente);

        if (!typeCall.equals("dialog")) {
            showInfo("Editar cliente", "El cliente ha sido actualizado correctamente.");
        } else {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Registrar cliente");
            alert.setContentText("El cliente ha sido actualizado correctamente.");
            alert.setHeaderText(null);
            alert.showAndWait();
            ((Node) event.getSource()).getScene().getWindow().hide();
        }
    }

    /**
     * Closes the window holding the clicked control without saving or clearing anything.
     */
    @FXML
    private void onLimpiarCliente(ActionEvent event) {
        Node source = (Node) event.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }

    /**
     * Resets the form to an empty Contribuyente entry with the address cascade visible. Setting
     * dis to null makes changeCorre skip its lookup until a district is chosen again.
     */
    private void clean() {
        tClient.getSelectionModel().selectFirst();
        tfEmail.clear();
        tfTelefono1.clear();
        tfCliente.clear();
        tfDireccion.clear();
        tfRuc.clear();
        tfTelefono.clear();
        tfDV.clear();
        listProvincia.getSelectionModel().selectFirst();
        tCountry.getSelectionModel().selectFirst();
        listDistri.getItems().clear();
        listCorre.getItems().clear();
        tfRuc.requestFocus();
        normalShow();
        dis = null;
    }

    /**
     * Shows the province, district, corregimiento and address controls and hides the country pair.
     * The type branches use it to undo the Extranjero layout.
     */
    private void normalShow() {
        this.tfDireccion.setVisible(true);
        this.listDistri.setVisible(true);
        this.listCorre.setVisible(true);
        this.lblAddress.setVisible(true);
        this.lblCorr.setVisible(true);
        this.lblDist.setVisible(true);
        this.listProvincia.setVisible(true);
        this.lblProv.setVisible(true);
        this.tCountry.setVisible(false);
        this.lblCountry.setVisible(false);
    }

}
