/*
 * Collects three hardware identifiers through OSHI (the board serial number, the processor ID and
 * the first disk's serial), substituting a prefixed timestamp when a value is missing. Each
 * identifier can also be stored and read back as a string value under one HKEY_CURRENT_USER path
 * via RegistryUtils. All getters share one static SystemInfo and its hardware layer, created when
 * the class loads. Registry readers return null when RegistryUtils throws, and writers only print
 * and log, so callers must handle null and get no signal of a failed write. A separate helper
 * removes the local license and cipher files.
 */
package cn.valvovia.xin.launcher.utils;

import cn.valvovia.xin.launcher.Starter;
import cn.valvovia.xin.launcher.tomcat.SystemLogger;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.List;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;

public class MachineInfo {

    /**
     * Created once at class load and shared by every hardware getter; all queries go through hal.
     */
    static SystemInfo si = new SystemInfo();
    static HardwareAbstractionLayer hal = si.getHardware();

    // 注册表根键 HKEY_CURRENT_USER
    private static final int HKEY_CURRENT_USER = 0x80000001;

    /**
     * Registry value names, each paired with the prefix used when the hardware reports nothing for
     * that identifier.
     */
    private static final String SERIAL_OPTION_NAME = "SERIALNUMBER";
    private static final String RANDOM_SERIAL_PREFIX = "ACME_RANDOM_SERIAL_";
    private static final String PROCESSOR_OPTION_NAME = "PROCESSORID";
    private static final String RANDOM_PROCESSOR_PREFIX = "ACME_RANDOM_PROCESSOR_";
    private static final String DISK_OPTION_NAME = "DISKNUMBER";
    private static final String RANDOM_DISK_PREFIX = "ACME_RANDOM_DN_";
    private static final String MACHINE_REGISTER_PATH = "Software\\ChaoRan\\XinLauncher";

    /**
     * Both files resolve against Starter.RUN_PATH, giving RUN_PATH/conf/XinLauncher.data and
     * RUN_PATH/conf/license.
     */
    private static final File cipherFile = new File(Starter.RUN_PATH, "conf" + File.separator + "XinLauncher" + ".data");
    public static final File licenseFile = new File(Starter.RUN_PATH, "conf/license");
    private static final SystemLogger logger = new SystemLogger(MachineInfo.class);


    public static String getSerialNumber() {
        String serialNumber = null;
        //使用hal.getComputerSystem()获取服务器序列号
        ComputerSystem computerSystem = hal.getComputerSystem();
        serialNumber = computerSystem.getSerialNumber();

        // For a null or empty serial, the result is RANDOM_SERIAL_PREFIX followed by the current
        // epoch milliseconds, e.g. the prefix plus 1234567890123. Repeated calls on such a machine
        // therefore return different values.
        if (serialNumber == null || serialNumber.isEmpty()) {
            serialNumber = RANDOM_SERIAL_PREFIX + new Date().getTime();
        }

        return serialNumber;
    }

    /**
     * 读取注册表中主板序列号
     */
    public static String getRegistrySerialNumber() {

        // Returns whatever RegistryUtils.readString yields for the SERIALNUMBER value; reflection
        // errors are printed and turned into null.
        try {
            return RegistryUtils.readString(HKEY_CURRENT_USER, MACHINE_REGISTER_PATH, SERIAL_OPTION_NAME);
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 录入主板信息
     */
    public static void writeSerialNumber(String serialNumber) {
        try {
            // A subkey named after the option is created first, but the value itself is written
            // under MACHINE_REGISTER_PATH. Errors are printed and logged, never rethrown.
            RegistryUtils.createKey(HKEY_CURRENT_USER, MACHINE_REGISTER_PATH + "\\" + "SERIALNUMBER");
            RegistryUtils.writeStringValue(HKEY_CURRENT_USER, MACHINE_REGISTER_PATH, SERIAL_OPTION_NAME, serialNumber);
            logger.debug("录入主板序列号");

        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            logger.error("录入主板序列号(BS)出现异常:" + e.getMessage());

        }
    }

    public static String getProcessorId() {
        String processorId = null;
        CentralProcessor processor = hal.getProcessor();
        processorId = processor.getProcessorIdentifier().getProcessorID();

        // Same fallback rule as the serial number, using the processor prefix and a fresh
        // timestamp.
        if (processorId == null || processorId.isEmpty()) {
            processorId = RANDOM_PROCESSOR_PREFIX + new Date().getTime();
        }

        return processorId;
    }

    public static String getRegistryProcessorId() {

        try {
            // Mirrors the serial-number reader for the PROCESSORID value and returns null on
            // reflection errors.
            return RegistryUtils.readString(HKEY_CURRENT_USER, MACHINE_REGISTER_PATH, PROCESSOR_OPTION_NAME);
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * 录入处理器ID
     */
    public static void writeProcessorId(String processorId) {

        try {
            // Same create-then-write order as writeSerialNumber, with the value again stored
            // directly under MACHINE_REGISTER_PATH.
            RegistryUtils.createKey(HKEY_CURRENT_USER, MACHINE_REGISTER_PATH + "\\" + "PROCESSORID");
            RegistryUtils.writeStringValue(HKEY_CURRENT_USER, MACHINE_REGISTER_PATH, PROCESSOR_OPTION_NAME, processorId);
            logger.debug("录入处理器ID");

        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            logger.error("录入主板序列号(BS)出现异常:" + e.getMessage());

        }

    }


    /**
     * 获取第一块磁盘的序列号
     */
    public static String getDisksNumber() {
        String diskNumber = null;
        List<HWDiskStore> disks = hal.getDiskStores();
        // Only the first disk in OSHI's list is used, because the loop breaks after one pass.
        if (!disks.isEmpty()) {

            for (HWDiskStore disk : disks) {
                // String.format turns a null serial into the text "null", which is neither null
                // nor empty. As a result, the timestamp fallback applies only when there are no
                // disks or the serial is empty.
                diskNumber = String.format("%s", disk.getSerial()); //获取磁盘序列号
                break;
            }
        }
        if (diskNumber == null || diskNumber.isEmpty()) {
            diskNumber = RANDOM_DISK_PREFIX + new Date().getTime();
        }

        return diskNumber;
    }

    /**
     * 获取注册表中磁盘序列号
     *
     * @return 磁盘序列号
     **/
    public static String getRegistryDisksNumber() {

        try {
            // Reads the DISKNUMBER value; reflection errors are printed and yield null.
            return RegistryUtils.readString(HKEY_CURRENT_USER, MACHINE_REGISTER_PATH, DISK_OPTION_NAME);
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * 录入磁盘序列号
     */
    public static void writeDisksNumber(String disksNumber) {

        try {
            // Same create-then-write order as the other writers; failures are printed and logged
            // only.
            RegistryUtils.createKey(HKEY_CURRENT_USER, MACHINE_REGISTER_PATH + "\\" + "DISKNUMBER");
            RegistryUtils.writeStringValue(HKEY_CURRENT_USER, MACHINE_REGISTER_PATH, DISK_OPTION_NAME, disksNumber);
            logger.debug("录入硬盘码");

        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            logger.error("录入硬盘码(DS)出现异常:" + e.getMessage());
        }
    }

    /**
     * 删除本地旧有文件
     */
    public static void delOldFile() {
        //将本地旧license文件、cipher文件删除
        if (licenseFile.exists()) {
            // The cipher file is deleted only inside this branch, so it stays when no license file
            // exists. Results of delete are ignored.
            licenseFile.delete();
            if (cipherFile.exists()) {
                cipherFile.delete();
            }
        }

    }


}
