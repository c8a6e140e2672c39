/*
 * Reads three hardware identifiers through OSHI: the computer serial, the processor ID and the
 * first disk's serial. It stores or reads each as a string value under MACHINE_REGISTER_PATH plus
 * a caller-given pathKey in HKEY_CURRENT_USER. Each getter substitutes a fixed prefix plus today's
 * date when the hardware reports an empty value, so that fallback changes from day to day. Each
 * read method pairs with a write method that uses the same key path and value name. Registry
 * failures are printed and logged, and reads then return null. delOldFile() removes the license
 * and cipher files kept under conf.
 */
package cn.valvovia.xin.launcher.utils;

import cn.valvovia.xin.launcher.Starter;
import cn.valvovia.xin.launcher.tomcat.SystemLogger;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.List;

import org.springframework.util.StringUtils;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;

/**
 * 获取机器硬件信息，并在注册表中读写
 *
 */
public class MachineInfo {

    /**
     * Created once at class load and shared by all the hardware getters.
     */
    static SystemInfo si = new SystemInfo();
    static HardwareAbstractionLayer hal = si.getHardware();

    // 注册表根键 HKEY_CURRENT_USER
    private static final int HKEY_CURRENT_USER = 0x80000001;

    private static final String SERIAL_OPTION_NAME = "SERIALNUMBER"; //电脑序列号
    /**
     * Each fallback prefix is followed by the yyyyMMdd date from getToday(), giving eight digits
     * after the prefix.
     */
    private static final String RANDOM_SERIAL_PREFIX = "CHAO_RAN_RANDOM_SERIAL_";
    private static final String PROCESSOR_OPTION_NAME = "PROCESSORID"; //CPU处理器序列号
    private static final String RANDOM_PROCESSOR_PREFIX = "CHAO_RAN_RANDOM_PROCESSOR_";
    private static final String DISK_OPTION_NAME = "DISKNUMBER"; //硬盘号码
    private static final String RANDOM_DISK_PREFIX = "CHAO_RAN_RANDOM_DN_";

    //存储硬件信息位置
    private static final String MACHINE_REGISTER_PATH = "Software\\ChaoRan\\XinLauncher";
    /**
     * Deleted by delOldFile() only when the license file also exists.
     */
    private static final File cipherFile = new File(Starter.RUN_PATH, "conf" + File.separator + "XinLauncher.data");
    public static final File licenseFile = new File(Starter.RUN_PATH,"conf/license");
    private static final SystemLogger logger = new SystemLogger(MachineInfo.class);

    /**
     * 获取当天日期（yyyyMMdd）
     */
    private static String getToday() {
        // 获取当前日期
        LocalDate currentDate = LocalDate.now();

        // 定义格式化
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");

        // 格式化日期
        return currentDate.format(formatter);
    }

    /**
     * 获取计算机序列号，获取不到时用前缀加当天日期代替
     */
    public static String getSerialNumber(){
        // Returns the serial as OSHI reports it. A null or empty serial is replaced by
        // RANDOM_SERIAL_PREFIX plus today's date.
        String serialNumber = null;
        // 获取计算机信息
        ComputerSystem computerSystem = hal.getComputerSystem();
        // 获取计算机序列号
        serialNumber = computerSystem.getSerialNumber();
        if (StringUtils.isEmpty(serialNumber)) {
            serialNumber = RANDOM_SERIAL_PREFIX + getToday();
        }
        return serialNumber;
    }

    /**
     * 从注册表中读取机器序列号
     */
    public static String getRegistrySerialNumber(String pathKey) {
        // Reads the SERIALNUMBER value under MACHINE_REGISTER_PATH\pathKey, the same location
        // writeSerialNumber writes. It returns null when the reflective registry call fails.
        try {
            return RegistryUtils.readString(HKEY_CURRENT_USER,MACHINE_REGISTER_PATH + "\\" + pathKey, SERIAL_OPTION_NAME);
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 往注册表中写入机器序列号
     */
    public static void writeSerialNumber(String pathKey,String serialNumber) {
        // Creates a subkey named after the option, then writes the value into its parent key
        // MACHINE_REGISTER_PATH\pathKey, where getRegistrySerialNumber reads it. Failures are
        // logged, not thrown.
        try {
            // 先创建一个子路径
            RegistryUtils.createKey(HKEY_CURRENT_USER, MACHINE_REGISTER_PATH + "\\" + pathKey + "\\" + SERIAL_OPTION_NAME);
            RegistryUtils.writeStringValue(HKEY_CURRENT_USER, MACHINE_REGISTER_PATH + "\\" + pathKey, SERIAL_OPTION_NAME, serialNumber);
            logger.debug("录入主板序列号");
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            logger.error("录入主板序列号(BS)出现异常:" + e.getMessage());
        }
    }

    /**
     * 获取处理器id
     */
    public static String getProcessorId(){
        // A null or empty processor ID is replaced by RANDOM_PROCESSOR_PREFIX plus today's date.
        String processorId = null;
        // 获取CPU信息
        CentralProcessor processor = hal.getProcessor();
        // 获取处理器ID
        processorId = processor.getProcessorIdentifier().getProcessorID();
        if (StringUtils.isEmpty(processorId)) {
            processorId = RANDOM_PROCESSOR_PREFIX + getToday();
        }
        return processorId;
    }

    /**
     * 从注册表中读取处理器id
     */
    public static String getRegistryProcessorId(String pathKey) {
        // Reads PROCESSORID from the same key that writeProcessorId writes, and returns null on a
        // reflective failure.
        try {
            return RegistryUtils.readString(HKEY_CURRENT_USER,MACHINE_REGISTER_PATH + "\\" + pathKey, PROCESSOR_OPTION_NAME);
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 往注册表中写入处理器id
     */
    public static void writeProcessorId(String pathKey,String processorId) {
        // Follows the same create-then-write pattern as writeSerialNumber, using the PROCESSORID
        // value name.
        try {
            // 先创建一个子路径
            RegistryUtils.createKey(HKEY_CURRENT_USER, MACHINE_REGISTER_PATH + "\\" + pathKey + "\\" + PROCESSOR_OPTION_NAME);
            RegistryUtils.writeStringValue(HKEY_CURRENT_USER, MACHINE_REGISTER_PATH + "\\" + pathKey, PROCESSOR_OPTION_NAME, processorId);
            logger.debug("录入处理器ID");
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            logger.error("录入主板序列号(BS)出现异常:" + e.getMessage());
        }
    }

    /**
     * 获取硬盘号码
     */
    public static String getDisksNumber(){
        // Uses only the first disk store that OSHI returns. When no disks are listed or the serial
        // is empty, it falls back to RANDOM_DISK_PREFIX plus today's date.
        String disksNumber = null;
        // 获取磁盘信息
        List<HWDiskStore> diskStores = hal.getDiskStores();
        // 取第一块硬盘的序列号
        if (!diskStores.isEmpty()) {
            Iterator<HWDiskStore> iterator = diskStores.iterator();
            if (iterator.hasNext()) {
                HWDiskStore disk = iterator.next();
                disksNumber = String.format("%s", disk.getSerial());
            }
        }
        if (StringUtils.isEmpty(disksNumber)) {
            disksNumber = RANDOM_DISK_PREFIX + getToday();
        }
        return disksNumber;
    }

    /**
     * 从注册表中读取硬盘号
     */
    public static String getRegistryDisksNumber(String pathKey) {
        // Reads DISKNUMBER from the same key that writeDisksNumber writes, and returns null on a
        // reflective failure.
        try {
            return RegistryUtils.readString(HKEY_CURRENT_USER,MACHINE_REGISTER_PATH + "\\" + pathKey, DISK_OPTION_NAME);
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 往注册表中写入硬盘号
     */
    public static void writeDisksNumber(String pathKey,String disksNumber) {
        // Follows the same create-then-write pattern, using the DISKNUMBER value name.
        try {
            // 先创建一个子路径
            RegistryUtils.createKey(HKEY_CURRENT_USER, MACHINE_REGISTER_PATH + "\\" + pathKey + "\\" + DISK_OPTION_NAME);
            RegistryUtils.writeStringValue(HKEY_CURRENT_USER, MACHINE_REGISTER_PATH + "\\" + pathKey, DISK_OPTION_NAME, disksNumber);
            logger.debug("录入硬盘码");
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            logger.error("录入硬盘码(DS)出现异常:" + e.getMessage());
        }
    }

    /**
     * 删除原来旧的序列号文件和序列号临时缓冲文件
     */
    public static void delOldFile() {
        // The cipher file is deleted only inside the license check, so a cipher file without a
        // license file is left in place. The results of delete() are ignored.
        if (licenseFile.exists()) {
            licenseFile.delete();
            if (cipherFile.exists()) {
                cipherFile.delete();
            }
        }
    }
}
