/*
 * Runs fiscal printer reports from a JavaFX screen without blocking the UI thread. Each button
 * handler builds a Task through printZReportTask or printRangeReportTask. prepareTask ties that
 * task to the report's button, spinner and label, and printReport runs it on a daemon thread.
 * Inside the task, the Tfhka printer is opened on the port that mainController names, checked,
 * told to print, and closed in a finally block. Both tasks use the single Tfhka created in
 * initialize, and a report's button stays disabled while its task runs.
 */
package cma.gestionpos.controller;

import cma.gestionpos.gui.Dialogs;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXSpinner;

import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

import org.springframework.stereotype.Component;

import tfhka.pa.Tfhka;

@Component
public class DocumentsController extends BaseController implements Initializable {

    private DocType docType;

    /**
     * One printer driver object is shared by both report tasks; it is created in initialize, so no
     * task can be built before FXML loading completes.
     */
    private Tfhka impresora;

    @FXML
    private JFXSpinner spnProgressX;

    @FXML
    private Label lblInfoX;

    @FXML
    private JFXSpinner spnProgressZ;

    @FXML
    private Label lblInfoZ;

    @FXML
    private JFXDatePicker fechaInicial;

    @FXML
    private JFXDatePicker fechaFinal;

    @FXML
    private JFXSpinner spnProgressR;

    @FXML
    private Label lblInfoR;

    @FXML
    private JFXButton btnReportZ;

    @FXML
    private JFXButton btnReportR;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        impresora = new Tfhka();
        // The range and Z spinners and labels start hidden until prepareTask binds their
        // visibility to a task's state.
        spnProgressR.setVisible(false);
        lblInfoR.setVisible(false);
        spnProgressZ.setVisible(false);
        lblInfoZ.setVisible(false);
    }

    public void visualize(Parent parent) {
        super.visualize(parent);
    }

    /**
     * Builds the task for a Z report; name is used only in the progress message.
     */
    private Task<Void> printZReportTask(String name) {
        Task<Void> task = new Task<Void>() {
            @Override
            public Void call() throws Exception {
                // The port named by mainController is opened on every run and closed once the
                // check or the print ends.
                impresora.OpenFpctrl(mainController.getPortName());
                try {
                if (!impresora.CheckFprinter()) {
                    // When the check fails, the task shows an error dialog and returns normally,
                    // so it ends as succeeded, not failed.
                    Dialogs.error((StackPane) parent, "Impresora desconectada", "La impresora se encuentra desconectada.");
                    return null;
                } else {
                	impresora.printZReport();
                    
                }
                } finally {
                    // The finally block closes the port on every path, including the early return
                    // and any exception thrown while printing.
                    impresora.CloseFpctrl();
                }
                return null;
            }
        };
        return prepareTask(task, name, spnProgressZ, lblInfoZ, btnReportZ);
    }

    private Task<Void> printRangeReportTask(String name) {
        // Both dates are read from the pickers when the task is built, on the UI thread, and
        // captured by the task; an empty picker makes java.sql.Date.valueOf throw here, before any
        // thread starts.
        Date startDate = java.sql.Date.valueOf(fechaInicial.getValue());
        Date endDate = java.sql.Date.valueOf(fechaFinal.getValue());

        Task<Void> task = new Task<Void>() {
            @Override
            public Void call() throws Exception {
                System.out.println("printer: " + impresora + ", port: " + mainController.getPortName());
                System.out.println("range: " + startDate + ", " + endDate);
                impresora.OpenFpctrl(mainController.getPortName());
                try {
                if (!impresora.CheckFprinter()) {
                    Dialogs.error((StackPane) parent, "Impresora desconectada", "La impresora se encuentra desconectada.");
                    return null;
                } else {
                	// The chosen range is passed to the two-date printZReport overload.
                	impresora.printZReport(startDate, endDate);
                }
                } finally {
                    impresora.CloseFpctrl();
                }
                return null;
            }
        };

        return prepareTask(task, name, spnProgressR, lblInfoR, btnReportR);
    }

    /**
     * Ties one report's controls to the given task and returns that same task. Unbinding first
     * drops any binding to an earlier task of the same report, so each new press drives the
     * controls from the new task.
     */
    private Task<Void> prepareTask(Task<Void> task, String name, JFXSpinner progress, Label label, JFXButton btn) {
        // Desactivar botón mientras se imprime el reporte
        btn.disableProperty().unbind();
        btn.disableProperty().bind(task.runningProperty());

        // Spinner de carga
        progress.visibleProperty().unbind();
        progress.visibleProperty().bind(task.runningProperty());

        // Mensajes dinámicos
        label.visibleProperty().unbind();
        // The label is visible while the task runs or after it fails, so the error text stays on
        // screen, but after success the label hides again.
        label.visibleProperty().bind(task.runningProperty().or(task.stateProperty().isEqualTo(Worker.State.FAILED)));
        // Task event handlers run on the FX thread as the state changes, so they can set the label
        // text directly.
        task.setOnRunning(event -> label.setText("Imprimiendo reporte " + name + "..."));
        task.setOnSucceeded(event -> label.setText("Reporte completo."));
        task.setOnFailed(event -> label.setText("Error al generar reporte."));

        return task;
    }

    public void setDocType(DocType docType) {

    }

    @FXML
    private void onPrintZ(ActionEvent event) {
        printReport(printZReportTask("Z"));
    }

    @FXML
    private void onPrintR(ActionEvent event) {
        printReport(printRangeReportTask("rango"));
    }

    private void printReport(Task<Void> task) {
        // As a daemon thread, the report thread does not keep the JVM alive, so exiting the
        // application does not wait for a print in progress.
        Thread t = new Thread(task);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Report kinds that setDocType takes as its argument.
     */
    public static enum DocType {
        ReportX,
        ReportZ,
        ReportR,
        ReportPrint
    }

}
