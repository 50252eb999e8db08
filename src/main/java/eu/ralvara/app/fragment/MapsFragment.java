/*
 * Shows one trailer's latest position, speed, altitude, timestamp, address, navigation destination
 * and ETA on a Google map with a direction marker. onStart sends a MAP request for the trailer's
 * unique id. Each non-null MapResponseEvent is stored in mMapDataFormat, redrawn by updateUI and
 * followed by a new MAP request scheduled through Common.postDelayedUpdate after the response's
 * updateInterval, so the screen keeps polling. The camera moves when the map becomes ready and on
 * the first response after each start. Later responses only replace the marker and texts.
 */
package eu.ralvara.app.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;

import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.core.util.StringUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.MapResponseEvent;
import eu.ralvara.app.event.RefreshAssetEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Event;
import eu.ralvara.common.model.MapDataFormat;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Trailer;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

public class MapsFragment extends EventBusFragment implements OnMapReadyCallback, GoogleMap.OnCameraMoveListener {

    /**
     * Null until onMapReady; updateUI skips all map drawing while it is null.
     */
    private GoogleMap mMap;
    /**
     * The one marker on the map, or null after mapWithoutMarker; onCameraMove rotates it only when
     * it is non-null.
     */
    private Marker marker;

    private View mContentView;
    private ContentLoadingProgressBar mProgressView;
    private TextView mAssetName = null;

    /**
     * Reset in every onStart so the first response after a restart moves the camera, then set true
     * once that response is handled.
     */
    private boolean initialDataReceived;

    private TextView tv_timestamp, tv_pos_street, tv_dest_street, tv_eta;
    private TextView speed, height;

    /**
     * Latest map response; updateUI draws nothing while it is null, and onCameraMove reads its
     * status and direction.
     */
    private MapDataFormat mMapDataFormat;

    /**
     * Day-first pattern with a 24-hour clock, used for both the data timestamp and the ETA.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss", Locale.GERMANY);

    /**
     * Empty when no trailer was passed; it is the id in every MAP request this fragment sends.
     */
    private String mTrailerUniqueId = "";

    /**
     * The trailer travels as a Serializable argument under "trailer" so it survives fragment
     * recreation; onCreate keeps only its unique id.
     */
    public static MapsFragment newInstance(Trailer trailer) {
        MapsFragment pageMap = new MapsFragment();
        Bundle args = new Bundle();
        args.putSerializable("trailer", trailer);
        pageMap.setArguments(args);
        return pageMap;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires creation through newInstance, since the arguments bundle is read without a null
        // check.
        Trailer trailer = (Trailer) getArguments().getSerializable("trailer");
        mTrailerUniqueId = (trailer != null) ? trailer.getUniqueId() : "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation, container, false);

        mContentView = view.findViewById(R.id.content_view);
        mProgressView = view.findViewById(R.id.progress);

        mAssetName = view.findViewById(R.id.map_asset_name);

        tv_pos_street        = view.findViewById(R.id.tv_pos_address);
        tv_dest_street       = view.findViewById(R.id.tv_target_address);
        tv_eta               = view.findViewById(R.id.tv_eta);
        tv_timestamp         = view.findViewById(R.id.timestamp_map);
        speed              = view.findViewById(R.id.speed);
        height = view.findViewById(R.id.gps_height);

        TextView mapTabLabel = view.findViewById(R.id.map_monitor_page_label);
        // The label is optional in the layout; when present it is tinted over its full length.
        if (mapTabLabel != null) {
            SpannableString mapTabLabelStr = new SpannableString(getString(R.string.map));
            mapTabLabelStr.setSpan(new ForegroundColorSpan(
                    getResources().getColor(R.color.primary_light)), 0, mapTabLabelStr.length(), 0); // set color
            mapTabLabel.setText(mapTabLabelStr);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The map is created in code and put in maps_container. getMapAsync calls onMapReady
        // later, possibly after data has already arrived.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager().beginTransaction().replace(R.id.maps_container, mapFragment).commit();
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reset before the request so its response moves the camera. The reply callback ignores
        // the reply; the display only changes in onEventMainThread(MapResponseEvent).
        initialDataReceived = false;
        ((ServiceConnectedActivity)getActivity()).sendMessage(
                MessageHelper.createMessage(new RequestData(RequestData.Type.MAP, mTrailerUniqueId)),
                message -> {}, 30000L);
    }

    @Override
    public void onStop() {
        // The view or its handler can be null once the view is gone. Removing by the MAP token
        // cancels queued refreshes posted with that token, so none fire while stopped.
        if (getView() != null && getView().getHandler() != null) {
            getView().getHandler().removeCallbacksAndMessages(RequestData.Type.MAP);
        }
        super.onStop();
    }

	/*
     * GOOGLE MAPS CALLBACKS
	 */

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mMap = googleMap;
        // With tilt off, marker rotation only has to correct for the camera bearing.
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        mMap.setOnCameraMoveListener(this);
        // Forces a camera move because data may have come in before the map was ready; updateUI
        // returns at once if there is none yet.
        updateUI(true);
    }

    /*
     * DATA HANDLING
     */

    public void onEventMainThread(MapResponseEvent mapResponseEvent) {
        // A null response is ignored completely: no redraw and no new scheduled request, so
        // polling pauses until a RefreshAssetEvent or the next onStart sends one.
        if ((mMapDataFormat = mapResponseEvent.getMapResponse()) != null) {

            // Only the first response after a start moves the camera; later ones keep the user's
            // view.
            updateUI(!initialDataReceived);
            Common.postDelayedUpdate(getView(), new RequestData(RequestData.Type.MAP, mTrailerUniqueId), mMapDataFormat.updateInterval);
            initialDataReceived = true;
        }
    }

    public void onEventMainThread(final RefreshAssetEvent refreshAssetEvent) {
        // Refresh requests are dropped while hidden. A delay of 0 sends the request at once; any
        // other value schedules it on the view's handler.
        if (!isVisible()) return;

        int delayMillis = refreshAssetEvent.getRefreshDelay();
        if (delayMillis == 0) {
            ((ServiceConnectedActivity)getActivity()).sendMessage(
                    MessageHelper.createMessage(new RequestData(RequestData.Type.MAP, mTrailerUniqueId)),
                    message -> {}, 30000L);
        } else {
            Common.postDelayedUpdate(getView(), new RequestData(RequestData.Type.MAP, mTrailerUniqueId), delayMillis);
        }
    }

    private void setAssetName(String assetName) {
        // On tablets the name goes into the action bar title, even when it is empty; on phones an
        // empty name clears the label.
        if (getContext().getResources().getBoolean(R.bool.is_tablet)) {
            ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setTitle(getString(R.string.selected_asset) + " " + assetName);
            }
        } else if (mAssetName != null) {
            mAssetName.setText(StringUtils.isEmpty(assetName) ? "" : getString(R.string.selected_asset) + " " + assetName);
        }
    }

    /**
     * Updates the UI with the data stored in mMapDataFormat
     */
    private void updateUI(boolean updateMapCamera) {
        // A response that arrives while the fragment is hidden is stored but not shown until
        // updateUI runs again.
        if (getView() == null || !isVisible() || mMapDataFormat == null) return;

        // On a data failure the spinner replaces the content and the previous marker and texts
        // stay as they were.
        if (mMapDataFormat.dataFailure) {
            mProgressView.setVisibility(View.VISIBLE);
            mContentView.setVisibility(View.GONE);
            return;
        }

        mProgressView.setVisibility(View.GONE);
        mContentView.setVisibility(View.VISIBLE);

        setAssetName(mMapDataFormat.assetName);

        LatLng position = new LatLng(mMapDataFormat.latitude, mMapDataFormat.longitude);
        String positionStreet = mMapDataFormat.geoStreet;
        String positionNumber = mMapDataFormat.geoHouseNumber;
        String positionZip = mMapDataFormat.geoPostalCode;
        String positionCity = mMapDataFormat.geoCity;
        String positionCountry = mMapDataFormat.geoCountry;
        String target = mMapDataFormat.navigationDestinationName;
        Date etaDate = null;
        // An ETA that does not parse leaves etaDate null, which later shows either the no-data
        // text or "-".
        try {
            etaDate = DateTimeUtils.parseMachineReadableDateTime(mMapDataFormat.navigationEta);
        } catch (ParseException e) {}
        String title = getString(R.string.selected_asset) + ": " + mMapDataFormat.assetName;

        if (mMap != null) {
            // Without a position the marker is removed; with one, the marker is redrawn at the
            // reported coordinates.
            if (!mMapDataFormat.positionAvailable) {
                mapWithoutMarker(updateMapCamera);
            } else {
                // The rotation is the heading minus the camera bearing: heading 90 with bearing 30
                // gives 60, so on a map turned 30 degrees the icon still points east.
                addMapMarkerWithRotation(position, title, updateMapCamera, getMarkerIconDrawable(mMapDataFormat.status),
                        (float)mMapDataFormat.direction - mMap.getCameraPosition().bearing);
            }
        }

        speed.setText(mMapDataFormat.speedInKmH + " " + getResources().getString(R.string.driving_speed_unit));
        height.setText(mMapDataFormat.getGpsHeight() + " " + getResources().getString(R.string.gps_altitude_unit));
        if (mMapDataFormat.timestamp != null) {
            tv_timestamp.setText(dateFormat.format(mMapDataFormat.timestamp));
        } else {
            tv_timestamp.setText(R.string.map_nodata);
        }

        // Street and house number are joined with a space first; the formatted address is trimmed
        // so missing parts leave an empty string, which shows the no-data text.
        String streetText = StringUtils.formatAddress2(positionCountry, positionZip, positionCity, positionStreet + " " + positionNumber).trim();
        if (TextUtils.isEmpty(streetText)) {
            tv_pos_street.setText(R.string.map_nodata);
        } else {
            tv_pos_street.setText(streetText);
        }

        // The destination name must be non-null; an empty one means no destination.
        if (target.equals( "")) {
            tv_dest_street.setText(R.string.map_nodata);
        } else {
            // Destination is colon-separated as country code, post code, city, street, and one to
            // four parts are shown. For example, "DE:12345:City" gives "DEU - 12345 City".
            // A code without a three-letter form is shown as given.
            List<String> addr = StringUtils.splitAtChar(target, ':', 0);
            // No parts and more than four parts both use map_tab_nodata, a different string from
            // the empty-destination case.
            if (addr.size() == 0){
                tv_dest_street.setText(R.string.map_tab_nodata);
            }else if(addr.size() == 1){
                String country = addr.get(0);
                String iso3Country = toIso3Country(country);
                tv_dest_street.setText(iso3Country);
            }else if(addr.size() == 2){
                String country = addr.get(0);
                String iso3Country = toIso3Country(country);
                String postCode = addr.get(1);
                tv_dest_street.setText(iso3Country + " - " + postCode);

            }else if (addr.size() == 3){
                String country = addr.get(0);
                String iso3Country = toIso3Country(country);
                String postCode = addr.get(1);
                String city = addr.get(2);
                tv_dest_street.setText(iso3Country + " - " + postCode + " " + city);
            }else if (addr.size() == 4){
                String country = addr.get(0);
                String iso3Country = toIso3Country(country);
                String postCode = addr.get(1);
                String city = addr.get(2);
                String street = addr.get(3);
                // With four parts the street is shown on its own line above the country, post code
                // and city.
                tv_dest_street.setText(street + "\n" + iso3Country + " - " + postCode + " " + city);
            }else{
                tv_dest_street.setText(R.string.map_tab_nodata);
            }
        }

        // A parsed ETA always wins; with no ETA, a missing destination shows "-" and an existing
        // one shows the no-data text.
        if (etaDate != null) {
            tv_eta.setText(dateFormat.format(etaDate));
        } else if (target.equals("")) {
            tv_eta.setText("-");
        } else {
            tv_eta.setText(R.string.map_nodata);
        }
    }

    /**
     * Builds a Locale from the country code alone; getISO3Country throws MissingResourceException
     * when no three-letter form exists, and the input is then returned unchanged.
     */
    private static String toIso3Country(String country) {
        try {
            return new Locale("", country).getISO3Country();
        } catch (MissingResourceException e) {
            return country;
        }
    }

    //******* map without marker **************//

    private void mapWithoutMarker(boolean updateMapCamera) {
        // Dropping the reference keeps onCameraMove from rotating a marker that clear is about to
        // remove. Without a position the camera goes to a fixed fallback coordinate, and only when
        // a camera move is requested.
        marker = null;
        LatLng p = new LatLng(48.398537, 9.992537);
        mMap.clear();
        mMap.getUiSettings().setTiltGesturesEnabled(false);

        if (updateMapCamera) {
            mMap.moveCamera(CameraUpdateFactory.newLatLng(p));
        }
    }

    // ++++++++ LOGIC FOR MARKER DEFINITION

    Bitmap getMarkerIconDrawable(Event.State status) {
        switch (status) {
            case MOV:
                return MapsFragment.drawableToBitmap(ContextCompat.getDrawable(getActivity(), R.drawable.baseline_navigation_24));
            case NA:
            default:
                return null;
        }
    }

    /**
     * Reuses a BitmapDrawable's own bitmap when it has one. Otherwise it draws into a new
     * ARGB_8888 bitmap of the intrinsic size, or 1x1 when a size is 0 or negative.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private void addMapMarkerWithRotation(LatLng latlng, String title, boolean updateMapCamera, Bitmap bm, float degree) {
        // Clearing first keeps at most one marker on the map.
        mMap.clear();

        if (bm != null) {
            // The centred anchor makes the icon rotate about the reported position.
            marker = mMap.addMarker(new MarkerOptions()
                .rotation(degree)
                .position(latlng)
                .title(title)
                .icon(BitmapDescriptorFactory.fromBitmap(bm))
                .anchor(0.5f, 0.5f));

        } else
        {
            marker = mMap.addMarker( new MarkerOptions().position(latlng).title(title) );
        }

        if (updateMapCamera) {
            // A camera move also sets zoom 12 around the marker.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 12.0f));
        }
    }

    /**
     * Keeps the marker's heading on target while the user turns the map, applying the same
     * heading-minus-bearing rule as updateUI; only MOV markers carry the rotated arrow.
     */
    @Override
    public void onCameraMove() {
        if (marker != null) {
            if (mMapDataFormat.status == Event.State.MOV) {
                float currentAngle = mMap.getCameraPosition().bearing;
                marker.setRotation((float)mMapDataFormat.direction - currentAngle);
            }
        }
    }
}
