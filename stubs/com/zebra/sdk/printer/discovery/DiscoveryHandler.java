// Stand-in for the Zebra printer SDK's DiscoveryHandler (the SDK is not served by Maven Central):
// receives the printers BluetoothDiscoverer finds.
package com.zebra.sdk.printer.discovery;

public interface DiscoveryHandler {
    void foundPrinter(DiscoveredPrinter printer);

    void discoveryFinished();

    void discoveryError(String message);
}
