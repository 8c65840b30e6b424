/*
 * Holds seven string settings, each null until assigned, including quantity, receiver email,
 * currency code and amount needed.
 */
package com.gardenia.model;

public class PaypalModel {
	public String paypalQuantity, paypalIPNUrl, receiverEmail,
	environmentPaypal, currencyCode, formExpiryTime, amtNeeded;
}
