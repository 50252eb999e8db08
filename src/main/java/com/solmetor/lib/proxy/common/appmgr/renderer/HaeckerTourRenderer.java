package com.solmetor.lib.proxy.common.appmgr.renderer;

/**
 * Renderer for the customer "haecker". Its tours are rendered like the standard ones; the
 * haecker texts (info texts, shipment states) are shown by the app screens themselves.
 */
class HaeckerTourRenderer extends CargoFleetTourRenderer {
}
