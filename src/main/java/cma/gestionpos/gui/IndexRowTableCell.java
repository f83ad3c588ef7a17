/*
 * Adds nothing to TableCell, so it behaves exactly like its base class.
 */
package cma.gestionpos.gui;

import javafx.scene.control.TableCell;

public class IndexRowTableCell<T, S> extends TableCell<T, S> {

}
