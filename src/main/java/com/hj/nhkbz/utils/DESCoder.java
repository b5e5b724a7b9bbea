/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding, using the first 8
 * characters of key as both key and IV. Ciphertext travels as uppercase hex, produced by byte2Hex
 * and parsed by hex2Byte.
 */
package com.hj.nhkbz.utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DESCoder {
	
	private static String Algorithm="DES";
	private static String Transformation="DES/CBC/PKCS5Padding";
	
	/**
	 * Any failure, such as a key shorter than 8 characters, is printed and yields null.
	 */
	public static String encrypt(String content,String key) {
		String result=null;
		try {
			DESKeySpec skc=new DESKeySpec(key.substring(0, 8).getBytes());
			SecretKey secretKey=SecretKeyFactory.getInstance(Algorithm).generateSecret(skc);
			Cipher cipher=Cipher.getInstance(Transformation);
			IvParameterSpec iv = new IvParameterSpec(key.substring(0, 8).getBytes());
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
			result=byte2Hex(cipher.doFinal(content.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Malformed hex makes hex2Byte return null, doFinal then throws, and the method returns null.
	 */
	public static String decrypt(String content,String key) {
		String result=null;
		try {
			DESKeySpec skc=new DESKeySpec(key.substring(0, 8).getBytes());
			SecretKey secretKey=SecretKeyFactory.getInstance(Algorithm).generateSecret(skc);
			Cipher cipher=Cipher.getInstance(Transformation);
			IvParameterSpec iv = new IvParameterSpec(key.substring(0, 8).getBytes());
			cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
			result=new String(cipher.doFinal(hex2Byte(content)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static String byte2Hex(byte[] bytes) {
		
		String output="";
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF removes sign extension, so byte -5 gives 251, "fb", and finally
			// "FB"; byte 10 gives "a", which is padded to "0a".
			String temp=Integer.toHexString(0xFF&bytes[i]);
			if (temp.length()==1) {
				output=output+"0"+temp;
			}else {
				output=output+temp;
			}
			
		}
		
		return output.toUpperCase();
	}
	
	public static byte[] hex2Byte(String hexString) {
		
		if (hexString==null) {
			return null;
		}
		
		String content=hexString.trim();
		// Null, blank or odd-length input yields null; only the ends are trimmed, so inner spaces
		// make decoding fail.
		if (content.length() == 0 || content.length() % 2 == 1) {
            return null;
        }
		
		byte[] b = new byte[content.length() / 2];
		try {
			for (int i = 0; i < content.length(); i+=2) {
				// For the pair "1f", decode of "0x1f" gives 31. A non-hex pair such as "zz"
				// throws, and the whole result becomes null.
				b[i/2]=(byte) (0xff& Integer.decode("0x"+content.substring(i, i+2)).intValue());
			}
		} catch (Exception e) {
			return null;
		}
		
		return b;
	}
	
}
