/*
 * Empty base class that JSImpl extends; it declares no members.
 */
package com.gardenia;

public class JSInterface {}
