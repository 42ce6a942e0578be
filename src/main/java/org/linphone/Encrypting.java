/*
 * Turns a password string into Base64 text and back with AES-GCM. Both directions fetch the same
 * key through getKey, which creates it on first use and stores it Base64-encoded in private
 * preferences. Every later call reads that key back, so text from encrypt can be decrypted only
 * while the stored key remains.
 */
package org.linphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Camera passwords at rest: AES-GCM with a random key made once and kept in the app's private
 * preferences. The result is Base64 (no newlines): a random IV followed by the ciphertext.
 */
public class Encrypting {
	private static final String PREFS = "encrypting";
	private static final String KEY = "key";
	/**
	 * 12 bytes, the usual GCM IV size; decrypt reads the same count back from the front of the
	 * input.
	 */
	private static final int IV_LENGTH = 12;

	public static String encrypt(String text, Context context) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, getKey(context), new GCMParameterSpec(128, iv));
			byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			// The layout is 12 IV bytes, then the ciphertext with its 16-byte tag; a 5-byte
			// password gives 12 + 5 + 16 = 33 bytes, or 44 Base64 characters.
			byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
			System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decrypt(String text, Context context) {
		try {
			byte[] in = Base64.decode(text, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, getKey(context), new GCMParameterSpec(128, in, 0, IV_LENGTH));
			// With a different key or altered text, doFinal fails the tag check, and the error
			// surfaces as IllegalStateException.
			return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Synchronized so two first calls cannot each generate and store a different key; commit
	 * writes the key before returning.
	 */
	private static synchronized SecretKey getKey(Context context) throws GeneralSecurityException {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String stored = prefs.getString(KEY, null);
		if (stored == null) {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(256);
			stored = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
			prefs.edit().putString(KEY, stored).commit();
		}
		return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
	}
}
