/*
 * Places two time units back to back, the first-acknowledge expiration time and then the
 * last-acknowledge one, each starting where the previous one ended.
 */
package com.zendazo.gats4j;

import java.util.ArrayList;

public class FleetUnit3_1 {
	public TimeUnit firstAcknowledgeExpirationTime;
	public TimeUnit lastAcknowledgeExpirationTime;
    
    public FleetUnit3_1() {
    	firstAcknowledgeExpirationTime = new TimeUnit();
    	lastAcknowledgeExpirationTime = new TimeUnit();
    }
    
    public int formatUnit( ArrayList< Short > data, int offset ) {
    	offset = firstAcknowledgeExpirationTime.formatUnit( data, offset );
    	offset = lastAcknowledgeExpirationTime.formatUnit( data, offset );
        return offset;
    }

}
