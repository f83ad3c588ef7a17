package cma.gestionpos.controller;

import cma.gestionpos.GestionPos;
import cma.gestionpos.model.Producto;
import cma.gestionpos.model.ProductoFactura;
import cma.gestionpos.service.FacturaService;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIcon;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ArchivoFacturaFEController extends BaseController implements Initializable{

	@Autowired
	private FacturaService facturas;

	@FXML private JFXButton btnDetailFact;
	@FXML private TableView<ProductoFactura>tvProducto;
	@FXML private TableColumn<ProductoFactura, Double> tcCantidad;
	@FXML private JFXComboBox<String> cbxTipoPago;
	@FXML private JFXTextField tfMontoRecibido;
	@FXML private Label montoRecibido;
	@FXML private JFXTextField tfCambio;
	@FXML private Label cambio;
	@FXML private JFXTextField tfFaccturaNo;
	@FXML private JFXTextField tfSubtotal;
	@FXML private JFXTextField tfImpuesto;
	@FXML private JFXTextField tfTotal;
	@FXML private JFXTextField tfDecuento;
	@FXML private JFXCheckBox cbxDescuento;
	@FXML private JFXButton btnTotalFact;

	//datos auxiliares
	private int producto_index = 0;
	public boolean  useP, pAutomatic,isZonaLibre;
	String wsdl,username,provincia,distrito,codUbicacion,correguimiento="";
	String tokenEmpresa ="",tokenPassword="";
	String pac ="", authdigifact="";
	String sucursal = "";
	String estacion,phoneCompany,contri_cia ="";
  String companyName = "";
	String ruc,dv="",phone="",address="",printer="";
	String terminoVenta,direccionEntrega,numpedido,numcajas,pesofact,totalexcol,dochadling,fobcolon,ground,insura,totalcif;
	boolean prod = false;



	/**
	 * Opens a modal window prefilled with the stored extra data. show() returns at once, and the
	 * fields are copied back only when Guardar is pressed.
	 */
	private void addInfoFac() {

		Label lbltventa = new Label("Términos de venta:");
		Label	lbladdress = new Label("Dirección de entrega:");
		Label	lblpedido = new Label("Número de pedido:");
		Label	lblcajas = new Label("Total de Cajas:");
		Label	lblpeso = new Label("Peso bruto");

		lblpeso.setStyle("-fx-font-weight: bold");
		lblcajas.setStyle("-fx-font-weight: bold");
		lblpedido.setStyle("-fx-font-weight: bold");
		lbltventa.setStyle("-fx-font-weight: bold");

		TextArea termino = new TextArea();
		termino.setText(terminoVenta);
		TextArea addressx = new TextArea();
		addressx.setText(direccionEntrega);
		TextField npedido = new TextField();
		npedido.setText(numpedido);
		TextField ncajas = new TextField();
		ncajas.setText(numcajas);
		TextField peso = new TextField();
		peso.setText(pesofact);

		Button btnAceptar = new Button("Guardar");
		Button btnCancelar = new Button("Cerrar");
		MaterialDesignIconView icon2 = new MaterialDesignIconView(MaterialDesignIcon.CHECKBOX_MULTIPLE_MARKED_OUTLINE);
		btnAceptar.setGraphic(icon2);
		MaterialDesignIconView icon3 = new MaterialDesignIconView(MaterialDesignIcon.CLOSE);
		btnCancelar.setGraphic(icon3);

		Label lblInfo = new Label("");
		lblInfo.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(lblInfo, Priority.ALWAYS);

		btnAceptar.setOnAction((event) -> {
			terminoVenta = termino.getText();
			direccionEntrega = addressx.getText();
			numpedido = npedido.getText();
			numcajas = ncajas.getText();
			pesofact = peso.getText();

			// Closes the window only after the fields are copied. Cerrar on its own leaves the
			// stored values unchanged.
			btnCancelar.fire();

		});

		btnCancelar.setOnAction((event) -> {
			((Button) event.getSource()).getScene().getWindow().hide();
		});

		HBox bar = new HBox(lblInfo, btnCancelar, btnAceptar);
		bar.setAlignment(Pos.CENTER_RIGHT);
		bar.setSpacing(10);

		VBox root = new VBox(lbltventa, termino, lbladdress, addressx, lblpedido,npedido,lblcajas, ncajas,lblpeso,peso, bar);
		root.setSpacing(16);
		root.setPadding(new Insets(16));
		VBox.setVgrow(termino, Priority.ALWAYS);

		Scene escene = new Scene(root, 600, 540);
		Stage stage = new Stage();
		stage.initModality(Modality.APPLICATION_MODAL);//bloquea las demas ventanas
		stage.setResizable(false);
		stage.setScene(escene);
		stage.setTitle("Información Adicional");
		stage.getIcons().addAll(GestionPos.icons());
		stage.show();

	}

	//metodo para actualizar la factura mediante productos
	private void actualizarFactura(){
		Double total = 0.0;
		Double discount  = 0.0;
		NumberFormat nf = NumberFormat.getCurrencyInstance(new Locale("en", "US"));
		DecimalFormat decfor = new DecimalFormat("0.00");
		Double impuesto = 0.0;
		for (int i = 0; i < tvProducto.getItems().size(); i++) {
			if(tvProducto.getItems().get(i).getProducto().getImpuesto() == null){
				if(tvProducto.getItems().get(i).getProducto().getImpuesto() > 0){
					impuesto += tvProducto.getItems().get(i).getProducto().getPrecio() * (tvProducto.getItems().get(i).getProducto().getImpuesto() / 100) * tvProducto.getItems().get(i).getCantidad();
				}
			}else{
				if(tvProducto.getItems().get(i).getProducto().getImpuesto()>0){
					// Tax is charged on the price minus the per-unit discount. For example, price
					// 10, discount 1, quantity 2 and 7% tax give 9 × 0.07 × 2 = 1.26.
					impuesto+=(tvProducto.getItems().get(i).getProducto().getPrecio()-tvProducto.getItems().get(i).getDescuento())*(tvProducto.getItems().get(i).getProducto().getImpuesto()/100)*tvProducto.getItems().get(i).getCantidad();
				}
			}
			total += tvProducto.getItems().get(i).getProducto().getPrecio() * tvProducto.getItems().get(i).getCantidad();
			// The discount is per unit, so it is multiplied by quantity. With the numbers above,
			// subtotal 20, discount 2 and total 19.26.
			discount += tvProducto.getItems().get(i).getDescuento() * tvProducto.getItems().get(i).getCantidad();
		}
		tfSubtotal.setText(nf.format(total));
		tfImpuesto.setText(nf.format(impuesto));
		tfDecuento.setText(nf.format(discount));

		// The tax is rounded to two decimals before it is added, so the total uses the same cents
		// the tax field shows. For example, 1.234 becomes 1.23.
		String roundImpuesto  = decfor.format(impuesto);
		impuesto = Double.parseDouble(roundImpuesto);
		tfTotal.setText(nf.format(total+impuesto-discount));
	}

	//metodo para actualizar la factura usando el descuento ingresado
	private void actualizarFacturaDiscount(){
		Double total = 0.0;
		NumberFormat nf = NumberFormat.getCurrencyInstance(new Locale("en", "US"));
		DecimalFormat decfor = new DecimalFormat("0.00");
		Double impuesto = 0.0;
		for (int i = 0; i < tvProducto.getItems().size(); i++) {
			if(tvProducto.getItems().get(i).getProducto().getImpuesto() == null){
				if(tvProducto.getItems().get(i).getProducto().getImpuesto() > 0){
					impuesto += tvProducto.getItems().get(i).getProducto().getPrecio() * (tvProducto.getItems().get(i).getProducto().getImpuesto() / 100) * tvProducto.getItems().get(i).getCantidad();
				}
			}else{
				if(tvProducto.getItems().get(i).getProducto().getImpuesto()>0){
					impuesto+=(tvProducto.getItems().get(i).getProducto().getPrecio()-tvProducto.getItems().get(i).getDescuento())*(tvProducto.getItems().get(i).getProducto().getImpuesto()/100)*tvProducto.getItems().get(i).getCantidad();
				}
			}
			total += tvProducto.getItems().get(i).getProducto().getPrecio() * tvProducto.getItems().get(i).getCantidad();
		}
		tfSubtotal.setText(nf.format(total));
		tfImpuesto.setText(nf.format(impuesto));
		double di_value=0.0;
		// The discount field must hold a plain number here, such as "2.5". Text with a currency
		// sign makes valueOf throw NumberFormatException.
		di_value  =	Double.valueOf(tfDecuento.getText());
		String roundImpuesto  = decfor.format(impuesto);
		impuesto = Double.parseDouble(roundImpuesto);
		tfTotal.setText(nf.format(total+impuesto-di_value));
	}

	//metodo cuando se da click por mas informaciones
	@FXML private void onDetailsFact(ActionEvent event){
		addInfoFac();
	}

	@FXML private void onTotalFact(ActionEvent event){
		addInfoTotal();
	}

	//metodo para agregar productos a la factura
	@FXML private void onAgregarProducto(ActionEvent event) {
		// The product code is a counter padded to four digits: "0000", "0001" and so on. leftPad
		// never truncates, so from 10000 on the code is longer.
		String code = StringUtils.leftPad(Integer.toString(producto_index++), 4, "0");
		Producto producto = new Producto();
		producto.setCodigo(code);
		producto.setDescripcion("DETALLE PRODUCTO");
		producto.setPrecio(1D);
		producto.setExistencia(0D);
		producto.setImpuesto(7D);
		producto.setCosto(0D);
		producto.setReference(Boolean.TRUE);

		ProductoFactura pf = new ProductoFactura();
		pf.setCantidad(1D);
		pf.setTotal(1D);
		pf.setProducto(producto);

		tvProducto.getItems().add(pf);

		// abrir editor de cantidad
		startEditProduct();
		// recalcular factura
		actualizarFactura();
	}

	//metodo editar producto en factura
	private void startEditProduct() {
		// The edit is deferred about 50 ms and then handed to the FX thread with runLater. This
		// thread only waits and never touches the UI itself.
		new Thread(() -> {
			try { Thread.sleep(50); } catch (InterruptedException e) { e.printStackTrace(); }
			Platform.runLater(() -> {
				// Targets whichever row is last when this runs, which is taken to be the row just
				// added.
				int row = tvProducto.getItems().size() - 1;
				tvProducto.scrollTo(row);
				tvProducto.getSelectionModel().select(row);
				tvProducto.getSelectionModel().focus(row);
				tvProducto.edit(row, tcCantidad);
			});
		}).start();
	}

	@Override
	public void visualize(Parent parent) {
		super.visualize(parent);

		//numerar factura
		updateNumFac();
		limpiarGui();
		wsdl = mainController.getWsdl();
		codUbicacion  = mainController.getCodUbicacion();
		phoneCompany = mainController.getPhone();
		provincia=mainController.getProvincia();
		distrito=mainController.getDistrito();
		correguimiento=mainController.getCorreguimiento();
	  username = mainController.getUsername();
		tokenEmpresa=mainController.getToken();
		tokenPassword=mainController.getTokenPass();
		pac=mainController.getPac();
		authdigifact=mainController.getAuthDigifact();
    sucursal = mainController.getSucursal();
		estacion=mainController.getEstacion();
		contri_cia = mainController.getContri();
		printer=mainController.getImpresora();
		companyName = mainController.getCompany();
		ruc = mainController.getRUC();
		dv = mainController.getDV();
		phone = mainController.getPass();
		address = mainController.getAddress();
	  pAutomatic = mainController.getPrintAutomatic();
	  isZonaLibre=mainController.getZonaLibre();
		useP = mainController.getUsePrint();
		prod = mainController.getProd();
		actualizarFactura();

		if(isZonaLibre){
			btnDetailFact.setVisible(true);
			btnTotalFact.setVisible(true);
		}else{
			btnDetailFact.setVisible(false);
			btnTotalFact.setVisible(false);
			// Hidden and no longer managed, so it leaves no gap in the layout. The binding stays
			// in place, so a later setVisible(true) also restores its space. btnDetailFact keeps
			// its space while hidden.
			btnTotalFact.managedProperty().bind(btnTotalFact.visibleProperty());
		}


		// pac must be non-null here, or equals throws.
		if(pac.equals("DIGIFACT")){

			cbxDescuento.setVisible(false);
		}

	}

	private void updateNumFac() {
		// The next number is the last stored one plus one, padded to ten digits. For example,
		// "0000000041" gives "0000000042", and no previous invoice gives "0000000001". parseInt
		// throws if the stored value is not a number or exceeds 2147483647.
		String nf = facturas.getLastFAC();
		int lastNumberFact = 0;
		if (nf != null) {
			lastNumberFact = Integer.parseInt(nf);
		}
		lastNumberFact++;
		String nFact = lastNumberFact + "";
		tfFaccturaNo.setText(StringUtils.leftPad(nFact, 10, '0'));
	}

	private void sumNumberDocument() {
		String nf = facturas.getLastFAC();
		int lastNumberFact = 0;
		if (nf != null) {
			lastNumberFact = Integer.parseInt(nf);
		}
		// Skips one number: last 41 gives "0000000043".
		lastNumberFact=lastNumberFact+2;
		String nFact = lastNumberFact + "";
		tfFaccturaNo.setText(StringUtils.leftPad(nFact, 10, '0'));
	}

	//metodo para calcular el total del producto a comprar (suma)
	private Double calculateTotalByNewCantidad(TableColumn.CellEditEvent<ProductoFactura, Double> value) {
		ProductoFactura _pf = value.getRowValue();
		// Per-unit tax is added to the price and then multiplied by the new quantity. For example,
		// price 10, 7% and quantity 3 give 3 × 10.70 = 32.10.
		double _impuesto = _pf.getProducto().getPrecio() * (_pf.getProducto().getImpuesto() / 100);
		return (Double) value.getNewValue() * (_pf.getProducto().getPrecio() + _impuesto);
	}

	//metodo para calcular el total del producto a comprar (suma)
	private Double calculateTotalByNewPrecio(TableColumn.CellEditEvent<ProductoFactura, Double> value) {
		ProductoFactura _pf = value.getRowValue();
		double _impuesto = _pf.getProducto().getPrecio() * (_pf.getProducto().getImpuesto() / 100);
		return _pf.getCantidad() * ((Double) value.getNewValue() + _impuesto);
	}

	//metodo para calcular el total del descuento
	private Double calculateDiscountByNewPrecio(TableColumn.CellEditEvent<ProductoFactura, Double> value) {
		ProductoFactura _pf = value.getRowValue();
		double discount = 0;
		if (_pf.getPor_descuento() != null) {
			// Per-unit discount from the percentage: price 20 at 15% gives 3.0. A null percentage
			// gives 0.
			discount = (_pf.getProducto().getPrecio()) * _pf.getPor_descuento() / 100;
		}
		return discount;
	}

	//metodo para calcular el total del producto a comprar (suma)
	private Double calculateTotalByNewImpuesto(TableColumn.CellEditEvent<ProductoFactura, Double> value) {
		ProductoFactura _pf = value.getRowValue();
		double  _impuesto  =  (_pf.getProducto().getPrecio()) * ((Double) value.getNewValue() / 100);
		return _pf.getCantidad() * (_pf.getProducto().getPrecio() + _impuesto);
	}

	/**
	 * Builds one item line in this order: tax code character, price as ten digits with the point
	 * removed, quantity as eight digits with the point removed plus a trailing space, then the
	 * description. For example, 12.5, quantity 2 and 7% give "!000000125000002000 " followed by
	 * the description.
	 */
	public String facturarArticulo(Float precio, Float cantidad, Double impuesto, String descripcion){
		String comando;
		DecimalFormatSymbols simbolos = new DecimalFormatSymbols();
		// The separator is forced to '.', so replace removes it whatever the default locale is.
		simbolos.setDecimalSeparator('.');
		comando = getCodigoImpuesto(impuesto);
		DecimalFormat fmt = new DecimalFormat("00000000.00");
		fmt.setDecimalFormatSymbols(simbolos);
		comando +=  fmt.format(precio).replace(".","");
		// The trailing space in the pattern is a literal suffix, so every quantity ends with a
		// space.
		fmt = new DecimalFormat("00000.000 ");
		fmt.setDecimalFormatSymbols(simbolos);
		comando += fmt.format(cantidad).replace(".","");
		comando += descripcion;
		return  comando;
	}

	private String getCodigoImpuesto(Double impuesto){
		// Null and 0 map to a space. 7, 10 and 15 map to their own codes, and any other rate falls
		// back to the 7% code.
		if (impuesto==null || impuesto==0d){
			return " "; //no grava
		}else{

			if (impuesto==7d){
				return "!";  //7%
			}else if(impuesto==10d){
				return "\"";  //10%
			}else if(impuesto==15d){
				return "#"; //15%
			}else{
				return "!";
			}
		}
	}

	@FXML
	private void onChangePago(ActionEvent event) {
		String tipoPago = cbxTipoPago.getSelectionModel().getSelectedItem();
		// si el tipo de pago es efectivo mostrar monto cambio
		if (tipoPago.contains("Efectivo")) {
			changePagoFields(true);
		} else {
			changePagoFields(false);
		}
	}

	//cambio de pago por fields
	private void changePagoFields(Boolean state) {
		tfMontoRecibido.setVisible(state);
		tfCambio.setVisible(state);
		montoRecibido.setVisible(state);
		cambio.setVisible(state);
	}

}
