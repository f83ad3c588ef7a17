/*
 * Prints the printer's X report on a background daemon thread so the UI stays responsive.
 * printXReportTask wraps the open, check, print and close sequence in a Task. prepareTask ties the
 * X button, spinner and label to that task's state. The R spinner and label are only hidden at
 * startup.
 */
package cma.gestionpos.controller;

import cma.gestionpos.gui.Dialogs;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXSpinner;

import java.net.URL;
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
public class ReportXController extends BaseController implements Initializable{
    private DocType docType;
	private Tfhka impresora;

 	@FXML
	private JFXSpinner spnProgressX;
	@FXML
	private Label lblInfoX;
	@FXML
	private JFXSpinner spnProgressR;
	@FXML
	private Label lblInfoR;
	@FXML
    private JFXButton btnReportX;

    @Override
    public void initialize(URL url, ResourceBundle rb){
		// One printer object is reused by every report task, which opens and closes the port
		// itself.
		impresora = new Tfhka();

		spnProgressR.setVisible(false);
		lblInfoR.setVisible(false);

		spnProgressX.setVisible(false);
		lblInfoX.setVisible(false);
	}

	@Override
	public void visualize(Parent parent){
		super.visualize(parent);
	}

	private Task<Void> printXReportTask(String name){
		Task<Void> task = new Task<Void>(){
			@Override
			public Void call() throws Exception {
				// OpenFpctrl runs before the try, so the finally close only covers the steps after
				// the port is open.
				impresora.OpenFpctrl(mainController.getPortName());
				try {
				
			// Returning null here lets the task end as succeeded, so the label shows "Reporte
			// completo." even though nothing printed.
			if(impresora.CheckFprinter()==false){			
				Dialogs.error((StackPane)parent,"Impresora desconectada", "La impresora se encuentra desconectada.");
				return null;
			}
						
				
				impresora.printXReport();
				} finally {
				impresora.CloseFpctrl();
				}
				return null;
			}
		};
		return prepareTask(task, name, spnProgressX, lblInfoX, btnReportX);
	}

	private Task<Void> prepareTask(Task<Void> task, String name, JFXSpinner progress, Label label, JFXButton btn){
		// Unbinding first is required because binding an already bound property throws.
		btn.disableProperty().unbind();
		btn.disableProperty().bind(task.runningProperty());
		progress.visibleProperty().unbind();
		progress.visibleProperty().bind(task.runningProperty());
		label.visibleProperty().unbind();
		// The label stays visible after a failure, so the error text remains, while after success
		// it hides as soon as the task stops running.
		label.visibleProperty().bind(task.runningProperty().or(task.stateProperty().isEqualTo(Worker.State.FAILED)));

		task.setOnRunning(e -> label.setText("Imprimiendo reporte " + name + "..."));
		task.setOnSucceeded(e -> label.setText("Reporte completo."));
		task.setOnFailed(e -> label.setText("Error al generar reporte."));
		return task;
	}

    public void setDocType(DocType docType){
	}

    @FXML
    private void onPrintX(ActionEvent event){
       printReport(printXReportTask("X"));
	}

    

    private void printReport(Task<Void> task){
		Thread t = new Thread(task);
		// A daemon thread does not keep the JVM alive if the application exits mid-report.
		t.setDaemon(true);
		t.start();
    }

    public enum DocType{
		ReportX,
		ReportZ,
		ReportR, 
		ReportPrint;
	}

}
