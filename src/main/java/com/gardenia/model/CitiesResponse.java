/*
 * Collects CityInfo entries in the order they are added, starting from an empty list.
 */
package com.gardenia.model;

import java.util.ArrayList;

public class CitiesResponse {
	
	public ArrayList<CityInfo> cities;
	
	public CitiesResponse() {
		
		cities = new ArrayList<CityInfo>();
		
	}
	
	public void addCity(CityInfo city) {
		
		// Appends with no check for null or duplicate cities.
		cities.add(city);
		
	}

}
