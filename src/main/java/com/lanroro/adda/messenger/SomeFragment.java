/*
 * Shows another user's stored position on a Google map and refreshes it by polling a Firebase
 * Realtime Database node. onCreateView starts the map, decrypts a key kept in shared preferences
 * and posts a main-thread runnable. Each run checks the "location" preference, decrypts the peer's
 * number from the host activity with that key, and reads userposition/<number> once. onMapReady
 * creates a hidden marker, which the read callback replaces and centres the camera on when the
 * coordinates change. The shared status string decides whether the runnable posts itself again;
 * onPause, onResume and onStop set it, and MapView lifecycle calls are forwarded from the
 * fragment's own.
 */
package com.lanroro.adda.messenger;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class SomeFragment extends Fragment implements OnMapReadyCallback {

    MapView mapView;
    GoogleMap googleMap;
    Marker marker;
    Context context;
    SharedPreferences keyPrefs, namePrefs;
    DeCryptor decryptor;
    /**
     * status holds "start" or "stop"; only the exact string "start" lets the poller schedule its
     * next run.
     */
    String decryptedKey, status;
    Handler handler;
    Runnable poller;
    /**
     * Coordinates last drawn, kept as the raw strings from the database. Both start null, so the
     * first non-null read always counts as a change.
     */
    public String lastLatitude, lastLongitude;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            String hisName = ((Main5Activity) getActivity()).getHisName();
            SomeFragment.this.googleMap = googleMap;
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
            // A permission request is made only when neither fine nor coarse location is granted,
            // and it asks for fine only. In that branch no marker is created, so the poller's null
            // check skips drawing.
            if (!(ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    !(ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(getActivity(), permissions, 1);
            } else {
                SomeFragment.this.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                // The first marker is invisible and carries the peer's name as its title. The
                // poller swaps it for a visible one without a title.
                MarkerOptions options = new MarkerOptions().position(new LatLng(Double.parseDouble("23.5"),
                        Double.parseDouble("87.4"))).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_loc_icon))
                        .title(hisName).visible(false);
                SomeFragment.this.marker = SomeFragment.this.googleMap.addMarker(options);
            }
        } catch (Exception e) {
            Toast.makeText(getActivity().getApplicationContext(), "Error sf2# " + e.toString(), Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is kept so the poller's error toast does not need the activity.
        context = getActivity().getApplicationContext();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_some, container, false);

        mapView = (MapView) view.findViewById(R.id.mapView2);
        // MapView needs its onCreate forwarded before it loads; getMapAsync later calls onMapReady
        // on this fragment.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(SomeFragment.this);
        // This must be "start" before the first post, because the runnable reschedules itself only
        // while status equals "start"; onResume posts it again after onPause stopped it.
        status = "start";
        // keyreference holds the Base64 encrypted key and IV; spname holds the "location" switch
        // the poller reads.
        keyPrefs = context.getSharedPreferences("keyreference", Context.MODE_PRIVATE);
        namePrefs = context.getSharedPreferences("spname", Context.MODE_PRIVATE);
        // The key is stored as Base64 ciphertext with a Base64 IV and is decrypted under
        // "myalias". Any failure is swallowed and leaves decryptedKey null.
        try {
            decryptor = new DeCryptor(getActivity().getApplicationContext());
            String encodedKey = keyPrefs.getString("key", "");
            byte[] iv = Base64.decode(keyPrefs.getString("initv", ""), Base64.DEFAULT);
            byte[] encryptedKey = Base64.decode(encodedKey,Base64.DEFAULT);
            decryptedKey = decryptor.decrypt(encryptedKey, iv, "myalias");
        } catch (Exception e) {
        }
        // The Handler is bound to the main looper, so each poll runs on the UI thread, where the
        // map may be changed.
        handler = new Handler(Looper.getMainLooper());
        // Polls the stored position every 5 seconds while the fragment is active
        poller = new Runnable() {
            @Override
            public void run() {
                try {
                    // Nothing is read unless the preference equals "ON". The runnable still
                    // reschedules, so turning the switch on takes effect at the next tick.
                    if ("ON".equals(namePrefs.getString("location", ""))) {
                        Main5Activity main5Activity = (Main5Activity) getActivity();
                        String encryptedNumber = main5Activity.getHisNumber();
                        // TextUtils.isEmpty is true for null as well as "", so a host with no
                        // number yet skips the read.
                        if (!TextUtils.isEmpty(encryptedNumber) && !encryptedNumber.equals("")) {
                            String hisNumber = Crypto.decrypt(encryptedNumber, decryptedKey);

                            // Each tick attaches a fresh single-value listener, so every five
                            // seconds costs one read of the node. Its callbacks arrive on the main
                            // thread.
                            FirebaseDatabase.getInstance().getReference("userposition").child(hisNumber).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists()) {

                                        String eLatitude = dataSnapshot.child("latitude").getValue(String.class);
                                        String eLongitude = dataSnapshot.child("longitude").getValue(String.class);
                                        // Example: last 10.5/20.1 and new 10.5/20.2 differ in
                                        // longitude, so the marker is redrawn. Equal strings skip
                                        // all map work.
                                        if (!eLatitude.equals(lastLatitude) || !eLongitude.equals(lastLongitude)) {
                                            LatLng latLng = new LatLng(Double.parseDouble(eLatitude), Double.parseDouble(eLongitude));
                                            if (SomeFragment.this.marker != null) {
                                                // The old marker is removed and a new visible one is
                                                // added rather than moved; the camera then jumps to
                                                // zoom 17 on it.
                                                SomeFragment.this.marker.remove();
                                                MarkerOptions options = new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource
                                                        (R.drawable.ic_loc_icon)).visible(true);
                                                SomeFragment.this.marker = googleMap.addMarker(options);
                                                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.0f));
                                            }
                                            // These are recorded even when no marker exists, so an
                                            // unchanged position is not redrawn later.
                                            lastLatitude = eLatitude;
                                            lastLongitude = eLongitude;
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // This catches errors from the cast, the decryption and the query setup. The
                    // reschedule below still runs after an error.
                    Toast.makeText(context, "Error sf1", Toast.LENGTH_SHORT).show();
                }
                if ("start".equals(status)) {
                    handler.postDelayed(this, 5000);
                }
            }
        };
        handler.post(poller);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // MapView does not follow the fragment lifecycle by itself, so each callback here passes
        // the event on.
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // Setting "stop" first makes any run already under way decline to schedule itself again.
        status = "stop";
        // Drops any pending tick. onResume sets status back to "start" and posts the poller again.
        handler.removeCallbacksAndMessages(null);
    }


    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
        // The first resume finds the poller already posted by onCreateView.
        if (!"start".equals(status)) {
            status = "start";
            handler.post(poller);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unlike onPause, pending callbacks are not removed here; one queued tick may still run,
        // then stops. A later onResume sees "stop" and restarts polling.
        status = "stop";
    }
}
