/*
 * Configuration screen that chooses between fiscal-printer and electronic invoicing and stores the
 * choice on the single Gestion record named "GPosSystem". For electronic invoicing it also stores
 * the PAC credentials, endpoint, environment, free-zone flag and a province/district/corregimiento
 * address. visualize loads that record into the controls when a database is set, filling the
 * province list and replaying the district and corregimiento handlers so that dis and corr hold
 * the saved entries. The three location handlers keep dis and corr in step with the lists, and
 * saveParameters reads them to build the address code. pacSelect and envSelect put a preset
 * endpoint in wsdl, and generateKey posts the credentials to it and stores the returned token.
 */
package cma.gestionpos.controller;

import cma.gestionpos.model.Correguimiento;
import cma.gestionpos.model.Distrito;
import cma.gestionpos.model.Gestion;
import cma.gestionpos.model.Provincia;
import cma.gestionpos.service.CorreguimientoService;
import cma.gestionpos.service.DistritoService;
import cma.gestionpos.service.GestionService;
import cma.gestionpos.service.ProvinciaService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigSystemController extends BaseController implements Initializable {

    /**
     * gs loads and updates the record named "GPosSystem"; saveParameters, generateKey and
     * visualize each fetch it anew rather than keeping a copy.
     */
    @Autowired
    private GestionService gs;
    @FXML
    private JFXComboBox<String> cbxType;
    @Autowired
    private ProvinciaService pservice;
    @Autowired
    private DistritoService dservice;
    @Autowired
    private CorreguimientoService cservice;
    @FXML
    private JFXComboBox<String> cbxPAC;

    @FXML
    private JFXComboBox<String> cbxEnv;
    @FXML
    private JFXButton btnSave;
    @FXML
    private JFXButton btnKey;

    @FXML
    private JFXTextField tokenPac;
    @FXML
    private JFXCheckBox zonaLibreCheck;
    @FXML
    private JFXTextField wsdl;
    @FXML
    private JFXTextField keyPAC;

    @FXML
    private HBox box1;
    @FXML
    private HBox box2;
    @FXML
    private HBox box4;
    @FXML
    private HBox box4112;
    @FXML
    private HBox box6;
    @FXML
    private HBox boxpro;
    @FXML
    private HBox boxco;
    @FXML
    private HBox boxdis;
    @FXML
    private JFXTextField tokenPasswordPac;
    @FXML
    private JFXCheckBox prodCkeck;
    private boolean enviroment;
    @FXML
    private JFXComboBox<String> listProvincia;
    @FXML
    private JFXComboBox<String> listDistri;
    @FXML
    private JFXComboBox<String> listCorre;
    /**
     * Hold the district and corregimiento looked up for the current selection. Their codes feed
     * the address code when saving.
     */
    Distrito dis = new Distrito();
    Correguimiento corr = new Correguimiento();
    final Stage stage = new Stage();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // These labels are compared literally by saveParameters, typeFac and visualize, so a
        // change here must be made there too; the chosen label is also stored as type_fac.
        cbxType.getItems().addAll("Impresora Fiscal", "Facturación Electrónica");

        cbxType.getSelectionModel().selectFirst();

        // These labels are stored on the record by saveParameters and compared literally in
        // pacSelect, envSelect and visualize.
        cbxPAC.getItems().addAll("DIGIFACT", "HKA");
        cbxPAC.getSelectionModel().selectFirst();

        // Only the label "Producción" maps to prod = true on save, and visualize maps the flag
        // back to one of these two labels.
        cbxEnv.getItems().addAll("Pruebas", "Producción");
        cbxEnv.getSelectionModel().selectFirst();

    }

    /**
     * Loads the shared record, changes it from the form according to the invoicing type and saves
     * it with gs.update. For the fiscal printer only type_fac is written; the PAC, endpoint and
     * address fields keep whatever was stored before.
     */
    @FXML
    private void saveParameters(ActionEvent event) {
        Gestion gestion = gs.findByName("GPosSystem");

        if ((cbxType.getSelectionModel().getSelectedItem() != null && cbxType.getSelectionModel().getSelectedItem().equals("Impresora Fiscal"))) {

            gestion.setType_fac(cbxType.getSelectionModel().getSelectedItem());
            gs.update(gestion);

            showInfo("Guardar Parámetros", "Cambios guardados correctamente.");

        } else if (cbxType.getSelectionModel().getSelectedItem() != null && cbxType.getSelectionModel().getSelectedItem().equals("Facturación Electrónica")) {

            // The PAC user, password and endpoint must all be non-empty; keyPAC is not read here,
            // because generateKey saves the token itself.
            if (this.tokenPac.getText() == null || this.tokenPac.getText().isEmpty()
                    || this.tokenPasswordPac.getText() == null || this.tokenPasswordPac.getText().isEmpty()
                    || this.wsdl.getText() == null || this.wsdl.getText().isEmpty()) {
                showError("Guardar Parámetros", "Los parámetros no pueden estar vacios.");
                return;
            }
            if (dis == null || corr == null) {
                showError("Guardar Parámetros", "Seleccione distrito y correguimiento.");
                return;
            }
            gestion.setType_fac(cbxType.getSelectionModel().getSelectedItem());

            gestion.setToken_pac(this.tokenPac.getText());
            gestion.setToken_pass_pac(this.tokenPasswordPac.getText());
            gestion.setWsdl(this.wsdl.getText());
            gestion.setPac(this.cbxPAC.getSelectionModel().getSelectedItem());
            // Location names are stored as the lists show them, in upper case, and visualize later
            // selects them by that same text.
            gestion.setProvincia(this.listProvincia.getSelectionModel().getSelectedItem());
            gestion.setDistrito(this.listDistri.getSelectionModel().getSelectedItem());
            gestion.setCorreguimiento(this.listCorre.getSelectionModel().getSelectedItem());
            // Example for the address code built below: province id 8, district code 2 and
            // corregimiento code 5 give "8-2-5".
            gestion.setZonaLibre(zonaLibreCheck.selectedProperty().getValue());

            // Address code: province index, district code and corregimiento code
            gestion.setCode_direccion(listProvincia.getSelectionModel().getSelectedIndex() + "-" + dis.getCode() + "-" + corr.getCode());
            if (cbxEnv.getSelectionModel().getSelectedItem().equals("Producción")) {
                gestion.setProd(true);
            } else {
                gestion.setProd(false);
            }

            gs.update(gestion);

            showInfo("Guardar Parámetros", "Cambios guardados correctamente.");
        } else {
            showError("Guardar Parámetros", "Seleccione el tipo de Facturación");
        }
    }

    /**
     * Shows the eight option rows for electronic invoicing and hides them for the fiscal printer;
     * visualize applies the same choice when the view is loaded.
     */
    @FXML
    private void typeFac(ActionEvent event) {
        if (cbxType.getSelectionModel().getSelectedItem().equals("Impresora Fiscal")) {
            box1.setVisible(false);
            box2.setVisible(false);
            box4.setVisible(false);
            box6.setVisible(false);
            box4112.setVisible(false);
            boxpro.setVisible(false);
            boxco.setVisible(false);
            boxdis.setVisible(false);
        } else {
            boxpro.setVisible(true);
            boxco.setVisible(true);
            boxdis.setVisible(true);
            box1.setVisible(true);
            box2.setVisible(true);
            box4.setVisible(true);
            box6.setVisible(true);
            box4112.setVisible(true);
        }

    }

    /**
     * Used when restoring saved values: fills the districts of the selected province as
     * changeProvincia(ActionEvent) does (a ComboBox not yet shown fires no onAction), then
     * selects the saved district by name.
     */
    private void changeProvincia(String prov) {

        changeProvincia((ActionEvent) null);
        listDistri.getSelectionModel().select(prov);

    }

    /**
     * Rebuilds the district list for the selected province. dis and corr are reset first, so codes
     * from an earlier province cannot reach the address code. The placeholder at index 0 makes
     * real districts start at index 1, which changeDistrito relies on. The corregimiento list is
     * emptied because its entries belonged to the old district.
     */
    @FXML
    private void changeProvincia(ActionEvent event) {

        dis = new Distrito();
        corr = new Correguimiento();
        listDistri.getItems().clear();
        listDistri.getItems().add(0, "SELECCIONE DISTRITO");
        // The selected index is passed as the province id, which holds because visualize places
        // each province at the index equal to its id.
        for (Distrito s : dservice.findByProvinciaId(listProvincia.getSelectionModel().getSelectedIndex())) {

            listDistri.getItems().add(s.getName().toUpperCase());
        }

        listDistri.getSelectionModel().selectFirst();
        listDistri.requestFocus();
        listCorre.getItems().clear();

    }

    /**
     * Index 0 is the placeholder: choosing it leaves dis and corr as fresh empty objects and keeps
     * the old corregimiento entries. Otherwise the district is looked up by its upper-case display
     * name within the province index. When no district matches, dis becomes null and the
     * corregimiento list keeps only its placeholder, unselected.
     */
    @FXML
    private void changeDistrito(ActionEvent event) {
        dis = new Distrito();
        corr = new Correguimiento();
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

    /**
     * Sets corr to the corregimiento matching the selected name within dis, or to an empty one
     * when the placeholder is chosen or no district is known.
     */
    @FXML
    private void changeCorre(ActionEvent event) {
        corr = new Correguimiento();
        if (listCorre.getSelectionModel().getSelectedIndex() != 0) {
            if (dis != null) {
                corr = cservice.findByNameAndDistrito(dis.getId(), listCorre.getSelectionModel().getSelectedItem());
            }
        }
    }

    /**
     * Used when restoring saved values: finds dis and fills its corregimientos as
     * changeDistrito(ActionEvent) does, selects the saved one by name, and finds corr for the
     * address code as changeCorre does.
     */
    private void changeDistrito(String Corr) {
        changeDistrito((ActionEvent) null);
        listCorre.getSelectionModel().select(Corr);
        changeCorre(null);
    }

    /**
     * Fills wsdl with the preset endpoint for the chosen PAC and environment; a pair outside the
     * four listed leaves the text unchanged. envSelect holds the same table, so an endpoint change
     * must be made in both.
     */
    @FXML
    void pacSelect(ActionEvent event) {
        if (cbxEnv.getSelectionModel().getSelectedItem().equals("Producción")&&cbxPAC.getSelectionModel().getSelectedItem().equals("HKA")) {
            wsdl.setText("https://emision.thefactoryhka.com.pa/ws/obj/v1.0/Service.svc?wsdl");
        } else if (cbxEnv.getSelectionModel().getSelectedItem().equals("Pruebas")&&cbxPAC.getSelectionModel().getSelectedItem().equals("HKA")) {
            wsdl.setText("https://demoemision.thefactoryhka.com.pa/ws/obj/v1.0/Service.svc?wsdl");
        }
        else if (cbxEnv.getSelectionModel().getSelectedItem().equals("Producción")&&cbxPAC.getSelectionModel().getSelectedItem().equals("DIGIFACT")) {
            wsdl.setText("https://apinuc.digifact.com.pa/api/");
        } else if (cbxEnv.getSelectionModel().getSelectedItem().equals("Pruebas")&&cbxPAC.getSelectionModel().getSelectedItem().equals("DIGIFACT")) {
            wsdl.setText("https://pactest.digifact.com.pa/pa.com.apinuc/api/");
        }
        // The key field and its generate button are hidden when the second PAC entry is chosen and
        // shown otherwise.
        if (cbxPAC.getSelectionModel().getSelectedItem().equals("HKA")) {
            {
                keyPAC.setVisible(false);
                btnKey.setVisible(false);
            }
        } else {
            keyPAC.setVisible(true);
            btnKey.setVisible(true);
        }

    }

    /**
     * Requests an access token by posting the PAC user and password as JSON to the endpoint in
     * wsdl followed by "login/get_token". The endpoint must therefore end with a slash, as the
     * presets for the first PAC do. On success the token is written at once to the stored record
     * and to mainController, without waiting for saveParameters.
     */
    @FXML
    void generateKey(ActionEvent event) {

        try {

            URL url;

            if (cbxEnv.getSelectionModel().getSelectedItem().equals("Producción")) {
                url = new URL(wsdl.getText() + "login/get_token");
            } else {

                url = new URL(wsdl.getText() + "login/get_token");
            }
            System.out.println(url);
            JsonObject credentials = new JsonObject();
            // Username joins a fixed "PA." prefix, the RUC from mainController and the PAC user
            // with dots; for RUC "155-1-2" and user "caja1" it is "PA.155-1-2.caja1".
            credentials.addProperty("Username", "PA." + mainController.getRUC() + "." + tokenPac.getText());
            credentials.addProperty("Password", tokenPasswordPac.getText());
            String jsonBody1 = credentials.toString();

            OkHttpClient client = new OkHttpClient();

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            RequestBody body2 = RequestBody.create(JSON, jsonBody1);

            Request request = new Request.Builder()
                    .url(url)
                    .post(body2)
                    .build();

            try {
                // execute blocks the calling thread, here the UI thread, until the server answers.
                Response response = client.newCall(request).execute();
                if (response.isSuccessful()) {

                    String responseBody = response.body().string();
                    System.out.println("Respuesta del servidor: " + response.code());

                    Gson gson = new Gson();
                    String jsonResponse = responseBody.toString();

                    JsonObject responseJson = gson.fromJson(jsonResponse, JsonObject.class);

                    // The response must be a JSON object with a "Token" string member; any other
                    // shape throws, and the catch below only prints it.
                    String token = responseJson.get("Token").getAsString();

                    Gestion gestion = gs.findByName("GPosSystem");
                    gestion.setAuthdigifact(token);

                    gs.update(gestion);
                    mainController.setAuthDigifact(token);

                    showInfo("Generar Token", "Token generado correctamente.");
                } else {
                    showError("Generar Token", "Credenciales Inválidas.\nRevice todos los paramentros\n" + response.message());
                    System.out.println("La solicitud no fue exitosa. Código de respuesta HTTP: " + response.message());
                    System.out.println("La solicitud no fue exitosa. Código de respuesta HTTP: " + response.code());
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(ConfigSystemController.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ConfigSystemController.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Runs the same endpoint table as pacSelect when the environment changes, and leaves the key
     * field's visibility alone.
     */
    @FXML
    void envSelect(ActionEvent event) {
        if (cbxEnv.getSelectionModel().getSelectedItem().equals("Producción")&&cbxPAC.getSelectionModel().getSelectedItem().equals("HKA")) {
            wsdl.setText("https://emision.thefactoryhka.com.pa/ws/obj/v1.0/Service.svc?wsdl");
        } else if (cbxEnv.getSelectionModel().getSelectedItem().equals("Pruebas")&&cbxPAC.getSelectionModel().getSelectedItem().equals("HKA")) {
            wsdl.setText("https://demoemision.thefactoryhka.com.pa/ws/obj/v1.0/Service.svc?wsdl");
        }
        else if (cbxEnv.getSelectionModel().getSelectedItem().equals("Producción")&&cbxPAC.getSelectionModel().getSelectedItem().equals("DIGIFACT")) {
            wsdl.setText("https://apinuc.digifact.com.pa/api/");
        } else if (cbxEnv.getSelectionModel().getSelectedItem().equals("Pruebas")&&cbxPAC.getSelectionModel().getSelectedItem().equals("DIGIFACT")) {
            wsdl.setText("https://pactest.digifact.com.pa/pa.com.apinuc/api/");
        }
    }

    /**
     * Loads the stored configuration into the form each time the view is shown, but only when
     * mainController reports a database. Province, district and corregimiento are restored in that
     * order, because each list is filled from the previous selection.
     */
    @Override
    public void visualize(Parent parent) {
        super.visualize(parent);
        if (mainController.isSetDatabase()) {
            Gestion gestion = gs.findByName("GPosSystem");

            tokenPac.setText(gestion.getToken_pac());

            tokenPasswordPac.setText(gestion.getToken_pass_pac());

            cbxType.getSelectionModel().select(gestion.getType_fac());
            cbxPAC.getSelectionModel().select(gestion.getPac());
            zonaLibreCheck.setSelected(gestion.isZonaLibre());

            if (gestion.isProd()) {
                cbxEnv.getSelectionModel().select("Producción");
            } else {
                cbxEnv.getSelectionModel().select("Pruebas");
            }
            // Set after the PAC and environment, whose selection puts their preset endpoint here.
            wsdl.setText(gestion.getWsdl());
            // The key controls are hidden for the second PAC; for any other value their visibility
            // is left as it is.
            if ("HKA".equals(gestion.getPac())) {
                keyPAC.setVisible(false);
                btnKey.setVisible(false);
            }

            // keyPAC shows the stored token, so a token from generateKey appears here the next
            // time the view is shown.
            keyPAC.setText(gestion.getAuthdigifact());

            ObservableList<Provincia> items = FXCollections.observableArrayList(pservice.findAll());

            // Each province is inserted at its id, so ids must run from 1 upward with no gaps. An
            // id larger than the current list size makes add throw. The list is cleared first so that
            // showing the view again does not add the provinces twice.
            listProvincia.getItems().clear();
            listProvincia.getItems().add(0, "SELECCIONE PROVINCIA");
            for (Provincia s : items) {

                listProvincia.getItems().add(s.getId().intValue(), s.getName().toUpperCase());
            }
            // Selects the saved province by name, then replays the district and corregimiento
            // handlers with the saved names so that dis and corr are found again. Without this, a
            // save straight after loading would build the address code from empty objects.
            if (gestion.getProvincia() != null) {
                listProvincia.getSelectionModel().select(gestion.getProvincia());
                changeProvincia(gestion.getDistrito());
                changeDistrito(gestion.getCorreguimiento());
            } else {
                // With no saved province, the placeholder is selected.
                listProvincia.getSelectionModel().selectFirst();
            }
            // Hides or shows the option rows according to the restored type, as typeFac does.
            if (cbxType.getSelectionModel().getSelectedItem().equals("Impresora Fiscal")) {
                box1.setVisible(false);
                box2.setVisible(false);
                box4.setVisible(false);
                box6.setVisible(false);

                boxpro.setVisible(false);
                boxco.setVisible(false);
                boxdis.setVisible(false);
            } else {
                box1.setVisible(true);
                box2.setVisible(true);
                box4.setVisible(true);
                box6.setVisible(true);

                boxpro.setVisible(true);
                boxco.setVisible(true);
                boxdis.setVisible(true);

            }

        }

    }

    /**
     * Keeps the main controller, which supplies the RUC and receives the new token in generateKey.
     */
    @Override
    public void setParent(GestionPosController gpc) {
        mainController = gpc;
    }
}
