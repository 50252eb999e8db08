/*
 * Carries one snapshot of temperature data: an array of TemperatureAsset entries, the known
 * ranges, an update interval, a signal state, and flags for data failure, detailed timestamps and
 * alarm-range use. changeInAssetsDetected tells whether an incoming snapshot has a different asset
 * list. updateData then copies values from that snapshot while keeping each asset's UI expand
 * flags. getTemperatureDataAvailable scans the assets for any that report data.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;

public class Temperatures implements Serializable {

    private static final long serialVersionUID = Constants.serialVersionUID;
	private TemperatureAsset[] mAssets = null;
    private TemperatureRange[] mTemperatureRanges = null;
	private Integer updateInterval;
	/**
	 * Starts at 1 until setSignalState or updateData overwrites it.
	 */
	private int signal_state = 1;
	private boolean dataFailure;
	private boolean mShowDetailedTimestamp = false;
	private boolean mUseTccAlarmRanges = false;
	
	/**
	 * The sample has one dummy asset, interval 5 and no failure; ranges are left null.
	 */
	public static Temperatures createDummy() {
		Temperatures t = new Temperatures();
		t.setUpdateInterval(5);
		t.setDataFailure(false);
		TemperatureAsset a = TemperatureAsset.createDummy();
		t.setAssets(new TemperatureAsset[] { a });
		t.setShowDetailedTimestamp(false);
		return t;
	}

    public TemperatureRange[] getTemperatureRanges() {
        return mTemperatureRanges;
    }

    public void setTemperatureRanges(TemperatureRange[] temperatureRanges) {
        this.mTemperatureRanges = temperatureRanges;
    }

    public Integer getUpdateInterval() {
		return updateInterval;
	}

	public void setUpdateInterval(Integer updateInterval) {
		this.updateInterval = updateInterval;
	}

	public int getSignalState() {
		return signal_state;
	}

	public void setSignalState(int signal_state) {
		this.signal_state = signal_state;
	}

	public TemperatureAsset[] getAssets() {
		return mAssets;
	}

	/**
	 * Gives null when the array or the index is null or the index is not below the length; with
	 * two assets, index 2 yields null.
	 */
	public TemperatureAsset getAsset(Integer index) {
	    TemperatureAsset asset = null;
	    if (mAssets != null && index != null && mAssets.length > index) {
	        asset = mAssets[index];
        }
		return asset;
	}

	public void setAssets(TemperatureAsset[] assets) {
		this.mAssets = assets;
	}

	public boolean getDataFailure() {
		return dataFailure;
	}

	public void setDataFailure(boolean dataFailure) {
		this.dataFailure = dataFailure;
	}

	public boolean getShowDetailedTimestamp() {
		return mShowDetailedTimestamp;
	}

	public void setShowDetailedTimestamp(boolean showDetail) {
		mShowDetailedTimestamp = showDetail;
	}

	/**
	 * Returns false only when neither snapshot reports a data failure, both asset arrays are
	 * non-null and equally long, and each position holds assets with equal type and equal name.
	 * Every other case returns true. Any exception, such as from a null argument or a null asset
	 * element, is caught and also leaves true.
	 */
	public boolean changeInAssetsDetected(Temperatures newTemperatures) {
		boolean reset = true;
		try {
			if (!this.dataFailure && !newTemperatures.getDataFailure()) {
				TemperatureAsset[] newAssets = newTemperatures.getAssets();
				if (newAssets != null && mAssets != null
						&& mAssets.length == newAssets.length) {
					boolean match = true;
					for (int i = 0; i < mAssets.length; i++) {
						if (!mAssets[i].getAssetType().equals(
								newAssets[i].getAssetType())
								|| !mAssets[i].getAssetName().equals(
										newAssets[i].getAssetName())) {
							match = false;
							break;
						}
					}
					// A full match means no reset, so the result is false.
					reset = !match;
				}
			}
		} catch (Exception e) {

		}
		return reset;
	}

	public void updateData(Temperatures newTemperatures) {
		// replaces the assets but keeps their expand state in the UI
		this.updateInterval = newTemperatures.updateInterval;
		this.signal_state = newTemperatures.signal_state;
		this.dataFailure = newTemperatures.dataFailure;
		TemperatureAsset[] newAssets = newTemperatures.getAssets();
		
		if (mAssets != null && newAssets != null
				&& mAssets.length == newAssets.length) {
			for (int i = 0; i < mAssets.length; i++) {
				// The flags must be read before the slot is overwritten, or they would be lost.
				boolean asset_expanded = mAssets[i].getUiIsExpanded();
				boolean coolunit_expanded = mAssets[i].getCoolUnitDataUiIsExpanded();
				// The incoming asset object itself is stored, so restoring the flags also changes
				// it inside newTemperatures.
				mAssets[i] = newAssets[i];
				mAssets[i].setUiIsExpanded(asset_expanded);
				mAssets[i].setCoolUnitDataUiIsExpanded(coolunit_expanded);
			}
		}
	}

    public boolean useTccAlarmRanges() {
        return mUseTccAlarmRanges;
    }

    public void setUseTccAlarmRanges(boolean useAlarmRanges){
        mUseTccAlarmRanges = useAlarmRanges;
    }

    /**
     * Stops at the first non-null asset that reports data; a null or empty array gives false.
     */
    public boolean getTemperatureDataAvailable() {
        boolean result = false;
        if (mAssets != null && mAssets.length > 0) {
            for (int i = 0; i < mAssets.length; i++) {
                if (mAssets[i] != null && mAssets[i].getTemperatureDataAvailable()) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
