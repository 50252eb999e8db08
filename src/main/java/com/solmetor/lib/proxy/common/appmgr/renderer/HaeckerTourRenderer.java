package com.solmetor.lib.proxy.common.appmgr.renderer;

/**
 * Renderer for the customer "haecker", whose tours follow the standard (cargofleet) rendering.
 */
class HaeckerTourRenderer extends CargoFleetTourRenderer {
}
