/*
 * Shows a vertical list of temperature-monitored assets from one Temperatures snapshot, with one
 * inflated card per shown asset, and passes taps on those cards to a single listener.
 * setTemperatures either rebuilds every card and creates a TempAssetViewHolder for each, or, on
 * update, refills the existing holders in place. Both paths go through populateTempAsset. It reads
 * the asset at the holder's index and sets icons, timestamps with staleness colouring, a grid of
 * sensor readings with range state, cool unit data, fuel, error counts and button states. Each
 * holder keeps its position in the asset array, and click callbacks report that position. An
 * in-place update therefore needs the asset array in the same order as at the last full rebuild.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.common.model.AssetTccAlarms;
import eu.ralvara.common.model.TemperatureAsset;
import eu.ralvara.common.model.TemperatureRange;
import eu.ralvara.common.model.TemperatureSensor;
import eu.ralvara.common.model.Temperatures;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A full build with update=false must come before any update=true call, because only the full
 * build creates holders; with no holders an update draws nothing.
 */
public class TemperatureView extends LinearLayout {

    /**
     * Snapshot from the last setTemperatures call; populateTempAsset reads assets and the
     * detailed-timestamp flag from it, so it must be non-null whenever a holder is populated.
     */
    private Temperatures mTemperatures;
    /**
     * Overwritten by every populateTempAsset call with the asset being drawn, so after
     * setTemperatures returns it holds the last asset drawn, not a selected one.
     */
    public TemperatureAsset tempAsset;
    /**
     * Number of assets in the snapshot, 0 when the snapshot or its array is null; it counts all
     * assets, including those skipped when cards are built.
     */
    int iNumAssets = 0;

    /**
     * One holder per card currently added, in add order; because assets can be skipped, holder
     * indexes may have gaps, e.g. holders for assets 0 and 2 only.
     */
    private ArrayList<TempAssetViewHolder> mViewHolders = new ArrayList<TemperatureView.TempAssetViewHolder>();
    /**
     * Replaced on every setTemperatures call and may be null; the onClick forwarders then do
     * nothing.
     */
    OnAssetClickedListener mListener;

    public TemperatureView(Context context) {
        super(context);
        init();
    }

    public TemperatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TemperatureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Vertical orientation stacks the cards top to bottom in asset-array order.
     */
    private void init() {
        setOrientation(VERTICAL);
    }

    /**
     * With update=false it drops all cards and holders and inflates a compact or full card per
     * shown asset. With update=true it only refills the existing holders and adds or removes no
     * cards, even if the asset list changed. The three config flags are read once per call and
     * passed down to every populate.
     */
    public void setTemperatures(Temperatures temperatures, boolean update,
            boolean bIsDetailedTimestampAllowed, boolean useGridLayout, boolean compactView,
            boolean forDialog, boolean withoutNoDataTempAssets, OnAssetClickedListener listener) {
        // The flags are read fresh on each call, so a configuration change shows on the next
        // refresh.
        ConfigHelper configHelper = new ConfigHelper(Application.getInstance().getDriver());
        boolean isTempCtrlActive = configHelper.isTemperatureSurveillanceEnabled();
        boolean areTemperatureRangesAvailable = configHelper.areTemperatureRangesAvailable();
        boolean isTccAlarmMgrActive = configHelper.isTccAlarmMgrEnabled();

        mListener = listener;
        mTemperatures = temperatures;

        iNumAssets = mTemperatures != null && mTemperatures.getAssets() != null ?
                mTemperatures.getAssets().length : 0;

        // Clearing both the child views and the holder list keeps mViewHolders matched to the
        // cards actually on screen.
        if (!update) {
            removeAllViews();
            if(mViewHolders != null) mViewHolders.clear();

            // An asset without temperature data is skipped unless withoutNoDataTempAssets is set
            // and its type is BLE_DATA, or, outside compact mode, BOTH or LATEST_DATA. Example:
            // withoutNoDataTempAssets true, type BOTH, no data: skipped in compact mode, shown in
            // full mode; type BLE_DATA is shown in both.
            for (int idx = 0; idx < iNumAssets; idx++) {
                // Skip items with no temperature data for compact mode
                if (!mTemperatures.getAssets()[idx].getTemperatureDataAvailable() && (compactView ||
                        !(withoutNoDataTempAssets && mTemperatures.getAssets()[idx].getConnType() == TemperatureAsset.AssetConnectionType.BOTH) &&
                        !(withoutNoDataTempAssets && mTemperatures.getAssets()[idx].getConnType() == TemperatureAsset.AssetConnectionType.LATEST_DATA)) &&
                        !(withoutNoDataTempAssets && mTemperatures.getAssets()[idx].getConnType() == TemperatureAsset.AssetConnectionType.BLE_DATA)
                ) {
                    continue;
                }
                // attachToRoot is false so the card gets layout params from this parent but is
                // added only after it has been populated.
                View view = LayoutInflater.from(getContext()).inflate(compactView ? R.layout.view_temperature_asset_compact : R.layout.view_temperature_asset, this, false);
                // The holder receives idx, the asset-array position, not the number of cards shown
                // so far, so callbacks can look the asset up directly.
                TempAssetViewHolder assetViewHolder = new TempAssetViewHolder(view, idx, getContext(), compactView, forDialog);
                populateTempAsset(assetViewHolder, idx, bIsDetailedTimestampAllowed, useGridLayout, isTempCtrlActive, areTemperatureRangesAvailable, compactView, forDialog, isTccAlarmMgrActive);
                addView(view);
                mViewHolders.add(assetViewHolder);
            }
        } else {
            // Each holder's stored index is reused against the new snapshot, so that index must
            // still be valid in the new asset array.
            for (TempAssetViewHolder viewHolder : mViewHolders) {
                // A compact card whose asset has lost its data is left showing its previous
                // content; it is not removed.
                if (compactView && !mTemperatures.getAssets()[viewHolder.mIdxTemperatures].getTemperatureDataAvailable())
                    continue;
                populateTempAsset(viewHolder, viewHolder.mIdxTemperatures, bIsDetailedTimestampAllowed, useGridLayout, isTempCtrlActive, areTemperatureRangesAvailable, compactView, forDialog, isTccAlarmMgrActive);
            }
        }
    }

    /**
     * Only UNKNOWN and WAITING block selection; null passes, so a sensor with no range at all
     * still gets a click listener when ranges are enabled.
     */
    private boolean isTemperatureRangeSelectionPossible(AssetTccAlarms.TccAlarmState alarmState) {
        return alarmState != AssetTccAlarms.TccAlarmState.UNKNOWN &&
                alarmState != AssetTccAlarms.TccAlarmState.WAITING;
    }

    /**
     * ACTIVE and INACTIVE get the active indicator tinted content_ok. Remote, error and removed
     * states get the same indicator tinted content_redalert. Requested, WAITING and UNKNOWN get
     * the inactive indicator tinted content_warning. A null state or any other enum value hides
     * the icon.
     */
    private void setTempRangeStateIcon(ImageView iconView, AssetTccAlarms.TccAlarmState rangeState) {
        if (iconView != null) {
            if (rangeState != null) {
                Drawable d = null;
                int color = 0;
                switch (rangeState) {
                    case ACTIVE:
                    case INACTIVE:
                        d = getContext().getResources().getDrawable(R.drawable.ic_trailer_indicator_active);
                        color = getContext().getResources().getColor(R.color.content_ok);
                        break;
                    case ACTIVE_REMOTE:
                    case INACTIVE_REMOTE:
                    case ERROR:
                    case RANGE_REMOVED:
                        d = getContext().getResources().getDrawable(R.drawable.ic_trailer_indicator_active);
                        color = getContext().getResources().getColor(R.color.content_redalert);
                        break;
                    case REQUESTED_ACTIVE:
                    case REQUESTED_INACTIVE:
                    case WAITING:
                    case UNKNOWN:
                        d = getContext().getResources().getDrawable(R.drawable.ic_trailer_indicator_inactive);
                        color = getContext().getResources().getColor(R.color.content_warning);
                        break;
                    default:
                        iconView.setVisibility(View.GONE);
                        return;
                }

                if (d != null) {
                    // mutate() gives this drawable its own state, so the tint does not carry over
                    // to other uses of the same resource.
                    d.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    iconView.setImageDrawable(d);
                }
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills one holder from the asset at idx. It needs mTemperatures to hold an asset at that
     * index. Sensor cells are re-inflated on every call.
     */
    private void populateTempAsset(TempAssetViewHolder assetViewHolder, int idx,
                                   boolean bIsDetailedTimestampAllowed, boolean useGridLayout,
                                   boolean isTempCtrlActive,
                                   boolean areTemperatureRangesAvailable, boolean compactView,
                                   boolean forDialog, boolean isTccAlarmMgrActive) {
        // Without this, refilling a holder in update mode would append a second set of sensor
        // cells after the old ones.
        assetViewHolder.mTemperaturesViewGroup.removeAllViews();

        tempAsset = mTemperatures.getAsset(idx);

        // The asset type string picks the icon: "Truck" gives the truck icon, "BLE_DEV" the
        // bluetooth icon, anything else the trailer icon; equals is called on it, so the type must
        // be non-null.
        assetViewHolder.mTemperatureTypeIcon.setImageResource(tempAsset.getAssetType().equals("Truck") ?
                R.drawable.ic_truck_asset : tempAsset.getAssetType().equals("BLE_DEV") ?
                R.drawable.ic_bluetooth : R.drawable.ic_trailer_asset);
        assetViewHolder.mAssetNameView.setText(tempAsset.getDisplayName());
        Drawable d;
        // Source icon priority: local data that is available shows the wire icon, otherwise
        // BLE_DATA shows bluetooth, and anything else shows the cloud download icon.
        if (tempAsset.getTemperatureDataAvailable() && tempAsset.getIsTemperatureLocalData()) {
            d = getResources().getDrawable(compactView ? R.drawable.ic_wire_compact : R.drawable.ic_wire);
        } else if (tempAsset.getConnType() == TemperatureAsset.AssetConnectionType.BLE_DATA) {
            d = getResources().getDrawable(R.drawable.ic_bluetooth);
        } else {
            // Above API level M the framework loads the vector with the theme; on older levels
            // VectorDrawableCompat inflates the same vector resource.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                d = getContext().getResources().getDrawable(R.drawable.ic_cloud_arrow_down, getContext().getTheme());
            } else {
                d = VectorDrawableCompat.create(getContext().getResources(), R.drawable.ic_cloud_arrow_down, getContext().getTheme());
            }
        }
        assetViewHolder.mTemperatureDataSrcIcon.setImageDrawable(d);

        // shall we display additional BLE data info?
        if (assetViewHolder.mBleDataWrapper != null) {
            if (tempAsset.getConnType() == TemperatureAsset.AssetConnectionType.BLE_DATA) {
                assetViewHolder.mBleDataWrapper.setVisibility(View.VISIBLE);
                if (assetViewHolder.mBleDataSN != null) {
                    assetViewHolder.mBleDataSN.setText(tempAsset.getObuSerialNumber());
                }
            } else {
                assetViewHolder.mBleDataWrapper.setVisibility(View.GONE);
            }
        }

        // Fixed German-locale pattern, e.g. day, month and year with dots, then a dash and the
        // time with seconds.
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss", Locale.GERMANY);
        DecimalFormat tf = new DecimalFormat();
        // The positive subpattern forces a plus sign. With HALF_UP, 4.25 gives "+4.3 °C" and -18
        // gives "-18.0 °C".
        tf.applyPattern("+0.0 °C;-0.0 °C");
        tf.setRoundingMode(RoundingMode.HALF_UP);
        // Same sign and rounding for range bounds but without unit, e.g. -20 gives "-20.0" and 2
        // gives "+2.0".
        DecimalFormat tfDelta = new DecimalFormat("+0.0;-0.0");
        tfDelta.setRoundingMode(RoundingMode.HALF_UP);

        // Counts the non-null sensors drawn; it stays 0 for collapsed cards or cards without
        // sensors, and that hides the favourites buttons further down.
        int multiTempControlCount = 0;

        // Compact cards always show the data section; full cards show it only when the asset's
        // expanded flag is set.
        if (compactView || tempAsset.getUiIsExpanded()) {
            if (assetViewHolder.mExpandedIcon != null)
                assetViewHolder.mExpandedIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_up));
            if (assetViewHolder.mAssetDataWrapView != null)
                assetViewHolder.mAssetDataWrapView.setVisibility(View.VISIBLE);

            // A full card without data hides its timestamp and grid unless the asset is BLE_DATA,
            // which keeps the timestamp row visible.
            if (!compactView &&
                    !tempAsset.getTemperatureDataAvailable() &&
                    tempAsset.getConnType() != TemperatureAsset.AssetConnectionType.BLE_DATA) {
                assetViewHolder.mTemperaturesTimestampWrapper.setVisibility(View.GONE);
                assetViewHolder.mTemperaturesViewGroup.setVisibility(View.GONE);
            } else {
                assetViewHolder.mTemperaturesTimestampWrapper.setVisibility(View.VISIBLE);

                // This flag feeds the sensor colouring below: a reading inside its range is still
                // drawn in warning colour when the data is stale.
                boolean isTimestampWarning = false;
                if (tempAsset.getTimestamp() != null) {
                    // distinct between current (< 30 min) and older timestamps
                    Date curDate = new Date();
                    long ageInMS = curDate.getTime() - tempAsset.getTimestamp().getTime();
                    // The limit is 30*60*1000 = 1,800,000 ms. At 45 minutes the text is always in
                    // warning colour, but the stale flag is set only if surveillance is active.
                    if (ageInMS >= (30*60*1000)) {
                        // older than 30 minutes: warning if surveillance is active
                        isTimestampWarning = tempAsset.isTemperatureSurveillanceActive();
                        // show detailed timestamp only if allowed
                        if (mTemperatures.getShowDetailedTimestamp()) {
                            // set detailed timestamp and warning color
                            assetViewHolder.mTimestampView.setText(df.format(tempAsset.getTimestamp()));
                        } else {
                            // set warning label and warning color
                            assetViewHolder.mTimestampView.setText(getContext().getString(R.string.temperature_timestamp_warning_old));
                        }
                        assetViewHolder.mTimestampView.setTextColor(getResources().getColor(R.color.temperature_warning));
                    } else {
                        // set detailed timestamp and normal color, but warning if older than timeout!
                        assetViewHolder.mTimestampView.setText(df.format(tempAsset.getTimestamp()));
                        // The timeout is multiplied by 1000, so it is taken as seconds. Example:
                        // timeout 600, age 12 minutes = 720,000 ms, which is under 30 minutes but
                        // above 600,000, so the text turns warning colour and the flag is set if
                        // surveillance is active.
                        Integer measCycle = tempAsset.getTemperaturesTimeout();
                        if (measCycle != null && tempAsset.isTemperatureSurveillanceActive() && ageInMS > measCycle*1000) {
                            assetViewHolder.mTimestampView.setTextColor(getResources().getColor(R.color.temperature_warning));
                            isTimestampWarning = true;
                        } else {
                            assetViewHolder.mTimestampView.setTextColor(getResources().getColor(R.color.text_default));
                        }
                    }
                } else {
                    // set no timestamp warning label and warning color
                    assetViewHolder.mTimestampView.setText(getContext().getString(R.string.temperature_timestamp_warning_nodata));
                    // isTimestampWarning stays false here, so a missing timestamp does not by
                    // itself recolour sensor values.
                    assetViewHolder.mTimestampView.setTextColor(getResources().getColor(R.color.temperature_warning));
                }

                TemperatureSensor[] tempSensors = tempAsset.getTemperatureSensors();
                if(tempSensors != null && tempSensors.length > 0) {
                    // Dialog cards use the zoomed column count resource, other cards the normal
                    // one.
                    int iGridColumnCount = forDialog ?
                            getResources().getInteger(R.integer.number_columns_temperature_gridlayout_zoomed) :
                            getResources().getInteger(R.integer.number_columns_temperature_gridlayout);
                    assetViewHolder.mTemperaturesViewGroup.setColumnCount(iGridColumnCount);
                    assetViewHolder.mTemperaturesViewGroup.setVisibility(View.VISIBLE);

                    for(int idxTemp = 0; idxTemp < tempSensors.length; idxTemp++){
                        // A null slot is skipped but the index still advances, so labels and range
                        // clicks keep the array position. Example: sensors [a, null, b] are
                        // labelled 1 and 3 and report sensor indexes 0 and 2.
                        if (tempSensors[idxTemp] == null)
                            continue;

                        multiTempControlCount++;
                        View temperatureView;
                        if (forDialog) {
                            temperatureView = LayoutInflater.from(getContext()).inflate(R.layout.item_chamber_temperature_extended_big, assetViewHolder.mTemperaturesViewGroup, false);
                        } else {
                            temperatureView = LayoutInflater.from(getContext()).inflate(R.layout.item_chamber_temperature_extended, assetViewHolder.mTemperaturesViewGroup, false);
                        }

                        // Get items
                        TextView tempRangeNameView = (TextView) temperatureView.findViewById(R.id.temperRangeName);
                        ImageView tempRangeIconView = (ImageView) temperatureView.findViewById(R.id.temperRangeState);
                        // add temperature range min/max views
                        TextView tempRangeMinView = (TextView) temperatureView.findViewById(R.id.temperRangeMin);
                        TextView tempRangeMaxView = (TextView) temperatureView.findViewById(R.id.temperRangeMax);
                        // With ranges enabled, the name and min/max views replace the spacer;
                        // without ranges the spacer keeps the cell's layout and the range views
                        // are removed.
                        if (areTemperatureRangesAvailable) {
                            temperatureView.findViewById(R.id.spacer).setVisibility(View.GONE);
                            tempRangeMinView.setVisibility(View.VISIBLE);
                            tempRangeMaxView.setVisibility(View.VISIBLE);
                            tempRangeNameView.setVisibility(View.VISIBLE);
                        } else {
                            temperatureView.findViewById(R.id.spacer).setVisibility(View.VISIBLE);
                            tempRangeMinView.setVisibility(View.GONE);
                            tempRangeMaxView.setVisibility(View.GONE);
                            tempRangeNameView.setVisibility(View.GONE);
                        }

                        TextView tempLabelView = (TextView) temperatureView.findViewById(R.id.temperature_label);
                        TextView tempView = (TextView) temperatureView.findViewById(R.id.temperature);

                        // Set values
                        tempLabelView.setText(getContext().getResources().getString(R.string.label_temperature, idxTemp + 1));
                        Double dTemp = tempSensors[idxTemp].getTemperature();
                        // A missing reading is shown as "-" and, in the range branch, keeps the
                        // default colour.
                        String sTemp = dTemp != null ? tf.format(dTemp) : "-";
                        tempView.setText(sTemp);
                        View.OnClickListener clickListener = null;

                        if (areTemperatureRangesAvailable) {
                            TemperatureRange tempRange = tempSensors[idxTemp].getTemperatureRange();

                            // This is computed before the null check, so it also decides
                            // clickability for sensors that have no range.
                            boolean isSelectionAvail = isTemperatureRangeSelectionPossible(tempRange != null ? tempRange.getRangeState() : null);

                            if (tempRange != null) {
                                setTempRangeStateIcon(tempRangeIconView, tempRange.getRangeState());

                                if (dTemp != null) {
                                    // Colour priority: a reading outside a bound is a warning; no
                                    // bounds at all gives the default colour; stale data gives a
                                    // warning; otherwise the in-range colour. Example: range -25
                                    // to -15 and reading -10: max -15 < -10, so warning. Reading
                                    // -20 with a fresh timestamp: in range. A single bound, min 2
                                    // with reading 5: in range.
                                    if ((tempRange.getMaxTemperature() != null && tempRange.getMaxTemperature() < dTemp) ||
                                            (tempRange.getMinTemperature() != null && tempRange.getMinTemperature() > dTemp)) {
                                        tempView.setTextColor(getResources().getColor(R.color.temperature_warning));
                                    } else if (tempRange.getMaxTemperature() == null && tempRange.getMinTemperature() == null) {
                                        tempView.setTextColor(getResources().getColor(R.color.text_default));
                                    } else if (isTimestampWarning) {
                                        tempView.setTextColor(getResources().getColor(R.color.temperature_warning));
                                    } else {
                                        tempView.setTextColor(getResources().getColor(R.color.temperature_inrange));
                                    }
                                } else {
                                    tempView.setTextColor(getResources().getColor(R.color.text_default));
                                }

                                String sTempRangeName = tempRange.getName();
                                // LOADING and NONE range types replace the range's own name with
                                // fixed strings.
                                if (tempRange.getType() == TemperatureRange.RangeType.LOADING) {
                                    sTempRangeName = getResources().getString(R.string.tccalarm_wait4data);
                                } else if (tempRange.getType() == TemperatureRange.RangeType.NONE) {
                                    sTempRangeName = getResources().getString(R.string.temprange_none);
                                }

                                Double dTempRangeMin = tempRange.getMinTemperature();
                                Double dTempRangeMax = tempRange.getMaxTemperature();

                                // adapt temperature range name view to allow more space for min/max temperature views
                                if (dTempRangeMin == null && dTempRangeMax == null) {
                                    tempRangeNameView.setLines(2);
                                } else {
                                    tempRangeNameView.setLines(1);

                                    if (dTempRangeMin != null) {
                                        tempRangeMinView.setText(tfDelta.format(dTempRangeMin));
                                    }
                                    if (dTempRangeMax != null) {
                                        tempRangeMaxView.setText(tfDelta.format(dTempRangeMax));
                                    }
                                }

                                // A null name leaves whatever text the item layout defines.
                                if(sTempRangeName != null){
                                    tempRangeNameView.setText((sTempRangeName));
                                }
                            } else {
                                tempView.setTextColor(getResources().getColor(R.color.text_default));
                                setTempRangeStateIcon(tempRangeIconView, null);
                            }
                            if (isSelectionAvail) {
                                // The loop index is copied to a final local so the lambda can
                                // capture the sensor's array position together with the asset
                                // index.
                                final int tempRangeIdx = idxTemp;
                                clickListener = (v) -> onClickTempRange(idx, tempRangeIdx);
                            }
                        } else {
                            // With ranges disabled every cell gets the default colour, no state
                            // icon and, since clickListener stays null, no range click.
                            tempView.setTextColor(getResources().getColor(R.color.text_default));
                            setTempRangeStateIcon(tempRangeIconView, null);
                        }

                        temperatureView.setOnClickListener(clickListener);
                        assetViewHolder.mTemperaturesViewGroup.addView(temperatureView);
                    }
                } else {
                    // With no sensors the grid is always hidden; BLE_DATA assets still keep their
                    // timestamp row visible.
                    if (tempAsset.getConnType() != TemperatureAsset.AssetConnectionType.BLE_DATA) {
                        assetViewHolder.mTemperaturesTimestampWrapper.setVisibility(View.GONE);
                    }
                    assetViewHolder.mTemperaturesViewGroup.setVisibility(View.GONE);
                }
            }

            // The else branch is reached only for expanded, non-compact cards that have cool unit
            // data, so the views used there must exist in the full layout.
            if (compactView || !tempAsset.getCoolUnitDataAvailable()) {
                if (assetViewHolder.mCoolUnitDataWrapper != null)
                    assetViewHolder.mCoolUnitDataWrapper.setVisibility(View.GONE);
            } else {
                Boolean bCoolUnitActive;
                Double[] setPoints;
                Boolean[] doors;
                assetViewHolder.mCoolUnitDataWrapper.setVisibility(View.VISIBLE);

                if (tempAsset.getUiIsExpanded()) {
                    // The cool unit subsection has its own expand flag and toggles independently
                    // of the card.
                    if (tempAsset.getCoolUnitDataUiIsExpanded()) {
                        assetViewHolder.mExpandedIconCoolUnitData.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_up_2));
                        assetViewHolder.mAssetCoolUnitDataWrapView.setVisibility(View.VISIBLE);
                    } else {
                        assetViewHolder.mExpandedIconCoolUnitData.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_down_2));
                        assetViewHolder.mAssetCoolUnitDataWrapView.setVisibility(View.GONE);
                    }
                }

                // Indexes 0 to 2 are read, so a non-null door array must have at least three
                // entries. A null entry hides that door's row, true shows open and false shows
                // closed; a null array leaves the rows untouched.
                doors = tempAsset.getDoorStatusOpen();
                if (doors != null) {
                    if (doors[0] == null) {
                        assetViewHolder.doorStatus_1.setVisibility(View.GONE);
                    } else {
                        assetViewHolder.door_1.setText(doors[0] ? getContext().getText(R.string.dor_status_open) : getContext().getText(R.string.dor_status_closed));
                    }
                    if (doors[1] == null) {
                        assetViewHolder.doorStatus_2.setVisibility(View.GONE);
                    } else {
                        assetViewHolder.door_2.setText(doors[1] ? getContext().getText(R.string.dor_status_open) : getContext().getText(R.string.dor_status_closed));
                    }
                    if (doors[2] == null) {
                        assetViewHolder.doorStatus_3.setVisibility(View.GONE);
                    } else {
                        assetViewHolder.door_3.setText(doors[2] ? getContext().getText(R.string.dor_status_open) : getContext().getText(R.string.dor_status_closed));
                    }
                }

                bCoolUnitActive = tempAsset.getCoolUnitActive();
                // An unknown state (null) shows the off icons with a not-available text, unlike
                // false, which shows the off text.
                if (bCoolUnitActive == null) {
                    assetViewHolder.mCoolUnitActiveHeadlineImageView.setImageDrawable(getResources().getDrawable(R.drawable.coolunit_off));
                    assetViewHolder.mCoolUnitActiveImageView.setImageDrawable(getResources().getDrawable(R.drawable.coolunit_off));
                    assetViewHolder.mCoolUnitActiveTextView.setText(getResources().getString(R.string.temperature_coolunit_na));
                } else if (bCoolUnitActive.booleanValue()) {
                    assetViewHolder.mCoolUnitActiveHeadlineImageView.setImageDrawable(getResources().getDrawable(R.drawable.coolunit_on));
                    assetViewHolder.mCoolUnitActiveImageView.setImageDrawable(getResources().getDrawable(R.drawable.coolunit_on));
                    assetViewHolder.mCoolUnitActiveTextView.setText(getResources().getString(R.string.on));
                } else {
                    assetViewHolder.mCoolUnitActiveHeadlineImageView.setImageDrawable(getResources().getDrawable(R.drawable.coolunit_off));
                    assetViewHolder.mCoolUnitActiveImageView.setImageDrawable(getResources().getDrawable(R.drawable.coolunit_off));
                    assetViewHolder.mCoolUnitActiveTextView.setText(getResources().getString(R.string.off));
                }

                // The same 30-minute rule as for temperatures, but with no per-asset timeout check
                // and no effect on sensor colours.
                if (tempAsset.getTimestampCoolUnit() != null) {
                    // distinct between current (< 30 min) and older timestamps
                    Date curDate = new Date();
                    long ageInMS = curDate.getTime() - tempAsset.getTimestampCoolUnit().getTime();
                    if (ageInMS < (30*60*1000)) {
                        // set normal timestamp with default color
                        assetViewHolder.mTimestampCoolUnitDataView.setText(df.format(tempAsset.getTimestampCoolUnit()));
                        assetViewHolder.mTimestampCoolUnitDataView.setTextColor(getResources().getColor(R.color.text_default));
                    } else {
                        // show detailed timestamp only if allowed
                        if (mTemperatures.getShowDetailedTimestamp()) {
                            // set detailed timestamp and warning color
                            assetViewHolder.mTimestampCoolUnitDataView.setText(df.format(tempAsset.getTimestampCoolUnit()));
                        } else {
                            // set warning label and warning color
                            assetViewHolder.mTimestampCoolUnitDataView.setText(getContext().getString(R.string.temperature_timestamp_warning_old));
                        }
                        assetViewHolder.mTimestampCoolUnitDataView.setTextColor(getResources().getColor(R.color.temperature_warning));
                    }
                } else {
                    // set no timestamp warning label and warning color
                    assetViewHolder.mTimestampCoolUnitDataView.setText(getContext().getString(R.string.temperature_timestamp_warning_nodata));
                    assetViewHolder.mTimestampCoolUnitDataView.setTextColor(getResources().getColor(R.color.temperature_warning));
                }

                setPoints = tempAsset.getSetPoints();
                assetViewHolder.mSetPointsGridView.removeAllViews();
                boolean showGrid = false;
                // At most the first six set points are shown; null arrays, short arrays and null
                // entries are skipped. The grid and the not-available label are mutually
                // exclusive.
                for (int idxSP = 0; idxSP < 6; idxSP++) {
                    if (setPoints == null || setPoints.length < idxSP + 1 || setPoints[idxSP] == null)
                        continue;
                    showGrid = true;
                    View setPointView = LayoutInflater.from(getContext()).inflate(R.layout.item_temperature_setpoint, assetViewHolder.mSetPointsGridView, false);
                    if (setPointView != null) {
                        // Get items
                        TextView tempView = (TextView) setPointView.findViewById(R.id.setpoint);
                        // Set values
                        tempView.setText(tf.format(setPoints[idxSP]));

                        assetViewHolder.mSetPointsGridView.addView(setPointView);
                    }
                }
                assetViewHolder.mSetPointsGridView.setVisibility(showGrid ? View.VISIBLE : View.GONE);
                assetViewHolder.mSetPointsNATextView.setVisibility(showGrid ? View.GONE : View.VISIBLE);

                Double fuellevel = tempAsset.getFuelLevel();
                Double fuelabsolute = tempAsset.getFuelAbsolute();
                // A percentage wins over litres. Example: 57.8 shows "58 %" with progress 57,
                // because the cast truncates. 20.0 uses the low drawable. 20.4 shows "20 %" but
                // the normal drawable, since 20.4 > 20.
                if (fuellevel != null) {
                    DecimalFormat fuel = new DecimalFormat("0");
                    fuel.setRoundingMode(RoundingMode.HALF_UP);

                    assetViewHolder.mFuelLevelView.setText(fuel.format(fuellevel) + " %");
                    if (fuellevel.doubleValue() <= 20.0D) {
                        assetViewHolder.mFuelLevelProgress.setProgressDrawable(getResources().getDrawable(R.drawable.temperature_fuellevel_low));
                    } else {
                        assetViewHolder.mFuelLevelProgress.setProgressDrawable(getResources().getDrawable(R.drawable.temperature_fuellevel));
                    }
                    assetViewHolder.mFuelLevelProgress.setProgress((int) fuellevel.doubleValue());
                    assetViewHolder.mFuelLevelView.setVisibility(View.VISIBLE);
                    assetViewHolder.mFuelLevelProgress.setVisibility(View.VISIBLE);
                    assetViewHolder.mFuelLevelNaError.setVisibility(View.GONE);
                } else if (fuelabsolute != null) {
                    DecimalFormat fuel = new DecimalFormat("0");
                    fuel.setRoundingMode(RoundingMode.HALF_UP);

                    assetViewHolder.mFuelLevelView.setText(fuel.format(fuelabsolute) + " l");
                    assetViewHolder.mFuelLevelView.setVisibility(View.VISIBLE);
                    assetViewHolder.mFuelLevelProgress.setVisibility(View.GONE);
                    assetViewHolder.mFuelLevelNaError.setVisibility(View.GONE);
                } else {
                    assetViewHolder.mFuelLevelView.setVisibility(View.GONE);
                    assetViewHolder.mFuelLevelProgress.setVisibility(View.GONE);
                    assetViewHolder.mFuelLevelNaError.setVisibility(View.VISIBLE);
                    assetViewHolder.mFuelLevelView.setText("-");
                }

                ArrayList<String> alarms = tempAsset.getAlarmMsgs();
                ArrayList<String> warnings = tempAsset.getWarningMsgs();
                ArrayList<String> infos = tempAsset.getInfoMsgs();
                // Null lists count as 0. Example: 2 alarms, null warnings and 1 info give 3, so
                // the button reads the label followed by " (3)" and the headline reads "(3 " plus
                // the label and ")".
                Integer errorCount = (alarms != null ? alarms.size() : 0) +
                        (warnings != null ? warnings.size() : 0) +
                        (infos != null ? infos.size() : 0);
                if (errorCount > 0) {
                    assetViewHolder.mErrorsButton.setText(getResources().getString(R.string.temperatures_errors_btn_label) + " (" + errorCount.toString() + ")");
                    assetViewHolder.mErrorsButton.setTextColor(getResources().getColor(R.color.temperature_warning_button_color));
                    assetViewHolder.mErrorsHeadline.setText("(" + errorCount.toString() + " " + getResources().getString(R.string.temperatures_errors_btn_label) + ")");
                    assetViewHolder.mErrorsHeadline.setTextColor(getResources().getColor(R.color.temperature_warning_label_color));
                    assetViewHolder.mErrorsHeadline.setVisibility(View.VISIBLE);
                } else {
                    // With no messages the button still shows "(0)", but the headline is hidden.
                    assetViewHolder.mErrorsButton.setText(getResources().getString(R.string.temperatures_errors_btn_label) + " (0)");
                    assetViewHolder.mErrorsButton.setTextColor(getResources().getColor(R.color.text_primary_dark));
                    assetViewHolder.mErrorsHeadline.setVisibility(View.GONE);
                }
            }
        } else {
            // Only non-compact cards get here, because compact cards always take the expanded
            // branch.
            if (assetViewHolder.mExpandedIcon != null)
                assetViewHolder.mExpandedIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_down));
            assetViewHolder.mAssetDataWrapView.setVisibility(View.GONE);
            assetViewHolder.mTemperaturesViewGroup.setVisibility(View.GONE);
        }

        // favourites button
        if (assetViewHolder.mSelectFavsButton != null) {
            // The favourites and clear-all buttons appear only when the TCC alarm manager is on
            // and at least one sensor cell was drawn in this pass.
            if (isTccAlarmMgrActive && multiTempControlCount > 0) {
                // On tablets outside a dialog, more than four sensors leave only the button icons:
                // 5 sensors hide the texts, 4 keep them.
                if (multiTempControlCount > 4 && getResources().getBoolean(R.bool.is_tablet) && !forDialog) {
                    assetViewHolder.mSelectFavsButtonText.setVisibility(View.GONE);
                    assetViewHolder.mDeactivateAllTempRangesButtonText.setVisibility(View.GONE);
                } else {
                    assetViewHolder.mSelectFavsButtonText.setVisibility(View.VISIBLE);
                    assetViewHolder.mDeactivateAllTempRangesButtonText.setVisibility(View.VISIBLE);
                }

                // Both buttons are enabled only when the asset has possible alarms and alarm state
                // info; otherwise they show the wait-for-data text, get the disabled tint and are
                // disabled.
                if (tempAsset.hasPossibleAlarms() && tempAsset.hasAlarmStateInfo()) {
                    assetViewHolder.mSelectFavsButtonText.setText(getResources().getString(R.string.temp_favs_label));
                    assetViewHolder.mSelectFavsButton.setBackgroundColor(getResources().getColor(R.color.secondary));
                    colorImage4State(assetViewHolder.mSelectFavsButtonImage, R.drawable.ic_fav_star, R.color.favs_enabled);
                    assetViewHolder.mSelectFavsButton.setEnabled(true);

                    assetViewHolder.mDeactivateAllTempRangesButtonText.setText(getResources().getString(R.string.deactivate_temp_ranges));
                    assetViewHolder.mDeactivateAllTempRangesButton.setBackgroundColor(getResources().getColor(R.color.secondary));
                    colorImage4State(assetViewHolder.mDeactivateAllTempRangesImage, R.drawable.ic_deactivate_favs, R.color.favs_enabled);
                    assetViewHolder.mDeactivateAllTempRangesButton.setEnabled(true);
                } else {
                    assetViewHolder.mSelectFavsButtonText.setText(getResources().getString(R.string.tccalarm_wait4data));
                    colorImage4State(assetViewHolder.mSelectFavsButtonImage, R.drawable.ic_fav_star, R.color.favs_disabled);
                    assetViewHolder.mSelectFavsButton.setEnabled(false);

                    assetViewHolder.mDeactivateAllTempRangesButtonText.setText(getResources().getString(R.string.tccalarm_wait4data));
                    colorImage4State(assetViewHolder.mDeactivateAllTempRangesImage, R.drawable.ic_deactivate_favs, R.color.favs_disabled);
                    assetViewHolder.mDeactivateAllTempRangesButton.setEnabled(false);
                }
                assetViewHolder.mSelectFavsButton.setVisibility(View.VISIBLE);
                assetViewHolder.mDeactivateAllTempRangesButton.setVisibility(View.VISIBLE);
            } else {
                assetViewHolder.mSelectFavsButton.setVisibility(View.GONE);
                assetViewHolder.mDeactivateAllTempRangesButton.setVisibility(View.GONE);
            }
        }

        // grey out temp log button for assets without assetId and without BLE data
        if (!compactView && assetViewHolder.TempLogButtonImageView != null) {
            // Compact cards skip this. The button is enabled when the asset id is non-empty, or
            // the asset is BLE_DATA with a non-empty BT address. Example: no id, BLE_DATA, address
            // present: enabled; no id, type BOTH: disabled.
            if (StringUtils.isEmpty(tempAsset.getAssetId()) &&
                    (tempAsset.getConnType() != TemperatureAsset.AssetConnectionType.BLE_DATA || StringUtils.isEmpty(tempAsset.getBtAddress()))) {
                assetViewHolder.TempLogButtonImageView.setEnabled(false);
                assetViewHolder.TempLogButtonImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_temp_log_printer_grey));
            } else {
                assetViewHolder.TempLogButtonImageView.setEnabled(true);
                assetViewHolder.TempLogButtonImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_temp_log_printer));
            }
        }
    }

    /**
     * Loads the drawable, tints a mutated copy with the colour resource and sets it; nothing
     * happens if the view is null or the colour id is 0.
     */
    private void colorImage4State(ImageView imageView, int resIdDrawable, int resIdColor) {
        Drawable d = getResources().getDrawable(resIdDrawable);
        if (imageView != null && d != null && resIdColor != 0) {
            d.mutate().setColorFilter(getResources().getColor(resIdColor), PorterDuff.Mode.SRC_IN);
            imageView.setImageDrawable(d);
        }
    }

    /**
     * The index comes from the holder and is the asset-array position; all these forwarders are
     * no-ops until a listener has been passed to setTemperatures.
     */
    public void onClickSelectFavs(int idx) {
        if(mListener != null) {
            mListener.onTempRangeFavsClicked(idx);
        }
    }

    public void onClickDeactivateAllTempRanges(int idx) {
        if(mListener != null) {
            mListener.onDeactivateAllTempRangesClicked(idx);
        }
    }

    public void onClickExpandIcon(int idx) {
        if(mListener != null) {
            mListener.onExpandClicked( idx);
        }
    }

    public void onClickExpandCoolUnitDataIcon(int idx) {
        if(mListener != null) {
            mListener.onExpandCoolUnitDataClicked( idx);
        }
    }

    public void onClickDetailIcon(int idx) {
        if(mListener != null) {
            mListener.onDetailClicked(idx);
        }
    }

    public void onClickErrorsIcon(int idx) {
        if(mListener != null) {
            mListener.onErrorsClicked(idx);
        }
    }

    /**
     * idxTemperatures is the asset-array position; idxTemperature is the position in that asset's
     * sensor array, counting skipped null slots.
     */
    public void onClickTempRange(int idxTemperatures, int idxTemperature) {
        if(mListener != null) {
            mListener.onTempRangeClicked(idxTemperatures, idxTemperature);
        }
    }

    public void onClickTempLog(int idx) {
        if(mListener != null) {
            mListener.onTempLogClicked(idx);
        }
    }

    /**
     * Every idx and assetIdx passed to these callbacks is a position in the Temperatures asset
     * array, not a child index of this view.
     */
    public interface OnAssetClickedListener {
        void onTempRangeFavsClicked(int idx);
        void onDeactivateAllTempRangesClicked(int idx);
        void onExpandClicked(int idx);
        void onDetailClicked(int idx);
        void onErrorsClicked(int idx);
        void onExpandCoolUnitDataClicked(int idx);
        void onTempRangeClicked(int assetIdx, int sensorIdx);
        void onTempLogClicked(int assetIdx);
    }

    /**
     * Inner, non-static class, so its lambdas call the enclosing view's forwarders and use its
     * resources. It caches the child views of one card; a field is null when the inflated layout
     * lacks that id.
     */
    public class TempAssetViewHolder {
        public ImageView mTemperatureTypeIcon;
        public TextView door_1, door_2, door_3;
        public LinearLayout doorStatus_1, doorStatus_2, doorStatus_3;
        public TextView mAssetNameView;
        public ImageView mTemperatureDataSrcIcon;
        public GridLayout mTemperaturesViewGroup;
        public View mSelectFavsButton;
        public TextView mSelectFavsButtonText;
        public ImageView mSelectFavsButtonImage;
        public View mDeactivateAllTempRangesButton;
        public TextView mDeactivateAllTempRangesButtonText;
        public ImageView mDeactivateAllTempRangesImage;
        public View mAssetDataWrapView;
        public View mAssetCoolUnitDataWrapView;
        public TextView mFuelLevelView;
        public ProgressBar mFuelLevelProgress;
        public TextView mFuelLevelNaError;
        public View mTemperaturesTimestampWrapper;
        public TextView mTimestampView;
        public TextView mTempLogButtonText;
        public TextView mTimestampCoolUnitDataView;
        public ImageView mExpandedIcon;
        public ImageView mExpandedIconCoolUnitData;
        public View mDetailButton;
        public TextView mErrorsButton;
        public TextView mErrorsHeadline;
        public View mCoolUnitDataWrapper;
        public ViewGroup mSetPointsGridView;
        public TextView mSetPointsNATextView;
        public ImageView mCoolUnitActiveImageView, mCoolUnitActiveHeadlineImageView;
        public TextView mCoolUnitActiveTextView;
        public View mTempLogWrapper;
        public LinearLayout mTempLogButton;
        public ImageView TempLogButtonImageView;
        public View mBleDataWrapper;
        public TextView mBleDataSN;

        public LinearLayout spaceZoomed;

        /**
         * Click lambdas read this field when the click happens, so changing it would send later
         * clicks to another asset.
         */
        public int mIdxTemperatures = 0;

        /**
         * isForCellview marks a compact card. Views are looked up once here and then refilled by
         * populateTempAsset on every refresh.
         */
        public TempAssetViewHolder(View rootView, int idxTemperatures, Context context, boolean isForCellview, boolean isForDialog) {
            door_1 = (TextView) rootView.findViewById(R.id.door_1_value);
            door_2 = (TextView) rootView.findViewById(R.id.door_2_value);
            door_3 = (TextView) rootView.findViewById(R.id.door_3_value);
            doorStatus_1 = (LinearLayout) rootView.findViewById(R.id.door_status_1);
            doorStatus_2 = (LinearLayout) rootView.findViewById(R.id.door_status_2);
            doorStatus_3 = (LinearLayout) rootView.findViewById(R.id.door_status_3);
            spaceZoomed = (LinearLayout) rootView.findViewById(R.id.space_zoomed);
            mTemperatureTypeIcon = (ImageView) rootView.findViewById(R.id.tempasset_type);
            mAssetNameView = (TextView) rootView.findViewById(R.id.tempasset_id_name);
            mTemperatureDataSrcIcon = (ImageView) rootView.findViewById(R.id.tempasset_icon_tempsrc);
            mTemperaturesViewGroup = (GridLayout) rootView.findViewById(R.id.tempasset_temps_grid);
            mSelectFavsButton = rootView.findViewById(R.id.tempasset_favs);
            mSelectFavsButtonText = (TextView) rootView.findViewById(R.id.tempasset_favs_text);
            mSelectFavsButtonImage = (ImageView) rootView.findViewById(R.id.tempasset_favs_icon);
            mDeactivateAllTempRangesButton = rootView.findViewById(R.id.clear_all);
            mDeactivateAllTempRangesButtonText = (TextView) rootView.findViewById(R.id.clear_all_text);
            mDeactivateAllTempRangesImage = (ImageView) rootView.findViewById(R.id.clear_all_icon);
            mAssetDataWrapView = rootView.findViewById(R.id.assetdata_wrap);
            mAssetCoolUnitDataWrapView = rootView.findViewById(R.id.assetcoolunitdata_wrap);
            mFuelLevelView = (TextView) rootView.findViewById(R.id.fuellevel);
            mFuelLevelProgress = (ProgressBar) rootView.findViewById(R.id.fuellevel_progressbar);
            mFuelLevelNaError = (TextView) rootView.findViewById(R.id.fuellevel_na_error);
            mTemperaturesTimestampWrapper = rootView.findViewById(R.id.measurement_time_info);
            mTempLogButtonText = (TextView) rootView.findViewById(R.id.printer_text);
            mTimestampView = (TextView) rootView.findViewById(R.id.timestamp);
            mTimestampCoolUnitDataView = (TextView) rootView.findViewById(R.id.timestamp_coolunitdata);
            mExpandedIcon = (ImageView) rootView.findViewById(R.id.temperature_icon_expand);
            mExpandedIconCoolUnitData = (ImageView) rootView.findViewById(R.id.coolunitdata_expand);
            mDetailButton = rootView.findViewById(R.id.detailsBtn);
            mErrorsButton = (TextView) rootView.findViewById(R.id.errorCodesBtn);
            mErrorsHeadline = (TextView) rootView.findViewById(R.id.errorCodesHeadline);

            mIdxTemperatures = idxTemperatures;
            // These two listeners are attached in every mode, so both card layouts must contain
            // the favourites and clear-all views.
            mSelectFavsButton.setOnClickListener((v) -> onClickSelectFavs(mIdxTemperatures));
            mDeactivateAllTempRangesButton.setOnClickListener((v) -> onClickDeactivateAllTempRanges(mIdxTemperatures));

            // Tablet dialogs get larger favourites and clear-all buttons. applyDimension converts
            // dp to pixels, e.g. at density 2.0, 60 dp becomes 120 px and 8 dp becomes 16 px; the
            // cast truncates.
            if (isForDialog && mSelectFavsButton != null && mDeactivateAllTempRangesButton != null &&
                    mSelectFavsButtonImage != null && mDeactivateAllTempRangesImage != null &&
                    getResources().getBoolean(R.bool.is_tablet)) {
                spaceZoomed.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams paramsSelectFavsButton = (LinearLayout.LayoutParams) mSelectFavsButton.getLayoutParams();
                LinearLayout.LayoutParams paramsSDeactivateAllTempRangesButton = (LinearLayout.LayoutParams) mDeactivateAllTempRangesButton.getLayoutParams();
                LinearLayout.LayoutParams paramsSelectFavsButtonImage = (LinearLayout.LayoutParams) mSelectFavsButtonImage.getLayoutParams();
                LinearLayout.LayoutParams paramsSDeactivateAllTempRangesButtonImage = (LinearLayout.LayoutParams) mDeactivateAllTempRangesImage.getLayoutParams();
                paramsSelectFavsButton.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        60,
                        getResources().getDisplayMetrics());
                paramsSDeactivateAllTempRangesButton.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        60,
                        getResources().getDisplayMetrics());
                paramsSelectFavsButtonImage.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        8,
                        getResources().getDisplayMetrics());
                paramsSDeactivateAllTempRangesButtonImage.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        8,
                        getResources().getDisplayMetrics());
                // The edited params are set back on the views so the new sizes take effect.
                mSelectFavsButton.setLayoutParams(paramsSelectFavsButton);
                mDeactivateAllTempRangesButton.setLayoutParams(paramsSDeactivateAllTempRangesButton);
                mSelectFavsButtonImage.setLayoutParams(paramsSelectFavsButtonImage);
                mDeactivateAllTempRangesImage.setLayoutParams(paramsSDeactivateAllTempRangesButtonImage);
            }

            // Expand, detail and error callbacks are wired only for full cards; compact cards get
            // none of them.
            if (!isForCellview) {
                mExpandedIcon.setOnClickListener((v) -> onClickExpandIcon(mIdxTemperatures));
                mExpandedIconCoolUnitData.setOnClickListener((v) -> onClickExpandCoolUnitDataIcon(mIdxTemperatures));
                mDetailButton.setOnClickListener((v) -> onClickDetailIcon(mIdxTemperatures));
                mErrorsButton.setOnClickListener((v) -> onClickErrorsIcon(mIdxTemperatures));
            }
            mCoolUnitDataWrapper = rootView.findViewById(R.id.coolunit_wrapper);
            mSetPointsGridView = (ViewGroup) rootView.findViewById(R.id.setpoints_grid);
            mSetPointsNATextView = (TextView) rootView.findViewById(R.id.setpoint_na);
            mCoolUnitActiveImageView = (ImageView) rootView.findViewById(R.id.tempAssetStateIcon);
            mCoolUnitActiveTextView = (TextView) rootView.findViewById(R.id.tempAssetStateText);
            mCoolUnitActiveHeadlineImageView = (ImageView) rootView.findViewById(R.id.tempAssetStateHeadlineIcon);

            mTempLogWrapper = rootView.findViewById(R.id.temp_log_wrapper);
            mTempLogButton = (LinearLayout) rootView.findViewById(R.id.temp_log_btn_wrapper);
            TempLogButtonImageView = (ImageView) rootView.findViewById(R.id.temp_log_btn_image);

            // is templog feature activated?
            boolean IS_TEMP_LOG_ACTIVATED = new ConfigHelper(Application.getInstance().getDriver()).isTemperatureLogEnabled();

            if(IS_TEMP_LOG_ACTIVATED){
                // is smartphone?
                boolean isSmartphone = TemperatureView.this.getResources().getBoolean(R.bool.isSmartphone);

                // compactView?
                if(isForCellview && isSmartphone){
                    mTempLogWrapper.setVisibility(View.GONE);
                } else {
                    mTempLogWrapper.setVisibility(View.VISIBLE);
                    mTempLogButton.setOnClickListener((v) -> onClickTempLog(mIdxTemperatures));
                    // On full cards the button text is shown except on smartphones; compact cards
                    // on other devices keep the layout's own text visibility.
                    if (!isForCellview) {
                        // is smartphone?
                        if (!isSmartphone) {
                            mTempLogButtonText.setVisibility(View.VISIBLE);
                        } else {
                            mTempLogButtonText.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                mTempLogWrapper.setVisibility(View.GONE);
            }

            // These views may be absent from a layout; populateTempAsset checks them for null
            // before use.
            mBleDataWrapper = rootView.findViewById(R.id.ble_data_wrapper);
            mBleDataSN = rootView.findViewById(R.id.ble_device_sn);
        }
    }
}
