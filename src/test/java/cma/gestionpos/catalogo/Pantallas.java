/*
 * Helpers shared by the catalogue tests that act on a screen's controls through its controller
 * fields, always on the FX thread through fx or later. Text is typed with escribir, search dialogs
 * are answered with elegir, row buttons are pressed with pulsar and table cells are committed with
 * editar. mensaje then collects the message that results.
 */
package cma.gestionpos.catalogo;

import cma.gestionpos.AppTest;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;

/**
 * What the inventory, client and import screen tests do as a user: type in fields, pick in the search
 * dialogs, press the buttons of table rows, edit table cells, read the messages.
 */
abstract class Pantallas extends AppTest {

    /** Makes codes and RUCs unique in the test database, which persists between runs. */
    static final String SUFIJO = Long.toString(System.currentTimeMillis() % 1_000_000_000L, 36).toUpperCase();

    static void escribir(Object controller, String field, String text) {
        fx(() -> ((TextInputControl) get(controller, field)).setText(text));
    }

    static String leer(Object controller, String field) {
        return fx(() -> ((TextInputControl) get(controller, field)).getText());
    }

    /** Waits for the message a screen shows over the main window, returns it and closes it. */
    static String mensaje() {
        // Polls up to 200 times with 100 ms pauses, about 20 seconds, before failing.
        for (int i = 0; i < 200; i++) {
            String text = dialogText();
            if (!text.isEmpty()) {
                return text;
            }
            sleep(100);
        }
        throw new AssertionError("no message showed");
    }

    /** In the search dialog a handler has opened: filters by the text, picks the first match and accepts. */
    static void elegir(String filtro) {
        DialogPane pane = dialog();
        // The dialog's first text field filters, and its first list view holds the matches.
        fx(() -> ((TextField) pane.lookup(".text-field")).setText(filtro));
        ListView<?> list = fx(() -> (ListView<?>) pane.lookup(".list-view"));
        // The matches may arrive after the filter is set, so the first one is selected only once
        // the list is filled.
        until(() -> !list.getItems().isEmpty());
        fx(() -> list.getSelectionModel().selectFirst());
        press(pane, "OK");
    }

    /** The button that a table shows in a column of a row. */
    static Button boton(TableView<?> table, Object controller, String column, int row) {
        return (Button) cell(table, (TableColumn<?, ?>) get(controller, column), row).getGraphic();
    }

    /** Presses the button of a table row without waiting, since its handler may wait on a dialog. */
    static void pulsar(TableView<?> table, Object controller, String column, int row) {
        // Looked up once on the test thread so that a missing cell or a wrong cast fails here; the
        // deferred task looks it up again.
        boton(table, controller, column, row);
        later(() -> boton(table, controller, column, row).fire());
    }

    /** Commits a value typed in a table cell, as the cell's editor does on Enter. */
    static <S, T> void editar(TableView<S> table, TableColumn<S, T> column, int row, T value) {
        // Firing the commit event on the column runs its onEditCommit handler without opening an
        // editor.
        fx(() -> Event.fireEvent(column, new TableColumn.CellEditEvent<>(table, new TablePosition<>(table, row, column),
                TableColumn.editCommitEvent(), value)));
    }
}
