/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using a key derived from
 * a seed string and exchanging data as uppercase hex. encrypt hashes the seed into a key, encrypts
 * under a fresh random IV, puts that IV in front and hex-encodes the result. decrypt reverses each
 * step, so the two sides only need to share the seed.
 */
package com.dortefen.wmdalite.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {
	/**
	 * For a 5-byte text, padding gives one 16-byte block and the IV adds 16 more, so the 32 bytes
	 * become 64 hex characters. Because the IV is random, equal inputs give different outputs.
	 */
	public static String encrypt(String seedKey, String text) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		return bytesToHex(encryptBytes(generateKey(seedKey.getBytes()), text.getBytes()));
	}

	/**
	 * Expects the hex produced by encrypt. Both methods convert text with String.getBytes and new
	 * String under the default charset, so they must run with the same one.
	 */
	public static String decrypt(String seedKey, String encrypted) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		byte[] result = decryptBytes(generateKey(seedKey.getBytes()), hexToBytes(encrypted));
		return new String(result);
	}

	// Derives a 128-bit AES key deterministically from the seed: the first half of its SHA-256 digest
	private static byte[] generateKey(byte[] seedKey) throws NoSuchAlgorithmException {
		return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seedKey), 16);
	}

	private static byte[] encryptBytes(byte[] raw, byte[] clear) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		byte[] iv = new byte[cipher.getBlockSize()];
		new SecureRandom().nextBytes(iv);
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(clear);
		// The random IV goes in front of the cipher text, where decryptBytes reads it back
		byte[] result = Arrays.copyOf(iv, iv.length + encrypted.length);
		System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
		return result;
	}

	private static byte[] decryptBytes(byte[] raw, byte[] encrypted)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// AES has a 16-byte block, so the first 16 bytes are the IV and the rest is cipher text.
		int ivLength = cipher.getBlockSize();
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(encrypted, 0, ivLength));
		return cipher.doFinal(encrypted, ivLength, encrypted.length - ivLength);
	}

	private static byte[] hexToBytes(String str) {
		// Each byte comes from two characters. Integer division drops a trailing odd character,
		// and parseInt accepts either letter case.
		byte[] b = new byte[str.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int index = i * 2;
			b[i] = (byte) Integer.parseInt(str.substring(index, index + 2), 16);
		}
		return b;
	}

	private static String bytesToHex(byte[] data) {
		if (data == null) {
			return "";
		} else {
			StringBuffer buf = new StringBuffer(data.length * 2);

			for (int i = 0; i < data.length; ++i) {
				appendHexByte(buf, data[i]);
			}

			return buf.toString();
		}
	}

	private static void appendHexByte(StringBuffer buf, byte raw) {
		String HEX_DIGITS = "0123456789ABCDEF";
		// The mask keeps the high nibble right for negative bytes: for -1, raw >> 4 is -1 and & 15
		// gives 15, so the byte prints as FF.
		buf.append(HEX_DIGITS.charAt(raw >> 4 & 15)).append(HEX_DIGITS.charAt(raw & 15));
	}
}
