// Stand-in for the Zebra printer SDK's DiscoveredPrinter (the SDK is not served by Maven
// Central): a printer found by discovery, by address.
package com.zebra.sdk.printer.discovery;

public class DiscoveredPrinter {
    public final String address;

    public DiscoveredPrinter(String address) {
        this.address = address;
    }
}
