/*
 * Wraps a GWProConfigCategories object; the field's initial null is replaced by the constructor
 * argument, and getGWProConfig returns that reference.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.gwproconfig.GWProConfigCategories;

public class GWProConfigEvent {
    private GWProConfigCategories mGWProConfig = null;

    public GWProConfigEvent( GWProConfigCategories gwProConfig ) {
        mGWProConfig = gwProConfig;
    }

    public GWProConfigCategories getGWProConfig() {
        return mGWProConfig;
    }
}
