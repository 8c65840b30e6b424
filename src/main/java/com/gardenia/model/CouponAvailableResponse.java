/*
 * Gathers CouponAvailable items in the order they are added, in a list created empty at
 * construction.
 */
package com.gardenia.model;

import java.util.ArrayList;

public class CouponAvailableResponse {
	
	public ArrayList<CouponAvailable> availables;
	
	public CouponAvailableResponse() {
		
		availables = new ArrayList<CouponAvailable>();
		
	}
	
	public void addCouponAvailable(CouponAvailable av) {
		
		availables.add(av);
		
	}

}
