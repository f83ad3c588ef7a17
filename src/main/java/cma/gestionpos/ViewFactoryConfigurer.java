/*
 * Resolves, by naming convention, the classpath location of a view's FXML file and its
 * controller's name, and carries two flags for the view factory. The constructors and setters all
 * write the same five fields, and the no-argument constructor takes the DEFAUL_ constants.
 * getViewName uses fxmlFolder when it is set; otherwise it uses the controller class's package,
 * looking that class up in the Spring context when none is given.
 */
package cma.gestionpos;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.util.StringUtils;

public class ViewFactoryConfigurer {
    public static final String DEFAUL_END_VIEW = "View";
    public static final String DEFAUL_END_CONTROLLER = "Controller";
    /**
     * Null makes getViewName place the FXML beside the controller class instead of in a fixed
     * folder.
     */
    public static final String DEFAUL_FXML_FOLDER = null;
    public static final boolean DEFAUL_RESOURCE_BUNDLE = false;
    public static final boolean DEFAUL_CONTAIN_CONTROLLER = true;

    /**
     * Used only when fxmlFolder is null and getViewName is given no controller class.
     */
    @Autowired
    private ApplicationContext context;

    private String endViewName;
    private String endControllerName;
    private String fxmlFolder;
    private boolean loadResourceBundle;
    private boolean containController;


    public ViewFactoryConfigurer() {
        this(DEFAUL_END_VIEW, DEFAUL_END_CONTROLLER, DEFAUL_FXML_FOLDER, DEFAUL_RESOURCE_BUNDLE, DEFAUL_CONTAIN_CONTROLLER);
    }

    public ViewFactoryConfigurer(String endViewName, String endControllerName,
                                 String fxmlFolder, boolean loadResourceBundle, boolean containController) {
        this.endViewName = endViewName;
        this.endControllerName = endControllerName;
        this.fxmlFolder = fxmlFolder;
        this.loadResourceBundle = loadResourceBundle;
        this.containController = containController;
    }

    public String getViewName(Class controller, String view) {
        if (fxmlFolder == null) {

            if (controller == null)
                controller = context.getBean(view.replace(endViewName, endControllerName)).getClass();

            String fxml = controller.getName().replace('.', '/');
            String folder = fxml.substring(0, fxml.lastIndexOf("/"));
            // Example: controller cma.gestionpos.sale.SaleController with view SaleView gives
            // folder cma/gestionpos/sale and returns /cma/gestionpos/sale/Sale.fxml.
            return String.format("/%s/%s.fxml", folder, StringUtils.delete(view, endViewName));
        } else {
            return String.format("/%s/%s.fxml", fxmlFolder, StringUtils.delete(view, endViewName));
        }
    }

    public String getControllerName(String view) {
        // Every occurrence of endViewName is deleted before the controller suffix is appended, so
        // SaleView gives SaleController.
        return String.format("%s%s", StringUtils.delete(view, endViewName), endControllerName);
    }

    public void setEndViewName(String endViewName) {
        this.endViewName = endViewName;
    }

    public void setEndControllerName(String endControllerName) {
        this.endControllerName = endControllerName;
    }

    public void setFxmlFolder(String fxmlFolder) {
        this.fxmlFolder = fxmlFolder;
    }

    public boolean isLoadResourceBundle() {
        return loadResourceBundle;
    }

    public void setLoadResourceBundle(boolean loadResourceBundle) {
        this.loadResourceBundle = loadResourceBundle;
    }

    public boolean isContainController() {
        return containController;
    }

    public void setContainController(boolean containController) {
        this.containController = containController;
    }
}
