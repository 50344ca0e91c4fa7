package com.alvonix.countries;

public class CurrencySign {
	/** Symbol of currency is added to the left of currency value **/
	public static final int SYMBOL_LEFT_OF= 100;
	/** Symbol of currency is added to the right of currency value **/
	public static final int SYMBOL_RIGHT_OF= 200;
	/** Symbol of currency is added in the middle of currency value **/
	public static final int SYMBOL_MIDDLE_OF = 300;
	/** Symbol of currency is added to the left of currency value and followed by a space**/
	public static final int SYMBOL_SPACE_LEFT_OF= 110;
	/** Symbol of currency is added to the right of currency value and followed by a space**/
	public static final int SYMBOL_SPACE_RIGHT_OF= 210;
	
	
	protected static final String POUND_SIGN = String.valueOf((char) 163); // 163 = Pound Sign
	protected static final String YEN_SIGN = String.valueOf((char) 165); // 165 = Yen Sign
	protected static final String SMALL_LETTER_C_WITH_CARON = String.valueOf((char) 269); // 269 = Small Letter C with Caron
	protected static final String KHMER_CURRENCY_RIEL = String.valueOf((char) 6107); // 6107 = Khmer Currency Symbol Riel
	protected static final String SMALL_LETTER_F_WITH_HOOK = String.valueOf((char) 402); // 402 = Small Letter F with Hook
	protected static final String SMALL_LETTER_L_WITH_BAR= String.valueOf((char) 410); // 410 = Small Letter L with Bar
	protected static final String MODIFIER_TURNED_COMMA = String.valueOf((char) 699); // 699 modifier turned comma
	protected static final String COMBINING_LOW_LINE = String.valueOf((char) 818); // 818 = Combining Low Line
	protected static final String CYRILLIC_CAPITAL_LETTER_EL = String.valueOf((char) 1051); // 1051 = Cyrillic Capital Letter El
	protected static final String CYRILLIC_CAPITAL_LETTER_ES = String.valueOf((char) 1057); // 1057 = Cyrillic Capital Letter Es
	protected static final String DRAM_SIGN = String.valueOf((char) 1423);
	protected static final String AFGHANI_SIGN = String.valueOf((char) 1547); // 1547 = Afghani Sign
	protected static final String TAKA_SIGN = String.valueOf((char) 2547); // 2547 = Taka sign (Bangladesh)
	protected static final String BAHT_SIGN = String.valueOf((char) 3647); // 3647 = Thai Baht Sign
	protected static final String COLON_SIGN = String.valueOf((char) 8353); // 8353 = Colon Sign
	protected static final String CRUZEIRO_SIGN = String.valueOf((char) 8354); // 8354 = Cruzeiro Sign
	protected static final String FRANC_SIGN = String.valueOf((char) 515);
	protected static final String LIRA_SIGN = String.valueOf((char) 8356); // 8356 = Lira Sign
	protected static final String MILL_SIGN = String.valueOf((char) 8357); // 8357 = Mill sign
	protected static final String NAIRA_SIGN = String.valueOf((char) 8358); // 8358 = Naira sign (Nigerian currency)
	protected static final String PESETA_SIGN = String.valueOf((char) 8359); // 8359 = Peseta sign
	protected static final String RUPEE_SIGN = String.valueOf((char) 8360); // 8360 = Rupee Sign
	protected static final String WON_SIGN = String.valueOf((char) 8361); // 8361 = Won Sign
	protected static final String NEW_SHEQEL_SIGN = String.valueOf((char) 8362); // 8362 = New Sheqel (Israel)
	protected static final String DONG_SIGN = String.valueOf((char) 8363); // 8363 = Dong Sign (Vietnam)
	protected static final String EURO_SIGN = String.valueOf((char) 8364); // 8364 = Euro Sign
	protected static final String KIP_SIGN = String.valueOf((char) 8365); // 8365 = Kip Sign (Laos)
	protected static final String TUGRIK_SIGN = String.valueOf((char) 8366); // 8366 = Tugrik Sign (Mongolia)
	protected static final String DRACHMA_SIGN = String.valueOf((char) 8366); // 8366 = same code point as the Tugrik Sign
	protected static final String PISO_SIGN = String.valueOf((char) 8369); // 8369 = Piso sign (Philippines)
	protected static final String GUARANI_SIGN = String.valueOf((char) 8370); // 8370 = Guarani Sign (Paraguay)
	protected static final String HRYVNIA_SIGN = String.valueOf((char) 8372); // 8372 = Hryvnia Sign (Ukraine)
	protected static final String TENGE_SIGN = String.valueOf((char) 8376); // 8376 Tenge Sign (Kazakhstan)
	protected static final String INDIAN_RUPEE_SIGN = String.valueOf((char) 8377); // 8377 = Indian Rupee Sign
	protected static final String MANAT_SIGN = String.valueOf((char) 8380); // 8380 = Manat Sign (Azerbaijan)
	protected static final String RUBLE_SIGN = String.valueOf((char) 8381); // 8381 = Ruble (Rouble) Sign
	protected static final String LARI_SIGN = String.valueOf((char) 8382); // 8382 = Lari Sign (Georgia)
	protected static final String YUAN_SIGN = String.valueOf((char) 20803); // Yuan Sign (China number is 0x5143)
	protected static final String RIAL_SIGN = String.valueOf((char) 65020); //Rial Sign (Iran) - U+FDFC
	protected static final String CEDI_SIGN = String.valueOf((char) 65504); // 65504 = U+FFE0
	protected static final String SOM_SIGN = CYRILLIC_CAPITAL_LETTER_ES + COMBINING_LOW_LINE; // Som sign: Es followed by Combining Low Line
}
