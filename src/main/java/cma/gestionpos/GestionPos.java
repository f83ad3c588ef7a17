/*
 * Starts the JavaFX desktop application and picks one of three first screens. start first checks
 * an activation flag in user preferences, then whether the database named in Connection.properties
 * answers. Only when both checks pass does it boot a non-web Spring context and show the main FXML
 * view taken from it. Otherwise it shows the activation or database-configuration screen without
 * starting Spring. The main view's controller receives the HostServices, and all three screens
 * load the same stylesheet.
 */
package cma.gestionpos;

import cma.gestionpos.controller.GestionPosController;

import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.springframework.boot.Banner;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication
public class GestionPos extends Application {

	/**
	 * Assigned by verifyKey to the per-user "gestionpos" preferences node.
	 */
	private static Preferences prefs;
	/**
	 * Created only on the main-screen path; it stays null while an activation or database setup
	 * screen is shown.
	 */
	private ConfigurableApplicationContext ctx;
        
	@Override
	public void start(Stage primaryStage) throws IOException {
		// The key check runs first, so an inactive installation gets the activation screen without
		// any database connection being attempted.
		if (verifyKey()) {
			if (verifyDB()) {
				// WebApplicationType.NONE keeps Spring from starting an embedded web server; the
				// context serves only the desktop beans.
				ctx = new SpringApplicationBuilder()
						.bannerMode(Banner.Mode.OFF)
						.sources(GestionPos.class)
						.web(WebApplicationType.NONE)
						.run();
				// The bean name matches the gestionPosView method in ViewConfiguration. Asking for
				// FxmlView.class returns what that ViewFactoryBean produces: the loaded FXML root
				// and its controller.
				ViewFactoryBean.FxmlView fxmlView = ctx.getBean("gestionPosView", ViewFactoryBean.FxmlView.class);
				Parent root = (Parent) fxmlView.getRoot();
				// Throws ClassCastException if the loaded controller is of another type.
				GestionPosController controller = (GestionPosController) fxmlView.getController();
				controller.setHostService(getHostServices());
				Scene scene = new Scene(root);
				scene.getStylesheets().add(getClass()
						.getResource("/resources/css/gestionpos.css")
						.toExternalForm());
				primaryStage.getIcons().addAll(GestionPos.icons());
				primaryStage.setTitle("GestionPOS V1.3");
				primaryStage.setScene(scene);
				primaryStage.setMaximized(true);
				primaryStage.show();
				
			} else {
				// Uses a plain FXMLLoader because no Spring context exists on this path; the
				// window has a fixed size.
				Parent root = (Parent) FXMLLoader.load(getClass().getResource("/cma/gestionpos/fxml/ConfigDB.fxml"));
				Scene scene = new Scene(root);
				scene.getStylesheets().add(getClass()
						.getResource("/resources/css/gestionpos.css")
						.toExternalForm());
				primaryStage.setTitle("GestionPOS V1.3 - Configurar BD");
				primaryStage.setResizable(false);
				primaryStage.setScene(scene);
				primaryStage.show();
			}
		} else {
			Parent root = (Parent) FXMLLoader.load(getClass().getResource("/cma/gestionpos/fxml/ConfigKey.fxml"));
			Scene scene = new Scene(root);
			scene.getStylesheets().add(getClass()
					.getResource("/resources/css/gestionpos.css")
					.toExternalForm());
			primaryStage.setTitle("GestionPOS V1.3 - Activar Producto");
			primaryStage.setResizable(false);
			primaryStage.setScene(scene);
			primaryStage.show();
		}

	}
        /**
         * Reads JDBC settings from Connection.properties in the working directory. Returns true
         * once a connection opens and its metadata can be read. Any exception, such as a missing
         * file, an unknown driver or a refused connection, is printed and yields false.
         */
        public boolean verifyDB() {
		Connection dbConn = null;
        try {
			Properties props = new Properties();
            String dbSettingsPropertyFile = "Connection.properties";
            FileReader fReader = new FileReader(dbSettingsPropertyFile);
            props.load(fReader);
            String dbDriverClass = props.getProperty("db.driver.class");
            String dbConnUrl = props.getProperty("db.conn.url");
            String dbUserName = props.getProperty("db.username");
            String dbPassword = props.getProperty("db.password");
            // Without a driver class or a connection URL there is nothing to check
            if ("".equals(dbDriverClass) || "".equals(dbConnUrl))
                return false;
            // Loads the driver class by name so that DriverManager can find it.
            Class.forName(dbDriverClass);
            dbConn = DriverManager.getConnection(dbConnUrl, dbUserName, dbPassword);
            DatabaseMetaData dbMetaData = dbConn.getMetaData();

            // Returns true if the Database connectivity is OK
            String productName = dbMetaData.getDatabaseProductName();
            String productVersion = dbMetaData.getDatabaseProductVersion();
            return true;
        }catch(Exception ex) {
        	ex.printStackTrace();
        	return false;
        }
	}

	public boolean verifyKey() {

		// On first run nothing is stored here, so getBoolean falls back to false and the
		// activation screen appears.
		prefs = Preferences.userRoot().node("gestionpos");
		String stringKey = null;
		stringKey = prefs.get("key", stringKey);
		return prefs.getBoolean("active", false);
	}

	/**
	 * Static so any stage can reuse it; each call reads the image from the classpath again.
	 */
	public static List<Image> icons() {
		List<Image> icons = new ArrayList<>();
		icons.add(new Image(GestionPos.class.getResourceAsStream("/resources/icon/logoicon.png")));
		return icons;

	}

	/**
	 * launch creates the Application instance and calls start on the JavaFX application thread.
	 */
	public static void main(String[] args) {
		launch(args);

	}

}
