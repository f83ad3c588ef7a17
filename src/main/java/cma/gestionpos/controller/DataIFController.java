/*
 * Saves a Facti through FactiService after printing a fixed marker line and the object's text form
 * to standard output.
 */
package cma.gestionpos.controller;

import cma.gestionpos.model.Facti;
import cma.gestionpos.service.FactiService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataIFController extends BaseController {

    @Autowired(required = true)
    private FactiService eRepo;

    public void saveFACTI(Facti fac) {
        System.out.println("CLASE NUEVA");
        System.out.println(fac);
        eRepo.save(fac);
    }
}
