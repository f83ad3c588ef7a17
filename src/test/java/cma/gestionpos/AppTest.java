/*
 * Base class for the UI tests. A single static @BeforeAll boot, shared by every subclass, starts
 * the JavaFX platform and the program, and the tests then drive the screens through helpers. fx
 * runs work on the JavaFX thread and waits for it, while later and callLater return at once, for
 * handlers that stop on a modal dialog; dialog, alert, press and dialogText then read and answer
 * those dialogs. get, set and call reach private fields and methods by reflection, and until, cell
 * and ventana wait for or find what is on screen.
 */
package cma.gestionpos;

import cma.gestionpos.controller.GestionPosController;

import com.jfoenix.controls.JFXDialog;

import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the stand-in servers of stubs/, then the program once per test run as a user would (activated, database configured, logged in
 * as the first administrator) and drives its screens on the JavaFX thread.
 */
public abstract class AppTest {

    /**
     * Static, so one running program is shared by every test class in the JVM; a non-null value
     * marks the boot as done.
     */
    protected static ConfigurableApplicationContext ctx;
    protected static GestionPosController main;
    protected static Stage stage;
    /**
     * The database name comes from the test.db system property when it is set.
     */
    protected static final String TEST_DB = System.getProperty("test.db", "gestionpos_test");
    /**
     * createDatabaseIfNotExist=true makes the MySQL driver create the database on the first
     * connection.
     */
    protected static final String TEST_DB_URL = "jdbc:mysql://127.0.0.1:3306/" + TEST_DB + "?createDatabaseIfNotExist=true";

    @BeforeAll
    static void boot() throws Exception {
        // Every subclass's @BeforeAll reaches this point, but only the first one boots.
        if (ctx != null) {
            return;
        }
        // Platform.startup may be called only once per JVM, and the early return above ensures
        // that.
        Platform.startup(() -> { });
        // Keeps the JavaFX platform running when the last window closes.
        Platform.setImplicitExit(false);
        // The preference and the connection file are put in place before the program starts.
        Preferences.userRoot().node("gestionpos").putBoolean("active", true);
        writeConnection(TEST_DB_URL);
        standin.StandIns.start();
        GestionPos app = new GestionPos();
        // The program's start runs on the JavaFX thread, and fx waits until it returns.
        fx(() -> {
            stage = new Stage();
            app.start(stage);
            return null;
        });
        // The Spring context is a private field of the application object, so it is read by
        // reflection.
        ctx = (ConfigurableApplicationContext) get(app, "ctx");
        main = ctx.getBean(GestionPosController.class);
        login("admin", "admin");
    }

    /** Writes Connection.properties, as the ConfigDB screen does, in the working directory. */
    protected static void writeConnection(String url) throws Exception {
        Properties p = new Properties();
        p.setProperty("db.driver.class", "com.mysql.jdbc.Driver");
        p.setProperty("db.conn.url", url);
        p.setProperty("db.username", "root");
        p.setProperty("db.password", "");
        try (FileWriter w = new FileWriter("Connection.properties")) {
            p.store(w, null);
        }
    }

    protected static void login(String user, String pass) {
        // The scene root is read from the calling thread; only the field writes and the handler
        // call run on the JavaFX thread.
        Parent root = stage.getScene().getRoot();
        fx(() -> {
            ((javafx.scene.control.TextInputControl) root.lookup("#tfUsuario")).setText(user);
            ((javafx.scene.control.TextInputControl) root.lookup("#tfContrasena")).setText(pass);
            // The handler is invoked with a null event. The fx inside call runs the handler
            // directly, because this code is already on the JavaFX thread.
            call(main, "onLogin", (Object) null);
        });
    }

    /** Saves a logo in ConfigLogo, as the receipts print it. */
    protected static void saveLogo() throws Exception {
        java.nio.file.Path logo = java.nio.file.Files.createTempFile("logo", ".png");
        // A 64 x 32 RGB image with nothing drawn on it.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 32, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", logo.toFile());
        Object config = open("configLogo");
        // Both the shown image and imageFile are set, which is the state a chosen file would
        // leave.
        fx(() -> {
            ((javafx.scene.image.ImageView) get(config, "image")).setImage(new javafx.scene.image.Image(logo.toUri().toString()));
            set(config, "imageFile", logo.toFile());
        });
        call(config, "saveParameters", (Object) null);
        // Clears the confirmation dialog, so later dialogText calls see only dialogs shown after
        // this.
        dialogText();
    }

    protected static <T> T bean(Class<T> type) {
        return ctx.getBean(type);
    }

    /** Shows a view through the main window's menu path and returns its controller. */
    @SuppressWarnings("unchecked")
    protected static <T> T open(String view) {
        // An unchecked cast, so the caller's T must match the controller of that view.
        return (T) fx(() -> main.showView(view));
    }

    public static <T> T fx(Callable<T> task) {
        // On the JavaFX thread the task runs directly; queueing it and waiting would block the
        // thread the task needs.
        if (Platform.isFxApplicationThread()) {
            try {
                return task.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        FutureTask<T> f = new FutureTask<>(task);
        Platform.runLater(f);
        try {
            // Waits up to 120 seconds. A timeout or an exception from the task comes back wrapped
            // in a RuntimeException.
            return f.get(120, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void fx(Runnable task) {
        fx(() -> {
            task.run();
            return null;
        });
    }

    /** Runs a task on the JavaFX thread without waiting, for handlers that block on a dialog. */
    public static void later(Runnable task) {
        Platform.runLater(task);
    }

    public static Object get(Object target, String name) {
        try {
            Field f = field(target.getClass(), name);
            return f.get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Searches from the object's own class upward and the first declaring class wins, so a
        // subclass field hides a superclass field of the same name.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a (private) method by name and argument count on the JavaFX thread. */
    public static Object call(Object target, String name, Object... args) {
        // An exception from the method comes back inside a RuntimeException, with an
        // InvocationTargetException within it.
        return fx(() -> method(target, name, args.length).invoke(target, args));
    }

    /** Starts a (private) method on the JavaFX thread without waiting for it. */
    public static void callLater(Object target, String name, Object... args) {
        later(() -> {
            try {
                method(target, name, args.length).invoke(target, args);
            } catch (Exception e) {
                // Thrown on the JavaFX thread, so it goes to that thread's handler and not to the
                // test.
                throw new RuntimeException(e);
            }
        });
    }

    private static Method method(Object target, String name, int count) throws NoSuchMethodException {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Only the name and the parameter count are compared. Among overloads with the
                // same count, whichever getDeclaredMethods lists first is used.
                if (m.getName().equals(name) && m.getParameterCount() == count) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits for a modal dialog (Alert or Dialog) to show and returns its pane. */
    public static DialogPane dialog() {
        // Polls every 100 ms for up to 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // The first showing window whose root is a DialogPane is taken, whichever dialog that
            // is.
            DialogPane pane = fx(() -> Window.getWindows().stream()
                    .filter(w -> w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                    .map(w -> (DialogPane) w.getScene().getRoot())
                    .findFirst().orElse(null));
            if (pane != null) {
                return pane;
            }
            sleep(100);
        }
        throw new AssertionError("no dialog showed");
    }

    /**
     * Waits for a dialog, presses its button ("OK" and "CANCEL" name the accepting and cancelling
     * buttons; other names match the button's text) and returns the dialog's header and content.
     */
    public static String alert(String button) {
        DialogPane pane = dialog();
        // The text is read before the press, while the dialog still shows; a null header adds
        // nothing.
        String text = fx(() -> (pane.getHeaderText() == null ? "" : pane.getHeaderText() + "\n") + pane.getContentText());
        press(pane, button);
        return text;
    }

    /**
     * Presses a dialog's button, then lets the JavaFX thread run the code that follows the dialog's showAndWait (it runs
     * only after the press returns), so what that code writes can be read.
     */
    public static void press(DialogPane pane, String button) {
        fx(() -> {
            for (ButtonType type : pane.getButtonTypes()) {
                ButtonBar.ButtonData data = type.getButtonData();
                // Example: "OK" matches an OK_DONE or YES button, "CANCEL" matches any cancel
                // button or NO, and "Guardar" matches only a button with that exact text. The
                // first match in button order is fired.
                boolean match = "OK".equals(button) ? data == ButtonBar.ButtonData.OK_DONE || data == ButtonBar.ButtonData.YES
                        : "CANCEL".equals(button) ? data.isCancelButton() || data == ButtonBar.ButtonData.NO
                        : type.getText().equals(button);
                if (match) {
                    ((Button) pane.lookupButton(type)).fire();
                    return;
                }
            }
            // Reached only when no button matched.
            throw new AssertionError("no button " + button);
        });
        fx(() -> { });
    }

    /** Returns the text of the dialogs shown over the main window (Dialogs.info/error) and closes them. */
    public static String dialogText() {
        // The main window's root must be a StackPane, and the JFXDialogs shown over it are its
        // children.
        StackPane root = (StackPane) stage.getScene().getRoot();
        return fx(() -> {
            String text = root.getChildren().stream().filter(n -> n instanceof JFXDialog)
                    .map(AppTest::texts).collect(Collectors.joining("\n"));
            // The dialogs are removed after they are read, so the next call sees only dialogs
            // shown since.
            root.getChildren().removeIf(n -> n instanceof JFXDialog);
            return text;
        });
    }

    private static String texts(Node node) {
        // Looks up nodes with the "Text" type selector, keeps only the Text instances and joins
        // their texts line by line.
        return node.lookupAll("Text").stream().filter(n -> n instanceof Text)
                .map(n -> ((Text) n).getText()).collect(Collectors.joining("\n"));
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again and returns early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Answers the native file dialog (FileChooser) that a handler started with callLater has opened: pastes the
     * path into it and presses Enter. The dialog holds the JavaFX thread, so the keys come from a second JVM.
     */
    public static void chooseFile(java.nio.file.Path file) {
        // A fixed 3-second wait for the dialog to open.
        sleep(3000);
        try {
            // Runs the same java binary and class path, with the path as the only argument. It
            // waits up to 60 seconds and does not check the exit status.
            new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                    FileDialogKeys.class.getName(), file.toAbsolutePath().toString()).inheritIO().start().waitFor(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The second JVM of chooseFile: location bar (Ctrl+L), select all, paste the path, Enter. */
    public static class FileDialogKeys {
        public static void main(String[] args) throws Exception {
            // The path goes onto the system clipboard so that Ctrl+V can paste it.
            java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new java.awt.datatransfer.StringSelection(args[0]), null);
            java.awt.Robot robot = new java.awt.Robot();
            // 100 ms between robot events.
            robot.setAutoDelay(100);
            for (int key : new int[] {java.awt.event.KeyEvent.VK_L, java.awt.event.KeyEvent.VK_A, java.awt.event.KeyEvent.VK_V}) {
                // Control is held around each key, giving Ctrl+L, Ctrl+A and Ctrl+V in that order.
                robot.keyPress(java.awt.event.KeyEvent.VK_CONTROL);
                robot.keyPress(key);
                robot.keyRelease(key);
                robot.keyRelease(java.awt.event.KeyEvent.VK_CONTROL);
            }
            // Gives the dialog a second to take the pasted path before Enter accepts it.
            robot.delay(1000);
            robot.keyPress(java.awt.event.KeyEvent.VK_ENTER);
            robot.keyRelease(java.awt.event.KeyEvent.VK_ENTER);
            robot.delay(500);
        }
    }

    /** The shown window with this title, or null. */
    public static Stage ventana(String titulo) {
        // The title is compared exactly, and the window list is read on the calling thread.
        return Window.getWindows().stream().filter(w -> w.isShowing() && w instanceof Stage && titulo.equals(((Stage) w).getTitle()))
                .map(w -> (Stage) w).findFirst().orElse(null);
    }

    /** Waits (up to 20 s) until the condition, checked on the JavaFX thread, holds. */
    public static void until(Callable<Boolean> condition) {
        // Up to 200 checks 100 ms apart, about 20 seconds; each check runs on the JavaFX thread.
        for (int i = 0; i < 200 && !fx(condition); i++) {
            sleep(100);
        }
        // One last check after the loop decides the result. An exception in the condition ends the
        // wait at once as a RuntimeException.
        if (!fx(condition)) {
            throw new AssertionError("the screen did not get there");
        }
    }

    /** The shown cell of a table at this row and column (its row on screen), once laid out; cells kept hidden for reuse don't count. */
    public static javafx.scene.control.TableCell<?, ?> cell(javafx.scene.control.TableView<?> table,
            javafx.scene.control.TableColumn<?, ?> column, int row) {
        Callable<javafx.scene.control.TableCell<?, ?>> find = () -> {
            // Forces a layout so that cells for the current rows exist before the lookup.
            table.layout();
            // The row is matched against the cell's index. Only cells with a graphic count, so a
            // cell showing text alone is never found and the wait fails.
            return table.lookupAll(".table-cell").stream()
                .map(n -> (javafx.scene.control.TableCell<?, ?>) n)
                .filter(c -> c.getTableColumn() == column && c.getIndex() == row && !c.isEmpty() && c.getGraphic() != null && shown(c))
                .findFirst().orElse(null);
        };
        // Waits up to 20 seconds for the cell, then finds it once more to return it.
        until(() -> find.call() != null);
        return fx(find);
    }

    /** Whether a node is on screen: it and every parent are visible (a table keeps hidden cells for reuse and measuring). */
    public static boolean shown(Node node) {
        // Walks up through the parents; a single invisible ancestor is enough to make the node not
        // shown.
        for (Node n = node; n != null; n = n.getParent()) {
            if (!n.isVisible()) {
                return false;
            }
        }
        return true;
    }
}
