/*
 * Activates the product with a license key typed in four 4-character boxes, checking it against a
 * remote license service over HTTP with Basic authentication. Typing listeners in initialize cap
 * each box and move focus forward toward the test button. onTest calls the validate endpoint and,
 * on HTTP 200, enables the save button, so a successful test is what leads to onSave. onSave calls
 * the activate endpoint and, on success, stores the key, product id and an active flag in user
 * Preferences, then ends the process. Both handlers disable their own button while the request
 * runs and set the two buttons' enabled state again on every outcome.
 */
package cma.gestionpos.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Base64;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.stereotype.Component;

@Component
public class ConfigKeyController extends BaseController implements Initializable{
    /**
     * Assigned only in onSave, to the user-root node "gestionpos", just before the activation
     * values are written.
     */
    private static Preferences prefs;
    @FXML private JFXTextField tfKey1;      
    @FXML private JFXTextField tfKey2;      
    @FXML private JFXTextField tfKey3;      
    @FXML private JFXTextField tfKey4;      
    @FXML private Label txtStatus;
    @FXML private JFXButton buttonSave;
    @FXML private Button validTest;      

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // A new value of 5 or more characters is put back to the old one, which caps the box at 4
        // characters. Any value of 4 or more, including a rejected fifth character, moves focus to
        // the next box: typing "AB12" in tfKey1 jumps to tfKey2.
        tfKey1.textProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue.length() >= 5) tfKey1.setText(oldValue);
                if(newValue.length()>= 4){
                    tfKey2.requestFocus();
                }
        });

        // Same cap and focus jump as tfKey1, moving on to tfKey3.
        tfKey2.textProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue.length() >= 5) tfKey2.setText(oldValue);
                if(newValue.length()>= 4){
                    tfKey3.requestFocus();
                }
        });
        // Same cap and focus jump, moving on to tfKey4.
        tfKey3.textProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue.length() >= 5) tfKey3.setText(oldValue);
                if(newValue.length()>= 4){
                    tfKey4.requestFocus();
                }
        });
        // The last box sends focus to the test button rather than another field, so the user can
        // go straight on to validation.
        tfKey4.textProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue.length() >= 5) tfKey4.setText(oldValue);
                if(newValue.length()>= 4){
                    validTest.requestFocus();
                }
        });
    }
    @Override
    public void visualize(Parent parent) { 
    super.visualize(parent);
    }    
    @FXML
    private void onSave(ActionEvent event) {
        // Each part is trimmed, so stray spaces around a part are dropped before the key is built.
        String key1 = tfKey1.getText().trim();              
        String key2 = tfKey2.getText().trim();              
        String key3 = tfKey3.getText().trim();              
        String key4 = tfKey4.getText().trim();              
        
        
        try {
            // Disabled for the length of the request and enabled again on the HTTP outcomes, but
            // left disabled after a connection error.
            buttonSave.setDisable(true);
            // Parts are joined with hyphens: "AB12", "CD34", "EF56", "GH78" give
            // "AB12-CD34-EF56-GH78", which becomes the last path segment of the activate URL.
            String Key =    key1 +"-"+ key2 +"-"+ key3 + "-" + key4;
             URL url = new URL("http://203.0.113.10/wp-json/lmfwc/v2/licenses/activate/" +  Key);
             HttpURLConnection conn = (HttpURLConnection) url.openConnection();        
            String userpass = "CONSUMER_KEY_PLACEHOLDER" + ":" + "CONSUMER_SECRET_PLACEHOLDER"; 
            // The credentials are Base64-encoded with the platform default charset and sent in the
            // Authorization header on the same request.
            String basicAuth = "Basic :" + new String(Base64.getEncoder().encode(userpass.getBytes()));
                conn.setRequestProperty ("Authorization", basicAuth);
             conn.setRequestMethod("GET");
             conn.setRequestProperty("Accept", "application/json");
             
                // getResponseCode performs the request. Any status other than 200 is shown as an
                // invalid key, with a warning about the maximum number of activations, and the
                // save button is enabled again for another try.
                if (conn.getResponseCode() != 200) {
                    txtStatus.setText("Clave: "+ " "+Key + " "  + "no es válida");
                    Alert alert = new Alert(AlertType.WARNING);
                    alert.setTitle("Activar Sistema");
                    alert.setContentText("Número máximo de activaciones. Verifique los datos o contacte a soporte.");
                    alert.setHeaderText(null);
                    alert.showAndWait();
                    buttonSave.setDisable(false);
            }else if (conn.getResponseCode() == 200){
                             // The whole body is read line by line into inline and echoed to
                             // standard output before parsing.
                             BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
                             buttonSave.setDisable(false);
                            
                             String output;
                            StringBuilder sb = new StringBuilder();
                            String inline = "";
                               while((output = br.readLine()) != null){
                                   System.out.println(output);
                                   sb.append(output + "\n");
                                   inline = inline + output + "\n";
                               }
                            br.close();
                            JSONParser parse = new JSONParser();
                            // The response must be a JSON object whose "data" member is itself an
                            // object. That member is turned back into text and parsed again to get
                            // the object holding "productId".
                            JSONObject data_obj = (JSONObject) parse.parse(inline);
                            JSONObject data_result = (JSONObject) data_obj.get("data");
                            JSONObject json = (JSONObject) new JSONParser().parse(data_result.toString());
                            // extract and convert to string
                            String productID = json.get("productId").toString();
                            // Values written here persist in the user's Preferences store across
                            // runs, under the keys "key", "product" and "active".
                            prefs = Preferences.userRoot().node("gestionpos");
                            prefs.put("key", Key);
                            prefs.put("product", productID);
                            prefs.putBoolean("active", true);
                            Alert alert = new Alert(AlertType.INFORMATION);
                            alert.setTitle("Activar Sistema");
                            alert.setContentText("Activación correcta. El sistema se cerrará");
                            alert.setHeaderText(null);
                            alert.showAndWait();
                            // After a successful activation the process exits once the information
                            // dialog is closed.
                            System.exit(0);
            }else{
                             Alert alert = new Alert(AlertType.WARNING);
                            alert.setTitle("Validar Clave");
                            alert.setContentText("Fallas en la conexión. Contacte a soporte");
                            alert.setHeaderText(null);
                            alert.showAndWait();
                            buttonSave.setDisable(false);
                        }
                    // Reached only when the HTTP request completed without an exception.
                    conn.disconnect();      
        } catch (MalformedURLException e){
                    // A bad URL or I/O failure re-enables the test button and keeps save disabled,
                    // so the key has to pass onTest again before another activation.
                    Alert alert = new Alert(AlertType.WARNING);
                            alert.setTitle("Validar Clave");
                            alert.setContentText("Fallas en la conexión. Contacte a soporte");
                            alert.setHeaderText(null);
                            alert.showAndWait();
                            validTest.setDisable(false);
                            buttonSave.setDisable(true);
                            e.printStackTrace();
        } catch (IOException e){
                    
                            Alert alert = new Alert(AlertType.WARNING);
                            alert.setTitle("Validar Clave");
                            alert.setContentText("Fallas en la conexión. Contacte a soporte");
                            alert.setHeaderText(null);
                            alert.showAndWait();
                            validTest.setDisable(false);
                            buttonSave.setDisable(true);
                            e.printStackTrace();             
        } catch (ParseException ex) {
            // A body that is not valid JSON is only logged, with no dialog, and the save button
            // stays enabled from the 200 branch.
            Logger.getLogger(ConfigKeyController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void onClose(ActionEvent event) {
        // Ends the whole process, not just this view.
        System.exit(0);
    }
    
    @FXML
    private void onTest(ActionEvent event) {
        
        String key1 = tfKey1.getText().trim();              
        String key2 = tfKey2.getText().trim();              
        String key3 = tfKey3.getText().trim();              
        String key4 = tfKey4.getText().trim();             
       
        
        
        try {
            // Disabled while the validate request runs and enabled again on every outcome,
            // including connection errors.
            validTest.setDisable(true);
            String Key =    key1 +"-"+ key2 +"-"+ key3 + "-" + key4;
            // Same hyphen-joined key as onSave, sent to the validate endpoint instead of activate,
            // with the same headers.
            URL url = new URL("http://203.0.113.10/wp-json/lmfwc/v2/licenses/validate/" + Key);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();        
            String userpass = "CONSUMER_KEY_PLACEHOLDER" + ":" + "CONSUMER_SECRET_PLACEHOLDER"; 
            String basicAuth = "Basic :" + new String(Base64.getEncoder().encode(userpass.getBytes()));
                conn.setRequestProperty ("Authorization", basicAuth);
            conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "application/json");              
            
                // A non-200 status marks the key invalid and keeps save disabled, so activation
                // cannot start with a key that failed validation.
                if (conn.getResponseCode() != 200) {
                    txtStatus.setText("Clave: "+ " "+Key + " "  + "no es válida");
                    Alert alert = new Alert(AlertType.WARNING);
                    alert.setTitle("Validar Clave");
                    alert.setContentText("Clave Inválida. Verifique los datos o contacte a soporte.");
                    alert.setHeaderText(null);
                    alert.showAndWait();
                    buttonSave.setDisable(true);
                    validTest.setDisable(false);
                                }
                else if (conn.getResponseCode() == 200){
                    // On 200 the status label shows the key as valid and save is enabled. The body
                    // is only read to standard output and not parsed, so nothing is stored here.
                    txtStatus.setText("Clave: "+ " "+Key + " "  + "válida");
                    BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));                        
                    buttonSave.setDisable(false);                            
                    String output;
                    while ((output = br.readLine()) != null) {
                          System.out.println(output);
                    }
                    validTest.setDisable(false);                            
                        }else{
                            Alert alert = new Alert(AlertType.WARNING);
                            alert.setTitle("Validar Clave");
                            alert.setContentText("Fallas en la conexión. Contacte a soporte");
                            alert.setHeaderText(null);
                            alert.showAndWait();
                            buttonSave.setDisable(true);
                            validTest.setDisable(false);
                        }
                    conn.disconnect();      
        } catch (MalformedURLException e){
                    Alert alert = new Alert(AlertType.WARNING);
                            alert.setTitle("Validar Clave");
                            alert.setContentText("Fallas en la conexión. Contacte a soporte");
                            alert.setHeaderText(null);
                            alert.showAndWait();
                            validTest.setDisable(false);
                            buttonSave.setDisable(true);
                            e.printStackTrace();
        } catch (IOException e){
                    
                            Alert alert = new Alert(AlertType.WARNING);
                            alert.setTitle("Validar Clave");
                            alert.setContentText("Fallas en la conexión. Contacte a soporte");
                            alert.setHeaderText(null);
                            alert.showAndWait();
                            validTest.setDisable(false);
                            buttonSave.setDisable(true);
                            e.printStackTrace();    
        }
    }
    
}
