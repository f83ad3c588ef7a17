/*
 * Drives a JavaFX form that registers a customer, with a tax-id lookup against a remote web
 * service and cascading province, district and corregimiento pickers. initialize wires keyboard
 * navigation, phone formatting, email feedback and the country list. visualize or showScreen then
 * loads the provinces, and visualize also loads the service credentials that consultRUC needs.
 * onTypeClient swaps which fields are shown for each customer type, while changeProvincia,
 * changeDistrito and changeCorre fill each picker from the one above and keep dis and corr
 * current. onGuardarCliente builds a Cliente from the fields, validates it and saves it only when
 * no customer with the same id exists; typeCall decides whether messages go through the inherited
 * helpers or a modal Alert.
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

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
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

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.validator.EmailValidator;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring-managed controller; showScreen can replace the autowired services, and visualize copies
 * the credentials from mainController.
 */
@Component
public class ClienteFERegistrarController extends BaseController implements Initializable {

    /**
     * Chooses between the two endpoint addresses in the JSON branch of consultRUC: true picks the
     * production path and false the test path.
     */
    boolean prod = false;

    /**
     * Credentials and provider settings that visualize copies from mainController. tokenEmpresa
     * and tokenPassword go into the JSON body of the lookup, while wsdl and authdigifact build the
     * URL and the Authorization header of the other branch.
     */
    String tokenEmpresa = "";
    String tokenPassword = "";
    /**
     * Selects which lookup branch consultRUC takes. It stays null until visualize runs, so a
     * lookup made before then throws inside the try block and the exception is only printed.
     */
    String pac;
    String wsdl = "";
    String authdigifact = "";
    String username = "";
    String ruc = "";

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
     * District and corregimiento currently picked in the cascading lists. changeDistrito and
     * changeCorre replace them, and onGuardarCliente reads their codes to build the address code,
     * so they must match the visible selection at save time.
     */
    Distrito dis = new Distrito();
    Correguimiento corr = new Correguimiento();

    /**
     * When showScreen sets this to "dialog", every message uses a modal Alert and a successful
     * save hides the window; any other value sends messages through showError and showInfo.
     */
    String typeCall = "";

    Cliente newClient;

    @FXML
    private JFXButton btnConsultaRUC;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Enter moves focus along a fixed chain: tClient, tContri, tfRuc, tfDV, tfCliente,
        // tfEmail, the two phones, the three location lists, tfDireccion and finally the save
        // button. Reordering the form means updating these handlers together.
        tfRuc.setOnKeyPressed(event->{
            if(event.getCode().equals(KeyCode.ENTER))
                tfDV.requestFocus();
        });

        tfDV.setOnKeyPressed(event->{
            if(event.getCode().equals(KeyCode.ENTER))
                tfCliente.requestFocus();
        });

        tfCliente.setOnKeyPressed(event->{
            if(event.getCode().equals(KeyCode.ENTER))
                tfEmail.requestFocus();
        });

        tfEmail.setOnKeyPressed(event->{
            if(event.getCode().equals(KeyCode.ENTER))
                tfTelefono.requestFocus();
        });

        tfTelefono.setOnKeyPressed(event->{
            if(event.getCode().equals(KeyCode.ENTER))
                tfTelefono1.requestFocus();
        });

        tfTelefono1.setOnKeyPressed(event->{
            if(event.getCode().equals(KeyCode.ENTER))
                listProvincia.requestFocus();
        });

        listProvincia.setOnKeyPressed(event->{
            if(event.getCode().equals(KeyCode.ENTER))
                listDistri.requestFocus();
        });

        listDistri.setOnKeyPressed(event->{
            if(event.getCode().equals(KeyCode.ENTER))
                listCorre.requestFocus();
        });

        listCorre.setOnKeyPressed(event->{
            if(event.getCode().equals(KeyCode.ENTER))
                tfDireccion.requestFocus();
        });

        tClient.setOnKeyPressed(event->{
            if(event.getCode().equals(KeyCode.ENTER))
                tContri.requestFocus();
        });

        tContri.setOnKeyPressed(event->{
            if(event.getCode().equals(KeyCode.ENTER))
                tfRuc.requestFocus();
        });

        tfDireccion.setOnKeyPressed(event->{
            if(event.getCode().equals(KeyCode.ENTER))
                saveClient.requestFocus();
        });

        // The default type is Contribuyente with Persona Juridica. onTypeClient, consultRUC and
        // onGuardarCliente compare against these exact strings, so renaming an entry here breaks
        // their branches.
        tClient.getItems().clear();
        tClient.getItems().addAll("Contribuyente","Consumidor Final","Gobierno","Extranjero");
        tClient.getSelectionModel().selectFirst();

        tContri.getItems().clear();
        tContri.getItems().addAll("Persona Juridica","Persona Natural");
        tContri.getSelectionModel().selectFirst();



        lblTypeContr.setVisible(true);
        tContri.setVisible(true);

        // Reformats the phone on every edit. The nested setText fires this listener again, but
        // formatNumber returns its own output unchanged, so the second pass produces the same text
        // and the recursion stops. For example, "61234567" becomes "6123-4567", which reformats to
        // itself.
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

        // Only colors the focus line, blue when the address is valid and red otherwise. Saving
        // does not check the email, so an invalid address can still be stored.
        tfEmail.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if(validEmail(newValue)){
                    tfEmail.setFocusColor(Paint.valueOf("#4059a9"));
                }else{
                    tfEmail.setFocusColor(Paint.valueOf("#eb3a3a"));
                }
            }
        });

        // Countries are loaded only once, here, whereas showScreen and visualize reload the
        // provinces each time.
        Country[] listCountry = createCountryList();
        tCountry.getItems().addAll(listCountry);
    }

    /**
     * Alternative entry point that records the call mode and swaps in the given services before
     * loading provinces. Later picker lookups and the save then use these instances. Unlike
     * visualize, it does not clear the province list first and does not load credentials.
     */
    void showScreen(String type,ProvinciaService p,DistritoService d,CorreguimientoService c,ClienteService cs){

        typeCall = type;

        pservice = p;
        dservice = d;
        cservice = c;
        this.cs = cs;

        Correguimiento correguimiento = new Correguimiento();
        // Set Provincia
        ObservableList<Provincia> items =FXCollections.observableArrayList(p.findAll());

        listProvincia.getItems().add(0, "SELECCIONE PROVINCIA");
        for(Provincia s:items){
            // Each province is inserted at the position equal to its id, with the placeholder at
            // 0, so the ids are expected to run 1, 2, 3 in the order returned. The selected index
            // is later used directly as the province id.
            listProvincia.getItems().add(s.getId().intValue(), s.getName().toUpperCase());
        }
        listProvincia.getSelectionModel().selectFirst();
    }

    /**
     * Delegates to the shared Apache Commons Validator instance; a malformed address gives false.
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
     * This function help you to get all countries in the world inside a combobox.
     *
     * @return a array type of Country with all countries in the world.
     */

    private Country[] createCountryList() {
        // Get all country codes in a string array.
        String[] countryCodes = Locale.getISOCountries();
        // Builds one entry per two-letter ISO country code known to the JDK. The display name
        // comes from the default locale, so names follow the system language. The array is then
        // ordered by Country's natural ordering.
        Country[] listCountry = new Country[countryCodes.length];
        for (int i = 0; i < countryCodes.length; i++) {
            Locale locale = new Locale("", countryCodes[i]);
            String code = locale.getCountry();
            String name = locale.getDisplayCountry();
            listCountry[i] = new Country(code, name);
        }
        // Sort Countries alphabetically.
        Arrays.sort(listCountry);
        return listCountry;
    }

    /**
     * Keeps at most eight digits and inserts one hyphen. Fewer than four digits stay bare, four to
     * seven digits are split after the third, and eight digits are split into two groups of four.
     * For example, "12a3" gives "123", "12345" gives "123-45" and "1234-5678" gives "1234-5678".
     */
    private String formatNumber(String numbers) {
        // remove all non-digit characters first and restrict length to 8.
        numbers = numbers.replaceAll("[^\\d]", "");
        // Truncation happens after the non-digits are stripped, so a ninth digit is dropped rather
        // than shifting the groups.
        numbers = numbers.substring(0, Math.min(8, numbers.length()));

        if (numbers.length() == 0) {
            return "";
        } else if (numbers.length() < 4) {
            return numbers;
        } else if (numbers.length() < 8) {
            // The \d+ is greedy, so everything after the first three digits goes into the second
            // group; "1234567" becomes "123-4567".
            return numbers.replaceFirst("(\\d{3})(\\d+)", "$1-$2");
        } else {
            return numbers.replaceFirst("(\\d{4})(\\d{4})", "$1-$2");
        }
    }

    @Override
    public void visualize(Parent parent) {
        // The base behavior runs first. The province list is then rebuilt from scratch, so showing
        // the form again does not duplicate entries.
        super.visualize(parent);

        ObservableList<Provincia> items =FXCollections.observableArrayList(pservice.findAll());
        listProvincia.getItems().clear();
        listProvincia.getItems().add(0, "SELECCIONE PROVINCIA");
        for(Provincia s:items){
            listProvincia.getItems().add(s.getId().intValue(), s.getName().toUpperCase());
        }
        listProvincia.getSelectionModel().selectFirst();

        // These are refreshed on every showing, so a change to the configured provider or tokens
        // takes effect the next time the form opens.
        tokenEmpresa = mainController.getToken();
        tokenPassword = mainController.getTokenPass();
        pac = mainController.getPac();
        wsdl = mainController.getWsdl();
        ruc = mainController.getRUC();
        authdigifact = mainController.getAuthDigifact();
        username = mainController.getUsername();
    }

    /**
     * Hides the DV field only for a natural person registered as a final consumer; every other
     * combination shows DV and labels the name as a company name. tContri can have no selection
     * right after onTypeClient clears its items, and the null check skips that moment.
     */
    @FXML
    private void onTypeContr(ActionEvent event) {
        if(tContri.getSelectionModel().getSelectedItem() != null){
            if(tContri.getSelectionModel().getSelectedItem().equals("Persona Natural") && tClient.getSelectionModel().getSelectedItem().equals("Consumidor Final")){
                lblRUC.setText("RUC / Cédula:");
                lblName.setText("Nombre y Apellido:");
                lblDV.setVisible(false);
                tfDV.setVisible(false);
                tfRuc.requestFocus();
            }else{
                lblRUC.setText("RUC / Cédula:");
                lblName.setText("Razón Social:");
                lblDV.setVisible(true);
                tfDV.setVisible(true);
                tfRuc.requestFocus();
            }
        }
    }

    @FXML
    private void onTypeClient(ActionEvent event) {
        // Final consumer limits the person type to Persona Natural and hides the lookup button.
        // normalShow runs here, so the location fields reappear after an Extranjero selection.
        if(tClient.getSelectionModel().getSelectedItem().equals("Consumidor Final")){
            tContri.setVisible(true);
            lblTypeContr.setVisible(true);
            tContri.getItems().clear();
            tContri.getItems().addAll("Persona Natural");
            normalShow();
            tContri.getSelectionModel().selectFirst();
            btnConsultaRUC.setVisible(false);
        }else if(tClient.getSelectionModel().getSelectedItem().equals("Gobierno")){
            lblRUC.setText("RUC:");
            lblName.setText("Razón Social:");
            lblTypeContr.setVisible(false);
            tContri.setVisible(false);
            btnConsultaRUC.setVisible(true);
            normalShow();
        }else if(tClient.getSelectionModel().getSelectedItem().equals("Extranjero")){
            lblRUC.setText("Nº Pasaporte:");
            lblName.setText("Nombre y Apellido:");
            // Hide
            tfDireccion.setVisible(false);
            listDistri.setVisible(false);
            listCorre.setVisible(false);
            lblAddress.setVisible(false);
            lblCorr.setVisible(false);
            lblDist.setVisible(false);
            lblDV.setVisible(false);
            tfDV.setVisible(false);
            listProvincia.setVisible(false);
            lblProv.setVisible(false);
            tCountry.setVisible(true);
            lblCountry.setVisible(true);
            lblTypeContr.setVisible(false);
            tContri.setVisible(false);
            btnConsultaRUC.setVisible(false);
        }else {
            normalShow();
            btnConsultaRUC.setVisible(true);
            lblTypeContr.setVisible(true);
            tContri.setVisible(true);
            tContri.getItems().clear();
            tContri.getItems().addAll("Persona Juridica","Persona Natural");
            tContri.getSelectionModel().selectFirst();
            lblRUC.setText("RUC / Cédula:");
            lblName.setText("Razón Social:");
            lblDV.setVisible(true);
            tfDV.setVisible(true);
            tfRuc.requestFocus();
        }
    }

    /**
     * Rebuilds the district list for the selected province. The selected index is passed as the
     * province id, which matches because the province list places each name at its id. The
     * corregimiento list is emptied because its parent district changed, but dis keeps the
     * previous district until changeDistrito picks a new one.
     */
    @FXML
    private void changeProvincia(ActionEvent event) {

        // Limpiar listas
        listDistri.getItems().clear();

        listDistri.getItems().add(0, "SELECCIONE DISTRITO");
        for(Distrito s:dservice.findByProvinciaId(listProvincia.getSelectionModel().getSelectedIndex())){
            listDistri.getItems().add(s.getName().toUpperCase());
        }
        listDistri.getSelectionModel().selectFirst();
        listDistri.requestFocus();

        listCorre.getItems().clear();
    }

    @FXML
    private void onCountry(ActionEvent event) {
    }

    @FXML
    private void changeDistrito(ActionEvent event) {
        // Index 0 is the placeholder, so choosing it keeps the old district and the old
        // corregimiento list.
        if(listDistri.getSelectionModel().getSelectedIndex() != 0){
            // Looks up the district by its displayed uppercase name and the province index. If the
            // result is null, the corregimiento list holds only its placeholder, with nothing
            // selected.
            dis = dservice.findByNameAndProvincia(listDistri.getSelectionModel().getSelectedItem(),listProvincia.getSelectionModel().getSelectedIndex());
            listCorre.getItems().clear();

            listCorre.getItems().add(0, "SELECCIONE CORREGUIMIENTO");
            if(dis != null){
                for(Correguimiento s:cservice.findByDistritoId(dis.getId())){
                    listCorre.getItems().add(s.getName().toUpperCase());
                }
                listCorre.getSelectionModel().selectFirst();
                listCorre.requestFocus();
            }
        }
    }

    @FXML
    private void changeCorre(ActionEvent event) {
        // Index 0 is the placeholder, so picking it leaves corr at its previous value. The lookup
        // combines the district id from dis with the displayed name.
        if(listCorre.getSelectionModel().getSelectedIndex() != 0){
            if(dis != null){
                corr = cservice.findByNameAndDistrito(dis.getId(),listCorre.getSelectionModel().getSelectedItem());
                tfDireccion.requestFocus();
            }
        }
    }

    /**
     * Fills the name and DV fields from a remote lookup of the entered RUC. typeC maps the
     * selection to the tax-id type the service expects: Contribuyente with Persona Natural,
     * Consumidor Final and Extranjero give 1; Contribuyente with Persona Juridica and Gobierno
     * give 2; an unmatched selection keeps the default 2. Any exception, such as a network failure
     * or an unexpected response shape, is caught and only printed, so the user sees nothing.
     */
    @FXML
    private void consultRUC(ActionEvent event) {
        try {
            String typeC = "2";
            if (tClient.getSelectionModel().getSelectedItem().equals("Contribuyente") && tContri.getSelectionModel().getSelectedItem().equals("Persona Juridica")) {
                typeC = "2";
            } else if (tClient.getSelectionModel().getSelectedItem().equals("Contribuyente") && tContri.getSelectionModel().getSelectedItem().equals("Persona Natural")) {
                typeC = "1";
            }else if (tClient.getSelectionModel().getSelectedItem().equals("Consumidor Final")) {
                typeC = "1";
            }else if (tClient.getSelectionModel().getSelectedItem().equals("Gobierno")) {
                typeC = "2";
            }else if (tClient.getSelectionModel().getSelectedItem().equals("Extranjero")) {
                typeC = "1";
            }

            // One branch sends a GET with the RUC and type as query parameters plus the stored
            // Authorization value. The other branch posts a JSON body that carries the company
            // tokens.
            if(pac.equals("DIGIFACT")){
                String endpoint = wsdl+"GetInfoRuc?RUC="+tfRuc.getText().trim()+"&TIPO="+typeC;
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(endpoint)
                        .header("Authorization",authdigifact)
                        .build();

                // The call is synchronous, so the form waits for the response on the thread that
                // handled the click.
                Response response = client.newCall(request).execute();
                int responseCode = response.code();

                // A 401 means the stored authorization is missing or was rejected, and the message
                // points the user to the configuration menu to generate it.
                if(responseCode == 401){
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("Sin Token DIGIFACT");
                    alert.setContentText("Genere el Token del servicio en la configuración. \n" +
                            "Menu:\n" +
                            "-> Configuración\n" +
                            "--> Configurar tipo de facturación\n" +
                            "---> Generar Key");
                    alert.setHeaderText(null);
                    alert.showAndWait();
                }else if(responseCode == 200){
                    // An OkHttp body can be read only once, so it is kept in a string for both
                    // parsing and printing.
                    String responseBody1 = response.body().string();

                    Gson gson = new Gson();

                    // convert the json string back to object
                    JsonObject jsonObject = gson.fromJson(responseBody1, JsonObject.class);
                    // The response must carry a boolean Ok. When Ok is true, DV and Nombre are
                    // read as strings; a missing field throws, and the catch below handles it.
                    boolean ok1 = jsonObject.get("Ok").getAsBoolean();

                    System.out.println(responseBody1);
                    if(ok1 == false)
                    {
                        Alert alert = new Alert(Alert.AlertType.ERROR);
                        alert.setTitle("Consultar RUC");
                        alert.setContentText("RUC no válido.");
                        alert.setHeaderText(null);
                        alert.showAndWait();
                    }else if(ok1 == true){
                        String dvrequest = jsonObject.get("DV").getAsString();
                        String namerequest = jsonObject.get("Nombre").getAsString();
                        // Focus moves to the email field because RUC, DV and name are now filled.
                        // The lookup result overwrites whatever the user typed in the name and DV
                        // fields.
                        tfEmail.requestFocus();
                        tfCliente.setText(namerequest);
                        tfDV.setText(dvrequest);
                    }else {
                        Alert alert = new Alert(Alert.AlertType.WARNING);
                        alert.setTitle("Error al consultar RUC");
                        alert.setContentText("Error desconocido");
                        alert.setHeaderText(null);
                        alert.showAndWait();
                    }
                }else {
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("Error al consultar");
                    alert.setHeaderText(null);
                    alert.showAndWait();
                }

            }else {
                // The body has the shape {"consultarRucDVRequest": {tokenEmpresa, tokenPassword,
                // tipoRuc, ruc}}.
                JSONObject jo = new JSONObject();

                JSONObject jo2 = new JSONObject();
                jo2.put("tokenEmpresa", tokenEmpresa);
                jo2.put("tokenPassword", tokenPassword);
                jo2.put("tipoRuc", typeC);
                jo2.put("ruc", tfRuc.getText().trim());
                jo.put("consultarRucDVRequest", jo2);

                String url = "";
                if (prod) {
                    //Webservice Production
                    url = ("http://203.0.113.10/api/prod/consultar_ruc");
                } else {
                    //Webservice test
                    url = ("http://203.0.113.10/api/consultar_ruc");
                }
                URL object = new URL(url);

                // doOutput, the method and the headers must all be set before getOutputStream,
                // because that call opens the connection.
                HttpURLConnection con = (HttpURLConnection) object.openConnection();
                con.setDoOutput(true);
                con.setDoInput(true);
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Accept", "application/json");
                con.setRequestMethod("POST");

                OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                wr.write(jo.toString());
                wr.flush();

                // read what the POST request returns

                StringBuilder sb = new StringBuilder();
                // getResponseCode completes the exchange and reads the status. Any status other
                // than 200 leaves the form unchanged and shows no message.
                int HttpResult = con.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    // The body is read line by line as UTF-8, with the newlines added back before
                    // parsing.
                    BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                    String line = null;
                    String inline = "";
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                        inline += line + "\n";
                    }
                    br.close();

                    JSONParser parse = new JSONParser();
                    // ConsultarRucDVResult must be a JSON object; any other shape throws a
                    // ClassCastException, which the outer catch handles.
                    JSONObject data_obj = (JSONObject) parse.parse(inline);
                    System.out.println(data_obj);
                    JSONObject data_result = (JSONObject) data_obj.get("ConsultarRucDVResult");
                    System.out.println(data_result);
                    if (data_result != null) {
                        JSONObject json = (JSONObject) new JSONParser().parse(data_result.toString());
                        // Success is the string "200" in codigo, compared as a string. infoRuc
                        // then supplies razonSocial and dv.
                        if (json.get("codigo").equals("200")) {
                            JSONObject clientData = (JSONObject) json.get("infoRuc");
                            tfEmail.requestFocus();
                            tfCliente.setText(clientData.get("razonSocial").toString());
                            tfDV.setText(clientData.get("dv").toString());
                        } else {
                            Alert alert = new Alert(Alert.AlertType.ERROR);
                            alert.setTitle("Consultar RUC");
                            alert.setContentText("RUC no válido.");
                            alert.setHeaderText(null);
                            alert.showAndWait();
                        }
                    } else {
                        // A response without ConsultarRucDVResult is reported the same way as an
                        // invalid RUC.
                        Alert alert = new Alert(Alert.AlertType.ERROR);
                        alert.setTitle("Consultar RUC");
                        alert.setContentText("RUC no válido.");
                        alert.setHeaderText(null);
                        alert.showAndWait();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads all fields into a new Cliente and maps the selections to codes. It then validates in
     * order: country for foreigners, RUC, name, and for everyone else province, district,
     * corregimiento and address. It stops at the first failure with a message. The store is
     * reached only when every check passes, and exist blocks a second customer with the same RUC.
     */
    @FXML
    private void onGuardarCliente(ActionEvent event) {
        Cliente cliente = new Cliente();

        cliente.setCliente(tfRuc.getText().trim());
        cliente.setDireccion(tfDireccion.getText().trim());
        cliente.setRazonSocial(tfCliente.getText().trim());
        cliente.setTelefono(tfTelefono.getText().trim());

        String cont = "";
        String typeCont = "";

        // Customer type codes are Contribuyente 01, Consumidor Final 02, Gobierno 03 and
        // Extranjero 04. Later, "04" switches off every location step.
        if(tClient.getSelectionModel().getSelectedItem().equals("Contribuyente")){
            cont = "01";
        }else if(tClient.getSelectionModel().getSelectedItem().equals("Consumidor Final")){
            cont = "02";
        }else if(tClient.getSelectionModel().getSelectedItem().equals("Gobierno")){
            cont = "03";
        }else if(tClient.getSelectionModel().getSelectedItem().equals("Extranjero")){
            cont = "04";
        }

        // The person type is set only for Contribuyente and Consumidor Final: 2 for Persona
        // Juridica and 1 for Persona Natural. Gobierno and Extranjero are saved with an empty
        // type.
        if(tClient.getSelectionModel().getSelectedItem().equals("Consumidor Final")){
            if(tContri.getSelectionModel().getSelectedItem().equals("Persona Juridica")){
                typeCont = "2";
            }else if(tContri.getSelectionModel().getSelectedItem().equals("Persona Natural")){
                typeCont = "1";
            }
        }

        if(tClient.getSelectionModel().getSelectedItem().equals("Contribuyente")){
            if(tContri.getSelectionModel().getSelectedItem().equals("Persona Juridica")){
                typeCont = "2";
            }else if(tContri.getSelectionModel().getSelectedItem().equals("Persona Natural")){
                typeCont = "1";
            }
        }

        cliente.setType_client(cont);
        cliente.setType_contr(typeCont);
        cliente.setDv(tfDV.getText().trim());
        cliente.setEmail(tfEmail.getText().trim());
        cliente.setTel2(tfTelefono1.getText().trim());

        if (!cont.equals("04")) {
            cliente.setProv(listProvincia.getSelectionModel().getSelectedItem());
            cliente.setDis(listDistri.getSelectionModel().getSelectedItem());
            cliente.setCorr(listCorre.getSelectionModel().getSelectedItem());

            // The address code joins the province position with the district and corregimiento
            // codes; province position 3, district code 2 and corregimiento code 4 give "3-2-4".
            // It is built before the placeholder checks below, using dis and corr as they stand at
            // this moment.
            cliente.setCod_direccion(listProvincia.getSelectionModel().getSelectedIndex()+"-"+dis.getCode()+"-"+corr.getCode());

            // The balance starts at zero only for non-foreign customers; foreigners keep whatever
            // Cliente holds by default.
            cliente.setSaldo(0.0);
        }

        if (cont.equals("04")) {
            // The country is read only for foreigners, whose location fields are hidden, and an
            // empty selection stops the save.
            Country c = tCountry.getSelectionModel().getSelectedItem();
            if (c == null) {
                if (!typeCall.equals("dialog")) {
                    showError("Registrar cliente", "El campo país no puede estar vacío.");
                } else {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Registrar cliente");
                    alert.setContentText("El campo país no puede estar vacío.");
                    alert.setHeaderText(null);
                    alert.showAndWait();
                }
                return;
            }
            cliente.setCountry(c.getCode());
        }

        // Each check has two branches that show the same text, either through showError or through
        // a modal Alert, depending on typeCall.
        if (cliente.getCliente().isEmpty() && !typeCall.equals("dialog")) {
            showError("Registrar cliente", "El campo RUC no puede estar vacío. ");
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
            showError("Registrar cliente", "El campo Razón Social no puede estar vacío. ");
            return;
        } else if (cliente.getRazonSocial().isEmpty() && typeCall.equals("dialog")) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Registrar cliente");
            alert.setContentText("El campo Razón Social no puede estar vacío.");
            alert.setHeaderText(null);
            alert.showAndWait();
            return;
        }

        if (!cont.equals("04")) {
            // The lists hold display strings, so an unchosen list is detected by comparing against
            // its placeholder text. These strings must stay identical to the ones added in
            // visualize, changeProvincia and changeDistrito.
            if (cliente.getProv().equals("SELECCIONE PROVINCIA") && !typeCall.equals("dialog")) {
                showError("Registrar cliente", "El campo provincia no puede estar vacío.");
                return;
            } else if (cliente.getProv().equals("SELECCIONE PROVINCIA") && typeCall.equals("dialog")) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Registrar cliente");
                alert.setContentText("El campo provincia no puede estar vacío.");
                alert.setHeaderText(null);
                alert.showAndWait();
                return;
            }

            if (cliente.getDis().equals("SELECCIONE DISTRITO") && !typeCall.equals("dialog")) {
                showError("Registrar cliente", "El campo distrito no puede estar vacío.");
                return;
            } else if (cliente.getDis().equals("SELECCIONE DISTRITO") && typeCall.equals("dialog")) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Registrar cliente");
                alert.setContentText("El campo distrito no puede estar vacío.");
                alert.setHeaderText(null);
                alert.showAndWait();
                return;
            }

            if (cliente.getCorr().equals("SELECCIONE CORREGUIMIENTO") && !typeCall.equals("dialog")) {
                showError("Registrar cliente", "El campo correguimiento no puede estar vacío. ");
                return;
            } else if (cliente.getCorr().equals("SELECCIONE CORREGUIMIENTO") && typeCall.equals("dialog")) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Registrar cliente");
                alert.setContentText("El campo correguimiento no puede estar vacío.");
                alert.setHeaderText(null);
                alert.showAndWait();
                return;
            }

            if (cliente.getDireccion().isEmpty() && !typeCall.equals("dialog")) {
                showError("Registrar cliente", "El campo dirección no puede estar vacío. ");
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

        // The duplicate check uses the RUC only. On success, the form is cleared before the
        // message is shown, and in dialog mode the window that fired the event is hidden once the
        // user dismisses the alert.
        if(!cs.exist(cliente.getCliente())) {
            cs.save(cliente);
            clean();

            if (!typeCall.equals("dialog")) {
                showInfo("Registrar cliente", "El cliente ha sido almacenado correctamente.");
            } else {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Registrar cliente");
                alert.setContentText("El cliente ha sido almacenado correctamente.");
                alert.setHeaderText(null);
                alert.showAndWait();

                ((Node) (event.getSource())).getScene().getWindow().hide();
            }
        }else{
            if (!typeCall.equals("dialog")) {
                showError("Registrar cliente", "Ya existe un cliente con RUC: "+cliente.getCliente());
            } else {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Registrar cliente");
                alert.setContentText("Ya existe un cliente con RUC: "+cliente.getCliente());
                alert.setHeaderText(null);
                alert.showAndWait();
            }
        }
    }

    @FXML
    private void onLimpiarCliente(ActionEvent event) {
        clean();
    }

    /**
     * Resets the form to its default Contribuyente state and empties the dependent lists. dis is
     * replaced with an empty Distrito, while corr keeps its last value until changeCorre runs
     * again.
     */
    private void clean(){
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
        dis = new Distrito();
    }

    /**
     * Shows the location and DV fields and hides the country field, undoing the Extranjero layout.
     * Labels and tContri are left to the callers.
     */
    private void normalShow(){
        tfDireccion.setVisible(true);
        listDistri.setVisible(true);
        listCorre.setVisible(true);
        lblAddress.setVisible(true);
        lblCorr.setVisible(true);
        lblDist.setVisible(true);
        lblDV.setVisible(true);
        tfDV.setVisible(true);
        listProvincia.setVisible(true);
        lblProv.setVisible(true);
        tCountry.setVisible(false);
        lblCountry.setVisible(false);
    }
}
