/*
 * Encrypts and decrypts byte arrays with AES in ECB mode with PKCS7 padding from the BC provider.
 * It uses one of two fixed keys: a 24-byte key for the plain methods and a 16-byte key for the
 * Weak methods. Every call reinitialises one shared javax.crypto.Cipher, so calls must not overlap
 * across threads; DatabaseHelper calls these methods only from its synchronized methods.
 */
package com.norrivik.engine;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class Cipher {

	private static final byte[] key192Bytes = { (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0,
		(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0 };
	private static final byte[] key128Bytes = { (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0,
		(byte)0, (byte)0, (byte)0, (byte)0 };
	private static final SecretKeySpec key192 = new SecretKeySpec(key192Bytes, "AES");
	private static final SecretKeySpec key128 = new SecretKeySpec(key128Bytes, "AES");
	/**
	 * If the BC provider or the transformation is missing, createCipher reports the error and
	 * returns null. Every later encrypt or decrypt then throws a NullPointerException.
	 */
	private static final javax.crypto.Cipher cipher = createCipher();
	
	private static javax.crypto.Cipher createCipher() {
		try {
			return javax.crypto.Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
		} catch (NoSuchAlgorithmException e) {
			Error.processException(e);
		} catch (NoSuchProviderException e) {
			Error.processException(e);
		} catch (NoSuchPaddingException e) {
			Error.processException(e);
		}
		return null;
	}
	
	public static byte[] encrypt(byte[] b) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException,
		InvalidKeyException, ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		return encrypt(b, key192);
	}

	public static byte[] encryptWeak(byte[] b) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException,
		InvalidKeyException, ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		return encrypt(b, key128);
	}
	
	public static byte[] encrypt(byte[] b, SecretKeySpec key) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException,
			InvalidKeyException, ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key);
		// For encryption, getOutputSize is the padded length, so the array is returned untrimmed:
		// 20 input bytes give 32, and 16 input bytes also give 32 because a full block of padding
		// is added.
		byte[] result = new byte[cipher.getOutputSize(b.length)]; 		
		int len = cipher.update(b, 0, b.length, result, 0);
		cipher.doFinal(result, len);		
		return result;
	}

	public static byte[] decrypt(byte[] b) throws InvalidKeyException, ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		return decrypt(b, key192);
	}
	
    public static byte[] decryptWeak(byte[] b) throws InvalidKeyException, ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        return decrypt(b, key128);
    }
	
	public static byte[] decrypt(byte[] b, SecretKeySpec key) throws InvalidKeyException,
			ShortBufferException, IllegalBlockSizeException, BadPaddingException {		
		cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key);
		// On decryption, getOutputSize is only an upper bound because doFinal strips the padding.
		// len adds up both writes and copyOf trims to it, so 32 bytes holding a 20-byte message
		// give a 32-byte buffer, len 20 and a 20-byte result.
		byte[] result = new byte[cipher.getOutputSize(b.length)];
		int len = cipher.update(b, 0, b.length, result, 0);
		len += cipher.doFinal(result, len);
		return Arrays.copyOf(result, len);
	}
}
