/*
 * Main window controller that gates the menu behind a login and swaps views into the content pane.
 * It also serves as the shared settings holder for the other controllers. initialize loads the
 * GPosSystem row and disables the menu. onLogin enables the menu once
 * GestionPosAuthenticationManager accepts the credentials, and onLogout returns to the login pane.
 * Every menu action goes through changeViewByName, which reloads the settings before handing this
 * controller to the opened view, so the getters that views call return the row as of the last view
 * change or settings action.
 */
package cma.gestionpos.controller;

import cma.gestionpos.GestionPosAuthenticationManager;
import cma.gestionpos.Parentable;
import cma.gestionpos.ViewFactoryBean;
import cma.gestionpos.Visualizable;
import cma.gestionpos.fe.FoliosRestantes;
import cma.gestionpos.gui.Dialogs;
import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Gestion;
import cma.gestionpos.model.Usuario;
import cma.gestionpos.service.ClienteService;
import cma.gestionpos.service.GestionService;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.datacontract.schemas._2004._07.services.FoliosRestantesResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * The main window: login, the menu that opens every view, and the settings the views read.
 */
@Component
public class GestionPosController implements Initializable {

    /**
     * Company name of the one settings row that every lookup in this controller uses.
     */
    private static final String SYSTEM = "GPosSystem";

    @FXML
    private StackPane root;
    @FXML
    private StackPane content;
    @FXML
    private MenuBar menuBar;
    @FXML
    private VBox loginPane;
    @FXML
    private TextField tfUsuario;
    @FXML
    private PasswordField tfContrasena;
    @FXML
    private Label lblLogin;
    @FXML
    private Label lblStatus;

    @Autowired
    private ApplicationContext context;
    @Autowired
    private GestionPosAuthenticationManager authManager;
    @Autowired
    private GestionService gs;
    @Autowired
    private ClienteService cs;

    private HostServices hostService;
    /**
     * Cached settings row that all the getters below read. It is refreshed by initialize,
     * changeViewByName, onConfigCOM and onFolios, so values saved elsewhere are seen only after
     * one of those runs.
     */
    private Gestion gestion;
    // The PeachTree company in use; "GPosSystem" while none is connected.
    private String database = SYSTEM;
    private String url = "";
    private String username;
    private String pass;
    private Long actualDbPt;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // One user works the desktop at a time, so the login holds for every thread.
        SecurityContextHolder.setStrategyName(SecurityContextHolder.MODE_GLOBAL);
        gestion = gs.findByName(SYSTEM);
        // The menu stays disabled until onLogin succeeds, so no view can be opened without a user.
        menuBar.setDisable(true);
    }

    @FXML
    private void onLogin(ActionEvent event) {
        try {
            // The user name is trimmed but the password is passed exactly as typed; an
            // AuthenticationException skips every step below.
            authManager.authenticate(tfUsuario.getText().trim(), tfContrasena.getText());
            // The password field is cleared only on success; after a failure it keeps what was
            // typed.
            tfContrasena.clear();
            lblLogin.setText("");
            loginPane.setVisible(false);
            menuBar.setDisable(false);
            lblStatus.setText("Usuario: " + tfUsuario.getText().trim());
        } catch (AuthenticationException ex) {
            // Shows the exception's message on the login form; the pane stays visible and the menu
            // stays disabled.
            lblLogin.setText(ex.getMessage());
        }
    }

    @FXML
    private void onLogout(ActionEvent event) {
        authManager.LogOut();
        // Replaces whatever view was showing with the login pane, so no screen of the previous
        // user remains.
        content.getChildren().setAll(loginPane);
        loginPane.setVisible(true);
        menuBar.setDisable(true);
        lblStatus.setText("");
    }

    @FXML
    private void onExit(ActionEvent event) {
        // Platform.exit stops the JavaFX toolkit, and System.exit also ends the JVM, including the
        // Spring context and any non-daemon threads.
        Platform.exit();
        System.exit(0);
    }

    /**
     * Each menu item names its view in its userData.
     */
    @FXML
    private void onMenu(ActionEvent event) {
        showView((String) ((MenuItem) event.getSource()).getUserData());
    }

    @FXML
    private void onImportar(ActionEvent event) {
        // The view is opened before setTypeData runs. userData must be the exact name of an
        // ImportDataType constant, or valueOf throws IllegalArgumentException.
        ImportarController ic = (ImportarController) showView("importar");
        ic.setTypeData(ImportarController.ImportDataType.valueOf((String) ((MenuItem) event.getSource()).getUserData()));
    }

    @FXML
    private void onEstadoCuenta(ActionEvent event) {
        // When no client comes back from the picker, the current view stays as it is.
        Cliente cliente = Dialogs.cliente(cs::findAllActive, "");
        if (cliente != null) {
            ((ClienteEstadoCuentaController) showView("clienteEstadoCuenta")).showCliente(cliente);
        }
    }

    @FXML
    private void onConfigCOM(ActionEvent event) {
        // The dialog starts from the stored port; null means no port was chosen, and nothing is
        // saved.
        String port = Dialogs.configureCOM(getPortName());
        if (port != null) {
            // Reloaded before the change, so the update does not write back other settings from
            // the copy cached at the last view change.
            gestion = gs.findByName(SYSTEM);
            gestion.setPort(port);
            gs.update(gestion);
        }
    }

    @FXML
    private void onFolios(ActionEvent event) {
        // Reloaded so the query uses the latest web service address and tokens.
        gestion = gs.findByName(SYSTEM);
        FoliosRestantesResponse r = new FoliosRestantes().FoliosRestantes(getWsdl(), getToken(), getTokenPass());
        // A null response is reported as no connection to the PAC. Otherwise only the code "200"
        // counts as success, and any other code is shown with its message.
        if (r == null) {
            Dialogs.error(root, "Folios restantes", "No hay comunicación con el PAC.");
        } else if ("200".equals(r.getCodigo().getValue())) {
            Dialogs.info(root, "Folios restantes", r.getFoliosRestantes().getValue());
        } else {
            Dialogs.error(root, "Folios restantes", r.getCodigo().getValue() + " - " + r.getMensaje().getValue());
        }
    }

    @FXML
    private void onContacto(ActionEvent event) {
        Usuario user = authManager.userInfo();
        // An empty string is passed when no user is logged in or the user has no e-mail.
        Dialogs.contacto(user == null || user.getCorreo() == null ? "" : user.getCorreo());
    }

    public Object showView(String name) {
        // Views are beans named after the menu key plus "View", so "importar" resolves to
        // "importarView".
        return changeViewByName(name + "View");
    }

    /**
     * Loads the view once, hands it this window and the StackPane its dialogs open in, then shows it.
     * The settings are read again first, so a view sees what another one saved.
     */
    public Object changeViewByName(String beanName) {
        gestion = gs.findByName(SYSTEM);
        ViewFactoryBean.FxmlView view = context.getBean(beanName, ViewFactoryBean.FxmlView.class);
        Object controller = view.getController();
        // Parentable views receive this controller, so they can call its settings getters and
        // showView.
        if (controller instanceof Parentable) {
            ((Parentable) controller).setParent(this);
        }
        // visualize runs before the view is placed in content, so its fields are already filled
        // when it appears.
        if (controller instanceof Visualizable) {
            ((Visualizable) controller).visualize(root);
        }
        content.getChildren().setAll(view.getRoot());
        return controller;
    }

    public void setHostService(HostServices hostService) {
        this.hostService = hostService;
    }

    public String getTypeFac() {
        return gestion.getType_fac();
    }

    public String getWsdl() {
        return gestion.getWsdl();
    }

    public String getToken() {
        return gestion.getToken_pac();
    }

    public String getTokenPass() {
        return gestion.getToken_pass_pac();
    }

    public String getSucursal() {
        return gestion.getSucursal_pac();
    }

    public String getEstacion() {
        return gestion.getEstacion();
    }

    public boolean getProd() {
        return gestion.isProd();
    }

    public String getPac() {
        return gestion.getPac();
    }

    public String getRUC() {
        return gestion.getRuc();
    }

    public String getDV() {
        return gestion.getDv();
    }

    public String getCompany() {
        return gestion.getCompany_name();
    }

    public String getAddress() {
        return gestion.getAddress();
    }

    public String getPhone() {
        return gestion.getPhone();
    }

    public String getContri() {
        return gestion.getContri();
    }

    public String getCodUbicacion() {
        return gestion.getCode_direccion();
    }

    public String getProvincia() {
        return gestion.getProvincia();
    }

    public String getDistrito() {
        return gestion.getDistrito();
    }

    public String getCorreguimiento() {
        return gestion.getCorreguimiento();
    }

    public String getAuthDigifact() {
        return gestion.getAuthdigifact();
    }

    public void setAuthDigifact(String authDigifact) {
        // Changes only the cached row. Nothing here saves it, and the next reload of the settings
        // replaces the value.
        gestion.setAuthdigifact(authDigifact);
    }

    public boolean getZonaLibre() {
        return gestion.isZonaLibre();
    }

    public String getImpresora() {
        return gestion.getPrinter();
    }

    public boolean getPrintAutomatic() {
        return gestion.isPrint_automatic();
    }

    public boolean getUsePrint() {
        return gestion.isUse_printer();
    }

    public String getPortName() {
        return gestion.getPort();
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    /**
     * True unless setDatabase(null) was called, because the field starts as SYSTEM.
     */
    public boolean isSetDatabase() {
        return database != null;
    }

    public void setActualDbPt(Long actualDbPt) {
        this.actualDbPt = actualDbPt;
    }
}
