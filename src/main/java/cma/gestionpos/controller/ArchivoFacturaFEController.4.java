package cma.gestionpos.controller;
import cma.gestionpos.model.Factura;
import cma.gestionpos.model.ProductoFactura;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import org.springframework.stereotype.Component;

/**
 * Builds the electronic invoice XML. The seller and branch fields are read as they are, with no
 * defaults applied here.
 */
@Component
public class ArchivoFacturaFEController extends BaseController implements Initializable {

    //CONTROLES DEL FORMULARIO

    @FXML
    private JFXComboBox<String> cbxTipoPago;

    /**
     * When the invoice is flagged as a duplicate, the invoice number is read from this field.
     */
    @FXML
    private JFXTextField tfFaccturaNo;



    //VARIABLES PARA LA COMPOSICION DEL ARCHIVO

    String provincia;
    String distrito;
    String codUbicacion;
    String correguimiento = "";
    String sucursal = "";
    String estacion;
    String phoneCompany;


    String contri_cia = "";
    String companyName = "";
    String ruc;
    String dv = "";
    String address = "";

    // true: production environment, false: test environment
    boolean prod = false;

    //VARIABLES FACTURA DUPLICADA
    boolean errDuplicado = false;



    /**
     * Builds the XML document for an electronic invoice from the invoice, its client and its items.
     */
    public String composeXML(Factura factura){
        Date fechaHoy2 = new Date();
        // The '-05:00' offset is fixed text and is not computed. The date and time digits come
        // from the JVM default time zone, so the stamp carries the right offset only when that
        // zone is UTC-5.
        SimpleDateFormat fechaHoyFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'-05:00'");


        String fechaE2 = fechaHoyFormat2.format(fechaHoy2);


        String enviroment = "";
        // The environment flag is written to AdditionalIssueType: "1" for production, "2" for
        // test.
        if(prod){
            enviroment = "1";
        }
        else{
            enviroment = "2";
        }





        String n_invoice_padded = "";
        // When the number is flagged as a duplicate, sumNumberDocument runs first. The invoice
        // then takes whatever number the tfFaccturaNo field holds afterwards.
        if(errDuplicado){
            sumNumberDocument();
            factura.setNumero(tfFaccturaNo.getText().trim());
            // The number must be plain digits. Empty or non-numeric text throws
            // NumberFormatException. It is zero-padded to ten digits, so 123 becomes "0000000123".
            // Longer numbers are printed in full.
            n_invoice_padded = String.format("%010d", Long.parseLong(factura.getNumero()));
        }
        else{
            n_invoice_padded = String.format("%010d", Long.parseLong(factura.getNumero()));

        }



        // random security code of the document
        Random r = new SecureRandom();
        // nextInt(1000000000) returns 0 to 999,999,999, so "%09d" always yields exactly nine
        // digits. For example, 42 becomes "000000042".
        int securityCode = r.nextInt(1000000000);

        String securityCodePadded = String.format("%09d", securityCode);

        securityCode = r.nextInt(1000000000);


        String consec = String.format("%010d", securityCode);




        
        // "#.00" drops the leading zero, so 0.5 prints as ".50" and 0 as ".00". For that reason
        // every amount that can fall below 1 is formatted with df3 instead. Both formats round
        // half-even, so 2.125 prints as "2.12".
        DecimalFormat df = new DecimalFormat("#.00");

        // "0.00" always keeps the integer digit: 0.5 becomes "0.50" and 0 becomes "0.00".
        DecimalFormat df3 = new DecimalFormat("0.00");


        // A payment type must be selected. A null selection throws NullPointerException on equals.
        String tipoPago = cbxTipoPago.getSelectionModel().getSelectedItem();
        // Any label not matched below keeps "99", unless the invoice is marked as paid on credit,
        // which gives "01".
        String pagoF = "99";
        if(tipoPago.equals("Efectivo")){
            pagoF = "02";
        }
        else if(tipoPago.equals("Cheque")){
            pagoF = "09";
        }
        else if(tipoPago.equals("TC")){
            pagoF = "03";
        }
        else if(tipoPago.equals("Tarjeta Debito")){
            pagoF = "04";
        }
        else if(tipoPago.equals("ACH")){
            pagoF = "08";
        }
        else{
            //CREDITO
            if(factura.getPagoCredito()){
                pagoF = "01";
            }
        }




        //ENCABEZADO

        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<Root>\n" +
                "    <Version>1.00</Version>\n" +
                "    <CountryCode>PA</CountryCode>\n" +
                "    <Header>\n" +
                "        <DocType>01</DocType>\n" +
                "        <IssuedDateTime>"+fechaE2+"</IssuedDateTime>\n" +
                "        <AdditionalIssueType>"+ enviroment +"</AdditionalIssueType>\n" +
                "        <AdditionalIssueDocInfo>\n" +
                "            <Info Name=\"TipoEmision\" Value=\"01\"/>\n" +
                "            <Info Name='NumeroDF' Value='"+n_invoice_padded+"'/>\n" +
                "            <Info Name='PtoFactDF' Value='"+escapeXml(estacion)+"'/>\n" +
                "            <Info Name='CodigoSeguridad' Value='"+securityCodePadded+"'/>\n" +
                "            <Info Name='NaturalezaOperacion' Value=\"01\"/>\n" +
                "            <Info Name='TipoOperacion' Value=\"1\"/>\n" +
                "            <Info Name='DestinoOperacion' Value=\"1\"/>\n" +
                "            <Info Name='FormatoGeneracion' Value=\"1\"/>\n" +
                "            <Info Name='ManeraEntrega' Value=\"1\"/>\n" +
                "            <Info Name='EnvioContenedor' Value=\"1\"/>\n" +
                "            <Info Name='ProcesoGeneracion' Value=\"1\"/>\n" +
                "            <Info Name='TipoTransaccion' Value=\"1\"/>\n" +
                "            <Info Name='TipoSucursal' Value=\"2\"/>\n" +
                "        </AdditionalIssueDocInfo>\n" +
                "    </Header>\n" +
                "    <Seller>\n" +
                "        <TaxID>"+ escapeXml(ruc) +"</TaxID>\n" +
                "        <TaxIDType>"+ escapeXml(contri_cia) +"</TaxIDType>\n" +
                "        <TaxIDAdditionalInfo>\n" +
                "            <Info Name=\"DigitoVerificador\" Value='"+escapeXml(dv)+"'/>\n" +
                "        </TaxIDAdditionalInfo>\n" +
                "        <Name><![CDATA["+ cdata(companyName) +"]]></Name>\n" +
                "        <Contact>\n" +
                "            <PhoneList>\n" +
                "                <Phone>"+ escapeXml(phoneCompany) +"</Phone>\n" +
                "            </PhoneList>\n" +
                "        </Contact>\n" +
                "        <BranchInfo>\n" +
                "            <Code>"+escapeXml(sucursal)+"</Code>\n" +
                "            <Name>AGENCIA PRINCIPAL</Name>\n" +
                "            <AddressInfo>\n" +
                "                <Address>"+escapeXml(address)+"</Address>\n" +
                "\n" +
                "                <City>"+ escapeXml(correguimiento) +"</City>\n" +
                "                <District>"+escapeXml(distrito)+"</District>\n" +
                "\n" +
                "                <State>"+ escapeXml(provincia) +"</State>\n" +
                "                <Country>PA</Country>\n" +
                "            </AddressInfo>\n" +
                "            <AdditionalBranchInfo>\n" +
                "                <Info Name=\"CoordEm\" Value=\"+9.0000,-79.0000\"/>\n" +
                "                <Info Name=\"CodUbi\" Value='"+escapeXml(codUbicacion)+"'/>\n" +
                "            </AdditionalBranchInfo>\n" +
                "        </BranchInfo>\n" +
                "    </Seller>\n" +
                "    <Buyer>\n";


        // Foreign buyer: the TaxID is the fixed text EXTRANJERO. The client identifier goes into
        // NumPasaporte, and the location code is fixed.
        if(factura.getCliente().getType_client().equals("04")){
            xml += "<TaxID>EXTRANJERO</TaxID>\n" +
                    "        <TaxIDAdditionalInfo>\n" +
                    "            <Info Name='TipoReceptor' Value=\"04\"/>\n" +
                    "            <Info Name='NumPasaporte' Value='"+escapeXml(factura.getCliente().getCliente())+"'/>\n" +
                    "\n" +
                    "            <Info Name='PaisExt' Value='"+ escapeXml(factura.getCliente().getCountry()) +"'/>\n" +
                    "            <Info Name='CodUbi' Value=\"1-1-2\"/>\n" +
                    "        </TaxIDAdditionalInfo>\n" +
                    "        <Name><![CDATA["+cdata(factura.getCliente().getRazonSocial())+"]]></Name>\n" +
                    "\n";
            // The email must not be null. An empty email omits the Contact block.
            if(!factura.getCliente().getEmail().equals("")){
                xml+="        <Contact>\n" +
                        "            <EmailList>\n" +
                        "                <Email>"+escapeXml(factura.getCliente().getEmail())+"</Email>\n" +
                        "            </EmailList>\n" +
                        "        </Contact>\n";
            }
            xml += "\n" +
                    "        <AdditionlInfo>\n" +
                    "            <Info Name=\"PaisReceptorFE\" Value=\"PA\"/>\n" +
                    "        </AdditionlInfo>\n" +
                    "        <AddressInfo>\n" +
                    "\n" +
                    "            <City>Ancon</City>\n" +
                    "            <District>Panama</District>\n" +
                    "\n" +
                    "            <State>Panama</State>\n" +
                    "            <Country>PA</Country>\n" +
                    "        </AddressInfo>\n" +
                    "    </Buyer>\n";
        }
        else if(factura.getCliente().getType_client().equals("01")){
            String tipoContr = "";
            // An empty contributor type defaults TaxIDType to "2".
            if(!factura.getCliente().getType_contr().equals("")){
                tipoContr = factura.getCliente().getType_contr();
            }
            else{
                tipoContr = "2";
            }
            xml += "<TaxID>"+escapeXml(factura.getCliente().getCliente())+"</TaxID>\n" +
                    "        <TaxIDType>"+escapeXml(tipoContr)+"</TaxIDType>\n" +
                    "        <TaxIDAdditionalInfo>\n" +
                    "            <Info Name='TipoReceptor' Value=\"01\"/>\n" +
                    "            <Info Name='DigitoVerificador' Value='"+escapeXml(factura.getCliente().getDv())+"'/>\n" +
                    "\n" +
                    "            <Info Name='CodUbi' Value='"+escapeXml(factura.getCliente().getCod_direccion())+"'/>\n" +
                    "        </TaxIDAdditionalInfo>\n" +
                    "        <Name><![CDATA["+cdata(factura.getCliente().getRazonSocial())+"]]></Name>\n" +
                    "\n";
            if(!factura.getCliente().getEmail().equals("")){
                xml+="        <Contact>\n" +
                        "            <EmailList>\n" +
                        "                <Email>"+escapeXml(factura.getCliente().getEmail())+"</Email>\n" +
                        "            </EmailList>\n" +
                        "        </Contact>\n";
            }
            xml += "\n" +
                    "        <AdditionlInfo>\n" +
                    "            <Info Name=\"PaisReceptorFE\" Value=\"PA\"/>\n" +
                    "        </AdditionlInfo>\n" +
                    "        <AddressInfo>\n" +
                    "            <Address>"+escapeXml(factura.getCliente().getDireccion())+"</Address>\n" +
                    "\n" +
                    "            <City>Ancon</City>\n" +
                    "            <District>Panama</District>\n" +
                    "\n" +
                    "            <State>Panama</State>\n" +
                    "            <Country>PA</Country>\n" +
                    "        </AddressInfo>\n" +
                    "    </Buyer>\n";
        }
        else if(factura.getCliente().getType_client().equals("02")){
            // Final-consumer buyer: the TaxID is the fixed text CF, and the client identifier goes
            // into CedulaCF.
            xml += "<TaxID>CF</TaxID>\n" +
                    "        <TaxIDAdditionalInfo>\n" +
                    "            <Info Name='TipoReceptor' Value=\"02\"/>\n" +
                    "            <Info Name='CedulaCF' Value='"+escapeXml(factura.getCliente().getCliente())+"'/>\n" +
                    "\n" +
                    "            <Info Name='CodUbi' Value='"+escapeXml(factura.getCliente().getCod_direccion())+"'/>\n" +
                    "        </TaxIDAdditionalInfo>\n" +
                    "        <Name><![CDATA["+cdata(factura.getCliente().getRazonSocial())+"]]></Name>\n" +
                    "\n";
            if(!factura.getCliente().getEmail().equals("")){
                xml+="        <Contact>\n" +
                        "            <EmailList>\n" +
                        "                <Email>"+escapeXml(factura.getCliente().getEmail())+"</Email>\n" +
                        "            </EmailList>\n" +
                        "        </Contact>\n";
            }
            xml += "\n" +
                    "        <AdditionlInfo>\n" +
                    "            <Info Name=\"PaisReceptorFE\" Value=\"PA\"/>\n" +
                    "        </AdditionlInfo>\n" +
                    "        <AddressInfo>\n" +
                    "            <Address>"+escapeXml(factura.getCliente().getDireccion())+"</Address>\n" +
                    "\n" +
                    "            <City>Ancon</City>\n" +
                    "            <District>Panama</District>\n" +
                    "\n" +
                    "            <State>Panama</State>\n" +
                    "            <Country>PA</Country>\n" +
                    "        </AddressInfo>\n" +
                    "    </Buyer>\n";
        }
        else if(factura.getCliente().getType_client().equals("03")){
            // For type 03 the TaxIDType is always 2, whatever the client's contributor type is.
            xml += "<TaxID>"+escapeXml(factura.getCliente().getCliente())+"</TaxID>\n" +
                    "        <TaxIDType>2</TaxIDType>\n" +
                    "        <TaxIDAdditionalInfo>\n" +
                    "            <Info Name='TipoReceptor' Value=\"03\"/>\n" +
                    "            <Info Name='DigitoVerificador' Value='"+escapeXml(factura.getCliente().getDv())+"'/>\n" +
                    "\n" +
                    "            <Info Name='CodUbi' Value='"+escapeXml(factura.getCliente().getCod_direccion())+"'/>\n" +
                    "        </TaxIDAdditionalInfo>\n" +
                    "        <Name><![CDATA["+cdata(factura.getCliente().getRazonSocial())+"]]></Name>\n" +
                    "\n";
            if(!factura.getCliente().getEmail().equals("")){
                xml+="        <Contact>\n" +
                        "            <EmailList>\n" +
                        "                <Email>"+escapeXml(factura.getCliente().getEmail())+"</Email>\n" +
                        "            </EmailList>\n" +
                        "        </Contact>\n";
            }
            xml += "\n" +
                    "        <AdditionlInfo>\n" +
                    "            <Info Name=\"PaisReceptorFE\" Value=\"PA\"/>\n" +
                    "        </AdditionlInfo>\n" +
                    "        <AddressInfo>\n" +
                    "            <Address>"+escapeXml(factura.getCliente().getDireccion())+"</Address>\n" +
                    "\n" +
                    "            <City>Ancon</City>\n" +
                    "            <District>Panama</District>\n" +
                    "\n" +
                    "            <State>Panama</State>\n" +
                    "            <Country>PA</Country>\n" +
                    "        </AddressInfo>\n" +
                    "    </Buyer>\n";
        }


        /*
         * COMPOSICION DEL PRODUCTO
         */



        xml += "    <Items>\n";

        ProductoFactura p;
        // Iterates over a new list built from the invoice's products.
        List<ProductoFactura> productos = new ArrayList<>(factura.getProductos());

        for(int x =0 ; x< productos.size() ; x++){
            p = productos.get(x);

            double precioIt = p.getProducto().getPrecio();
            // The discount is per unit and applied before multiplying by quantity. With price 10,
            // discount 1 and quantity 3, totalWB = 27.
            double totalWB = ((p.getProducto().getPrecio() - p.getDescuento()) * p.getCantidad());
            // Tax per unit is taken on the undiscounted price. At 7% of 10, valorITBMS = 0.70.
            double valorITBMS = (precioIt * p.getProducto().getImpuesto() / 100);

            String itbmsV = "";
            String itbmsI = "";
            String totalV = "";

            double tmp_imp = 0;
            double TotalBDiscount = 0;
            double TotalWTaxes = 0;
            double totalWT = 0;


            // The branch depends on whether a discount percentage is set, not on the discount
            // amount.
            if (p.getPor_descuento() != null){

                // Tax is taken on the discounted unit price and then multiplied by quantity. In
                // the example, (10 - 1) * 7 / 100 * 3 = 1.89.
                double valorITBMSaux = ((precioIt - p.getDescuento()) * p.getProducto().getImpuesto() / 100);
                valorITBMSaux =valorITBMSaux*p.getCantidad();

                System.out.println("VALOR ***");
                System.out.println(valorITBMSaux);
                // This tests the undiscounted per-unit tax, not the discounted line tax, to choose
                // the format.
                if(valorITBMS < 1){
                    itbmsV = df3.format(valorITBMSaux);
                    tmp_imp = valorITBMSaux;
                    itbmsI = df3.format(tmp_imp);

                }
                else {
                    itbmsV = df.format(valorITBMS);
                    tmp_imp = valorITBMSaux ;
                    itbmsI = df.format((tmp_imp));

                }

                TotalBDiscount = p.getProducto().getPrecio() * p.getCantidad();
                // The line's total discount comes from getDescByLine, not from descuento *
                // cantidad. With descByLine 3 this gives 30 - 3 + 1.89 = 28.89.
                TotalWTaxes = TotalBDiscount - p.getDescByLine() + tmp_imp;
                totalWT = totalWB + (valorITBMS * p.getCantidad());



            }
            else{
                TotalBDiscount = p.getProducto().getPrecio() * p.getCantidad();
                // Without a discount percentage, tax covers the full price. In the example, 0.70 *
                // 3 = 2.10, so TotalWTaxes = 30 + 2.10 = 32.10.
                tmp_imp = valorITBMS * p.getCantidad() ;
                TotalWTaxes = TotalBDiscount + tmp_imp;
                totalWT = valorITBMS * p.getCantidad();

                if(valorITBMS < 1){
                    itbmsV = df3.format(valorITBMS);
                    itbmsI = df3.format(valorITBMS * p.getCantidad());
                }
                else {
                    itbmsV = df.format(valorITBMS);
                    itbmsI = df.format(valorITBMS * p.getCantidad());

                }

            }


            double total = precioIt + valorITBMS;

            if(total < 1){
                totalV = df3.format(total);
            }
            else {
                totalV = df.format(total);
            }


            String typeImpuesto = "";

            // Uses the product's tax rate, falling back to the rate stored on the invoice line
            // when the product has none.
            Double imp = p.getProducto().getImpuesto();
            if(imp == null){
                imp = p.getImpuesto();
            }



            // The Double is unboxed, so this is a numeric comparison. Rates 7, 10 and 15 map to
            // codes 01, 02 and 03. Any other rate, including 0, gets 00.
            if(imp ==  7){
                typeImpuesto = "01";
            }
            else if(imp == 10){
                typeImpuesto = "02";
            }
            else if(imp == 15){
                typeImpuesto = "03";
            }
            else{
                typeImpuesto = "00";
            }

            // Only type 03 buyers get the segment and family classification codes on each item.
            if(factura.getCliente().getType_client().equals("03")){
                xml += "        <Item>\n" +
                        "            <Codes>\n" +
                        "                <Code Name=\"CodigoProd\" Value='"+escapeXml(p.getProducto().getCodigo())+"'/>\n" +
                        "                <Code Name=\"CodCPBSabr\" Value='"+escapeXml(p.getCodigo_segmento())+"'/>\n" +
                        "                <Code Name=\"CodCPBScmp\" Value='"+escapeXml(p.getCodigo_familia())+"'/>\n" +
                        "            </Codes>\n";
            }
            else{
                xml += "        <Item>\n" +
                        "            <Codes>\n" +
                        "                <Code Name=\"CodigoProd\" Value='"+escapeXml(p.getProducto().getCodigo())+"'/>\n" +
                        "            </Codes>\n";
            }

            xml +=   "            <Description><![CDATA["+cdata(p.getProducto().getDescripcion())+"]]></Description>\n" +
                        "            <Qty>"+df.format(p.getCantidad())+"</Qty>\n" +
                        "            <UnitOfMeasure>und</UnitOfMeasure>\n" +
                        "            <Price>"+df.format(precioIt)+"</Price>\n" ;

            // Discounts below 1, including zero, use df3 so that they print as "0.00" rather than
            // ".00".
            if(p.getDescuento()< 1){
                xml+="<Discounts>\n" +
                        "                <Discount>\n" +
                        "                    <Amount>"+df3.format(p.getDescuento())+"</Amount>\n" +
                        "                </Discount>\n" +
                        "            </Discounts>";

            }
            else {
                xml+="<Discounts>\n" +
                        "                <Discount>\n" +
                        "                    <Amount>"+df.format(p.getDescuento())+"</Amount>\n" +
                        "                </Discount>\n" +
                        "            </Discounts>";
            }


                    // The tax amount is the whole line's tax, and charges are always zero.
                    // TotalBTaxes repeats the discounted line total.
                    xml+=  "            <Taxes>\n" +
                        "                <Tax>\n" +
                        "                    <Code>"+ typeImpuesto +"</Code>\n" +
                        "                    <Description>ITBMS</Description>\n" +
                        "                    <Amount>"+itbmsI+"</Amount>\n" +
                        "                </Tax>\n" +
                        "            </Taxes>\n" +
                        "            <Charges>\n" +
                        "                <Charge>\n" +
                        "                    <Amount>0.00</Amount>\n" +
                        "                </Charge>\n" +
                        "            </Charges>\n" +
                        "            <Totals>\n" +
                        "                <TotalBDiscount>"+df.format(TotalBDiscount)+"</TotalBDiscount>\n" +
                        "                <TotalWDiscount>"+df.format(totalWB)+"</TotalWDiscount>\n" +
                        "                <TotalBTaxes>"+df.format(totalWB)+"</TotalBTaxes>\n" +
                        "                <TotalWTaxes>"+df.format(TotalWTaxes)+"</TotalWTaxes>\n" +
                        "                <SpecificTotal>"+df.format(TotalWTaxes)+"</SpecificTotal>\n" +
                        "                <TotalItem>"+df.format(TotalWTaxes)+"</TotalItem>\n" +
                        "            </Totals>\n" +
                        "            <AdditionalInfo>\n" +
                        "                <Info Name=\"PrSegItem\" Value=\"0.00\"/>\n" +
                        "                <Info Name='InfEmFE' Value='"+escapeXml(p.getComentario())+"'/>\n" +
                        "            </AdditionalInfo>\n" +
                        "        </Item>";

        }


        xml += "    </Items>\n";


        // QtyItems counts invoice lines, not the sum of quantities. The grand totals are read from
        // the invoice and are not summed from the item totals written above, so the two must
        // already agree.
        xml += "    <Totals>\n" +
                "        <QtyItems>"+productos.size()+"</QtyItems>\n" +
                "        <GrandTotal>\n" +
                "            <TotalBTaxes>"+df.format(factura.getSubtotal())+"</TotalBTaxes>\n" +
                "            <TotalWTaxes>"+df.format(factura.getTotal())+"</TotalWTaxes>\n" +
                "            <InvoiceTotal>"+df.format(factura.getTotal())+"</InvoiceTotal>\n" +
                "        </GrandTotal>\n" +
                "    </Totals>\n" +
                "    <Payments>\n" +
                "\n";

                // Only code "99" carries a Description, and it is always the fixed Yappy text.
                if(pagoF.equals("99")) {
                    String desc = "Pago con Yappy";
                    xml += "        <Payment>\n" +
                            "            <Type>" + pagoF + "</Type>\n" +
                            "            <Description>" + desc + "</Description>\n" +
                            "            <Amount>" + df.format(factura.getTotal()) + "</Amount>\n" +
                            "        </Payment>\n";
                } else {
                    xml += "        <Payment>\n" +
                            "            <Type>" + pagoF + "</Type>\n" +
                            "            <Amount>" + df.format(factura.getTotal()) + "</Amount>\n" +
                            "        </Payment>\n";
                }


        xml += "\n" +
                "    </Payments>\n" +
                "    <AdditionalDocumentInfo>\n" +
                "        <AdditionalInfo>\n" +
                "\n" +
                "            <AditionalInfo>\n" +
                "                <Info Name=\"TiempoPago\" Value=\"1\"/>\n" +
                "            </AditionalInfo>\n" +
                "        </AdditionalInfo>\n" +
                "        <AdditionalInfo>\n" +
                "            <Code>9999999999</Code>\n" +
                "            <Type>ADENDA</Type>\n" +
                "            <AditionalData>\n" +
                "                <Data Name=\"INFORMACION_ADICIONAL\">\n";

                // Both empty and non-empty comments produce an OBSERVACIONES entry. getComment
                // must not be null.
                if (factura.getComment().equals("")){

                    factura.setComment("");

                    xml += "                    <Info Name='OBSERVACIONES' Value='" + escapeXml(factura.getComment()) +"'/>\n";
                }
                else {

                    xml += "                    <Info Name='OBSERVACIONES' Value='" + escapeXml(factura.getComment()) + "'/>\n";
                }



                xml+= "                </Data>\n" +
                "\n" +
                "            </AditionalData>\n" +
                "            <AditionalInfo>\n" +
                "                <Info Name=\"VALIDAR_REFERENCIA_INTERNA\" Value=\"NO_VALIDAR\"/>\n" +
                "            </AditionalInfo>\n" +
                "        </AdditionalInfo>\n" +
                "    </AdditionalDocumentInfo>\n" +
                "</Root>";


        return xml;
    }

    /**
     * Escapes all five predefined XML entities. The attribute values in this document are quoted
     * with either ' or ", so both quote characters must be escaped. A null value returns null, and
     * string concatenation then writes the text "null".
     */
    private static String escapeXml(Object value) {
        if (value == null) {
            return null;
        }
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String cdata(Object value) {
        if (value == null) {
            return null;
        }
        // A "]]>" in the value would end the CDATA section early. Each one is split across two
        // sections, so "a]]>b" becomes "a]]]]><![CDATA[>b", and a parser reads it back as "a]]>b".
        return String.valueOf(value).replace("]]>", "]]]]><![CDATA[>");
    }





}
