/*
 * Encrypts and decrypts UTF-8 text with AES/CBC/PKCS5Padding and carries the ciphertext as hex
 * through DESCoder. readBr turns an encrypted hex file into a reader over the decrypted text.
 */
package com.hj.nhkbz.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES counterpart of DESCoder: the key's first 16 characters are key and IV, hex through DESCoder.
 */
public class AES {

	private static String Algorithm = "AES";
	private static String Transformation = "AES/CBC/PKCS5Padding";

	private static Cipher getCipher(int mode, String key) throws Exception {
		// For an ASCII key the first 16 characters give 16 bytes, an AES-128 key, and the same
		// bytes serve as IV. A key shorter than 16 characters throws, which the callers turn into
		// null.
		byte[] raw = key.substring(0, 16).getBytes("UTF-8");
		Cipher cipher = Cipher.getInstance(Transformation);
		cipher.init(mode, new SecretKeySpec(raw, Algorithm), new IvParameterSpec(raw));
		return cipher;
	}

	public static String encryptHexStr(String content, String key) {
		try {
			return DESCoder.byte2Hex(getCipher(Cipher.ENCRYPT_MODE, key).doFinal(content.getBytes("UTF-8")));
		} catch (Exception e) {
			// Any failure, such as a bad key or null content, returns null instead of throwing.
			return null;
		}
	}

	public static String decryptHexStr(String content, String key) {
		try {
			return new String(getCipher(Cipher.DECRYPT_MODE, key).doFinal(DESCoder.hex2Byte(content)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Lesson files hold the hex text encrypted with ConstantData.password; null when the file is
	 * missing or does not decrypt.
	 */
	public static BufferedReader readBr(String path) {
		File file = new File(path);
		if (!file.exists())
			return null;
		try {
			StringBuilder hex = new StringBuilder();
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			// Lines are trimmed and joined, so line breaks or spaces in the file never reach the
			// hex decoder.
			while ((line = in.readLine()) != null)
				hex.append(line.trim());
			in.close();
			String text = decryptHexStr(hex.toString(), ConstantData.password);
			return text == null ? null : new BufferedReader(new StringReader(text));
		} catch (Exception e) {
			return null;
		}
	}
}
