package oracle.jdevimpl.webapp.view.renderer;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class InvertColorComposite implements Composite {
    public InvertColorComposite() {
    }

    /**
     * The color models and hints are ignored, so the same inversion is used for every destination.
     */
    public CompositeContext createContext(ColorModel srcColorModel,
                                          ColorModel dstColorModel,
                                          RenderingHints hints) {

        return new InvertColorCompositeContext();
    }

    private static class InvertColorCompositeContext
      implements CompositeContext {

        public void dispose() {
        }

        /**
         * The source raster is never read. Only the existing destination pixels are inverted, so
         * what is drawn decides only where the inversion happens.
         */
        public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
            int[] pixelData = null;

            Raster dataToInvert = dstIn;

            for (int x = dataToInvert.getMinX();
                 x < dataToInvert.getMinX() + dataToInvert.getWidth(); x++) {
                for (int y = dataToInvert.getMinY();
                     y < dataToInvert.getMinY() + dataToInvert.getHeight();
                     y++) {
                    // The pixel array is reused between calls, so only one array is allocated per
                    // compose.
                    pixelData =
                            dataToInvert.getPixel(x, y, pixelData);
                    // invert every band except the last one
                    for (int  colorIndex =0; colorIndex < pixelData.length-1;
                         colorIndex++) {
                        pixelData[colorIndex] =
                                255 - pixelData[colorIndex];
                    }                    

                    dstOut.setPixel(x, y, pixelData);
                }
            }
        }
    }
}
