/*
 * Holds a date and a selection flag, set only through the package-private constructor.
 */
package cma.gestionpos.gui;

import java.time.LocalDate;

class ReportXData {

    private LocalDate fecha;
    private Boolean seleted;

    ReportXData(LocalDate fecha, Boolean selected) {
        this.fecha = fecha;
        this.seleted = selected;
    }
}
