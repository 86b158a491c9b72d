/*
 * Produces a per-machine identifier. It prefers the contents of /etc/machine-id and otherwise uses
 * the hardware address of the first non-loopback interface that reports one, in the order the
 * system lists interfaces.
 */
package com.veldanex.server.util;

import java.io.IOException;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

/**
 * 本机硬件标识
 */
public class SystemSerialNumber {

	public SystemSerialNumber() {
	}

	/**
	 * 本机的硬件标识：系统的 machine-id，没有时取第一块网卡的 MAC 地址
	 */
	public static String getHardId() throws IOException {
		Path machineId = Paths.get("/etc/machine-id");
		if (Files.isReadable(machineId)) {
			// Decoded with the platform default charset and trimmed to drop the trailing newline.
			return new String(Files.readAllBytes(machineId)).trim();
		}
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			byte[] mac = ni.getHardwareAddress();
			if (mac != null && mac.length > 0 && !ni.isLoopback()) {
				StringBuilder hex = new StringBuilder();
				for (byte b : mac) {
					// Uppercase hex with no separators, so the bytes 0x00 and 0x1A become 001A.
					hex.append(String.format("%02X", b));
				}
				return hex.toString();
			}
		}
		// Reached when neither source yields a value.
		throw new IOException("no hardware id");
	}
}
