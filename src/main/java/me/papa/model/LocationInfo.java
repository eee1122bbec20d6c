/*
 * Mutable latitude and longitude pair that starts at 0,0 and treats that exact point as not set.
 */
package me.papa.model;

public class LocationInfo {
	
	private double lat = 0.0d;
	private double lon = 0.0d;

	public LocationInfo() {
		
	}
	
	public LocationInfo(double lat, double lon) {
		setLat(lat);
		setLon(lon);
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}
	
	public boolean isLocationInitialized() {
		// A real position at exactly 0,0 also reads as uninitialized.
		return !(lat == 0.0d && lon == 0.0d); 
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}
}
