package com.sysarex.licenses;

/**
 * A licence error with its code; the message is shown to the user.
 */
public class SQLicenseException extends Exception {

	private final int code;

	public SQLicenseException(int code) {
		this(code, message(code));
	}

	public SQLicenseException(int code, String message) {
		super(message + " (" + code + ")");
		this.code = code;
	}

	public int getCode() {
		return code;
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
		case 30: return "License number is empty.";
		default: return "License verification failed.";
		}
	}
}
