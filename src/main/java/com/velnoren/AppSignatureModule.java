/*
 * Returns the SHA-256 fingerprints of the running package's signing certificates to JavaScript.
 * getAppSignature reads the signatures through the package manager, hashes each one and turns each
 * digest into lowercase hex with bytesToHex; a failed lookup or a missing algorithm rejects the
 * promise with a short code.
 */
package com.velnoren;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppSignatureModule extends ReactContextBaseJavaModule {

	/**
	 * Maps a nibble value 0-15 to its lowercase hex digit.
	 */
	private static final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

	AppSignatureModule(ReactApplicationContext reactContext) {
		super(reactContext);
	}

	@Override
	public String getName() {
		return "AppSignatureModule";
	}

	@ReactMethod
	public void getAppSignature(Promise promise) {
		ReactApplicationContext context = getReactApplicationContext();
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signatures = packageInfo.signatures;
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			String result = "";
			for (Signature signature : signatures) {
				md.update(signature.toByteArray());
				// digest() resets md, so each signature is hashed on its own; every entry gets a
				// leading comma, so two certificates give ",<64 hex>,<64 hex>" and none give "".
				result += "," + bytesToHex(md.digest());
			}
			promise.resolve(result);
		} catch (PackageManager.NameNotFoundException e) {
			promise.reject("NameNotFound", e);
		} catch (NoSuchAlgorithmException e) {
			promise.reject("NoSuchAlgorithm", e);
		}
	}

	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// Masking with 0xFF turns a signed byte into 0-255; byte -1 becomes 255, whose nibbles
			// 15 and 15 give "ff".
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_ARRAY[v >>> 4];
			hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
		}
		return new String(hexChars);
	}

}
