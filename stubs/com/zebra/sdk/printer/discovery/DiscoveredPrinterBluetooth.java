// Stand-in for the Zebra printer SDK's DiscoveredPrinterBluetooth (the SDK is not served by
// Maven Central): a Bluetooth printer with its device name.
package com.zebra.sdk.printer.discovery;

public class DiscoveredPrinterBluetooth extends DiscoveredPrinter {
    public final String friendlyName;

    public DiscoveredPrinterBluetooth(String address, String friendlyName) {
        super(address);
        this.friendlyName = friendlyName;
    }
}
