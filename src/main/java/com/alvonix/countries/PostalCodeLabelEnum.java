/*
 * Lists the label words a country can give its postal-code field.
 */
package com.alvonix.countries;

public enum PostalCodeLabelEnum {
	Undefined,
	Postal,
	Zip,
	EndOfValues;
}
