/*
 * Lists the names a country can give its first-level regions.
 */
package com.alvonix.countries;

public enum SubdivisionEnum {
	None,
	AutonomousCommunity,
	Canton,
	Prefecture,
	Province,
	ProvinceCity,
	ProvinceTerritory,
	Region,
	State,
	StateTerritory,
	EndOfValues;
}
