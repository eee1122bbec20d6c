/*
 * Serializable value holder for a place: an id, a name, an address, coordinates and a distance,
 * all kept as strings with no parsing or validation.
 */
package me.papa.model;

import java.io.Serializable;

public class Venues implements Serializable {
	private static final long serialVersionUID = 1783589730355769301L;
	private String id;
	private String longitude;
	private String latitude;
	private String name;
	private String address;
	/**
	 * Stored as given text; this class fixes no unit and does no arithmetic on it.
	 */
	private String distance;

	public String getAddress() {
		return address;
	}

	public String getDistance() {
		return distance;
	}

	public String getId() {
		return id;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getName() {
		return name;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setName(String name) {
		this.name = name;
	}
}
