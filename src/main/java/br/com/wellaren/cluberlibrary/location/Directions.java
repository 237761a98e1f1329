package br.com.wellaren.cluberlibrary.location;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A route from the server: its duration and the points of its line.
 */
public class Directions {

    private int durationValue;
    private List<LatLng> polyline;

    public Directions(int durationValue, List<LatLng> polyline) {
        this.durationValue = durationValue;
        this.polyline = polyline;
    }

    /**
     * Seconds.
     */
    public int getDurationValue() {
        return durationValue;
    }

    public double getDurationMinute() {
        return durationValue / 60.0;
    }

    public List<LatLng> getPolyline() {
        return polyline;
    }

    /**
     * The server's answer under "Directions": "DurationValue" (s) and "Polyline", the points as
     * Lat/Lng objects. No route (null) gives null.
     */
    public static Directions fromDevBase(Context context, JSONObject json) throws Exception {
        if (json.isNull("Directions"))
            return null;
        JSONObject directions = json.getJSONObject("Directions");
        JSONArray points = directions.getJSONArray("Polyline");
        List<LatLng> polyline = new ArrayList<>(points.length());
        for (int i = 0; i < points.length(); i++) {
            polyline.add(new LatLng(points.getJSONObject(i).getDouble("Lat"), points.getJSONObject(i).getDouble("Lng")));
        }
        return new Directions(directions.getInt("DurationValue"), polyline);
    }
}
