/*
 * Saves a generated image as the logo, then checks that it lands in both logo files and is loaded
 * again when the screen reopens.
 */
package cma.gestionpos.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cma.gestionpos.AppTest;
import cma.gestionpos.controller.ConfigLogoController;

import java.awt.image.BufferedImage;
import java.io.File;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.ImageView;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * The logo screen, opened from the main window: the chosen image is saved where the program reads
 * it back.
 */
class ConfigLogoTest extends AppTest {

    @Test
    void theChosenLogoIsSavedAndShownAgain() throws Exception {
        File saved = new File("src/resources/reports/images/logo.png");
        File saved2 = new File("src/resources/images/logo.png");
        // A 64 by 32 image with one marked pixel at (5, 5), so a file read back can be told apart
        // from any earlier logo.
        BufferedImage png = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        png.setRGB(5, 5, 0xFF112233);
        File chosen = File.createTempFile("logo", ".png");
        ImageIO.write(png, "png", chosen);

        ConfigLogoController c = open("configLogo");
        ImageView image = (ImageView) get(c, "image");
        // What openEntry does with the file the chooser returns.
        set(c, "imageFile", chosen);
        javafx.scene.image.Image leida = SwingFXUtils.toFXImage(ImageIO.read(chosen), null);
        fx(() -> image.setImage(leida));
        call(c, "saveParameters", (Object) null);
        assertTrue(dialogText().contains("Cambios guardados correctamente."));

        // Both paths must hold the new image, checked by its width and the marked pixel.
        for (File f : new File[] {saved, saved2}) {
            BufferedImage back = ImageIO.read(f);
            assertEquals(64, back.getWidth());
            assertEquals(0xFF112233, back.getRGB(5, 5));
        }
        // Clearing the view first means that any image found after reopening was loaded by the
        // screen.
        fx(() -> image.setImage(null));
        open("configLogo");
        assertNotNull(fx(() -> image.getImage()));
        // After reopening, imageFile points at the first saved path.
        assertEquals(saved.getPath(), ((File) get(c, "imageFile")).getPath());
    }
}
