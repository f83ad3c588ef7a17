/*
 * Builds the application's dialogs: blocking alerts and pickers for dates, searchable lists for
 * clients and products, a serial-port check for the printer, a client registration form, a product
 * movement table and a contact form that sends mail. Most pickers wrap a JavaFX Dialog with an
 * Aceptar/Cancelar pair and a result converter that turns the click into the returned value, with
 * null standing for cancel or no choice. Slow work such as loading list or table data, probing the
 * printer or sending mail runs in a Task on a new thread. The Task's success handler then updates
 * the controls on the FX thread. The static ClienteService field, set when Spring builds this
 * component, is the shared state the client form relies on.
 */
package cma.gestionpos.gui;

import cma.gestionpos.GestionPos;
import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Producto;
import cma.gestionpos.model.ProductoMovimiento;
import cma.gestionpos.service.ClienteService;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXSpinner;
import com.jfoenix.controls.JFXTextField;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import jssc.SerialPortList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import tfhka.pa.Tfhka;

/**
 * Registered as a Spring bean so the setter below can receive the service; the dialog methods
 * themselves are static and need no instance.
 */
@Component
public class Dialogs {
	
	/**
	 * Static so the static dialog methods can reach it; it stays null until Spring has created
	 * this component, so createClient's save needs that to have happened first.
	 */
	private static ClienteService cs;

	/** Spring sets the static service here, as it does not autowire static fields. */
	@Autowired
	private void setCs(ClienteService cs) {
		Dialogs.cs = cs;
	}

	/**
	 * Blocks the caller until the information alert is closed, so it has to be called on the FX
	 * thread; the dialog stylesheet is added to the pane and the application icons to the alert's
	 * window.
	 */
	public static void messageInfo(String headerText, String contentText) {
		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.setTitle("GestionPOS - Error");
		alert.setHeaderText(headerText);
		alert.setContentText(contentText);
		alert.getDialogPane().getStylesheets().add(Dialogs.class.getResource("/resources/css/dialog.css").toExternalForm());
        ((Stage)alert.getDialogPane().getScene().getWindow()).getIcons().addAll(GestionPos.icons());
		alert.showAndWait();
	}
	
	/**
	 * Works like messageInfo but with an error alert, and it also blocks until the alert is
	 * closed.
	 */
	public static void errorInfo(String headerText, String contentText) {
		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.setTitle("GestionPOS - Error");
		alert.setHeaderText(headerText);
		alert.setContentText(contentText);
		alert.getDialogPane().getStylesheets().add(Dialogs.class.getResource("/resources/css/dialog.css").toExternalForm());
        ((Stage)alert.getDialogPane().getScene().getWindow()).getIcons().addAll(GestionPos.icons());
		alert.showAndWait();
	}
	
	
	/**
	 * Returns true only when OK closed the alert; Cancel or closing the window gives false.
	 */
	public static boolean confirm(String headerText, String contentText) {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("GestionPOS - Confirmar acción");
		alert.setHeaderText(headerText);
		alert.setContentText(contentText);
		alert.getDialogPane().getStylesheets().add(Dialogs.class.getResource("/resources/css/dialog.css").toExternalForm());		
        ((Stage)alert.getDialogPane().getScene().getWindow()).getIcons().addAll(GestionPos.icons());
		Optional<ButtonType> result = alert.showAndWait();

		// Comparing by identity works because the alert's buttons are the shared ButtonType.OK and
		// ButtonType.CANCEL constants.
		return (result.get() == ButtonType.OK);
	}
	
	/**
	 * Shows a JFoenix overlay inside the given pane instead of a separate window and returns at
	 * once, without waiting for the user; the green Aceptar button closes it.
	 */
	public static void info(final StackPane pane, String headerText, String contentText){
		JFXDialogLayout layout = new JFXDialogLayout();
		
		layout.setHeading(new Node[]{new Text(headerText)});
		layout.setBody(new Node[]{new Text(contentText)});
        
		JFXDialog dialog = new JFXDialog(pane, layout, JFXDialog.DialogTransition.CENTER);
        
		FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.CHECK_CIRCLE_ALT);
		icon.setSize("1.4em");
		JFXButton okay = new JFXButton("Aceptar", icon);
        okay.setPrefWidth(160);
        okay.setStyle("-fx-background-color: #4caf50; -fx-text-fill: white;");
        okay.setButtonType(JFXButton.ButtonType.RAISED);
		okay.setOnAction((ActionEvent event)->{
			dialog.close();
		});
		
		layout.setActions(okay);
		
		dialog.show();
	}
	
	/**
	 * Same overlay as info, with the heading text in red and a red close button; it also returns
	 * before the user responds.
	 */
	public static void error(StackPane pane, String headerText, String contentText){
		Text hText = new Text(headerText);
		hText.setFill(Color.RED);
		
		JFXDialogLayout layout = new JFXDialogLayout();
		layout.setHeading(new Node[]{hText});
		layout.setBody(new Node[]{new Text(contentText)});
		JFXDialog dialog = new JFXDialog(pane, layout, JFXDialog.DialogTransition.CENTER);
		
		FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.CLOSE);
		icon.setSize("1.4em");
		JFXButton okay = new JFXButton("Aceptar", icon);
        okay.setPrefWidth(160);
        okay.setStyle("-fx-background-color: red; -fx-text-fill: white;");
        okay.setButtonType(JFXButton.ButtonType.RAISED);
		okay.setOnAction((ActionEvent event)->{
			dialog.close();
		});
		
		layout.setActions(okay);
		
		dialog.show();
		
	}
	
	/**
	 * Asks for one date and returns it when Aceptar is pressed with a date chosen. It returns null
	 * on Cancel, on window close, or on Aceptar with the picker left empty.
	 */
	public static LocalDate fechaX(String header) {
		
		DatePicker date = new DatePicker();
		date.setPromptText("fecha inicial");
		
		CheckBox cb1=new CheckBox();
		cb1.setText("Todas las estacione");
		cb1.setSelected(true);
		
		VBox root = new VBox(date,cb1);
		root.setSpacing(10.0);
		root.setAlignment(Pos.TOP_LEFT);
		root.setPadding(new Insets(10.0));
		root.setPrefWidth(350.0);

		Dialog<LocalDate> dialog = new Dialog<>();
		dialog.setTitle("Seleccionar fecha");
		dialog.setHeaderText(header);
		dialog.getDialogPane().setContent(root);
		dialog.setResizable(true);
		dialog.getDialogPane().getStylesheets().add(Dialogs.class.getResource("/resources/css/dialog.css").toExternalForm());
        ((Stage)dialog.getDialogPane().getScene().getWindow()).getIcons().addAll(GestionPos.icons());

		ButtonType btnOk = new ButtonType("Aceptar", ButtonBar.ButtonData.OK_DONE);
		ButtonType btnCl = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
		dialog.getDialogPane().getButtonTypes().add(btnOk);
		dialog.getDialogPane().getButtonTypes().add(btnCl);
		// lookupButton returns the Button the pane built for each ButtonType; marking them default
		// and cancel lets Enter and Escape trigger them.
		Button buttonOne = (Button) dialog.getDialogPane().lookupButton(btnOk);
		buttonOne.setDefaultButton(true);
		Button buttonTwo = (Button) dialog.getDialogPane().lookupButton(btnCl);
		buttonTwo.setCancelButton(true);
		
		// Null from the converter becomes an empty Optional from showAndWait, which the last line
		// turns back into null.
		dialog.setResultConverter((ButtonType b) -> {
			if (b == btnOk && date.getValue() != null) {
				return date.getValue();
			}
			return null;
		});

		Optional<LocalDate> result = dialog.showAndWait();
		return result.isPresent()?result.get():null;
	}

	/**
	 * Same as fechaX without the check box: the chosen date, or null on cancel or when no date was
	 * picked.
	 */
	public static LocalDate fecha(String header) {
		
		DatePicker date = new DatePicker();
		date.setPromptText("fecha inicial");
		
		StackPane root = new StackPane(date);
		root.setAlignment(Pos.TOP_LEFT);
		root.setPrefWidth(350.0);

		Dialog<LocalDate> dialog = new Dialog<>();
		dialog.setTitle("Seleccionar fecha");
		dialog.setHeaderText(header);
		dialog.getDialogPane().setContent(root);
		dialog.setResizable(true);
		dialog.getDialogPane().getStylesheets().add(Dialogs.class.getResource("/resources/css/dialog.css").toExternalForm());
        ((Stage)dialog.getDialogPane().getScene().getWindow()).getIcons().addAll(GestionPos.icons());

		ButtonType btnOk = new ButtonType("Aceptar", ButtonBar.ButtonData.OK_DONE);
		ButtonType btnCl = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
		dialog.getDialogPane().getButtonTypes().add(btnOk);
		dialog.getDialogPane().getButtonTypes().add(btnCl);
		Button buttonOne = (Button) dialog.getDialogPane().lookupButton(btnOk);
		buttonOne.setDefaultButton(true);
		Button buttonTwo = (Button) dialog.getDialogPane().lookupButton(btnCl);
		buttonTwo.setCancelButton(true);

		dialog.setResultConverter((ButtonType b) -> {
			if (b == btnOk && date.getValue() != null) {
				return date.getValue();
			}
			return null;
		});

		Optional<LocalDate> result = dialog.showAndWait();
		return result.isPresent()?result.get():null;
	}

	/**
	 * Returns a two-element array [start, end] when Aceptar is pressed, or null on cancel. Either
	 * element may be null when its picker was left empty, and the order of the two dates is not
	 * checked, so callers must handle both cases.
	 */
	public static LocalDate[] rangoFecha(String header) {
		
		DatePicker date1 = new DatePicker();
		DatePicker date2 = new DatePicker();
		date1.setPromptText("fecha inicial");
		date2.setPromptText("fecha final");
		
		VBox root = new VBox(date1, date2);
		root.setSpacing(10.0);
		root.setPrefWidth(350.0);
		
		Dialog<LocalDate[]> dialog = new Dialog<>();
		dialog.setTitle("Seleccionar fecha");
		dialog.setHeaderText(header);
		dialog.getDialogPane().setContent(root);
		dialog.setResizable(true);
		dialog.getDialogPane().getStylesheets().add(Dialogs.class.getResource("/resources/css/dialog.css").toExternalForm());
        ((Stage)dialog.getDialogPane().getScene().getWindow()).getIcons().addAll(GestionPos.icons());
		
		ButtonType btnOk = new ButtonType("Aceptar", ButtonBar.ButtonData.OK_DONE);
		ButtonType btnCl = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
		dialog.getDialogPane().getButtonTypes().add(btnOk);
		dialog.getDialogPane().getButtonTypes().add(btnCl);
		Button buttonOne = (Button) dialog.getDialogPane().lookupButton(btnOk);
		buttonOne.setDefaultButton(true);
		Button buttonTwo = (Button) dialog.getDialogPane().lookupButton(btnCl);
		buttonTwo.setCancelButton(true);

		dialog.setResultConverter((ButtonType b) -> {
			if (b == btnOk) {
				return new LocalDate[] {
						date1.getValue(),
						date2.getValue()
				};
			}
			return null;
		});

		Optional<LocalDate[]> result = dialog.showAndWait();
		return result.isPresent()?result.get():null;
	}
	
	/**
	 * Searches clients by their RUC value: the supplier provides the full list and text seeds the
	 * filter box. Returns the selected client, or null on cancel or when nothing is selected.
	 */
	public static Cliente cliente(Supplier<List<Cliente>> filler, String text) {
		Optional<Cliente> result = busqueda(filler,
				Cliente::getCliente,
				ModelStringConverter.cliente(),
				text, "Buscar cliente",
				"Escriba el RUC de cliente:");
		return result.isPresent()?result.get():null;
	}
	
	/**
	 * Same as cliente for products, filtering on the product code.
	 */
	public static Producto producto(Supplier<List<Producto>> filler, String text) {
		Optional<Producto> result = busqueda(filler,
				Producto::getCodigo,
				ModelStringConverter.producto(),
				text, "Buscar producto",
				"Escriba el código de producto:");
		return result.isPresent()?result.get():null;
	}

	/**
	 * Generic searchable picker: filler provides the items, text gives the string the filter
	 * matches against, converter decides how each row is shown, and filter is the starting text.
	 * The list is loaded in the background each time the dialog opens, and the result is the item
	 * selected when Aceptar is pressed.
	 */
	public static <T> Optional<T> busqueda(
			Supplier<List<T>> filler,
			Function<T,String> text,
			StringConverter<T> converter,
			String filter,
			String title,
			String header) {

		TextField search = new TextField();
		search.setPromptText("Filtro para buscar");
		search.setText(filter);

		ListView<T> clientes = new ListView<>();
		clientes.setPrefWidth(350.0);
		clientes.setPrefHeight(200.0);
		clientes.setCellFactory(lv -> new TextFieldListCell<>(converter));

		VBox root = new VBox(search, clientes);
		root.setSpacing(10.0);
		root.setPadding(new Insets(10.0));
		VBox.setVgrow(clientes, Priority.ALWAYS);

		Dialog<T> dialog = new Dialog<>();
		dialog.setTitle(title);
		dialog.setHeaderText(header);
		dialog.getDialogPane().setContent(root);
		dialog.setResizable(true);
		dialog.getDialogPane().getStylesheets().add(Dialogs.class.getResource("/resources/css/dialog.css").toExternalForm());
        ((Stage)dialog.getDialogPane().getScene().getWindow()).getIcons().addAll(GestionPos.icons());

		ButtonType btnOk = new ButtonType("Aceptar", ButtonBar.ButtonData.OK_DONE);
		ButtonType btnCl = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
		dialog.getDialogPane().getButtonTypes().add(btnOk);
		dialog.getDialogPane().getButtonTypes().add(btnCl);
		Button buttonOne = (Button) dialog.getDialogPane().lookupButton(btnOk);
		buttonOne.setDefaultButton(true);
		Button buttonTwo = (Button) dialog.getDialogPane().lookupButton(btnCl);
		buttonTwo.setCancelButton(true);

		// Lets the user pick from the keyboard: Enter in the list accepts the selected row and
		// Escape cancels, through the same buttons the dialog uses.
		clientes.setOnKeyPressed(event -> {
			if(event.getCode().equals(KeyCode.ENTER)){
				buttonOne.fire();
			} else if (event.getCode().equals(KeyCode.ESCAPE)) {
				buttonTwo.fire();
			}
		});

		// Loading starts once the window is showing, so the dialog opens at once with a loading
		// placeholder; focus is deferred with runLater so it is requested after the shown event
		// has finished.
		dialog.setOnShown((DialogEvent event) -> {
			Platform.runLater(() -> {
				clientes.requestFocus();
			});
			fillList(clientes, filler, text, search);
		});

		// With nothing selected, Aceptar still returns null and the caller sees an empty Optional.
		dialog.setResultConverter((ButtonType b) -> {
			if (b == btnOk) {
				return clientes.getSelectionModel().getSelectedItem();
			}
			return null;
		});

		return dialog.showAndWait();
	}

	/**
	 * Puts an empty list and a loading placeholder in place, then builds the filtered list on a
	 * background thread and hands it to the list view when done. Matching is a case-insensitive
	 * substring search of the trimmed filter in text.apply(item); for example filter " ab " keeps
	 * an item whose text is "XAB-1" and drops "A-B".
	 */
	private static <T> void fillList(ListView<T> listv,
			Supplier<List<T>> filler,
			Function<T,String> text,
			TextField search) {

		listv.setItems(FXCollections.observableArrayList());
		listv.setPlaceholder(createPlaceholderTable());

		Task<FilteredList<T>> task = new Task<FilteredList<T>>(){
			@Override
			protected FilteredList<T> call() throws Exception {
				FilteredList<T> filter = new FilteredList<>(
						FXCollections.observableArrayList(filler.get()));
				// Starts with every item visible, so a null or blank initial filter shows the
				// whole list.
				filter.setPredicate(predicate -> true);
				if (search!=null) {
					if (search.getText()!=null && !search.getText().trim().isEmpty()) {
						filter.setPredicate(c ->  {
							return text.apply(c).toLowerCase().contains(search.getText().trim().toLowerCase());
						});
					}
					// From here on, every edit of the search box replaces the predicate, so the
					// list narrows or widens as the user types; clearing the box gives an empty
					// string, which every item's text contains.
					search.textProperty().addListener((observable, oldValue, newValue) -> {
						filter.setPredicate(c -> {
							return text.apply(c).toLowerCase().contains(newValue.trim().toLowerCase());
						});
					});
				}
				return filter;
			}
		};

		// Runs on the FX thread; the empty-data placeholder is swapped in only now, so an empty
		// result reads as no data rather than still loading.
		task.setOnSucceeded((WorkerStateEvent event) -> {
			listv.setItems((FilteredList<T>)event.getSource().getValue());
			listv.setPlaceholder(createEmptyPlaceholder());
		});

		// A daemon thread does not keep the JVM alive if the application closes while loading.
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();

	}

	/**
	 * Spinner plus "Cargando..." text shown while a background load is running; the id lets the
	 * stylesheet style it.
	 */
	private static Node createPlaceholderTable() {
		JFXSpinner spn = new JFXSpinner();
		Label txt = new Label("Cargando...");
		HBox pane = new HBox(spn, txt);
		pane.setSpacing(10.0);
		pane.setAlignment(Pos.CENTER);
		pane.setId("table-placeholder");
		return pane;
	}

	private static Node createEmptyPlaceholder() {
		return new Label("No hay datos disponibles.");
	}
	
	/**
	 * Lets the user pick a serial port and test the printer on it; actualPort is only shown as
	 * text. Aceptar stays disabled until a test succeeds, and the result is the port selected when
	 * it is pressed, or null on Cancelar or window close.
	 */
	public static String configureCOM(String actualPort) {
		
		Label info = new Label("Puerto acutal: "+actualPort);
		info.setPrefWidth(350.0);
				
		ComboBox<String> cbxCOM = new ComboBox<String>();
		cbxCOM.setMaxWidth(Double.MAX_VALUE);
		
		Button btnProbar = new Button("Probar comunicación");
		// The test button stays disabled while no port is selected; checkPrinter later rebinds
		// this property to its task's running state, which replaces this binding.
		btnProbar.disableProperty().bind(cbxCOM.getSelectionModel().selectedItemProperty().isNull());
		btnProbar.setMaxWidth(Double.MAX_VALUE);
		
		VBox.setVgrow(cbxCOM, Priority.ALWAYS);
		VBox.setVgrow(btnProbar, Priority.ALWAYS);
		
		VBox root = new VBox(cbxCOM, btnProbar, info);
		root.setSpacing(10);

		Dialog<String> dialog = new Dialog<>();
		dialog.setTitle("Configurar COM");
		dialog.setHeaderText("Cambiar y probar puerto COM");
		dialog.getDialogPane().setContent(root);
		dialog.setResizable(true);
		dialog.getDialogPane().getStylesheets().add(Dialogs.class.getResource("/resources/css/dialog.css").toExternalForm());
		// Ports are listed the first time the dialog is shown; the isEmpty check keeps a later
		// shown event from adding the names twice.
		dialog.setOnShown(event -> {
			if (cbxCOM.getItems().isEmpty()) {
				String[] portEnum = SerialPortList.getPortNames();
				cbxCOM.getItems().addAll(Arrays.asList(portEnum));
			}
		});
	    ((Stage)dialog.getDialogPane().getScene().getWindow()).getIcons().addAll(GestionPos.icons());

		ButtonType btnOk = new ButtonType("Aceptar", ButtonBar.ButtonData.OK_DONE);
		ButtonType btnCl = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
		dialog.getDialogPane().getButtonTypes().add(btnOk);
		dialog.getDialogPane().getButtonTypes().add(btnCl);
		Button buttonOne = (Button) dialog.getDialogPane().lookupButton(btnOk);
		// Enabled by setOkCOM and disabled again by setFailCOM, so a failed test after a good one
		// locks Aceptar again.
		buttonOne.setDisable(true);
		
		btnProbar.setOnAction(event -> {
			info.setText("Probando comunicación, espere...");
			info.setStyle("-fx-text-fill: black;");
			String com = cbxCOM.getSelectionModel().getSelectedItem();
			checkPrinter(com, btnProbar, info, buttonOne);
		});
		
		dialog.setResultConverter(b -> {
			if (b == btnOk) {
				return cbxCOM.getSelectionModel().getSelectedItem();
			}
			return null;
		});

		Optional<String> result = dialog.showAndWait();
		return result.isPresent()?result.get():null;
	}
	
	/**
	 * Form for registering a client. Guardar Cliente builds a Cliente from the trimmed fields with
	 * a zero balance, checks that name and RUC are not empty, then saves it through the shared
	 * ClienteService; Cancelar hides the window.
	 */
	public static String createClient() {
		
		JFXTextField ruc = new JFXTextField();
		ruc.setPromptText("RUC/Cédula");
		
		JFXTextField nombre = new JFXTextField();
		nombre.setPromptText("Razón Social");
		
		JFXTextField dir = new JFXTextField();
		dir.setPromptText("Dirección");
		
		JFXTextField tel = new JFXTextField();
		tel.setPromptText("Teléfono");
		
		ButtonType btnOk = new ButtonType("Aceptar", ButtonBar.ButtonData.OK_DONE);
		ButtonType btnCl = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
		
		JFXButton btnAceptar = new JFXButton("Guardar Cliente");
		btnAceptar.setStyle("-fx-background-color: #008287;-fx-text-fill: #ffffff");
		Label info = new Label("Status: ");
		info.setPrefWidth(350.0);
		
		JFXButton btnCancelar = new JFXButton("Cancelar");
		
		// The name is checked before the RUC, so with both empty only the name message is shown.
		btnAceptar.setOnAction((ActionEvent event) -> {
			Cliente cliente = new Cliente();
			cliente.setCliente(ruc.getText().trim());
			cliente.setDireccion(dir.getText().trim());
			cliente.setRazonSocial(nombre.getText().trim());
			cliente.setTelefono(tel.getText().trim());
			cliente.setSaldo(0.0);
			
			if(cliente.getRazonSocial().isEmpty()) {
				info.setText("El campo Razón Social no puede estar vacío.");
				info.setStyle("-fx-text-fill: red;");
				return;
			}
			
			if(cliente.getCliente().isEmpty()) {
				info.setText("El campo RUC Social no puede estar vacío.");
				return;
			}
			
			// A save error is printed and shown in red in the status label. The dialog stays open,
			// and the status label does not change when the save works.
			try {
				cs.save(cliente);
			} catch(Exception e) {
				System.out.println(e);
				info.setText("No se ha podido guardar el cliente.");
				info.setStyle("-fx-text-fill: red;");
			}
		});
		
		btnCancelar.setOnAction((ActionEvent event) -> {
			((Button) event.getSource()).getScene().getWindow().hide();
		});

		HBox bar = new HBox(btnAceptar, btnCancelar);
		bar.setAlignment(Pos.CENTER_RIGHT);
		bar.setSpacing(10.0);

		VBox root = new VBox(ruc, nombre, dir, tel, info, bar);
		root.setSpacing(10.0);
		root.setPrefWidth(400.0);
		Dialog<String> dialog = new Dialog<>();
		dialog.setTitle("Registrar Cliente");
		dialog.setHeaderText("Ingrese los datos");
		dialog.getDialogPane().setContent(root);
		dialog.setResizable(true);
		dialog.getDialogPane().getStylesheets().add(Dialogs.class.getResource("/resources/css/dialog.css").toExternalForm());
		
		((Stage)dialog.getDialogPane().getScene().getWindow()).getIcons().addAll(GestionPos.icons());
		Optional<String> result = dialog.showAndWait();
		return result.isPresent()?result.get():null;
	}
	
	public void saveClient() {
		
	}

	/**
	 * Marks a failed printer test: red message and Aceptar disabled.
	 */
	private static void setFailCOM(Label info, Button buttonOne) {
		info.setText("Error al probar la comunicación.");
		info.setStyle("-fx-text-fill: red;");
		buttonOne.setDisable(true);
	}

	/**
	 * Marks a passed test: green message and Aceptar enabled.
	 */
	private static void setOkCOM(Label info, Button buttonOne) {
		info.setText("Comunicación correcta.");
		info.setStyle("-fx-text-fill: green;");
		buttonOne.setDisable(false);
	}

	/**
	 * On a daemon thread, calls OpenFpctrl with the port, then CheckFprinter, then CloseFpctrl,
	 * and reports through setOkCOM or setFailCOM on the FX thread. The result is the AND of the
	 * first two calls: if OpenFpctrl returns true and CheckFprinter false, res ends false and the
	 * failure message shows.
	 */
	private static Task<Boolean> checkPrinter(String com, Button btn, Label info, Button ok) {

		Task<Boolean> task = new Task<Boolean>(){
			@Override
			protected Boolean call() throws Exception {
				try {
					boolean res = true;
					Tfhka printer = new Tfhka();
					res &= printer.OpenFpctrl(com);
					res &= printer.CheckFprinter();
					printer.CloseFpctrl();
					return res;
				} catch(Exception e) {
					throw new Exception();
				}
			}
		};
		
		task.setOnSucceeded(event -> {
			if(((Boolean)event.getSource().getValue())==true) {
				setOkCOM(info, ok);
			} else {
				setFailCOM(info, ok);
			}
		});
		task.setOnFailed(event -> {
			setFailCOM(info, ok);
		});

		// Disables the test button while this probe runs, so a second probe cannot start
		// meanwhile; the button comes back when the task ends either way.
		btn.disableProperty().bind(task.runningProperty());

		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
		
		return task;
	}

	/**
	 * Shows the movements of one product in a table that is filled in the background once the
	 * dialog is shown, and blocks until Salir is pressed or the window is closed.
	 */
	public static <T> void productoMovimiento(Producto producto,
			Supplier<List<ProductoMovimiento>> filler) {

		TableColumn<ProductoMovimiento, String> tc2 = new TableColumn<>("Movimiento");
		// A true descarga flag shows as Descarga and false as Carga.
		tc2.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getDescarga()?"Descarga":"Carga"));

		TableColumn<ProductoMovimiento, String> tc3 = new TableColumn<>("Tipo");
		tc3.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getTipo()));

		TableColumn<ProductoMovimiento, String> tc4 = new TableColumn<>("Cantidad");
		tc4.setCellValueFactory(cell -> new SimpleObjectProperty(cell.getValue().getCantidad()));
		
		TableColumn<ProductoMovimiento, String> tc5 = new TableColumn<>("Fecha");
		tc5.setCellValueFactory(cell -> new SimpleObjectProperty(cell.getValue().getFecha()));

		TableView<ProductoMovimiento> table = new TableView<>();
		// The columns are added with the date first, regardless of the order they were created in.
		table.getColumns().addAll(tc5, tc2, tc3, tc4);
		table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

		table.setMaxHeight(Double.MAX_VALUE);
		table.setPrefWidth(450.0);
		
		VBox.setVgrow(table, Priority.ALWAYS);
		
		VBox root = new VBox(table);

		Dialog<LocalDate> dialog = new Dialog<>();
		dialog.setTitle("Movimiento de productos");
		dialog.setHeaderText("Movimientos del producto: "+producto.getCodigo());
		dialog.getDialogPane().setContent(root);
		dialog.setResizable(true);
		dialog.getDialogPane().getStylesheets().add(Dialogs.class.getResource("/resources/css/dialog.css").toExternalForm());
        ((Stage)dialog.getDialogPane().getScene().getWindow()).getIcons().addAll(GestionPos.icons());

		ButtonType btnOk = new ButtonType("Salir", ButtonBar.ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().add(btnOk);
		Button buttonOne = (Button) dialog.getDialogPane().lookupButton(btnOk);
		buttonOne.setDefaultButton(true);
		dialog.setOnShown(event -> {
			fillTable(table, filler);
		});
		dialog.showAndWait();
	}

	/**
	 * Clears the table and shows the loading placeholder, runs filler on a daemon thread and
	 * replaces the rows with its result on the FX thread. Usable for any row type, as
	 * productoMovimiento does.
	 */
	public static <T> void fillTable(TableView<T> table, Supplier<List<T>> filler) {

		table.getItems().clear();
		table.setPlaceholder(createPlaceholderTable());

		Task<List<T>> task = new Task<List<T>>() {
			@Override
			protected List<T> call() throws Exception {
				return filler.get();
			}
		};

		task.setOnSucceeded((WorkerStateEvent event) -> {
			table.getItems().setAll((List<T>) event.getSource().getValue());
			table.setPlaceholder(createEmptyPlaceholder());
		});

		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();

	}

	/**
	 * Opens a non-modal contact window whose Enviar button mails the message text together with
	 * the reply address from the email field; it is built the same way as contacto.
	 */
	public static void editProduct(String correo) {

		Label lblDetalles = new Label("Detalles:");
		
		TextArea message = new TextArea();
		message.setMaxHeight(Double.MAX_VALUE);
		message.setPromptText("Escriba la información respectiva");
		TextField email = new TextField(correo);
		email.setPromptText("cuenta de correo");
		
		Button btnAceptar = new Button("Enviar");
		Button btnCancelar = new Button("Cancelar");
		
		Label lblInfo = new Label("Enviando mensaje...");
		lblInfo.setVisible(false);
		lblInfo.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(lblInfo, Priority.ALWAYS);
		
		btnAceptar.setOnAction(event -> {

			// Drops the binding left by an earlier send, so the label follows only the task
			// created by this click.
			lblInfo.visibleProperty().unbind();
			
			final String from = "contacto@empresa.example";
			final String pass = "SMTP_PASSWORD";

			// SMTP on port 587 with STARTTLS and authentication turned on.
			Properties props = new Properties();
		    String host = "smtp.gmail.com";

		    props.put("mail.smtp.starttls.enable", "true");
		    props.put("mail.smtp.host", host);
		    props.put("mail.smtp.user", from);
		    props.put("mail.smtp.password", pass);
		    props.put("mail.smtp.port", "587");
		    props.put("mail.smtp.auth", "true");

		    // getDefaultInstance returns the shared default session, so the properties only take
		    // effect on the first call in the JVM. They are the session's own, not the JVM-wide
		    // system properties.
		    Session session = Session.getDefaultInstance(props);

		    Task<Void> task = new Task<Void>(){
				@Override
				protected Void call() throws Exception {
					String subject = "Contacto GestionPOS";
					// The body is the trimmed message, a blank line, and the trimmed address the
					// user typed, read when the task runs.
					String body = message.getText().trim()+"\n\nMi correo: "+email.getText().trim();
					String[] to = {"contacto@empresa.example"};

					sendFromGMail(session, from, pass, to, subject, body);
					return null;
				}
			};

			// The "Enviando mensaje..." label is visible exactly while the task is running.
			lblInfo.visibleProperty().bind(task.runningProperty());

			// On failure the window stays open so the user can try again; on success the alert
			// blocks until closed and then the window holding the Enviar button is hidden.
			task.setOnFailed(e -> {
				errorInfo("Contacto", "No se ha podido enviar su mensaje, intentelo más tarde.");
			});
			task.setOnSucceeded(e -> {
				messageInfo("Contacto", "Su mensaje ha sido enviado.");
				((Button) event.getSource()).getScene().getWindow().hide();
			});

			// This thread is not a daemon, so a send in progress keeps running even after the
			// windows close.
			Thread t = new Thread(task);
			t.start();
		});
		
		btnCancelar.setOnAction(event -> {
			((Button) event.getSource()).getScene().getWindow().hide();
		});
		
		HBox bar = new HBox(lblInfo, btnAceptar, btnCancelar);
		bar.setAlignment(Pos.CENTER_RIGHT);
		bar.setSpacing(10.0);
		
		VBox root = new VBox(lblDetalles, message, email, bar);
		root.setSpacing(10.0);
		root.setPadding(new Insets(10));
		VBox.setVgrow(message, Priority.ALWAYS);
		
		Scene escene = new Scene(root, 400, 280);
		Stage stage = new Stage();
		stage.setScene(escene);
		stage.setTitle("Gestion POS - Contacto");
		stage.getIcons().addAll(GestionPos.icons());
		stage.show();
		
	}
	
	/**
	 * Contact window with a message area, an editable reply address prefilled with correo, and
	 * Enviar/Cancelar. Enviar sends the mail on a background thread while a status label shows,
	 * reports the outcome in a blocking alert, and closes the window on success.
	 */
	public static void contacto(String correo) {

		Label lblDetalles = new Label("Detalles:");
		
		TextArea message = new TextArea();
		message.setMaxHeight(Double.MAX_VALUE);
		message.setPromptText("Escriba la información respectiva");
		TextField email = new TextField(correo);
		email.setPromptText("cuenta de correo");
		
		Button btnAceptar = new Button("Enviar");
		Button btnCancelar = new Button("Cancelar");
		
		Label lblInfo = new Label("Enviando mensaje...");
		lblInfo.setVisible(false);
		lblInfo.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(lblInfo, Priority.ALWAYS);
		
		btnAceptar.setOnAction(event -> {

			lblInfo.visibleProperty().unbind();
			
			final String from = "contacto@empresa.example";
			final String pass = "SMTP_PASSWORD";

			Properties props = new Properties();
		    String host = "smtp.gmail.com";

		    props.put("mail.smtp.starttls.enable", "true");
		    props.put("mail.smtp.host", host);
		    props.put("mail.smtp.user", from);
		    props.put("mail.smtp.password", pass);
		    props.put("mail.smtp.port", "587");
		    props.put("mail.smtp.auth", "true");

		    Session session = Session.getDefaultInstance(props);

		    Task<Void> task = new Task<Void>(){
				@Override
				protected Void call() throws Exception {
					String subject = "Contacto GestionPOS";
					String body = message.getText().trim()+"\n\nMi correo: "+email.getText().trim();
					String[] to = {"contacto@empresa.example"};

					sendFromGMail(session, from, pass, to, subject, body);
					return null;
				}
			};

			lblInfo.visibleProperty().bind(task.runningProperty());

			task.setOnFailed(e -> {
				errorInfo("Contacto", "No se ha podido enviar su mensaje, intentelo más tarde.");
			});
			task.setOnSucceeded(e -> {
				messageInfo("Contacto", "Su mensaje ha sido enviado.");
				((Button) event.getSource()).getScene().getWindow().hide();
			});

			Thread t = new Thread(task);
			t.start();
		});
		
		btnCancelar.setOnAction(event -> {
			((Button) event.getSource()).getScene().getWindow().hide();
		});
		
		HBox bar = new HBox(lblInfo, btnAceptar, btnCancelar);
		bar.setAlignment(Pos.CENTER_RIGHT);
		bar.setSpacing(10.0);
		
		VBox root = new VBox(lblDetalles, message, email, bar);
		root.setSpacing(10.0);
		root.setPadding(new Insets(10));
		VBox.setVgrow(message, Priority.ALWAYS);
		
		Scene escene = new Scene(root, 400, 280);
		Stage stage = new Stage();
		stage.setScene(escene);
		stage.setTitle("Gestion POS - Contacto");
		stage.getIcons().addAll(GestionPos.icons());
		stage.show();
		
	}

	/**
	 * Builds a plain-text message from the sender, every address in to, the subject and the body,
	 * connects with the given account and sends it to all recipients. Any failure is printed and
	 * replaced by a generic exception, so the calling task fails and the contact form shows its
	 * error alert.
	 */
	private static void sendFromGMail(Session session, String from, String pass, String[] to,
			String subject, String body) throws Exception {

		MimeMessage message = new MimeMessage(session);
	    try {
	        message.setFrom(new InternetAddress(from));
	        InternetAddress[] toAddress = new InternetAddress[to.length];

	        // To get the array of addresses
	        for (int i = 0; i < to.length; i++) {
	            toAddress[i] = new InternetAddress(to[i]);
	        }

	        // Each address is added as a TO recipient, so all of them see one another.
	        for (int i = 0; i < toAddress.length; i++) {
	            message.addRecipient(Message.RecipientType.TO, toAddress[i]);
	        }
	        message.setSubject(subject);
	        message.setText(body);
	        Transport transport = session.getTransport("smtp");
	        // Connects with an explicit host and credentials instead of relying on the user and
	        // password stored in the session properties.
	        transport.connect("smtp.gmail.com", from, pass);
	        transport.sendMessage(message, message.getAllRecipients());
	        transport.close();
	    } catch (Exception ex) {
		    ex.printStackTrace();
	    	throw new Exception("No se ha podido enviar su mensaje.");
	    }

	}

}
