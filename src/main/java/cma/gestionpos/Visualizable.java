/*
 * Declares a single callback that receives a JavaFX Parent to display.
 */
package cma.gestionpos;

import javafx.scene.Parent;

public interface Visualizable {
    void visualize(Parent parent);
}
