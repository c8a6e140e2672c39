/*
 * Binds the launcher to the machine and directory it first ran in by keeping an AES-encrypted JSON
 * record of board, CPU and disk serial numbers, run path, a random ID and a creation time in
 * conf/XinLauncher.data. valid() is the entry point: it loads and decrypts the record, compares
 * each field with fresh machine readings and the file's modification time, and on any failure or
 * exception writes a new record. Every encrypt and decrypt uses the key from generateKey(). The
 * static fields hold the latest machine readings, the unique ID and the current encrypted text,
 * shared by all callers.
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
     * Serials cached by init(); they stay null until it runs, which is why validCipher(String)
     * calls init() before comparing.
     */
    private static String BaseBoradSN;

    private static String CpuSN;

    private static String DiskSN;

    // 唯一ID
    public static String UD;

    /**
     * 授权码内容文件
     */
    private static final File cipherFile = new File(Starter.RUN_PATH, "conf" + File.separator + "XinLauncher.data");
    /**
     * Only touched by generateCipher, which deletes it when the data file is absent.
     */
    public static final File licenseFile = new File(Starter.RUN_PATH, "conf/license");

    /**
     * Encrypted text of the last record that passed validation or was just written; getCode()
     * returns it, and it stays null until one of those happens.
     */
    private static String cipherContent;

    public static void init() {
        BaseBoradSN = MachineInfo.getSerialNumber();
        CpuSN = MachineInfo.getProcessorId();
        DiskSN = MachineInfo.getDisksNumber();
    }

    /**
     * Any exception from reading, decrypting, parsing or checkMachineFile is logged and counted as
     * failure, so a missing or damaged file leads to regeneration; an exception from
     * generateCipher itself propagates.
     */
    public static void valid() throws Exception {
        boolean checkResult = false;
        logger.info("开始验证授权码文件 =============> ");
        try {
            checkResult = validCipher();
            logger.info("授权码文件校验结果 ==> {} ", checkResult);
        } catch (Exception exception) {
            logger.error("验证授权码文件异常 ==> {} ", exception.getMessage());
        }
        if (!checkResult) {
            logger.info("验证授权码文件失败 重新生成");
            generateCipher();
        }
    }

    public static String getCode() {
        return cipherContent;
    }

    /**
     * 解密传入的授权内容并校验
     */
    public static boolean validLicenseCipher(String licenseContent) {
        // 生成秘钥
        String secretString = generateKey();
        // Applies the same field checks as the file path, including the comparison against the
        // data file's modification time, so the supplied text only passes if its ct matches that
        // file.
        return validCipher(AESUtil.decrypt(licenseContent, secretString));
    }

    /**
     * Decryption result is passed straight on; a null or empty result fails validCipher(String)
     * and then goes to the machine-check fallback.
     */
    private static boolean validCipher() throws Exception {
        // 生成秘钥
        String secretString = generateKey();
        // 加载授权码文件
        String cipher = loadCipher();
        // 解密授权码文件内容
        String content = AESUtil.decrypt(cipher, secretString);
        if (validCipher(content)) {
            cipherContent = cipher;
            return true;
        }

        // 本地校验失败，再与授权文件中的机检码进行比较
        if (checkMachineFile(content, null, null, true)) {
            cipherContent = cipher;
            return true;
        }

        return false;
    }

    private static boolean validCipher(String content) {
        if (!CommonFun.isNe(content)) {
            init();
            // 保存到Map中
            Map cipherMap = JSON.parseObject(content, Map.class);
            // The raw value is compared first; only on mismatch is a leading UTF-8 BOM stripped
            // and the comparison retried, so a value such as a BOM followed by the serial still
            // passes. The same pattern repeats for cs, ds and rp.
            if (!BaseBoradSN.equals(cipherMap.get("bs"))) {
                logger.error("签名校验异常(BS) ==> 继续校验是否由于编码BOM导致错误 ====> ");
                String bs = deleteUTF8Bom(cipherMap.get("bs").toString());
                if (!BaseBoradSN.equals(bs)) {
                    logger.error("签名校验异常(BS) ==> 本机(" + BaseBoradSN + ") != 解析数据(" + cipherMap.get("bs") + ")");
                    return false;
                } else {
                    logger.info("====> 签名校验异常(BS) 是由于文件编码BOM导致异常 现已进行处理 结果允许通过");
                }
            }
            if (!CpuSN.equals(cipherMap.get("cs"))) {
                logger.error("签名校验异常(CS) ==> 继续校验是否由于编码BOM导致错误 ====> ");
                String cs = deleteUTF8Bom(cipherMap.get("cs").toString());
                if (!CpuSN.equals(cs)) {
                    logger.error("签名校验异常(CS) ==> 本机(" + CpuSN + ") != 解析数据(" + cipherMap.get("cs") + ")");
                    return false;
                } else {
                    logger.info("====> 签名校验异常(CS) 是由于文件编码BOM导致异常 现已进行处理 结果允许通过");
                }
            }
            if (!DiskSN.equals(cipherMap.get("ds"))) {
                logger.error("签名校验异常(DS) ==> 继续校验是否由于编码BOM导致错误 ====> ");
                String ds = deleteUTF8Bom(cipherMap.get("ds").toString());
                if (!DiskSN.equals(ds)) {
                    logger.error("签名校验异常(DS) ==> 本机(" + DiskSN + ") != 解析数据(" + cipherMap.get("ds") + ")");
                    return false;
                } else {
                    logger.info("====> 签名校验异常(DS) 是由于文件编码BOM导致异常 现已进行处理 结果允许通过");
                }
            }
            if (!Starter.RUN_PATH.equals(cipherMap.get("rp"))) {
                logger.error("签名校验异常(RUN_PATH) ==> 继续校验是否由于编码BOM导致错误 ====> ");
                String rp = deleteUTF8Bom(cipherMap.get("rp").toString());
                if (!Starter.RUN_PATH.equals(rp)) {
                    logger.error("签名校验异常(RUN_PATH) ==> 本机(" + Starter.RUN_PATH + ") != 解析数据(" + cipherMap.get("rp") + ")");
                    return false;
                } else {
                    logger.info("====> 签名校验异常(RUN_PATH) 是由于文件编码BOM导致异常 现已进行处理 结果允许通过");
                }
            }
            // 文件修改时间
            long mt = cipherFile.lastModified();
            // 获取保存的数据
            long ct = Long.parseLong(cipherMap.get("ct").toString());
            // 误差1000毫秒
            if (Math.abs(ct - mt) <= 1000L) {
                // UD is only taken from the record when every check passes; otherwise it keeps its
                // previous value.
                UD = cipherMap.get("ud").toString();
                return true;
            } else {
                logger.error("签名校验异常(文件时间异常) ==> Math.abs(ct（" + ct + "） - mt（" + mt + "）) > 1000");
            }
        }
        return false;
    }

    /**
     * 除去UTF-8编码文件中的BOM（Byte Order Mark）字节顺序标记
     */
    private static String deleteUTF8Bom(String fileStr) {
        // 定义UTF-8格式的BOM
        byte[] UTF8_BOM_BYTES = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

        // Encodes and decodes with the platform default charset, so the BOM bytes are only found
        // when that charset is UTF-8.
        byte[] bytes = fileStr.getBytes();
        if (bytes.length >= 3 && bytes[0] == UTF8_BOM_BYTES[0] && bytes[1] == UTF8_BOM_BYTES[1] && bytes[2] == UTF8_BOM_BYTES[2]) {
            return new String(bytes, 3, bytes.length - 3);
        } else {
            return fileStr;
        }
    }

    /**
     * 加载授权文件
     */
    public static String loadCipher() throws IOException {
        // The buffer is sized from available() and filled by a single read, then decoded as UTF-8
        // to match how generateCipher writes it.
        try (FileInputStream fis = new FileInputStream(cipherFile)) {
            int available = fis.available();
            byte[] bytes = new byte[available];
            fis.read(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /**
     * 授权码文件生成
     */
    private static void generateCipher() throws IOException {
        // 生成秘钥
        String secretString = generateKey();
        // 系统环境信息内容
        String content  = generateCipherContent();
        // 获取加密后的内容
        String encrypt  = AESUtil.encrypt(content, secretString);
        // The license file is only deleted when the data file does not exist; an existing data
        // file is deleted and then recreated below.
        if (cipherFile.exists()) {
            cipherFile.delete();
        } else if (licenseFile.exists()) {
            licenseFile.delete();
        }
        try (FileOutputStream fos = new FileOutputStream(cipherFile)) {
            // The assert only runs when assertions are enabled with -ea.
            assert encrypt != null;
            fos.write(encrypt.getBytes(StandardCharsets.UTF_8));
            fos.flush();
            // 加密后的内容
            cipherContent = encrypt;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 生成秘钥
     */
    public static String generateKey() {
        // The key is the MD5 of a fixed string, so it is the same on every call and every machine,
        // which lets any record this class writes be decrypted here.
        String secret = "KEY_PLACEHOLDER";
        return MD5.md5(secret.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 生成授权码内容
     */
    private static String generateCipherContent() {
        // Uses the same keys that validCipher(String) checks, plus pv, which no check reads.
        // Setting UD here gives a fresh random ID each time a record is regenerated.
        Map<String, Object> map = new HashMap<>();
        map.put("bs", MachineInfo.getSerialNumber());
        map.put("cs", MachineInfo.getProcessorId());
        map.put("ds", MachineInfo.getDisksNumber());
        map.put("pv", Starter.config.getProperty("product_version"));
        map.put("rp", Starter.RUN_PATH);
        UD = UUID.randomUUID().toString();
        map.put("ud", UD);
        // Taken before the file is written, so it precedes the file's modification time and must
        // fall within the 1000 ms window checked later.
        map.put("ct", System.currentTimeMillis());
        return JSON.toJSONString(map);
    }

    /**
     * 解析机检码
     */
    public static Map decodeMachineInfoKey(String machineInfoKey) {
        // 生成秘钥
        String secretString = generateKey();
        String cipher = AESUtil.decrypt(machineInfoKey, secretString);
        return JSON.parseObject(cipher, Map.class);
    }

    /**
     * 校验本机机检码与传入机检码是否匹配
     *
     * @param machineInfoKey -- 该唯一识别码中包含系统信息(机检码)
     * @param isProduction   -- 是否为正式机
     */
    public static boolean checkMachineFile(String contentInfo, String systemInfo, String machineInfoKey, boolean isProduction) throws Exception {
        // With no key given, the data file's own encrypted content serves as the machine-check
        // code.
        if (machineInfoKey == null || "".equals(machineInfoKey)) {
            // 加载授权文件中的唯一识别码值
            machineInfoKey = loadCipher();
        }
        // 解析唯一识别码值
        Map machineInfoMap = decodeMachineInfoKey(machineInfoKey);
        // With no content given, it comes from decrypting systemInfo with the same key.
        if (contentInfo == null || "".equals(contentInfo)) {
            // 生成秘钥
            String secretString = generateKey();
            // 解析唯一识别码中的系统信息
            contentInfo = AESUtil.decrypt(systemInfo, secretString);
        }
        if (!CommonFun.isNe(contentInfo) || !CommonFun.isNe(machineInfoMap)) {
            Map  cipherMap  = JSON.parseObject(contentInfo, Map.class);
            // In production mode the run path is compared with the local RUN_PATH. Because
            // backCheck is the conjunction of exactly the four conditions tested below, a failed
            // check always throws for the first differing field in bs, cs, ds, rp order, and the
            // method returns only true.
            if (isProduction) {
                // 为正式机
                boolean backCheck = machineInfoMap.get("bs").toString().equals(cipherMap.get("bs")) && machineInfoMap.get("cs").toString().equals(cipherMap.get("cs")) && machineInfoMap.get("ds").toString().equals(cipherMap.get("ds")) && Starter.RUN_PATH.equals(cipherMap.get("rp"));
                if (!backCheck) {
                    if (!machineInfoMap.get("bs").toString().equals(cipherMap.get("bs"))) {
                        throw new Exception("本机系统主板序列号(" + machineInfoMap.get("bs").toString() + ")与授权码解析对应属性(" + cipherMap.get("bs") + ")不一致,建议删除机检码文件，重启系统获取最新授权机检码");
                    } else if (!machineInfoMap.get("cs").toString().equals(cipherMap.get("cs"))) {
                        throw new Exception("本机系统处理器序号(" + machineInfoMap.get("cs").toString() + ")与授权码解析对应属性(" + cipherMap.get("cs") + ")不一致,建议删除机检码文件，重启系统获取最新授权机检码");
                    } else if (!machineInfoMap.get("ds").toString().equals(cipherMap.get("ds"))) {
                        throw new Exception("本机系统硬盘编码(" + machineInfoMap.get("ds").toString() + ")与授权码解析对应属性(" + cipherMap.get("ds") + ")不一致,建议删除机检码文件，重启系统获取最新授权机检码");
                    } else if (!Starter.RUN_PATH.equals(cipherMap.get("rp"))) {
                        throw new Exception("本机项目实际运行地址(" + Starter.RUN_PATH + ")与授权码解析对应属性(" + cipherMap.get("rp") + ")不一致,建议删除机检码文件，重启系统获取最新授权机检码");
                    }
                }
                return backCheck;
            } else {
                // 测试机
                boolean backCheck = machineInfoMap.get("bs").toString().equals(cipherMap.get("bs")) && machineInfoMap.get("cs").toString().equals(cipherMap.get("cs")) && machineInfoMap.get("ds").toString().equals(cipherMap.get("ds")) && machineInfoMap.get("rp").toString().equals(cipherMap.get("rp"));
                if (!backCheck) {
                    if (!machineInfoMap.get("bs").toString().equals(cipherMap.get("bs"))) {
                        throw new Exception("测试传入机检码对应系统主板序列号(" + machineInfoMap.get("bs").toString() + ")与授权码解析对应属性(" + cipherMap.get("bs") + ")不一致,建议删除机检码文件，重启系统获取最新授权机检码");
                    } else if (!machineInfoMap.get("cs").toString().equals(cipherMap.get("cs"))) {
                        throw new Exception("测试传入机检码对应系统处理器序号(" + machineInfoMap.get("cs").toString() + ")与授权码解析对应属性(" + cipherMap.get("cs") + ")不一致,建议删除机检码文件，重启系统获取最新授权机检码");
                    } else if (!machineInfoMap.get("ds").toString().equals(cipherMap.get("ds"))) {
                        throw new Exception("测试传入机检码对应系统硬盘编码(" + machineInfoMap.get("ds").toString() + ")与授权码解析对应属性(" + cipherMap.get("ds") + ")不一致,建议删除机检码文件，重启系统获取最新授权机检码");
                    } else if (!Starter.RUN_PATH.equals(cipherMap.get("rp"))) {
                        throw new Exception("测试传入机检码对应项目实际运行地址(" + Starter.RUN_PATH + ")与授权码解析对应属性(" + cipherMap.get("rp") + ")不一致,建议删除机检码文件，重启系统获取最新授权机检码");
                    }
                }
                return backCheck;
            }
        }
        return false;
    }
}
