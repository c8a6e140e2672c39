/*
 * Shared helpers for license data. init caches hardware serials from MachineInfo in static fields.
 * generateCipher builds a JSON record of machine serials, product version, run path, a fresh UUID
 * and a timestamp, encrypts it with AES under an MD5-derived key and writes it to the data file,
 * deleting conf/license first. The cipher text is also kept in memory through setCode and getCode.
 * rewriteIniFile and generateCipherContent read Starter.config, so it must already be loaded.
 */
package cn.valvovia.xin.launcher.system;

import cn.valvovia.xin.launcher.Starter;
import cn.valvovia.xin.launcher.utils.AESUtil;
import cn.valvovia.xin.launcher.utils.CommonFun;
import cn.valvovia.xin.launcher.utils.MD5;
import cn.valvovia.xin.launcher.utils.MachineInfo;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 系统公共方法
 */
public class LauncherCommonFunc {

	/**
	 * 主板串号
	 */
	public static String BaseBoradSN;

	/**
	 * CPU串号
	 */
	public static String CpuSN;

	/**
	 * 硬盘串号
	 */
	public static String DiskSN;

	/**
	 * 在线UUID
	 */
	public static String UD;


	/**
	 * 系统文件读取配置文件路径
	 */
	private static final File configFile = new File(Starter.RUN_PATH, Starter.CONFIG_PATH + File.separator + Starter.CONFIG_FILE);


	/**
	 * 系统文件读取密文路径
	 */
	public static final File cipherFile = new File(Starter.RUN_PATH, Starter.CONFIG_PATH + File.separator + Starter.CHIPER_FILE);

	/**
	 * 客户密钥告知码
	 */
	public static final File licenseFile = new File(Starter.RUN_PATH, "conf/license");


	/**
	 * 存储客户密钥告知码
	 */
	private static String cipherContent;

	/**
	 * Prefix mixed into every getPathKey hash.
	 */
	private static final String SYSTEM_CUSTOMER_AUTHOR_CODE = "SYSTEM_CUSTOMER_AUTHOR_CODE";


	/**
	 * 初始化各种码本
	 */
	protected static void init() {
		// These fields stay null until init is called; generateCipherContent queries MachineInfo
		// again instead of reading them.
		BaseBoradSN = MachineInfo.getSerialNumber();
		CpuSN = MachineInfo.getProcessorId();
		DiskSN = MachineInfo.getDisksNumber();
	}


	/**
	 * 生成密钥
	 */
	protected static String generateKey() {
		// Depends only on a constant, so every call on every machine returns the same key.
		return MD5.md5("KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8));
	}


	/**
	 * 去除BOM标识
	 */
	protected static String deleteUTF8Bom(String fileStr) {
		byte[] UTF8_BOM_BYTES = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
		byte[] bytes = fileStr.getBytes();
		if (bytes.length >= 3 && bytes[0] == UTF8_BOM_BYTES[0] && bytes[1] == UTF8_BOM_BYTES[1] && bytes[2] == UTF8_BOM_BYTES[2]) {
			return new String(bytes, 3, bytes.length - 3);
		}
		return fileStr;
	}

	/**
	 * 获取密文
	 */
	public static String getCode() {
		return cipherContent;
	}

	/**
	 * 更新密文
	 */
	protected static void setCode(String content) {
		cipherContent = content;
	}


	/**
	 * 重写ini文件
	 */
	protected static void rewriteIniFile(String key, String val) {
		FileOutputStream fileOutputStream = null;
		try {
			// The in-memory config is changed before the file is opened, so it keeps the new value
			// even if the write fails; store rewrites every key with a header and date line,
			// dropping the ini's own comments and order.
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
	 * 根据传递的内容得到一串 Key 标识
	 *
	 * @return String
	 */
	protected static String getPathKey(String text) {

		if (text == null || text.isEmpty()) {
			return null;
		}

		// Underscores are removed before hashing, so "AB_12" and "AB12" give the same key; null or
		// empty input returns null.
		text = text.replaceAll("_", "");

		return MD5.md5(SYSTEM_CUSTOMER_AUTHOR_CODE + text);
	}


	public static void generateCipher() throws IOException {
		String key = LauncherCommonFunc.generateKey();
		String content = LauncherCommonFunc.generateCipherContent();
		String cipher = AESUtil.encrypt(content, key);
		// The license file is deleted before the cipher is checked, so an empty cipher still
		// removes it while leaving the data file as it was.
		if (licenseFile.exists()) {
			licenseFile.delete();
		}
		if (CommonFun.isNe(cipher)) {
			return;
		}
		// setCode runs only after a successful write; FileNotFoundException is printed and
		// swallowed, while other IOExceptions reach the caller.
		try (FileOutputStream fos = new FileOutputStream(LauncherCommonFunc.cipherFile)) {
			fos.write(cipher.getBytes(StandardCharsets.UTF_8));
			fos.flush();
			LauncherCommonFunc.setCode(cipher);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	private static String generateCipherContent() {
		Map<String, Object> map = new HashMap<>();
		map.put("bs", MachineInfo.getSerialNumber());
		map.put("cs", MachineInfo.getProcessorId());
		map.put("ds", MachineInfo.getDisksNumber());
		map.put("pv", Starter.config.getProperty("product_version"));
		map.put("rp", Starter.RUN_PATH);
		// Overwritten on each call, so UD always holds the UUID written into the most recent
		// record.
		UD = UUID.randomUUID().toString();
		map.put("ud", UD);
		map.put("ct", System.currentTimeMillis()); // 授权码生成时间
		return JSON.toJSONString(map);
	}

}
