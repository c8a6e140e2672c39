/*
 * Returns three machine identifiers (board serial, processor ID, first disk serial), each read
 * first from a shared registry location under HKEY_CURRENT_USER so a value is only computed on the
 * first call. On a miss, each method asks the shared OSHI hardware layer, falls back to a prefixed
 * timestamp if that yields an empty value, then stores the result in the registry. The three
 * methods share no state except the static hardware objects and the registry location, so they can
 * be called in any order.
 */
package cn.valvovia.xin.launcher.utils;

import cn.valvovia.xin.launcher.tomcat.SystemLogger;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.springframework.util.StringUtils;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;

public class MachineInfo {

    /**
     * Created once at class load and shared by all three methods, so hardware probing setup is not
     * repeated per call.
     */
    static SystemInfo si = new SystemInfo();
    static HardwareAbstractionLayer hal = si.getHardware();

    // Windows registry root handle HKEY_CURRENT_USER
    private static final int HKEY_CURRENT_USER = 0x80000001;

    /**
     * Each option name is the registry value name for one identifier; each prefix marks a value
     * that was generated rather than read from hardware.
     */
    private static final String SERIAL_OPTION_NAME = "SERIALNUMBER";
    private static final String RANDOM_SERIAL_PREFIX = "NORTHWIND_RANDOM_SERIAL_";
    private static final String PROCESSOR_OPTION_NAME = "PROCESSORID";
    private static final String RANDOM_PROCESSOR_PREFIX = "NORTHWIND_RANDOM_PROCESSOR_";
    private static final String DISK_OPTION_NAME = "DISKNUMBER";
    private static final String RANDOM_DISK_PREFIX = "NORTHWIND_RANDOM_DN_";
    private static final String MACHINE_REGISTER_PATH = "Software\\ChaoRan\\XinLauncher";

    private static final SystemLogger logger = new SystemLogger(MachineInfo.class);

    /**
     * 获取主板序列号，首次获取后缓存到注册表
     */
    public static String getSerialNumber() {
        // Stays null if the registry read throws, so a failed lookup returns null to the caller.
        String serialNumber = null;
        try {
            String tempProcessorId = RegistryUtils.readString(HKEY_CURRENT_USER, MACHINE_REGISTER_PATH, SERIAL_OPTION_NAME);
            // Spring's isEmpty treats both null and "" as a miss, so either one falls through to
            // the hardware query.
            if (!StringUtils.isEmpty(tempProcessorId)) {
                return tempProcessorId;
            }
            ComputerSystem computerSystem = hal.getComputerSystem();
            serialNumber = computerSystem.getSerialNumber();
            if (StringUtils.isEmpty(serialNumber)) {
                // The fallback is the prefix plus epoch milliseconds; a clock reading of 5000
                // gives the prefix followed by "5000", and it is kept only because it is then
                // stored.
                serialNumber = RANDOM_SERIAL_PREFIX + new Date().getTime();
            }
            RegistryUtils.createKey(HKEY_CURRENT_USER, MACHINE_REGISTER_PATH + "\\" + SERIAL_OPTION_NAME);
            RegistryUtils.writeStringValue(HKEY_CURRENT_USER, MACHINE_REGISTER_PATH, SERIAL_OPTION_NAME, serialNumber);
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            logger.error("\u7cfb\u7edf\u83b7\u53d6\u4e3b\u677f\u5e8f\u5217\u53f7(BS)\u51fa\u73b0\u5f02\u5e38:" + e.getMessage());
        }
        // If only the registry write fails, the freshly computed value is still returned but not
        // stored, so the next call queries hardware again.
        return serialNumber;
    }

    /**
     * 处理器编码-CPU序列号(CS)
     */
    public static String getProcessorId() {
        String processorId = null;
        try {
            String tempProcessorId = RegistryUtils.readString(HKEY_CURRENT_USER, MACHINE_REGISTER_PATH, PROCESSOR_OPTION_NAME);
            if (!StringUtils.isEmpty(tempProcessorId)) {
                return tempProcessorId;
            }
            CentralProcessor processor = hal.getProcessor();
            processorId = processor.getProcessorIdentifier().getProcessorID();
            if (StringUtils.isEmpty(processorId)) {
                processorId = RANDOM_PROCESSOR_PREFIX + new Date().getTime();
            }
            RegistryUtils.createKey(HKEY_CURRENT_USER, MACHINE_REGISTER_PATH + "\\" + PROCESSOR_OPTION_NAME);
            RegistryUtils.writeStringValue(HKEY_CURRENT_USER, MACHINE_REGISTER_PATH, PROCESSOR_OPTION_NAME, processorId);
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            logger.error("\u7cfb\u7edf\u83b7\u53d6\u5904\u7406\u5668\u7f16\u7801-CPU\u5e8f\u5217\u53f7(CS)\u51fa\u73b0\u5f02\u5e38:" + e.getMessage());
        }
        return processorId;
    }

    /**
     * 硬盘码-硬盘S/N(DS)，取第一块硬盘
     */
    public static String getDisksNumber() {
        String disksNumber = null;
        try {
            String tempDiskNumber = RegistryUtils.readString(HKEY_CURRENT_USER, MACHINE_REGISTER_PATH, DISK_OPTION_NAME);
            if (!StringUtils.isEmpty(tempDiskNumber)) {
                return tempDiskNumber;
            }
            List<HWDiskStore> diskStores = hal.getDiskStores();
            if (diskStores.size() > 0) {
                // Only the first disk in the list is used; the loop breaks after one pass.
                for (Iterator<HWDiskStore> iterator = diskStores.iterator(); iterator.hasNext(); ) {
                    HWDiskStore disk = iterator.next();
                    // A null serial formats to the text "null", which is not empty, so it is
                    // stored rather than replaced by the fallback.
                    disksNumber = String.format("%s", disk.getSerial());
                    break;
                }
            }
            if (StringUtils.isEmpty(disksNumber)) {
                disksNumber = RANDOM_DISK_PREFIX + new Date().getTime();
            }
            RegistryUtils.createKey(HKEY_CURRENT_USER, MACHINE_REGISTER_PATH + "\\" + DISK_OPTION_NAME);
            RegistryUtils.writeStringValue(HKEY_CURRENT_USER, MACHINE_REGISTER_PATH, DISK_OPTION_NAME, disksNumber);
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            logger.error("\u7cfb\u7edf\u83b7\u53d6\u786c\u76d8\u7801-\u786c\u76d8S/N(DS)\u51fa\u73b0\u5f02\u5e38:" + e.getMessage());
        }
        return disksNumber;
    }
}
