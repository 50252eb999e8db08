/*
 * Carries a scanned barcode String exactly as given; the class also defines three prefix constants
 * for trailer, vehicle and truck codes.
 */
package eu.ralvara.app.event;

public class BarcodeScannedEvent {
    /**
     * The event never checks or strips these prefixes itself; they are kept here as shared
     * constants only.
     */
    public static final String SCANCODE_PREFIX_TRAILER = "trailer:";
    public static final String SCANCODE_PREFIX_VEHICLE = "vehicle:";
    public static final String SCANCODE_PREFIX_TRUCK = "truck:";

    private String barcode;

    public BarcodeScannedEvent(String barcode) {
        this.barcode = barcode;
    }

    public String getBarcode() {
        return barcode;
    }
}
