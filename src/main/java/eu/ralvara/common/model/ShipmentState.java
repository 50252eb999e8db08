package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * Immutable: every field is set only in the constructor. ShipmentStates files each state under its
 * shipmentType and realState pair.
 */
public class ShipmentState implements Serializable {

    private int shipmentType = 0;      // Loading or Unloading
    private int realState = 0;         // State for internal use
    private int uiState = 0;           // The current state for UI purposes
    private int stringResId = 0;       // String resource ID
    /**
     * Only an ordering key. Equal values are not rejected.
     */
    private int sortOrder = 0;         // Defines the order in the drop down selection

    public ShipmentState( int _shipmentType, int _realState, int _uiState, int _stringResId, int _sortOrder ) {
        shipmentType = _shipmentType;
        realState = _realState;
        uiState = _uiState;
        stringResId = _stringResId;
        sortOrder = _sortOrder;
    }

    public int getShipmentType() {
        return shipmentType;
    }

    public int getUiState() {
        return uiState;
    }

    public int getRealState() {
        return realState;
    }

    public int getStringResId() {
        return stringResId;
    }

    public int getSortOrder() { return sortOrder; }

}
