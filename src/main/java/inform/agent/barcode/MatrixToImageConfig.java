package inform.agent.barcode;

import java.awt.image.BufferedImage;

/**
 * Colours of a barcode image: the bars (on) and the background (off), as 0xRRGGBB.
 */
class MatrixToImageConfig {

    private final int onColor;
    private final int offColor;

    /**
     * Colours are 0xRRGGBB; an alpha byte would be dropped by the TYPE_INT_RGB image.
     */
    MatrixToImageConfig(int onColor, int offColor) {
        this.onColor = onColor;
        this.offColor = offColor;
    }

    int getPixelOnColor() {
        return onColor;
    }

    int getPixelOffColor() {
        return offColor;
    }

    /**
     * The colours carry no alpha, so the image is plain RGB.
     */
    int getBufferedImageColorModel() {
        return BufferedImage.TYPE_INT_RGB;
    }
}
