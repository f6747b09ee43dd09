package com.pi.common.util;

import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts values for the server with its RSA public key, so that only the server can read them.
 */
public class SecureUtil {

	/** The server's 1024-bit RSA public key (modulus, public exponent 65537). */
	private static final String MODULUS = "cf71db41804cfa797854a56e41846a9be63b05bc5e13a7c55664c6652d10609d"
			+ "e03748736029895e04a3ae6643a67e95a444077dae709dc8061c70dee79e57d9"
			+ "7618bf889bf649cb43cb48f678f0fd929163d033770a12cf22c7bc9c1ab0576a"
			+ "6a1a5b695ecca3001c86c6a4602efe0e844848a3775df4a971d30c0130eee0ad";
	private static final BigInteger EXPONENT = BigInteger.valueOf(65537);

	/** RSA/PKCS#1 encryption of value, Base64 without line breaks. */
	public static String doSecuryByRSA(String value) throws Exception {
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(MODULUS, 16), EXPONENT));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return Base64.encodeToString(cipher.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
