package eu.ralvara.app.event;

/**
 * Event to communicate that a barcode has been scanned during Login.
 */
public class LoginBarcodeScannedEvent {

    /**
     * Final, so the barcode cannot change after the event is built.
     */
    private final String barcode;

    public LoginBarcodeScannedEvent(String barcode) {
        this.barcode = barcode;
    }

    public String getBarcode() {
        return barcode;
    }
}
