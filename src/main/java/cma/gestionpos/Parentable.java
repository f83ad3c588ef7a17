/*
 * Lets a controller receive a reference to the main GestionPosController.
 */
package cma.gestionpos;

import cma.gestionpos.controller.GestionPosController;

public interface Parentable {
	void setParent(GestionPosController parentController);
}
