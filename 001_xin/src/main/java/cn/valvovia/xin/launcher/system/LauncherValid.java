/*
 * Binds the launcher to the host it runs on. It reads the board, CPU and disk serials and the run
 * path, stores them as AES-encrypted JSON in conf/XinLauncher.data, and on each start decrypts
 * that record and compares it with the live machine. valid() is the entry point, and a failed
 * check makes it write a fresh record. Every method derives the same key through generateKey(), so
 * a record written by generateCipher can be read back by the validation and license helpers.
 * Results are kept in the static fields cipherContent and UD.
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
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LauncherValid {
	
	private static final SystemLogger logger = new SystemLogger(LauncherValid.class);
	
	/**
	 * Serials of the current machine, filled by init() and compared field by field against the
	 * decrypted record.
	 */
	private static String BaseBoradSN;
	private static String CpuSN;
	private static String DiskSN;
	
	/**
	 * Random identifier carried in the record, set when a record validates or when a new one is
	 * built.
	 */
	public static String UD;
	
	/**
	 * Encrypted binding record; its last-modified time is checked against the creation time stored
	 * inside it.
	 */
	private static File cipherFile = new File(Starter.RUN_PATH, "conf" + File.separator + "XinLauncher.data");
	
	public static File licensefile = new File(Starter.RUN_PATH, "conf/license");
	
	private static String cipherContent;
	
	public static void init() {
		BaseBoradSN = MachineInfo.getSerialnumber();
		CpuSN = MachineInfo.getprocessorid();
		DiskSN = MachineInfo.getDisksNumber();
	}
	
	/**
	 * Exceptions from validation are logged and count as failure, so a missing, unreadable or
	 * mismatching file leads to regeneration; exceptions from generateCipher propagate to the
	 * caller.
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
		if(!f) {
			logger.info("验证授权码文件失败 重新生成");
			generateCipher();
		}
	}
	
	public static String getCode() {
		return cipherContent;
	}

	/**
	 * Decrypts license text with the shared key and applies the same field and file-time checks as
	 * the local record.
	 */
	public static boolean validLicenseCipher(String licenseContent) throws IOException {
		String key = generateKey();
		return validCipher(AESUtil.decrypt(licenseContent, key));
	}

	/**
	 * The fallback passes null as the machine-info key, so checkMachineFile reloads this same file
	 * and compares the record's serials with themselves; in effect only the stored run path is
	 * checked against Starter.RUN_PATH, and the file-time check is skipped.
	 */
	private static boolean validCipher() throws Exception {
		String key = generateKey();
		String cipher = loadCipher();
		String  content = AESUtil.decrypt(cipher, key);
		if (validCipher(content)) {
			cipherContent = cipher;
			return true;
		}
		//如果本地认证失败，就用本地生成的key登录
		if(checkMachineFile(content,null, null, true)) {
			cipherContent = cipher;
			return true;
		}
		return false;
	}
	
	/**
	 * Each field is compared directly, then again after stripping a leading UTF-8 BOM, and any
	 * remaining mismatch returns false. Null or empty content returns false before init() runs.
	 */
	private static boolean validCipher(String content) throws IOException {
		if(!CommonFun.isNe(content)) {
			init();
			Map<String, Object> cipherMap = JSON.parseObject(content, Map.class);
			if(!BaseBoradSN.equals(cipherMap.get("bs"))) {
				logger.error("签名校验异常(BS) ==> 继续校验是否由于编码BOM导致错误 ====> ");
				String bs = deleteUTF8Bom(cipherMap.get("bs").toString());
				if(!BaseBoradSN.equals(bs)) {
					logger.error("签名校验异常(BS) ==> 本机(" + BaseBoradSN + ") != 解析数据(" + cipherMap.get("bs") +")");
					return false;
				} 
				logger.info("====> 签名校验异常(BS) 是由于文件编码BOM导致异常 现已进行处理 结果允许通过");
			}
			if(!CpuSN.equals(cipherMap.get("cs"))) {
				logger.error("签名校验异常(CS) ==> 继续校验是否由于编码BOM导致错误 ====> ");
				String cs = deleteUTF8Bom(cipherMap.get("cs").toString());
				if(!CpuSN.equals(cs)) {
					logger.error("签名校验异常(CS) ==> 本机(" + CpuSN + ") != 解析数据(" + cipherMap.get("cs") +")");
					return false;
				} 
				logger.info("====> 签名校验异常(CS) 是由于文件编码BOM导致异常 现已进行处理 结果允许通过");
			}
			if(!DiskSN.equals(cipherMap.get("ds"))) {
				logger.error("签名校验异常(DS) ==> 继续校验是否由于编码BOM导致错误 ====> ");
				String ds = deleteUTF8Bom(cipherMap.get("ds").toString());
				if(!DiskSN.equals(ds)) {
					logger.error("签名校验异常(DS) ==> 本机(" + DiskSN + ") != 解析数据(" + cipherMap.get("ds") +")");
					return false;
				} 
				logger.info("====> 签名校验异常(DS) 是由于文件编码BOM导致异常 现已进行处理 结果允许通过");
			}
			if(!Starter.RUN_PATH.equals(cipherMap.get("rp"))) {
				logger.error("签名校验异常(RUN_PATH) ==> 继续校验是否由于编码BOM导致错误 ====> ");
				String rp = deleteUTF8Bom(cipherMap.get("rp").toString());
				if(!Starter.RUN_PATH.equals(rp)) {
					logger.error("签名校验异常(RUN_PATH) ==> 本机(" + Starter.RUN_PATH + ") != 解析数据(" + cipherMap.get("rp") +")");
					return false;
				} 
				logger.info("====> 签名校验异常(RUN_PATH) 是由于文件编码BOM导致异常 现已进行处理 结果允许通过");
			}
			// 密文中记录的生成时间须与文件修改时间相差不超过1秒
			long mt = cipherFile.lastModified();
			long ct = Long.parseLong(cipherMap.get("ct").toString());
			if (Math.abs(ct - mt) <=1000) {
				UD = cipherMap.get("ud").toString();
				return true;
			} else {
				logger.error("签名校验异常(文件时间异常) ==> Math.abs(ct（" + ct + "） - mt（" + mt + "）) > 1000");
			}
		}
		return false;
		
	}

	
	/**
	 * Uses the platform default charset both to encode and to rebuild the string, and removes only
	 * the three bytes at the start.
	 */
	private static String deleteUTF8Bom(String fileStr) {
		byte[] UTF8_BOM_BYTES = {(byte)0xEF,(byte)0xBB,(byte)0xBF};
		byte[] bytes = fileStr.getBytes();
		if(bytes.length >= 3 && bytes[0] == UTF8_BOM_BYTES[0] && bytes[1] == UTF8_BOM_BYTES[1] && bytes[2] == UTF8_BOM_BYTES[2]) {  
            return new String(bytes, 3, bytes.length - 3);
		}
        return fileStr;
	}

	/**
	 * Reads the file with a single read sized by available() and decodes it as UTF-8.
	 */
	public static String loadCipher() throws IOException { 
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(cipherFile);
			int iAvail = fis.available();
			byte[] bytes = new byte[iAvail];
			fis.read(bytes);
			return new String(bytes,"UTF-8");
		} catch (IOException e) {
			throw e;
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}


	private static void generateCipher() throws IOException  {
		String key = generateKey();
		
		String content = generateCipherContent();
		String cipher = AESUtil.encrypt(content, key);
		

		// An existing record is simply replaced; conf/license is removed only when no record
		// exists yet.
		if (cipherFile.exists()) {
			cipherFile.delete();
		}else {
			if(licensefile.exists()) {
				licensefile.delete();
			}
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(cipherFile);
			fos.write(cipher.getBytes("UTF-8"));
			fos.flush();
			// cipherContent changes only after the write succeeds; a FileNotFoundException is
			// printed and leaves it unchanged.
			cipherContent = cipher;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * Returns the MD5 of a fixed seed, so every run and every method uses the same AES key.
	 */
	public static String generateKey() throws IOException {
		String key = "REPLACE_WITH_KEY_SEED";
		return MD5.md5(key.toString().getBytes("UTF-8"));
	}

	/**
	 * ct is taken before encrypting and writing, so the file's modification time lands slightly
	 * after it; the 1000 ms window in validCipher(String) absorbs that gap.
	 */
	private static String generateCipherContent() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("bs", MachineInfo.getSerialnumber());
		map.put("cs", MachineInfo.getprocessorid());
		map.put("ds", MachineInfo.getDisksNumber());
		map.put("rp", Starter.RUN_PATH);
		UD = UUID.randomUUID().toString();
		map.put("ud", UD);
		map.put("ct", System.currentTimeMillis());
		return JSON.toJSONString(map);
	}


	/**
	 * Decrypts an encrypted record with the shared key and parses it into its field map.
	 */
	public static Map<String,Object> decodeMachineInfoKey(String machineInfoKey) throws Exception {
		String key = generateKey();
		String  cipher = AESUtil.decrypt(machineInfoKey, key);
		Map<String,Object> cipherMap = JSON.parseObject(cipher, Map.class);
		return cipherMap;
	}
	/**
	 * Compares the serials in machineInfoKey, or in the local file when that key is null or empty,
	 * with those in contentInfo, which is decrypted from systemInfo when it is null or empty. With
	 * prod, rp must equal this launcher's run path; otherwise it must equal the rp in
	 * machineInfoKey.
	 */
	public static boolean checkMachineFile(String contentInfo,String systemInfo,String machineInfoKey,boolean prod) throws Exception {
		Map<String,Object> cipherMap = null;
		if("".equals(machineInfoKey)||machineInfoKey==null) {
			machineInfoKey = loadCipher();
		}
		Map<String,Object> machineInfoMap = decodeMachineInfoKey(machineInfoKey);
		if("".equals(contentInfo)||contentInfo==null) {
			String key = generateKey();
			//待解密的密文
			contentInfo = AESUtil.decrypt(systemInfo, key);
		}
		// Returns false only when both sides are empty; otherwise contentInfo is parsed and
		// compared.
		if(CommonFun.isNe(contentInfo)&& CommonFun.isNe(machineInfoMap)) {
			return false;
		}else {
			cipherMap = JSON.parseObject(contentInfo, Map.class);
		}
		if(prod) {
			return machineInfoMap.get("bs").toString().equals(cipherMap.get("bs"))
					&& machineInfoMap.get("cs").toString().equals(cipherMap.get("cs"))
					&& machineInfoMap.get("ds").toString().equals(cipherMap.get("ds"))
					&& Starter.RUN_PATH.equals(cipherMap.get("rp"));
		}else {
			return machineInfoMap.get("bs").toString().equals(cipherMap.get("bs"))
					&& machineInfoMap.get("cs").toString().equals(cipherMap.get("cs"))
					&& machineInfoMap.get("ds").toString().equals(cipherMap.get("ds"))
					&& machineInfoMap.get("rp").toString().equals(cipherMap.get("rp"));
		}
		
	}
	
}
