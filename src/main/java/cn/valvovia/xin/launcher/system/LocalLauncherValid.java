/*
 * Checks at startup that the encrypted license file matches this machine and install location.
 * valid() drives the flow: validCipher() reads the file via loadCipher(), decrypts it with a key
 * from LauncherCommonFunc.generateKey(), and checks the JSON fields in validCipher(String). That
 * check compares the disk, board and CPU identifiers and the run path against static values held
 * in LauncherCommonFunc and Starter. State is shared through LauncherCommonFunc's static fields
 * (UD, DiskSN, BaseBoradSN, CpuSN, the stored code). When any step fails or throws, valid() falls
 * back to LauncherCommonFunc.generateCipher().
 */
package cn.valvovia.xin.launcher.system;

import cn.valvovia.xin.launcher.Starter;
import cn.valvovia.xin.launcher.tomcat.SystemLogger;
import cn.valvovia.xin.launcher.utils.AESUtil;
import cn.valvovia.xin.launcher.utils.CommonFun;
import cn.valvovia.xin.launcher.utils.MachineInfo;

import com.alibaba.fastjson.JSON;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class LocalLauncherValid {
    private static final SystemLogger logger = new SystemLogger(LocalLauncherValid.class);

    /**
     * @return String 授权码文件内容
     * @Description 功能实现：读取授权码文件
     * @throws IOException
     **/
    public static String loadCipher() throws IOException {
        // The path comes from LauncherCommonFunc.cipherFile, and try-with-resources closes the
        // stream on every exit.
        try (FileInputStream fis = new FileInputStream(LauncherCommonFunc.cipherFile);) {
            // The buffer is sized from available(), so an empty file produces an empty string,
            // which validCipher(String) then rejects.
            int iAvail = fis.available();

            byte[] bytes = new byte[iAvail];

            fis.read(bytes);

            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The exception is rethrown unchanged, so callers see the original IOException.
            throw e;
        }
    }

    /**
     * @throws Exception 功能实现：校验请求
     **/
    public static void valid() throws Exception {
        // This stays false when validCipher() throws. A missing file, a decryption error,
        // malformed JSON or a missing key all end in the regeneration branch instead of escaping.
        boolean validFlag = false;
        logger.info("开始验证授权码文件 =============> ");
        try {
            validFlag = validCipher();
        } catch (Exception e) {
            logger.error("验证授权码文件异常 ==> {} ", e.getMessage());
        }

        if (!validFlag) {
            logger.info("验证失败：系统自动移除相关文件，并重新生成机械码记录文件");
            try {
                // Only exceptions raised here propagate out of valid(); errors from the check
                // itself are logged and swallowed above.
                LauncherCommonFunc.generateCipher();
            } catch (Exception e) {
                throw e;
            }
        }


    }

    /**
     * @return boolean true - 验签成功 ， false - 验签错误
     * @throws Exception
     * @Description 功能实现：本地授权逻辑校验
     **/
    private static boolean validCipher() throws Exception {
        String key = LauncherCommonFunc.generateKey();
        String cipher = loadCipher();
        String content = AESUtil.decrypt(cipher, key);

        if (validCipher(content)) {
            // The stored code is the still-encrypted file text, not the decrypted content, and it
            // is set only after every check passes.
            LauncherCommonFunc.setCode(cipher);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 校验主体逻辑
     *
     * @param content 解密后的授权内容
     * @return 校验是否通过
     */
    private static boolean validCipher(String content) {
        if (CommonFun.isNe(content)) {
            return false;
        } else {
            // init() runs before UD and the machine identifiers on LauncherCommonFunc are read
            // below.
            LauncherCommonFunc.init();
            Map cipherMap = JSON.parseObject(content, Map.class);
            // A missing "ud" entry makes toString() throw NullPointerException, which valid()
            // treats as a failed check.
            LauncherCommonFunc.UD = cipherMap.get("ud").toString();

            // The configured path_key is compared with one derived from UD. An empty config value
            // adopts the derived key for the lookups below. A differing one is rewritten in the
            // ini file, but this method keeps using the configured value.
            String pathKey = Starter.config.getProperty("path_key");
            String encodePathKey = LauncherCommonFunc.getPathKey(LauncherCommonFunc.UD);
            if (CommonFun.isNe(encodePathKey)) {
                return false;
            } else {
                if (CommonFun.isNe(pathKey)) {
                    pathKey = encodePathKey;
                    LauncherCommonFunc.rewriteIniFile("path_key", encodePathKey);
                } else if (!pathKey.equals(encodePathKey)) {
                    LauncherCommonFunc.rewriteIniFile("path_key", encodePathKey);
                }
            }

            //验证电脑信息
            //1.检验硬件信息 => 该操作,需要检验注册表
            //注册表中未录入对应硬件码时，与授权内容中记录的本机硬件码比对
            String registryDisksNumber = MachineInfo.getRegistryDisksNumber(pathKey);
            // Each hardware check is skipped when the registry already holds a value under
            // pathKey. Otherwise the JSON field must equal the local value, either directly or
            // after deleteUTF8Bom. For example, a "ds" of BOM plus "ABC" fails the first compare
            // against "ABC" and passes the second. A mismatch calls delOldFile() and fails.
            if (CommonFun.isNe(registryDisksNumber)) {
                logger.warn("签名校验异常(DS) ==> 系统注册未录入硬盘码(DS) ====> 继续下一步校验");
                if (LauncherCommonFunc.DiskSN.equals(cipherMap.get("ds"))) {
                    logger.info("本机信息校验(DS) ==> 系统注册未录入硬盘码(DS) ====> 允许通过");
                } else {
                    logger.error("签名校验异常(DS) ==> 继续校验是否由于编码导致错误 ====> ");
                    // A missing "ds" entry throws here rather than returning false.
                    String ds = LauncherCommonFunc.deleteUTF8Bom(cipherMap.get("ds").toString());
                    if (LauncherCommonFunc.DiskSN.equals(ds)) {
                        logger.info("====> 签名校验异常(DS) 是由于文件编码导致异常,现已进行处理,允许通过");
                        logger.info("本机信息校验(DS) ==> 系统注册未录入硬盘码(DS) ====> 允许通过");
                    } else {
                        logger.error("签名校验异常(DS) ==> 本机(" + LauncherCommonFunc.DiskSN + ") != 解析数据(" + cipherMap.get("ds") + ")");

                        MachineInfo.delOldFile();
                        return false;
                    }
                }
            } else {
                logger.info("系统注册表已录入硬盘码");
            }

            // Same pattern as the disk check, using the "bs" field and BaseBoradSN.
            String registrySerialNumber = MachineInfo.getRegistrySerialNumber(pathKey);
            if (CommonFun.isNe(registrySerialNumber)) {
                logger.warn("签名校验异常(BS) ==> 系统注册未录入主板序列号(BS) ====> 继续下一步校验");
                if (LauncherCommonFunc.BaseBoradSN.equals(cipherMap.get("bs"))) {
                    logger.info("本机信息校验(BS) ==> 系统注册未录入主板序列号(BS) ====> 允许通过");
                } else {
                    logger.error("签名校验异常(BS) ==> 继续校验是否由于编码导致错误 ====> ");
                    String bs = LauncherCommonFunc.deleteUTF8Bom(cipherMap.get("bs").toString());
                    if (LauncherCommonFunc.BaseBoradSN.equals(bs)) {
                        logger.info("====> 签名校验异常(BS) 是由于文件编码导致异常,现已进行处理,允许通过");
                        logger.info("本机信息校验(BS) ==> 系统注册未录入主板序列号(BS) ====> 允许通过");
                    } else {
                        logger.error("签名校验异常(BS) ==> 本机(" + LauncherCommonFunc.BaseBoradSN + ") != 解析数据(" + cipherMap.get("bs") + ")");

                        MachineInfo.delOldFile();
                        return false;
                    }
                }
            } else {
                logger.info("系统注册表已录入主板序列号");
            }

            // Same pattern again, using the "cs" field and CpuSN.
            String registryProcessorId = MachineInfo.getRegistryProcessorId(pathKey);
            if (CommonFun.isNe(registryProcessorId)) {
                logger.warn("签名校验异常(CS) ==> 系统注册未录入处理器ID(CS) ====> 继续下一步校验");
                if (LauncherCommonFunc.CpuSN.equals(cipherMap.get("cs"))) {
                    logger.info("本机信息校验(CS) ==> 系统注册未录入处理器ID(CS) ====> 允许通过");
                } else {
                    logger.error("签名校验异常(CS) ==> 继续校验是否由于编码导致错误 ====> ");
                    String cs = LauncherCommonFunc.deleteUTF8Bom(cipherMap.get("cs").toString());
                    if (LauncherCommonFunc.CpuSN.equals(cs)) {
                        logger.info("====> 签名校验异常(CS) 是由于文件编码导致异常,现已进行处理,允许通过");
                        logger.info("本机信息校验(CS) ==> 系统注册未录入处理器ID(CS) ====> 允许通过");
                    } else {
                        logger.error("签名校验异常(CS) ==> 本机(" + LauncherCommonFunc.CpuSN + ") != 解析数据(" + cipherMap.get("cs") + ")");

                        MachineInfo.delOldFile();
                        return false;
                    }
                }
            } else {
                logger.info("系统注册表已录入处理器内码");
            }

            // The run path is checked whether or not the registry holds values. Unlike the
            // hardware checks, a mismatch here returns false without calling delOldFile().
            if (!Starter.RUN_PATH.equals(cipherMap.get("rp"))) {
                logger.error("签名校验异常(RUN_PATH) ==> 继续校验是否由于编码导致错误 ====> ");
                String rp = LauncherCommonFunc.deleteUTF8Bom(cipherMap.get("rp").toString());
                if (Starter.RUN_PATH.equals(rp)) {
                    logger.info("====> 签名校验异常(RUN_PATH) 是由于文件编码导致异常,现已进行处理,允许通过");
                } else {
                    logger.error("签名校验异常(RUN_PATH) ==> 本机(" + Starter.RUN_PATH + ") != 解析数据(" + cipherMap.get("rp") + ")");
                    return false;
                }
            }

            // Reached only when all three hardware checks and the run path check pass.
            return true;
        }
    }
}
