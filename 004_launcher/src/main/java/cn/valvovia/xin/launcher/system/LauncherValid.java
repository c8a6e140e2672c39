/*
 * Binds the installation to this machine and folder through an AES-encrypted JSON file under conf.
 * valid first tries to decrypt the existing file and match its board, CPU and disk serials, run
 * path and creation time; if any check fails or the file can't be read, a fresh file is written.
 * UD and the code returned by getCode are set along the way, and validLicenseCipher applies the
 * same checks to other content.
 */
package cn.valvovia.xin.launcher.system;

import cn.valvovia.xin.launcher.Starter;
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
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LauncherValid {
	/**
	 * Machine serials are read once, when the class loads.
	 */
	private static String BaseBoradSN = MachineInfo.getSerialnumber();
	private static String CpuSN = MachineInfo.getprocessorid();
	private static String DiskSN = MachineInfo.getDisksNumber();
	public static String UD;

	private static File cipherFile = new File(Starter.RUN_PATH, Starter.CONFIG_PATH + File.separator + Starter.CHIPER_FILE);
	private static String cipherContent;

	public static void valid() throws IOException {
		boolean cipherValid = false;
		try {
			// A read failure, such as a missing file, counts as invalid and leads to regeneration.
			cipherValid = validCipher();
		} catch (IOException e) {
		}
		if (!cipherValid) {
			generateCipher();
		}
	}

	public static String getCode() {
		return cipherContent;
	}

	public static boolean validLicenseCipher(String licenseContent) throws IOException {
		String key = generateKey();
		return validCipher(AESUtil.decrypt(licenseContent, key));
	}

	private static boolean validCipher() throws IOException {
		String key = generateKey();
		String cipher = loadCipher();
		String content = AESUtil.decrypt(cipher, key);
		boolean result = validCipher(content);
		if (result) {
			// Keeps the encrypted text, not the decrypted JSON, as the code.
			cipherContent = cipher;
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static boolean validCipher(String content) throws IOException {
		if (!CommonFun.isNe(content)) {
			Map<String, Object> cipherMap = JSON.parseObject(content, Map.class);
			if (BaseBoradSN.equals(cipherMap.get("bs")) && CpuSN.equals(cipherMap.get("cs")) && DiskSN.equals(cipherMap.get("ds")) && Starter.RUN_PATH.equals(cipherMap.get("rp"))) {
				// the cipher file's modification time must match the creation time stored inside it
				long modifiedTime = cipherFile.lastModified();
				long createTime = Long.parseLong(cipherMap.get("ct").toString());
				// Allows one second of drift: a ct of 1000 with a modification time of 1900
				// passes, while 2500 fails.
				if (Math.abs(createTime - modifiedTime) <= 1000) {
					UD = cipherMap.get("ud").toString();
					return true;
				}
			}
		}
		return false;
	}

	public static String loadCipher() throws IOException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(cipherFile);
			int available = fis.available();
			byte[] bytes = new byte[available];
			fis.read(bytes);
			return new String(bytes, "UTF-8");
		} catch (IOException e) {
			throw e;
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	private static void generateCipher() throws IOException {
		String key = generateKey();
		String content = generateCipherContent();
		String cipher = AESUtil.encrypt(content, key);
		if (cipherFile.exists()) {
			cipherFile.delete();
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(cipherFile);
			fos.write(cipher.getBytes("UTF-8"));
			fos.flush();
			// Set only after the write succeeds; a FileNotFoundException is printed and leaves the
			// previous code.
			cipherContent = cipher;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				fos.close();
			}
		}

	}

	public static String generateKey() throws IOException {
		String key = "PLACEHOLDER_KEY";
		// Hashes a fixed string, so every call returns the same key.
		return MD5.md5(key.toString().getBytes("UTF-8"));
	}

	private static String generateCipherContent() {
		Map<String, Object> map = new HashMap<>();
		map.put("bs", MachineInfo.getSerialnumber());
		map.put("cs", MachineInfo.getprocessorid());
		map.put("ds", MachineInfo.getDisksNumber());
		map.put("rp", Starter.RUN_PATH);
		// Each new cipher gets a fresh random UD, replacing any value set earlier.
		UD = UUID.randomUUID().toString();
		map.put("ud", UD);
		// ct is taken just before generateCipher writes the file, keeping it close to the file's
		// modification time that validCipher compares on the next start.
		map.put("ct", System.currentTimeMillis());
		return JSON.toJSONString(map);
	}
}
