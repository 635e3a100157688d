package com.torrotix.utility;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption with a public key given as base64 X.509 text.
 */
public class RSAUtil {
	private PublicKey publicKey;

	/**
	 * Line breaks in the base64 text are skipped.
	 */
	public void loadPublicKey(String publicKeyStr) throws Exception {
		byte[] buffer = Base64.decode(publicKeyStr, Base64.DEFAULT);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(buffer));
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public byte[] encrypt(PublicKey publicKey, byte[] plainTextData) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		return cipher.doFinal(plainTextData);
	}
}
