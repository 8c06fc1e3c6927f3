/*
 * A Composite that ignores the source pixels and replaces each destination pixel with its color
 * inverse. createContext passes the destination's alpha flag to a per-use context. That context's
 * compose walks every pixel of dstIn, sets each color band to its maximum minus its value, and
 * copies a trailing alpha band unchanged. It then writes the result to dstOut at the same
 * coordinates.
 */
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
     * The hints and source color model are ignored; the destination color model only decides
     * whether the last band is alpha and left uninverted.
     */
    public CompositeContext createContext(ColorModel srcColorModel,
                                          ColorModel dstColorModel,
                                          RenderingHints hints) {

        return new InvertColorCompositeContext(dstColorModel.hasAlpha());
    }

    private static class InvertColorCompositeContext
      implements CompositeContext {

        private final boolean dstHasAlpha;

        InvertColorCompositeContext(boolean dstHasAlpha) {
            this.dstHasAlpha = dstHasAlpha;
        }

        public void dispose() {
        }

        public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
            // Passing null on the first getPixel call makes the raster allocate the array; later
            // calls reuse it, so one array serves the whole loop.
            int[] pixelData = null;

            Raster dataToInvert = dstIn;

            for (int x = dataToInvert.getMinX();
                 x < dataToInvert.getMinX() + dataToInvert.getWidth(); x++) {
                for (int y = dataToInvert.getMinY();
                     y < dataToInvert.getMinY() + dataToInvert.getHeight();
                     y++) {
                    pixelData =
                            dataToInvert.getPixel(x, y, pixelData);
                    // invert every color band, leaving a trailing alpha band
                    int colorBands = dstHasAlpha ? pixelData.length - 1 : pixelData.length;
                    for (int  colorIndex =0; colorIndex < colorBands;
                         colorIndex++) {
                        // The maximum comes from the band's bit size: an 8-bit band gives 255, so
                        // 200 becomes 55 and 0 becomes 255.
                        int maxValue = (1 << dataToInvert.getSampleModel().getSampleSize(colorIndex)) - 1;
                        pixelData[colorIndex] =
                                maxValue - pixelData[colorIndex];
                    }                    

                    dstOut.setPixel(x, y, pixelData);
                }
            }
        }
    }
}
