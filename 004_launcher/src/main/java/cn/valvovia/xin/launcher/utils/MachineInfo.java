/*
 * Reads hardware identifiers through OSHI (the machine serial, the processor ID and the first
 * disk's serial), all from one hardware layer built when the class loads.
 */
package cn.valvovia.xin.launcher.utils;

import java.util.List;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;

public class MachineInfo {
	static SystemInfo si = new SystemInfo();
	/**
	 * Must stay after si, since static fields initialize in textual order.
	 */
	static HardwareAbstractionLayer hal = si.getHardware();

	public static String getSerialnumber() {
		ComputerSystem computerSystem = hal.getComputerSystem();
		return computerSystem.getSerialNumber();
	}

	public static String getprocessorid() {
		CentralProcessor processor = hal.getProcessor();
		return processor.getProcessorIdentifier().getProcessorID();
	}

	public static String getDisksNumber() {
		// Stays null when no disk is reported.
		String disksNumber = null;
		List<HWDiskStore> diskStores = hal.getDiskStores();
		if (diskStores.size() > 0) {
			// only the serial of the first disk is used
			for (HWDiskStore disk : diskStores) {
				// "%s" turns a null serial into the text "null".
				disksNumber = String.format("%s", disk.getSerial());
				break;
			}
		}
		return disksNumber;
	}
}
