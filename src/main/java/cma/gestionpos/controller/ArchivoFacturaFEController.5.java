package cma.gestionpos.controller;
import cma.gestionpos.model.Factura;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.springframework.stereotype.Component;

@Component
public class ArchivoFacturaFEController extends BaseController implements Initializable {

    /**
     * wsdl must end with a slash because the path is appended to it directly. authdigifact is sent
     * as the Authorization header exactly as stored.
     */
    String wsdl, username, authdigifact = "";
    String ruc;
    String pdfbase64_export = "";
    String xmlbase64_export = "";
    boolean prod = false;
    boolean errDuplicado = false;

    /**
     * Sends the invoice XML to the transform service and copies the authorization data into the
     * same object. Every outcome returns that object, so callers tell success by whether cufe was
     * set.
     */
    public Factura EnviarFEDigifact(Factura factura) {
        try {
            // Componer el XML de la factura

            String xml = composeXML(factura);
            System.out.println("XML ENVIADO");
            System.out.println(xml);
            String apiUrl =prod?
                wsdl + "v2/transform/nuc?FORMAT=XML|PDF&USERNAME=" + username + "&TAXID=" + ruc
                    :
                wsdl+"v2/transform/nuc?FORMAT=XML|PDF&USERNAME=" + username + "&TAXID="  + ruc;
            // Crear una instancia de OkHttpClient con un tiempo de espera personalizado
            OkHttpClient client = new OkHttpClient.Builder()
                    .readTimeout(60, TimeUnit.SECONDS) // Establece el tiempo de espera para leer la respuesta en segundos
                    .build();
            // Crear un objeto RequestBody para enviar el contenido del XML
            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/xml"), xml
            );
            // Crear un objeto Request para enviar la solicitud POST con el RequestBody
            Request request = new Request.Builder()
                    .url(apiUrl)
                    .addHeader("Content-Type", "application/xml")
                    .addHeader("Authorization", authdigifact)
                    .post(requestBody)
                    .build(); // Método POST

            // Ejecutar la solicitud y obtener la respuesta
            Response response = client.newCall(request).execute();

            // Obtener el código de respuesta del servicio
            int responseCode = response.code();

            if (responseCode == 401) {
                // showAndWait has to run on the JavaFX thread. The blocking HTTP call above
                // therefore holds that thread for up to the 60 second read timeout.
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Sin Token DIGIFACT");
                alert.setContentText("Genere el Token del servicio en la configuración. \nMenu:\n-> Configuración\n--> Configurar tipo de facturación\n---> Generar Key");
                alert.setHeaderText(null);
                alert.showAndWait();
            } else if (responseCode == 200) {
                // Leer el cuerpo de la respuesta
                String responseBody = response.body().string();
                // Crear una instancia de Gson
                Gson gson = new Gson();
                // Convertir el String de JSON en un objeto JsonObject
                JsonObject jsonObject = gson.fromJson(responseBody, JsonObject.class);

                // Obtener el valor de cada clave
                jsonObject.get("message").getAsString();
                
                
                // Both keys are read before the branch, so a missing description fails even on a
                // successful code 1.
                int code = jsonObject.get("code").getAsInt();
                String description = jsonObject.get("description").getAsString();
                if (code == 3000) {
                    JsonArray detail_error = jsonObject.getAsJsonArray("infoDetails");
                    // An empty infoDetails array throws here and ends in the catch below, with no
                    // alert.
                    JsonObject firstE = detail_error.get(0).getAsJsonObject();
                    String messageCode = firstE.get("dCodRes").getAsString();
                    String messageVale = firstE.get("dMsgRes").getAsString();
                    if (messageVale.equals("Número del documento fiscal duplicado") || messageVale.equals("Número del docuemnto fiscal duplicado")) {
                        System.out.println("documento duplicado para validar");
                        // This is an instance field and keeps its value between calls. Only 3000
                        // with a duplicate message sets it; other 3000 messages and code 1 clear
                        // it. A 401, code 0, another HTTP status or an exception leave the
                        // previous value.
                        errDuplicado = true;
                        Alert alert = new Alert(Alert.AlertType.WARNING);
                        alert.setTitle("Erorr al procesar Factura en DGI");
                        alert.setContentText("Documento existente, intente nuevamente procesar la factura por favor.");
                        alert.setHeaderText(null);
                        alert.showAndWait();
                    } else {
                        errDuplicado=false;
                        Alert alert = new Alert(Alert.AlertType.WARNING);
                        alert.setTitle("Error al procesar Factura en DGI");
                        alert.setContentText("Código: " + messageCode + "\n\n" + messageVale);
                        alert.setHeaderText(null);
                        alert.showAndWait();
                    }


                } else if (code == 0) {
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("Error al procesar Factura en DGI");
                    alert.setContentText(description);
                    alert.setHeaderText(null);
                    alert.showAndWait();
                } else if (code == 1) {
                    // A missing key throws NullPointerException, which the catch logs. cufe may
                    // already be set before qr or recepcion fail, so the returned invoice can be
                    // partly filled.
                    factura.setCufe(jsonObject.get("authNumber").getAsString());
                    factura.setQr(jsonObject.get("url").getAsString()); /*qr url */
                    factura.setRecepcion(jsonObject.get("enrolledTimeStamp").getAsString());
                    // Both exports stay in fields for later use. They are overwritten only on
                    // success and are not cleared when a later call fails.
                    pdfbase64_export = jsonObject.get("responseData3").getAsString();
                    xmlbase64_export = jsonObject.get("responseData1").getAsString();
                    errDuplicado= false;
                }

            } else {
                // Si la respuesta no es exitosa, imprimir el código de estado y el mensaje de error

                System.out.println("********");
                System.out.println("Response body: " + response.message());
                System.out.println("OTHER CODE--> " + responseCode);
            }
        } catch (Exception ex) {
            System.out.println( ex.getMessage());
            Logger.getLogger(ArchivoFacturaFEController.class.getName()).log(Level.SEVERE, null, ex);
        }
        return factura;
    }

}
