/*
 * Checks a license block that is AES-decrypted with a key from LauncherCommonFunc.generateKey()
 * and parsed into a map: validCipher checks the install path and, on upload, a time gap, while
 * validMachineInfo checks PATH_KEY and hardware serials. Both share static state in
 * LauncherCommonFunc. validCipher calls init() and assigns UD, which validMachineInfo later passes
 * to getPathKey, so validCipher has to run first. validCipher reports failure by returning false
 * or throwing on upload timeout. validMachineInfo returns nothing and signals each failure with an
 * exception.
 */
package cn.valvovia.xin.launcher.system;

import cn.valvovia.xin.launcher.Starter;
import cn.valvovia.xin.launcher.license.License;
import cn.valvovia.xin.launcher.tomcat.SystemLogger;
import cn.valvovia.xin.launcher.utils.AESUtil;
import cn.valvovia.xin.launcher.utils.CommonFun;
import cn.valvovia.xin.launcher.utils.MachineInfo;

import com.alibaba.fastjson.JSON;

import java.util.Map;

public class XinAdminLauncherValid {

    private final static SystemLogger logger = new SystemLogger(XinAdminLauncherValid.class);

    /**
     * 验证加密块完整性
     * 1、判断加密块内容是否为空
     * 2、数据块内安装路径与本机安装路径是否一致
     * 3、上传授权文件时，计算加密文件最后修改时间与加密块内创建时间的差值是否在一个小时以内，超出则抛出异常
     *
     * @param licenseContent 加密块内容
     * @param uploadFile 是否为上传授权文件
     * @throws Exception 上传授权文件超时
     */
    public static boolean validCipher(String licenseContent, boolean uploadFile) throws Exception {

        // 0、判断加密块是否为空
        if (CommonFun.isNe(licenseContent)) {
            // Null or empty input is rejected before a key is derived and before init() or UD are
            // touched.
            return false;
        }

        // 0.1、生成机器码秘钥
        String key = LauncherCommonFunc.generateKey();

        // AES解密
        String content = AESUtil.decrypt(licenseContent, key);
        // An empty decryption result returns false before init() runs, so UD keeps its earlier
        // value.
        if (CommonFun.isNe(content)) {
            return false;
        }

        // 当前操作系统信息初始化
        LauncherCommonFunc.init();

        // The raw Map holds the keys read here (ud, rp, ct) and in validMachineInfo (ds, bs, cs).
        Map cipherMap = JSON.parseObject(content, Map.class);

        // A missing ud key makes toString throw a NullPointerException rather than return false.
        LauncherCommonFunc.UD = cipherMap.get("ud").toString(); // 用户指定参数写入

        // 1、校验系统安装路径是否一致
        if (!Starter.RUN_PATH.equals(cipherMap.get("rp"))) {
            logger.error("签名校验异常(RUN_PATH) ==> 继续校验是否由于编码BOM导致错误 ====> ");
            String rp = LauncherCommonFunc.deleteUTF8Bom(cipherMap.get("rp").toString());
            if (!Starter.RUN_PATH.equals(rp)) {
                logger.error("签名校验异常(RUN_PATH) ==> 本机(" + Starter.RUN_PATH + ") != 解析数据("
                        + cipherMap.get("rp") + ")");
                return false;
            }
            logger.info("====> 签名校验异常(RUN_PATH) 是由于文件编码BOM导致异常 现已进行处理 结果允许通过");
        }

        // 2、校验本机加密文件内记录时间与已存在加密文件最后时间
        boolean existLicense = LauncherCommonFunc.licenseFile.exists();
        // With no license file, true is returned before ct is read, so a block without ct passes
        // here.
        if (!existLicense) {
            return true;
        }

        // lastModified is in milliseconds and ct is divided the same way, so both are compared in
        // whole seconds.
        long mt = LauncherCommonFunc.cipherFile.lastModified() / 1000;
        long ct = Long.parseLong(cipherMap.get("ct").toString()) / 1000;
        if (uploadFile) { // 仅在上传权限文件时效验并提示时差
            // Example: ct 10,000,000 ms gives 10,000 s and mt 13,700 s, so the gap is 3,700 s,
            // over 3,600, and the upload is rejected.
            long timeDif = Math.abs(ct - mt); // 生成文件与现最后修改文件时间差
            if (timeDif > 60 * 60) {
                logger.error("上传授权文件已超时，相差时间：" + timeDif + " 秒，已超出有效范围：3600秒 ，系统自动重新生成机械码文件");
                throw new Exception("上传授权文件已超时，相差时间：" + timeDif + " 秒，已超出有效范围：3600秒 ，系统自动重新生成机械码文件，刷新界面后联系商务人员重新进行授权！");
            }
        }
        // Outside an upload, ct must still parse as a long, but the gap is never checked.
        return true;
    }

    /**
     * Unlike validCipher, it does not check for an empty block or empty decryption result, so
     * failures surface as exceptions from parsing or map access. It throws on every mismatch
     * instead of returning false.
     */
    public static void validMachineInfo(String licenseContent) {

        // 0.1、生成机器码秘钥
        String key = LauncherCommonFunc.generateKey();

        // AES解密
        String content = AESUtil.decrypt(licenseContent, key);


        Map cipherMap = JSON.parseObject(content, Map.class);

        // 获取授权文件内字段(PATH_KEY)
        License license = License.getLicense();
        String licensePathKey = license.getPath_key();
        // The license's PATH_KEY is required whichever local source is used below.
        if (CommonFun.isNe(licensePathKey)) {
            logger.error("授权下发文件对应字段(PATH_KEY)为空，请检查是否为最新版本授权文件！");
            throw new NullPointerException("授权下发文件对应字段(PATH_KEY)为空，请检查是否为最新版本授权文件！");
        }
        // 获取配置文件PATH_KEY
        String pathKey = Starter.config.getProperty("path_key");
        // The flag is kept so that a key taken from the registry can be written back to the config
        // after it matches.
        boolean configEmpty = CommonFun.isNe(pathKey);
        if (configEmpty) {
            // 获取本机写入注册表PATH_KEY
            pathKey = LauncherCommonFunc.getPathKey(LauncherCommonFunc.UD);
            if (CommonFun.isNe(pathKey)) { // 写入注册表字段为空
                logger.error("系统机械码信息对应关键字段为空，请删除后重新生成！");
                throw new NullPointerException("系统机械码信息对应关键字段为空，请删除后重新生成！");
            }
        }
        // 1.1、PATH_KEY：比较授权文件内与本机记录是否一致
        if (pathKey.equals(licensePathKey)) { // 本机记录PATH_KEY与授权文件内符合

            if (configEmpty) { // 配置文件内未记录PATH_KEY
                // Writing the matched key to the ini file means later runs read it from the config
                // and skip the registry lookup.
                LauncherCommonFunc.rewriteIniFile("path_key", pathKey); // 仅写入配置文件即可
            }

            // 1.2、DS 验证磁盘硬件编号
            String registryDisksNumber = MachineInfo.getRegistryDisksNumber(pathKey);
            // If no disk number is recorded yet, the current one must match ds (with a BOM retry).
            // A failed match deletes the old file and throws; a success records the current value.
            // A value already recorded is only logged, never compared.
            if (CommonFun.isNe(registryDisksNumber)) {
                logger.warn("签名校验异常(DS) ==> 系统注册未录入硬盘码(DS) ====> 继续下一步校验");
                // 仅当前加密块硬装编号
                if (!LauncherCommonFunc.DiskSN.equals(cipherMap.get("ds"))) {
                    logger.error("签名校验异常(DS) ==> 继续校验是否由于编码BOM导致错误 ====> ");
                    String ds = LauncherCommonFunc.deleteUTF8Bom(cipherMap.get("ds").toString());
                    if (!LauncherCommonFunc.DiskSN.equals(ds)) {
                        logger.error("签名校验异常(DS) ==> 本机(" + LauncherCommonFunc.DiskSN + ") != 解析数据(" + cipherMap.get("ds") + ")");
                        MachineInfo.delOldFile();
                        throw new RuntimeException("签名校验异常(DS) ==> 本机(" + LauncherCommonFunc.DiskSN + ") != 解析数据(" + cipherMap.get("ds") + ")");
                    }
                    logger.info("====> 签名校验异常(DS) 是由于文件编码BOM导致异常 现已进行处理 结果允许通过");
                }
                MachineInfo.writeDisksNumber(pathKey, LauncherCommonFunc.DiskSN);
            } else {
                logger.info("系统注册表已录入硬盘码");
            }

            // 1.3、BS 验证主板硬件编号
            String registrySerialNumber = MachineInfo.getRegistrySerialNumber(pathKey);
            // Same flow as the disk check, for the board serial and bs.
            if (CommonFun.isNe(registrySerialNumber)) {
                logger.warn("签名校验异常(BS) ==> 系统注册未录入主板序列号(BS) ====> 继续下一步校验");
                // 仅当前加密块硬装编号
                if (!LauncherCommonFunc.BaseBoradSN.equals(cipherMap.get("bs"))) {
                    logger.error("签名校验异常(BS) ==> 继续校验是否由于编码BOM导致错误 ====> ");
                    String bs = LauncherCommonFunc.deleteUTF8Bom(cipherMap.get("bs").toString());
                    if (!LauncherCommonFunc.BaseBoradSN.equals(bs)) {
                        logger.error("签名校验异常(BS) ==> 本机(" + LauncherCommonFunc.BaseBoradSN + ") != 解析数据(" + cipherMap.get("bs") + ")");
                        MachineInfo.delOldFile();
                        throw new RuntimeException("签名校验异常(BS) ==> 本机(" + LauncherCommonFunc.BaseBoradSN + ") != 解析数据(" + cipherMap.get("bs") + ")");
                    }
                    logger.info("====> 签名校验异常(BS) 是由于文件编码BOM导致异常 现已进行处理 结果允许通过");
                }
                MachineInfo.writeSerialNumber(pathKey, LauncherCommonFunc.BaseBoradSN);
            } else {
                logger.info("系统注册表已录入主板序列号");
            }

            // 1.4、CS 验证CPU硬件编号
            String registryProcessorId = MachineInfo.getRegistryProcessorId(pathKey);
            // Same flow again, for the processor ID and cs; it runs only if the disk and board
            // checks did not throw.
            if (CommonFun.isNe(registryProcessorId)) {
                logger.warn("签名校验异常(CS) ==> 系统注册未录入处理器ID(CS) ====> 继续下一步校验");

                // 仅当前加密块硬装编号
                if (!LauncherCommonFunc.CpuSN.equals(cipherMap.get("cs"))) {
                    logger.error("签名校验异常(CS) ==> 继续校验是否由于编码BOM导致错误 ====> ");
                    String cs = LauncherCommonFunc.deleteUTF8Bom(cipherMap.get("cs").toString());
                    if (!LauncherCommonFunc.CpuSN.equals(cs)) {
                        logger.error("签名校验异常(CS) ==> 本机(" + LauncherCommonFunc.CpuSN + ") != 解析数据(" + cipherMap.get("cs") + ")");
                        MachineInfo.delOldFile();
                        throw new RuntimeException("签名校验异常(CS) ==> 本机(" + LauncherCommonFunc.CpuSN + ") != 解析数据(" + cipherMap.get("cs") + ")");
                    }
                    logger.info("====> 签名校验异常(CS) 是由于文件编码BOM导致异常 现已进行处理 结果允许通过");
                }
                MachineInfo.writeProcessorId(pathKey, LauncherCommonFunc.CpuSN);
            } else {
                logger.info("系统注册表已录入处理器内码");
            }
        } else {
            // PATH_KEY 不一致，记录日志并抛出异常
            logger.error("系统内置设定地址不一致，非正确授权，请传入正确授权文件！");
            // A PATH_KEY mismatch throws before any hardware value is read or recorded.
            throw new RuntimeException("系统内置设定地址不一致，非正确授权，请传入正确授权文件！");
        }
    }
}
