/*
 * Binds the launcher to one machine and install path through an AES-encrypted JSON record stored
 * in conf/XinLauncher.data. valid() decrypts that record and checks its disk, board and processor
 * values, run path and timestamp against the live machine; if the check fails or throws, it writes
 * a fresh record. Values already stored by MachineInfo under the config's path_key replace the
 * per-field hardware comparison. cipherContent and UD are static state set only by successful
 * validation or regeneration. checkMachineFile compares a decrypted record against a separately
 * supplied machine record.
 */
package cn.valvovia.xin.launcher.system;

import cn.valvovia.xin.launcher.Starter;
import cn.valvovia.xin.launcher.tomcat.SystemLogger;
import cn.valvovia.xin.launcher.utils.AESUtil;
import cn.valvovia.xin.launcher.utils.CommonFun;
import cn.valvovia.xin.launcher.utils.MD5;
import cn.valvovia.xin.launcher.utils.MachineInfo;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LauncherValid {

    private static final SystemLogger logger = new SystemLogger(LauncherValid.class);

    /**
     * Filled by init(); these three stay null until validCipher(String) calls init().
     */
    private static String BaseBoradSN;

    private static String CpuSN;

    private static String DiskSN;

    public static String UD;

    private static final File configFile = new File(Starter.RUN_PATH, "conf" + File.separator + "XinLauncher.ini");

    private static final File cipherFile = new File(Starter.RUN_PATH, "conf" + File.separator + "XinLauncher.data");

    public static final File licenseFile = new File(Starter.RUN_PATH,"conf/license");

    /**
     * Ciphertext accepted or written by this class, returned by getCode(); it is null before
     * valid() succeeds or regenerates.
     */
    private static String cipherContent;

    /**
     * Re-reads the live hardware values, so each validation compares against the current machine
     * rather than values cached at class load.
     */
    public static void init() {
        BaseBoradSN = MachineInfo.getSerialNumber();
        CpuSN = MachineInfo.getProcessorId();
        DiskSN = MachineInfo.getDisksNumber();
    }

    /**
     * Returns the same key on every call, the MD5 of a fixed constant, so every encrypt and
     * decrypt in this class uses one key.
     */
    public static String generateKey() {
        return MD5.md5("KEY_SEED_PLACEHOLDER".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 处理文件前带的 BOM 问题
     */
    private static String deleteUTF8Bom(String fileStr) {
        // Converts the string with the platform default charset, then drops the first three bytes
        // only when they are EF BB BF. For example, the bytes EF BB BF 41 42 become "AB".
        byte[] UTF8_BOM_BYTES = new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
        byte[] bytes = fileStr.getBytes();
        if (bytes[0] == (UTF8_BOM_BYTES[0]) && bytes[1] == (UTF8_BOM_BYTES[1]) && bytes[2] == (UTF8_BOM_BYTES[2])) {
            return new String(bytes, 3, bytes.length - 3);
        }
        return fileStr;
    }


    /**
     * Returns the whole cipher file as UTF-8 text; a missing file throws, which valid() treats as
     * a failed check.
     */
    public static String loadCipher() throws IOException {
        try (FileInputStream fis = new FileInputStream(cipherFile)) {
            int iAvail = fis.available();
            byte[] bytes = new byte[iAvail];
            fis.read(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /**
     * Decrypts a machine-info string with the shared key and parses it into an untyped Map keyed
     * like generateCipherContent's output.
     */
    public static Map decodeMachineInfoKey(String machineInfoKey){
        String key = generateKey();
        machineInfoKey = AESUtil.decrypt(machineInfoKey, key);
        Map machineInfoMap = JSON.parseObject(machineInfoKey, Map.class);
        return machineInfoMap;
    }

    /**
     * Any exception from validCipher() is logged and counted as failure, so a missing,
     * undecryptable or malformed file always leads to generateCipher().
     */
    public static void valid() throws Exception {
        boolean f = false;
        logger.info("开始验证授权码文件 =============> ");
        try {
            f = validCipher();
            logger.info("授权码文件校验结果 ==> {} ", f);
        } catch (Exception e) {
            logger.error("验证授权码文件异常 ==> {} ", e.getMessage());
        }
        if (!f) {
            logger.info("验证授权码文件失败 重新生成");
            generateCipher();
        }
    }

    /**
     * Null until valid() has either accepted or regenerated the cipher file.
     */
    public static String getCode() {
        return cipherContent;
    }

    /**
     * Runs the full content check, so the record's ct must also lie within 1000 ms of the cipher
     * file's modification time, and missing MachineInfo entries get written.
     */
    public static boolean validLicenseCipher(String licenseContent){
        String key = generateKey();
        return validCipher(AESUtil.decrypt(licenseContent, key));
    }

    /**
     * Two paths can accept the file: the full content check, or checkMachineFile comparing the
     * file's decrypted content with the same file read again as the machine record.
     */
    private static boolean validCipher() throws Exception {
        String key = generateKey();
        String cipher = loadCipher();

        String content = AESUtil.decrypt(cipher, key);


        if (validCipher(content)) {
            cipherContent = cipher;
            return true;
        } else {
            // With prod set to true, checkMachineFile returns true or throws; a throw reaches
            // valid(), which regenerates the file.
            if(checkMachineFile(content,null,null,true)){
                cipherContent = cipher;
                return true;
            }

        }

        return false;
    }

    /**
     * Checks run in the order ds, bs, cs, rp, then ct; the first failure returns false, and a
     * stage that passed has already written its value through MachineInfo.
     */
    private static boolean validCipher(String content){
        if (CommonFun.isNe(content)) {
            return false;
        }

        init();

        // A missing path_key is replaced by the current millisecond time and saved to the ini
        // file, so later runs look up stored values under the same key.
        String pathKey = Starter.config.getProperty("path_key");
        if (CommonFun.isNe(pathKey)) {
            pathKey = String.valueOf(System.currentTimeMillis());
            rewriteIniFile("path_key", pathKey);
        }
        Map cipherMap = JSON.parseObject(content, Map.class);

        // The disk value is compared only when nothing is stored yet under path_key; once stored,
        // this comparison is skipped on later runs.
        String registryDisksNumber = MachineInfo.getRegistryDisksNumber(pathKey);
        if (CommonFun.isNe(registryDisksNumber)) {
            logger.warn("签名校验异常(DS) ==> 系统注册未录入硬盘码(DS) ====> 继续下一步校验");
            if (!DiskSN.equals(cipherMap.get("ds"))) {
                logger.error("签名校验异常(DS) ==> 继续校验是否由于编码BOM导致错误 ====> ");
                String ds = deleteUTF8Bom(cipherMap.get("ds").toString());
                if (DiskSN.equals(ds)) {
                    logger.info("====> 签名校验异常(DS) 是由于文件编码BOM导致异常 现已进行处理 结果允许通过");
                } else {
                    logger.error("签名校验异常(DS) ==> 本机(" + DiskSN + ") != 解析数据(" + cipherMap.get("ds") + ")");
                    MachineInfo.delOldFile();
                    return false;
                }
            }
            // Reached on an exact match or a match after stripping a BOM, so the stored value is
            // always the live disk number.
            MachineInfo.writeDisksNumber(pathKey, DiskSN);
        } else {
            logger.info("系统注册表已录入硬盘码");
        }

        // Same pattern as the disk check, for the value stored under "bs".
        String registrySerialNumber = MachineInfo.getRegistrySerialNumber(pathKey);
        if (CommonFun.isNe(registrySerialNumber)) {
            logger.warn("签名校验异常(BS) ==> 系统注册未录入主板序列号(BS) ====> 继续下一步校验");
            if (!BaseBoradSN.equals(cipherMap.get("bs"))) {
                logger.error("签名校验异常(BS) ==> 继续校验是否由于编码BOM导致错误 ====> ");
                String bs = deleteUTF8Bom(cipherMap.get("bs").toString());
                if (BaseBoradSN.equals(bs)) {
                    logger.info("====> 签名校验异常(BS) 是由于文件编码BOM导致异常 现已进行处理 结果允许通过");
                } else {
                    logger.error("签名校验异常(BS) ==> 本机(" + BaseBoradSN + ") != 解析数据(" + cipherMap.get("bs") + ")");
                    MachineInfo.delOldFile();
                    return false;
                }
            }
            MachineInfo.writeSerialNumber(pathKey, BaseBoradSN);
        } else {
            logger.info("系统注册表已录入主板序列号");
        }

        // Same pattern again, for the value stored under "cs".
        String registryProcessorId = MachineInfo.getRegistryProcessorId(pathKey);
        if (CommonFun.isNe(registryProcessorId)) {
            logger.warn("签名校验异常(CS) ==> 系统注册未录入处理器ID(CS) ====> 继续下一步校验");
            if (!CpuSN.equals(cipherMap.get("cs"))) {
                logger.error("签名校验异常(CS) ==> 继续校验是否由于编码BOM导致错误 ====> ");
                String cs = deleteUTF8Bom(cipherMap.get("cs").toString());
                if (CpuSN.equals(cs)) {
                    logger.info("====> 签名校验异常(CS) 是由于文件编码BOM导致异常 现已进行处理 结果允许通过");
                } else {
                    logger.error("签名校验异常(CS) ==> 本机(" + CpuSN + ") != 解析数据(" + cipherMap.get("cs") + ")");
                    MachineInfo.delOldFile();
                    return false;
                }
            }
            MachineInfo.writeProcessorId(pathKey, CpuSN);
        } else {
            logger.info("系统注册表已录入处理器内码");
        }

        // Unlike the three hardware checks, the run path is compared on every run, and a mismatch
        // returns false without calling MachineInfo.delOldFile().
        if (!Starter.RUN_PATH.equals(cipherMap.get("rp"))) {
            logger.error("签名校验异常(RUN_PATH) ==> 继续校验是否由于编码BOM导致错误 ====> ");
            String rp = deleteUTF8Bom(cipherMap.get("rp").toString());
            if (Starter.RUN_PATH.equals(rp)) {
                logger.info("====> 签名校验异常(RUN_PATH) 是由于文件编码BOM导致异常 现已进行处理 结果允许通过");
            } else {
                logger.error("签名校验异常(RUN_PATH) ==> 本机(" + Starter.RUN_PATH + ") != 解析数据(" + cipherMap.get("rp") + ")");
                return false;
            }

        }
        // The record's ct must be within 1000 ms of the cipher file's last-modified time; for
        // example, ct 5000 and mt 5800 differ by 800 and pass, while 5000 and 6001 fail.
        long mt = cipherFile.lastModified();
        long ct = Long.parseLong(cipherMap.get("ct").toString());
        // UD is set from the record only when every check has passed.
        if (Math.abs(ct - mt) <= 1000) {
            UD = cipherMap.get("ud").toString();
            return true;
        } else {
            logger.error("签名校验异常(文件时间异常) ==> Math.abs(ct（" + ct + "） - mt（" + mt + "）) > 1000");
            return false;
        }
    }


    /**
     * Updates the shared config in memory, then rewrites the whole ini file; an IOException is
     * only printed, so the in-memory value still holds.
     */
    private static void rewriteIniFile(String key, String val) {
        FileOutputStream fileOutputStream = null;
        try {
            Starter.config.setProperty(key, val);
            fileOutputStream = new FileOutputStream(configFile);
            Starter.config.store(fileOutputStream, "save success");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes the existing cipher file if present; the license file is deleted only when no cipher
     * file exists.
     */
    private static void generateCipher() throws IOException {
        String key = generateKey();
        String content = generateCipherContent();
        String cipher = AESUtil.encrypt(content, key);
        if(cipherFile.exists()){
            cipherFile.delete();
        }else if(licenseFile.exists()){
            licenseFile.delete();
        }
        // cipherContent is updated only after the write succeeds; a FileNotFoundException is
        // printed and leaves it unchanged.
        try (FileOutputStream fos = new FileOutputStream(cipherFile)) {
            assert cipher != null;
            fos.write(cipher.getBytes(StandardCharsets.UTF_8));
            fos.flush();
            cipherContent = cipher;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records live hardware values, product version, run path, a new UD and the creation time ct
     * as JSON; generateCipher writes it right after, which keeps ct close to the file's
     * modification time.
     */
    private static String generateCipherContent() {
        Map<String, Object> map = new HashMap<>();
        map.put("bs", MachineInfo.getSerialNumber());
        map.put("cs", MachineInfo.getProcessorId());
        map.put("ds", MachineInfo.getDisksNumber());
        map.put("pv", Starter.config.getProperty("product_version"));
        map.put("rp", Starter.RUN_PATH);

        // Each regeneration makes a new random UD, replacing any earlier value.
        UD = UUID.randomUUID().toString();
        map.put("ud", UD);

        map.put("ct", System.currentTimeMillis());

        return JSON.toJSONString(map);
    }


    /**
     * 校验机械码是否一致
     *
     * @param contentInfo    解密后的授权内容
     * @param systemInfo     系统级别加密信息
     * @param machineInfoKey 机械码
     * @param prod           是否生产环境
     */
    public static boolean checkMachineFile(String contentInfo, String systemInfo, String machineInfoKey, boolean prod) throws Exception {
        // 未传入机械码时读取本地授权码文件
        if (machineInfoKey == null || "".equals(machineInfoKey)) {
            // With no machine record passed in, the local cipher file serves as the machine
            // record.
            machineInfoKey = LauncherValid.loadCipher();
        }
        // Decryption and parsing of the machine record happen before contentInfo is checked, so a
        // bad record fails here first.
        Map machineInfoMap = LauncherValid.decodeMachineInfoKey(machineInfoKey);

        // With no decrypted content passed in, systemInfo is decrypted with the shared key
        // instead.
        if (contentInfo == null || "".equals(contentInfo)) {
            String key = LauncherValid.generateKey();
            contentInfo = AESUtil.decrypt(systemInfo, key);
        }

        // Returns false only when both the content and the machine record are empty.
        if (CommonFun.isNe(contentInfo) && CommonFun.isNe(machineInfoMap)) {
            return false;
        }
        Map cipherMap = JSON.parseObject(contentInfo, Map.class);

        // In this branch backCheck is built from the same four tests that follow, so a false
        // result always throws naming the first mismatch in bs, cs, ds, rp order; the method
        // returns only true.
        if (prod) {
            boolean backCheck = machineInfoMap.get("bs").toString().equals(cipherMap.get("bs"))
                    && machineInfoMap.get("cs").toString().equals(cipherMap.get("cs"))
                    && machineInfoMap.get("ds").toString().equals(cipherMap.get("ds"))
                    && Starter.RUN_PATH.equals(cipherMap.get("rp"));
            if (!backCheck) {
                if (!machineInfoMap.get("bs").toString().equals(cipherMap.get("bs"))) {
                    throw new Exception("本机系统主板序列号(" + machineInfoMap.get("bs").toString() + ")与授权码解析对应属性(" + cipherMap.get("bs") + ")不一致,建议删除机械码文件，重启系统获取最新授权机械码");
                }
                if (!machineInfoMap.get("cs").toString().equals(cipherMap.get("cs"))) {
                    throw new Exception("本机系统处理器序号(" + machineInfoMap.get("cs").toString() + ")与授权码解析对应属性(" + cipherMap.get("cs") + ")不一致,建议删除机械码文件，重启系统获取最新授权机械码");
                }
                if (!machineInfoMap.get("ds").toString().equals(cipherMap.get("ds"))) {
                    throw new Exception("本机系统硬盘编码(" + machineInfoMap.get("ds").toString() + ")与授权码解析对应属性(" + cipherMap.get("ds") + ")不一致,建议删除机械码文件，重启系统获取最新授权机械码");
                }
                if (!Starter.RUN_PATH.equals(cipherMap.get("rp"))) {
                    throw new Exception("本机项目实际运行地址(" + Starter.RUN_PATH + ")与授权码解析对应属性(" + cipherMap.get("rp") + ")不一致,建议删除机械码文件，重启系统获取最新授权机械码");
                }
            }
            return backCheck;
        } else {
            // This branch compares the machine record's own rp with the content's rp, while the
            // error reports below test Starter.RUN_PATH.
            boolean backCheck = machineInfoMap.get("bs").toString().equals(cipherMap.get("bs"))
                    && machineInfoMap.get("cs").toString().equals(cipherMap.get("cs"))
                    && machineInfoMap.get("ds").toString().equals(cipherMap.get("ds"))
                    && machineInfoMap.get("rp").toString().equals(cipherMap.get("rp"));
            if (!backCheck) {
                if (!machineInfoMap.get("bs").toString().equals(cipherMap.get("bs"))) {
                    throw new Exception("测试传入机械码对应系统主板序列号(" + machineInfoMap.get("bs").toString() + ")与授权码解析对应属性(" + cipherMap.get("bs") + ")不一致,建议删除机械码文件，重启系统获取最新授权机械码");
                }
                if (!machineInfoMap.get("cs").toString().equals(cipherMap.get("cs"))) {
                    throw new Exception("测试传入机械码对应系统处理器序号(" + machineInfoMap.get("cs").toString() + ")与授权码解析对应属性(" + cipherMap.get("cs") + ")不一致,建议删除机械码文件，重启系统获取最新授权机械码");
                }
                if (!machineInfoMap.get("ds").toString().equals(cipherMap.get("ds"))) {
                    throw new Exception("测试传入机械码对应系统硬盘编码(" + machineInfoMap.get("ds").toString() + ")与授权码解析对应属性(" + cipherMap.get("ds") + ")不一致,建议删除机械码文件，重启系统获取最新授权机械码");
                }
                if (!Starter.RUN_PATH.equals(cipherMap.get("rp"))) {
                    throw new Exception("测试传入机械码对应项目实际运行地址(" + Starter.RUN_PATH + ")与授权码解析对应属性(" + cipherMap.get("rp") + ")不一致,建议删除机械码文件，重启系统获取最新授权机械码");
                }
            }
            return backCheck;
        }
    }


}
