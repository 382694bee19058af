package com.sysarex.licenses;

import com.sysarex.lib.language.L;

/**
 * A licence error with its code; the message is shown to the user.
 */
public class SQLicenseException extends Exception {

	public SQLicenseException(int code) {
		this(code, L.t(message(code)));
	}

	public SQLicenseException(int code, String message) {
		super(message + " (" + code + ")");
	}

	private static String message(int code) {
		switch (code) {
		case 11: return "License file cannot be loaded.";
		case 12: return "License file cannot be saved.";
		case 17: return "License control hash cannot be created.";
		case 19: return "License signature is not valid.";
		case 20: case 27: return "License data cannot be read.";
		case 21: return "License is for another product.";
		case 22: return "License is for another computer (hardware ID).";
		default: return "License verification failed.";
		}
	}
}
