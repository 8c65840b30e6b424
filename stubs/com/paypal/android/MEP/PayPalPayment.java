// Stand-in for PayPal MEP's PayPalPayment: holds the payment details.
package com.paypal.android.MEP;

import java.math.BigDecimal;

public class PayPalPayment {

	BigDecimal subtotal;
	String currencyType, recipient, merchantName, ipnUrl;

	public void setSubtotal(BigDecimal subtotal) { this.subtotal = subtotal; }
	public void setCurrencyType(String currencyType) { this.currencyType = currencyType; }
	public void setRecipient(String recipient) { this.recipient = recipient; }
	public void setMerchantName(String merchantName) { this.merchantName = merchantName; }
	public void setIpnUrl(String ipnUrl) { this.ipnUrl = ipnUrl; }
}
