/*
 * Lets the user pick an image file, previews it, and saves it as logo.png in two folders under the
 * working directory. openEntry fills the ImageView and remembers the chosen file; saveParameters
 * writes only when both are set. visualize preloads a logo saved earlier and sets imageFile, so
 * saving works without choosing a new file.
 */
package cma.gestionpos.controller;

import cma.gestionpos.service.GestionService;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigLogoController extends BaseController implements Initializable{
	@Autowired
        private GestionService gs;
        @FXML private JFXButton btnSave;
        @FXML private JFXTextField pathEntry;
        @FXML private ImageView image;
        final Stage stage = new Stage();
        private File imageFile;
        
	@Override
	public void initialize(URL url, ResourceBundle rb) { 
	}
        
   
        @FXML
        private void openEntry(ActionEvent event) {	        
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Select Image");
            // Cancelling the dialog returns null, which leaves imageFile null, so the preview is
            // not changed.
            imageFile = fileChooser.showOpenDialog(null);
            if (imageFile != null) {
                try {
                    BufferedImage bufferedImage = ImageIO.read(imageFile);
                    // The preview comes from the decoded pixels, and saveParameters later saves
                    // this same image.
                    image.setImage(SwingFXUtils.toFXImage(bufferedImage, null));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
@FXML
private void saveParameters(ActionEvent event) {
        // Both the preview and a remembered file are required, so nothing is written until an
        // image has been chosen or preloaded.
        if (image.getImage() != null && imageFile != null) {
            // Both paths are relative, so the files go under the process's working directory.
            String saveFolderPath = "src/resources/reports/images";
            String saveFolderPath2 = "src/resources/images";
            try {
                File saveFolder = new File(saveFolderPath);
                if (!saveFolder.exists()) {
                    saveFolder.mkdirs(); // Crear la carpeta si no existe
                }

                // Construir la ruta completa para la imagen en la carpeta
                File saveFile = new File(saveFolder, "logo.png");
                // The pixels are taken from the ImageView rather than copied from the source file,
                // so any format ImageIO can read is saved as PNG.
                BufferedImage bufferedImage = SwingFXUtils.fromFXImage(image.getImage(), null);
                ImageIO.write(bufferedImage, "png", saveFile);
                System.out.println("Image saved to: " + saveFile.getAbsolutePath());
                
                
                
                
                File saveFolder2 = new File(saveFolderPath2);
                if (!saveFolder2.exists()) {
                    saveFolder2.mkdirs(); // Crear la carpeta si no existe
                }

                // Construir la ruta completa para la imagen en la carpeta
                File saveFile2 = new File(saveFolder2, "logo.png");
                BufferedImage bufferedImage2 = SwingFXUtils.fromFXImage(image.getImage(), null);
                ImageIO.write(bufferedImage2, "png", saveFile2);
                
                
            } catch (IOException e) {
                e.printStackTrace();
                // Any write failure skips the success message. If the first file was already
                // written, it stays in place.
                return;
            }
            showInfo("Guardar Parámetros", "Cambios guardados correctamente.");
        }
}

    /**
     * Reads the logo from the first save folder only, so the preview shows what saveParameters
     * last wrote there.
     */
    @Override
    public void visualize(Parent parent) {
        // Verificar si existe una imagen previamente guardada y cargarla
        String imagePath = "src/resources/reports/images/logo.png";
        File existingImageFile = new File(imagePath);
        if (existingImageFile.exists()) {
            try {
                BufferedImage bufferedImage = ImageIO.read(existingImageFile);
                Image image2 = SwingFXUtils.toFXImage(bufferedImage, null);
                image.setImage(image2);
                // Setting imageFile here allows a save without reopening the file chooser.
                imageFile = existingImageFile;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        super.visualize(parent);
    }

    @Override
    public void setParent(GestionPosController gpc) {
        // Stores the main controller in the mainController field this class gets from
        // BaseController.
        mainController = gpc;
    }
}
