package com.evrorex.service.util;

/**
 * The bytes of a file read from the external directory; length 0 when the file is missing.
 */
public class ExternalFileData {

	private final byte[] data;

	public ExternalFileData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public int getLength() {
		return data.length;
	}
}
