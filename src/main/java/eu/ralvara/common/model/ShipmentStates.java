/*
 * Registry of ShipmentState objects grouped first by shipment type and then by real state.
 * addState fills it, and the lookups return null when nothing matches. An inner map is created the
 * first time a type is added.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ShipmentStates implements Serializable {

    // Maps the shipmentType to a MAP of shipment states
    // So we get all possible states by shipmentType!
    // The MAP is realState->ShipmentState
    private Map<Integer, Map<Integer, ShipmentState>> stateMap;

    public ShipmentStates(){
        stateMap = new HashMap<Integer, Map<Integer, ShipmentState>>();
    }

    /**
     * Null is ignored, and the first state registered for a given type and real state wins. A
     * later one with the same pair is dropped silently, so re-adding cannot overwrite.
     */
    public void addState( ShipmentState shipmentState ) {
        if( shipmentState != null ){
            if( stateMap.containsKey( shipmentState.getShipmentType() ) ){
                Map<Integer, ShipmentState> stateMapByRealState = stateMap.get( shipmentState.getShipmentType() );
                if( stateMapByRealState.containsKey( shipmentState.getRealState() ) == false ){
                    stateMapByRealState.put( shipmentState.getRealState(), shipmentState);
                }
            } else {
                Map<Integer, ShipmentState> stateMapByRealState = new HashMap<Integer, ShipmentState>();
                stateMapByRealState.put( shipmentState.getRealState(), shipmentState);
                stateMap.put( shipmentState.getShipmentType(), stateMapByRealState );
            }
        }
    }

    /*
        Get all possible states by shipmentType
     */
    public Map<Integer, ShipmentState> getPossibleStates( Integer shipmentType ) {
        // Returns the stored inner map itself, so changes made through it alter the registry; it
        // is null for a type never added.
        return stateMap.get( shipmentType );
    }

    /**
     * Null when either the type or the real state is unknown.
     */
    public ShipmentState getState( int shipmentType, int realState ){

        ShipmentState state = null;
        if( stateMap.containsKey( shipmentType ) ){
            Map<Integer, ShipmentState> stateMapByRealState = stateMap.get( shipmentType );
            state = stateMapByRealState.get( realState );
        }
        return state;
    }

    /**
     * Returns the first state with uiState 1 in HashMap key order, which is unspecified, so when
     * several states of a type qualify, which one comes back is not fixed. Null when none match or
     * the type is unknown.
     */
    public ShipmentState getOkState( int shipmentType ){

        if( stateMap.containsKey( shipmentType ) ){
            Map<Integer, ShipmentState> stateMapByRealState = stateMap.get( shipmentType );
            for( Iterator<Integer> iterator = stateMapByRealState.keySet().iterator(); iterator.hasNext(); ) {
                Integer realState = iterator.next();
                ShipmentState state = stateMapByRealState.get( realState );
                if( state != null ){
                    if( state.getUiState() == 1 ){ // Hard coded
                        return state;
                    }
                }
            }
        }

        return null;
    }

}
