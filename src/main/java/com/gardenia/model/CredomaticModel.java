/*
 * Groups string values for a form, each null until assigned: its action, expiry time, redirect,
 * key id, time, hash, amount, currency code, order id, type and five merchant fields.
 */
package com.gardenia.model;

public class CredomaticModel {
	public String formActionCredomatic, keyIdCredomatic,cityIdCredomatic, merchantfield5Credomatic;
    public String formExpTimeCredomatic, merchantfield1Credomatic, merchantfield2Credomatic;
    public String redirectCredomatic, merchantfield3Credomatic, merchantfield4Credomatic;
    public String  timeCredomatic, hashCredomatic;
	public String currencyCodeCredomatic, amountCredomatic;
	public String orderIdCredomatic, typeCredomatic;
}
