package cma.gestionpos.fe;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

public class SamplesCommon {
    
    public enum sampleImages {
        github("github.png"), 
        logo("logo.png"), 
        logoclient("logoclient");
        
        public String imageName;

        sampleImages(String imageName) {
            this.imageName = imageName;
        }
    }
    
    /**
     * Always loads logo.png through getURL: the logo ConfigLogo saved under the working directory.
     */
    public static BufferedImage getImage(sampleImages image) throws IOException {
        
        // image local url 
        String strPath = "src/resources/images/logo.png";
        SamplesCommon.class.getClassLoader().getResource(strPath);
        URL url = getURL("logo.png");
     
        // convert get data form img resource to BufferedImage
        return ImageIO.read(url);
    }
    
    private static URL getURL(String imageName) throws IOException {
        String strPath = "src/resources/images/logo.png";
        return new File(strPath).toURI().toURL();
        
    }
}
