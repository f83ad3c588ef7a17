/*
 * A Spring FactoryBean that turns a bean name into a loaded JavaFX view. Spring first calls
 * setBeanName, which asks the shared configurer for the FXML location and the controller bean
 * name. getObject later builds the resource path and loads it with an FXMLLoader whose controller
 * comes from the Spring context. It then wraps the root and controller in an FxmlView. Because
 * isSingleton is true, each view is built once per bean and then reused.
 */
package cma.gestionpos;

import java.io.File;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;

import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.util.StringUtils;

public class ViewFactoryBean implements BeanNameAware, FactoryBean<ViewFactoryBean.FxmlView> {

    /**
     * Explicit FXML path; when null, getObject uses the fxmlLocation derived from the bean name.
     */
    private final String location;

    /**
     * Explicit controller class; when null, the controller is resolved from the context by name.
     */
    private final Class controller;

    // Each view has the auto-wired ViewFactoryConfigurer injected into it to provide us with the
    // necessary configuration values. There’s also the ApplicationContext we need for manually
    // creating the controller object
    private String fxmlLocation;

    private String fxmlController;

    @Autowired
    private ApplicationContext context;

    @Autowired
    private ViewFactoryConfigurer configurer;

    public ViewFactoryBean() {
        this(null, null);
    }

    public ViewFactoryBean(String location) {
        this(location, null);
    }

    public ViewFactoryBean(Class controller) {
        this.controller = controller;
        this.location = null;
    }

    public ViewFactoryBean(String location, Class controller) {
        this.controller = controller;
        this.location = location;
    }

    @Override
    public FxmlView getObject() throws Exception {
        String fxmlFile = location != null ? File.separator.concat(location) : fxmlLocation;
        // Drop the leading folder part and resolve the capitalized file name under fxml/
        fxmlFile = "fxml/" + StringUtils.capitalize(fxmlFile.substring(6));
        // The path has no leading slash, so it resolves relative to this class's package; if no
        // file is found the URL is null and load fails.
        URL urlLocation = getClass().getResource(fxmlFile);
        FXMLLoader loader = new FXMLLoader(urlLocation);
        // With no explicit class and a configurer that keeps controllers in the container,
        // FXMLLoader asks Spring for the fx:controller class, so the controller gets its injected
        // dependencies. Otherwise the controller object is set directly, and the FXML must then
        // not declare fx:controller.
        if(controller == null && configurer.isContainController()) {
            loader.setControllerFactory(controllerClass ->
                    context.getBean(controllerClass));
        } else {
            loader.setController(createControllerObject());
        }
        Node root = loader.load();
        return new FxmlView(root, loader.getController());
    }

    @Override
    public Class<FxmlView> getObjectType() {
        return FxmlView.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    /**
     * Relies on configurer already being set: Spring injects autowired fields before it makes
     * BeanNameAware callbacks.
     */
    @Override
    public void setBeanName(String beanName) {
        this.fxmlLocation = configurer.getViewName(controller, beanName);
        this.fxmlController = configurer.getControllerName(beanName);
    }

    /**
     * An explicit class takes precedence; otherwise the bean is looked up by the name the
     * configurer derived, and the lookup throws if no such bean exists.
     */
    private Object createControllerObject() {
        if(controller != null) {
            return context.getBean(controller);
        }
        return context.getBean(fxmlController);
    }

    /**
     * An inner, non-static class, so each instance belongs to the factory that built it; callers
     * cast getRoot and getController to the types they expect, as GestionPos.start does.
     */
    public class FxmlView {
        private final Node root;
        private final Object controller;

        public FxmlView(Node root, Object controller) {
            this.root = root;
            this.controller = controller;
        }

        public Node getRoot() {
            return root;
        }

        public Object getController() {
            return controller;
        }
    }
}
