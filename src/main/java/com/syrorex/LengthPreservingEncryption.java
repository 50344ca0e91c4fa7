/*
 * Encrypts and decrypts strings with FF1 format-preserving encryption over KeyboardAlphabet
 * characters, so the result keeps the input's length and alphabet. Both methods share one static
 * engine and tweak, so decrypt reverses encrypt.
 */
package com.syrorex;

import com.idealista.fpe.FormatPreservingEncryption;
import com.idealista.fpe.builder.FormatPreservingEncryptionBuilder;
import com.idealista.fpe.config.GenericDomain;
import com.idealista.fpe.config.GenericTransformations;

public class LengthPreservingEncryption {
	private static byte[] myKey = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private static byte[] myTweak = { 0, 0, 0 };
	private static FormatPreservingEncryption formatPreservingEncryption;

	static {
		KeyboardAlphabet inputAlphabet = new KeyboardAlphabet();
		GenericTransformations input = new GenericTransformations(inputAlphabet.availableCharacters());
		GenericTransformations output = new GenericTransformations(inputAlphabet.availableCharacters());

		// Built once when the class loads; input and output use the same character set.
		formatPreservingEncryption = FormatPreservingEncryptionBuilder
			.ff1Implementation()
			.withDomain(new GenericDomain(new KeyboardAlphabet(), input, output))
			.withDefaultPseudoRandomFunction(myKey)
			.withDefaultLengthRange().build();
	}

	/**
	 * Encrypt a string retaining the same number of characters.
	 *
	 */
	public static String encrypt(String input) {
		// Inputs of fewer than two characters skip the engine and come back unchanged, as in
		// decrypt.
		return (input.length() < 2) ? input : formatPreservingEncryption.encrypt(input, myTweak);
	}

	/**
	 * Decrypt a string retaining the same number of characters.
	 *
	 */
	public static String decrypt(String input) {
		return (input.length() < 2) ? input : formatPreservingEncryption.decrypt(input, myTweak);
	}
}
