/*
 * Collects the five settings of a ViewFactoryConfigurer through chained setters and passes them to
 * its full constructor in build. It starts from the same DEFAUL_ constants as the no-argument
 * constructor, so any setting left alone matches that default. Each build call creates a new
 * configurer from the current values, and the builder can be reused afterwards.
 */
package cma.gestionpos;

public class ViewFactoryConfigurerBuilder {
    private String endViewName;
    private String endControllerName;
    private String fxmlFolder;
    private boolean loadResourceBundle;
    private boolean containController;

    public ViewFactoryConfigurerBuilder() {
        endViewName = ViewFactoryConfigurer.DEFAUL_END_VIEW;
        endControllerName = ViewFactoryConfigurer.DEFAUL_END_CONTROLLER;
        fxmlFolder = ViewFactoryConfigurer.DEFAUL_FXML_FOLDER;
        loadResourceBundle = ViewFactoryConfigurer.DEFAUL_RESOURCE_BUNDLE;
        containController = ViewFactoryConfigurer.DEFAUL_CONTAIN_CONTROLLER;
    }

    public ViewFactoryConfigurerBuilder setEndViewName(String endViewName) {
        this.endViewName = endViewName;
        return this;
    }

    public ViewFactoryConfigurerBuilder setEndControllerName(String endControllerName) {
        this.endControllerName = endControllerName;
        return this;
    }

    public ViewFactoryConfigurerBuilder setFxmlFolder(String fxmlFolder) {
        this.fxmlFolder = fxmlFolder;
        return this;
    }

    public ViewFactoryConfigurerBuilder setLoadResourceBundle(boolean loadResourceBundle) {
        this.loadResourceBundle = loadResourceBundle;
        return this;
    }

    public ViewFactoryConfigurerBuilder setContainController(boolean containController) {
        this.containController = containController;
        return this;
    }

    /**
     * Later setter calls on this builder do not affect configurers already built, because the
     * values are strings and primitives passed into a new instance.
     */
    public ViewFactoryConfigurer build() {
        return new ViewFactoryConfigurer(endViewName, endControllerName, fxmlFolder, loadResourceBundle, containController);
    }

}
