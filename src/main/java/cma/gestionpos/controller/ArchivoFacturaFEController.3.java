package cma.gestionpos.controller;
import cma.gestionpos.model.Factura;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.Style;
import com.github.anastaciocintra.escpos.barcode.QRCode;
import com.github.anastaciocintra.escpos.image.Bitonal;
import com.github.anastaciocintra.escpos.image.BitonalThreshold;
import com.github.anastaciocintra.escpos.image.CoffeeImageImpl;
import com.github.anastaciocintra.escpos.image.EscPosImage;
import com.github.anastaciocintra.escpos.image.RasterBitImageWrapper;
import com.github.anastaciocintra.output.PrinterOutputStream;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;

import javax.imageio.ImageIO;
import javax.print.PrintService;
import javax.xml.ws.BindingProvider;
import org.datacontract.schemas._2004._07.services.EnviarResponse;
import org.datacontract.schemas._2004._07.services_objcomprobante.DocumentoElectronico;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.stereotype.Component;
import org.tempuri.IService;

@Component
public class ArchivoFacturaFEController extends BaseController implements Initializable {
    String wsdl;
    String tokenEmpresa = "";
    String tokenPassword = "";
    String sucursal = "";
    String estacion;
    String companyName = "";
    String ruc;
    String phone = "";
    String address = "";
    String printer = "";
    boolean prod = false;
    IService port = service.getBasicHttpBindingIService();
    BindingProvider bindingProvider = (BindingProvider) port;
    DocumentoElectronico documentoElectronico = new DocumentoElectronico();
    
    private void printFact(Factura factura){
        Boolean printFile = false;
        PrinterOutputStream printerOutputStream = null;
        try {
            PrintService printService = PrinterOutputStream.getPrintServiceByName(printer);
            printerOutputStream = new PrinterOutputStream(printService);
            EscPos escpos = new EscPos(printerOutputStream);
            Style title = new Style()
                    .setFontSize(Style.FontSize._1, Style.FontSize._1)
                    .setJustification(EscPosConst.Justification.Center);
            Style subtitle = new Style(escpos.getStyle()).setBold(true);
            Style center = new Style(escpos.getStyle()).setJustification(EscPosConst.Justification.Center);
            Style bold = new Style(escpos.getStyle()).setBold(true);
            Style title2 = new Style()
                    .setFontSize(Style.FontSize._1, Style.FontSize._1)
                    .setJustification(EscPosConst.Justification.Center);
            //Imagen
            BufferedImage imageBufferedImage = ImageIO.read(new File("C:\\GestionPOS\\src\\resources\\images\\logo.png"));
            RasterBitImageWrapper imageWrapper = new RasterBitImageWrapper();
            imageWrapper.setJustification(EscPosConst.Justification.Center);
            Bitonal algorithm = new BitonalThreshold(200);
            EscPosImage escposImage = new EscPosImage(new CoffeeImageImpl(imageBufferedImage), algorithm);
            escpos.write(imageWrapper, escposImage); 
            escpos.feed(2);
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");  
            SimpleDateFormat time = new SimpleDateFormat("HH:mm");  
            String strDate= formatter.format(factura.getCreatedDate()); 
            String strtime= time.format(factura.getCreatedDate()); 
            DecimalFormat df3 = new DecimalFormat("#,###.00");
            escpos.writeLF(title2, "Comprobante Auxiliar de Facturación Electrónica").feed(1)
                .writeLF(title, companyName)
                .writeLF(center, "RUC: " + ruc)
                .writeLF(center, address)
                .writeLF(center, phone)
                .feed(2)
                .write(subtitle, "Cliente: ").writeLF(factura.getCliente().getRazonSocial())
                .write(subtitle, "RUC/DNI: ").writeLF(factura.getCliente().getCliente() + " DV " + factura.getCliente().getDv())
                .write(subtitle, "Dirección: ").writeLF(factura.getCliente().getDireccion())
                .write(subtitle, "Teléfono: ").writeLF(factura.getCliente().getTelefono())
                .write(subtitle, "Email: ").writeLF(factura.getCliente().getEmail())
                .feed(1)
                .writeLF("------------------------------------------------")
                .write(subtitle, "Nº: ").writeLF(factura.getNumero())
                .writeLF(subtitle, "Fecha                             Hora")
                .writeLF(strDate + "                        " + strtime)
                .feed(1); 
                escpos.writeLF(subtitle, "Descripción                       Precio")
                .writeLF("------------------------------------------------");
                factura.getProductos().stream().forEach((p) -> {
                    try {
                        escpos.writeLF(p.getCantidad() + " x $ " + df3.format(p.getProducto().getPrecio()) + "                       $ " + df3.format(p.getTotal()))
                                .writeLF(p.getProducto().getCodigo()+ " " + p.getProducto().getDescripcion());
                    } catch (IOException ex) {
                        Logger.getLogger(ArchivoFacturaFEController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                });
                escpos.writeLF("------------------------------------------------")
                .feed(1)
                .writeLF(bold, "SUBTOTAL                          $ " + df3.format(factura.getSubtotal()))
                .writeLF(bold, "ITBMS                             $ " + df3.format(factura.getImpuesto()))
                .writeLF(bold, "DESCUENTO                         $ " + df3.format(factura.getDescuento()))
                .writeLF(bold, "TOTAL                             $ " + df3.format(factura.getTotal()))
                .writeLF("------------------------------------------------")
                .feed(1)
                .writeLF(bold, "Medio de Pago: " + factura.getTipoPago())
                .feed(1);
                escpos.writeLF(title2, "Puede consultar la validez del documento");
                escpos.writeLF(title2, "escaneando el código QR");
                escpos.feed(1);
                QRCode qrcode = new QRCode();
                qrcode.setSize(6);
                qrcode.setJustification(EscPosConst.Justification.Center);
                escpos.write(qrcode, factura.getQr());
                escpos.feed(1);
                escpos.writeLF("CUFE: " + factura.getCufe());
                escpos.feed(2);
                qrcode.setJustification(EscPosConst.Justification.Center);
                escpos.feed(8);
                escpos.pulsePin(EscPos.PinConnector.Pin_2, 25, 250);
                escpos.cut(EscPos.CutMode.FULL);
            printFile = true;
            escpos.close();
        } catch (IOException ex) {
            Logger.getLogger(cma.gestionpos.controller.GestionPosController.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if(!printFile){
                Alert dg = new Alert(Alert.AlertType.ERROR);
                dg.setTitle("Conexión Fallida");
                dg.setHeaderText(null);
                dg.setContentText("Verifique la conexión y nombre de la impresora");
                dg.showAndWait();
            }
            try {
                printerOutputStream.close();
            } catch (IOException ex) {
                Logger.getLogger(cma.gestionpos.controller.GestionPosController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

     public JSONArray getXML(String factura, String fe) {
        try {
            JSONObject jo = new JSONObject();
            JSONObject jo2 = new JSONObject();
            jo2.put("numeroDocumentoFiscal", factura);
            jo2.put("codigoSucursalEmisor", sucursal);
            jo2.put("puntoFacturacionFiscal", estacion);
            jo2.put("tipoEmision", "01");
            jo2.put("tipoDocumento", "01");
            jo.put("datosDocumento", jo2);
            String url = "";
            if (prod) {
                url = "http://203.0.113.10/api/prod/descarga_xml";
            } else {
                url = "http://203.0.113.10/api/descarga_xml";
            }
            URL object = new URL(url);
            HttpURLConnection con = (HttpURLConnection) object.openConnection();
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("tokenEmpresa", tokenEmpresa);
            con.setRequestProperty("tokenPassword", tokenPassword);
            con.setRequestMethod("POST");

            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.write(jo.toString());
            wr.flush();

            StringBuilder sb = new StringBuilder();
            int HttpResult = con.getResponseCode();
            if (HttpResult == HttpURLConnection.HTTP_OK) {

                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                String line = null;
                String inline = "";
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                    inline += line + "\n";
                }
                br.close();

                JSONParser parse = new JSONParser();
                JSONObject data_obj = (JSONObject) parse.parse(inline);

                JSONObject data_result = (JSONObject) data_obj.get("DescargaXMLResult");

                JSONObject json = (JSONObject) new JSONParser().parse(data_result.toString());

                if (json.get("codigo").equals("200")) {
                    File file = resolverArchivo("./facturas/xml/", fe + ".xml");
                    file.getParentFile().mkdirs();
                    try ( FileOutputStream fos = new FileOutputStream(file)) {

                        // Get the base64 encoded data as a string
                        String b64 = (String) json.get("documento");

                        // Decode data to binary
                        byte[] decoder = Base64.getDecoder().decode(b64);
                        fos.write(decoder);

                        ProcessBuilder processBuilder = new ProcessBuilder("explorer", file.getPath());
                        processBuilder.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("Error al generar PDF");
                    alert.setContentText("Error al generar PDF");
                    alert.setHeaderText(null);
                    alert.showAndWait();
                }

            } else {
                System.out.println(con);
                System.out.println(con.getResponseMessage());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public JSONArray getPDF(String factura, String fe) {
        try {
            JSONObject jo = new JSONObject();
            JSONObject jo2 = new JSONObject();
            jo2.put("numeroDocumentoFiscal", factura);
            jo2.put("codigoSucursalEmisor", sucursal);
            jo2.put("puntoFacturacionFiscal", estacion);
            jo2.put("tipoEmision", "01");
            jo2.put("tipoDocumento", "01");
            jo.put("datosDocumento", jo2);
            String url = "";
            if (prod) {
                url = "http://203.0.113.10/api/prod/descarga_pdf";
            } else {
                url = "http://203.0.113.10/api/descarga_pdf";
            }
            URL object = new URL(url);
            HttpURLConnection con = (HttpURLConnection) object.openConnection();
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("tokenEmpresa", tokenEmpresa);
            con.setRequestProperty("tokenPassword", tokenPassword);
            con.setRequestMethod("POST");

            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.write(jo.toString());
            wr.flush();

            StringBuilder sb = new StringBuilder();
            int HttpResult = con.getResponseCode();
            if (HttpResult == HttpURLConnection.HTTP_OK) {

                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                String line = null;
                String inline = "";
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                    inline += line + "\n";
                }
                br.close();

                JSONParser parse = new JSONParser();
                JSONObject data_obj = (JSONObject) parse.parse(inline);

                JSONObject data_result = (JSONObject) data_obj.get("DescargaPDFResult");

                JSONObject json = (JSONObject) new JSONParser().parse(data_result.toString());
                System.out.println("datos descargados");
                System.out.println(json);
                if (json.get("codigo").equals("200")) {
                    File file = resolverArchivo("./facturas/pdf/", fe + ".pdf");
                    file.getParentFile().mkdirs();
                    try ( FileOutputStream fos = new FileOutputStream(file)) {

                        // Get the base64 encoded data as a string
                        String b64 = (String) json.get("documento");

                        // Decode data to binary
                        byte[] decoder = Base64.getDecoder().decode(b64);
                        fos.write(decoder);
                        
                        String os = System.getProperty("os.name");
                        if(os.equals("Mac OS X")){
                            new ProcessBuilder("open", file.getPath()).start();
                        }else{
                            ProcessBuilder processBuilder = new ProcessBuilder("explorer", file.getPath());
                            processBuilder.start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("Error al generar PDF");
                    alert.setContentText("Error al generar PDF");
                    alert.setHeaderText(null);
                    alert.showAndWait();
                }

            } else {
                System.out.println(con);
                System.out.println(con.getResponseMessage());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    private static File resolverArchivo(String carpeta, String nombre) throws IOException {
        File base = new File(carpeta).getCanonicalFile();
        File file = new File(base, nombre).getCanonicalFile();
        if (!file.toPath().startsWith(base.toPath()) || file.equals(base)) {
            throw new IOException("Nombre de archivo no válido: " + nombre);
        }
        return file;
    }
    
    public EnviarResponse EnviarFE(Factura factura){
        EnviarResponse enviarResponse;
        bindingProvider.getRequestContext().put("javax.xml.ws.service.endpoint.address", wsdl);
        
        buildDocumentoElectronico(factura);
        
        enviarResponse = port.enviar(tokenEmpresa, tokenPassword, documentoElectronico);
        return enviarResponse;
    }
   
}
