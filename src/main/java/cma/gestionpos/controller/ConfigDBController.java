/*
 * Lets the user enter MySQL connection settings, test them, and save them to a properties file.
 * onTest and onSave both read and trim the five fields and call verifyDB, which opens a real
 * connection; the URL that was tried is written into tfURL whatever the outcome. On success onSave
 * writes Connection.properties and then ends the process with System.exit(0), and onClose exits
 * the same way.
 */
package cma.gestionpos.controller;

import com.jfoenix.controls.JFXPasswordField;
import com.jfoenix.controls.JFXTextField;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;

import org.springframework.stereotype.Component;

@Component
public class ConfigDBController extends BaseController implements Initializable {

	@FXML
	private JFXTextField tfDB;
	@FXML
	private JFXTextField tfUser;
	@FXML
	private JFXTextField tfIP;
	@FXML
	private JFXTextField tfPort;
	@FXML
	private JFXPasswordField tfPass;
	@FXML
	private JFXTextField tfURL;
	@FXML
	private Label txtStatus;
	

	@Override
	public void initialize(URL url, ResourceBundle rb) {

	}

	@Override
	public void visualize(Parent parent) {
		super.visualize(parent);
	}

	@FXML
	private void onSave(ActionEvent event) {
		String db = tfDB.getText().trim();
		String user = tfUser.getText().trim();
		// The password is trimmed like the other fields, so leading or trailing spaces never reach
		// the driver or the file.
		String pass = tfPass.getText().trim();
		String port = tfPort.getText().trim();
		String ip = tfIP.getText().trim();

		if (verifyDB(db, user, pass, port, ip)) {
			// The file name is relative, so the file is written in the process working directory.
			try (OutputStream output = new FileOutputStream("Connection.properties")) {
				Properties prop = new Properties();
				prop.setProperty("db.driver.class", "com.mysql.jdbc.Driver");
				String paramsC = "jdbc:mysql://" + ip + ":" + port + "/" + db;
				prop.setProperty("db.conn.url", paramsC);
				prop.setProperty("db.username", user);
				prop.setProperty("db.password", pass);
				prop.store(output, null);
			} catch (IOException io) {
				Alert alert = new Alert(Alert.AlertType.WARNING);
				alert.setTitle("Crear Conexión");
				alert.setContentText("No se ha podido generar el archivo.");
				alert.setHeaderText(null);
				alert.showAndWait();

				io.printStackTrace();
			}
			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			alert.setTitle("Crear Conexión");
			alert.setContentText("Conexión generada correctamente. El sistema se cerrará");
			alert.setHeaderText(null);
			alert.showAndWait();			
			tfURL.setText("jdbc:mysql://" + ip + ":" + port + "/" + db);
			// showAndWait blocks until the alert is closed, so the process exits only after the
			// user has acknowledged the message.
			System.exit(0);
		} else {
			Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setTitle("Prueba de conexión");
			alert.setContentText("Verique los parametros de conexión o el servicio MySQL");
			alert.setHeaderText(null);
			alert.showAndWait();
			// The attempted URL is shown even on failure so the user can see exactly what was
			// tried.
			tfURL.setText("jdbc:mysql://" + ip + ":" + port + "/" + db);
		}
	}

	@FXML
	private void onClose(ActionEvent event) {
		System.exit(0);
	}

	@FXML
	private void onTest(ActionEvent event) {
		String db = tfDB.getText().trim();
		String user = tfUser.getText().trim();
		String pass = tfPass.getText().trim();
		String port = tfPort.getText().trim();
		String ip = tfIP.getText().trim();
		// Runs the same check as onSave but writes nothing and keeps the application running.
		if (verifyDB(db, user, pass, port, ip)) {
			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			alert.setTitle("Prueba de conexión");
			alert.setContentText("Conexión correcta");
			alert.setHeaderText(null);
			alert.showAndWait();
			tfURL.setText("jdbc:mysql://" + ip + ":" + port + "/" + db);
		} else {
			Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setTitle("Prueba de conexión");
			alert.setContentText("Verique los parametros de conexión o el servicio MySQL");
			alert.setHeaderText(null);
			alert.showAndWait();
			tfURL.setText("jdbc:mysql://" + ip + ":" + port + "/" + db);
		}
	}

	/**
	 * Returns true only when DriverManager hands back a connection for the built URL. Any
	 * exception, such as a missing driver class, an unreachable host or rejected credentials, is
	 * printed and turned into false, so callers never see it thrown.
	 */
	public boolean verifyDB(String db, String user, String pass, String port, String ip) {
		try {
			String dbIP = ip;
			String dbPort = port;
			String dbUserName = user;
			String dbPassword = pass;
			String dbDriverClass = "com.mysql.jdbc.Driver";
			String dbConnUrl = "jdbc:mysql://" + dbIP + ":" + port + "/" + db;
			if (!"".equals(dbDriverClass) && !"".equals(dbConnUrl)) {
				// Class.forName loads the driver class by name before DriverManager is asked for a
				// connection.
				Class.forName(dbDriverClass);
				Connection dbConn = DriverManager.getConnection(dbConnUrl, dbUserName, dbPassword);
				dbConn.getMetaData();
				return true;
			}
			return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

}
