/*
 * Accumulates Deal objects in the order they are added, in a list created empty at construction.
 */
package com.gardenia.model;

import java.util.ArrayList;

public class DealResponse {
	
	public ArrayList<Deal> deals;
	
	public DealResponse() {
		
		deals = new ArrayList<Deal>();
		
	}
	
	public void addDeal(Deal deal) {
		
		deals.add(deal);
		
	}

}
