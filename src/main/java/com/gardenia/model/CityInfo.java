/*
 * Holds a city's display name and slug; senatize turns either null field into an empty string.
 */
package com.gardenia.model;

public class CityInfo {
	
	public String profileCityName;
	public String profileSlugName;
	
	public void senatize(){
		
		if(profileCityName == null) profileCityName = "";
		if(profileSlugName == null) profileSlugName = "";
		
	}

}
