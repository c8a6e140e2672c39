/*
 * Loads a four-line license text, decrypts and verifies it, and publishes the decoded JSON to the
 * static state of License; on failure it records the error there, logs it and deletes the license
 * file. Entry points (valid, validByPersonalFile, validByFilePath) open a file and hand its stream
 * to readLicense. readLicense recovers system info with the embedded public key, checks it through
 * LauncherValid, uses it as the AES key for the application JSON, and verifies that JSON's
 * signature. It then stores machine identifiers, calls write, and only after that checks the
 * product group code, which reads the freshly initialised License.
 */
package cn.valvovia.xin.launcher.license;

import cn.valvovia.xin.launcher.Starter;
import cn.valvovia.xin.launcher.system.LauncherValid;
import cn.valvovia.xin.launcher.tomcat.SystemLogger;
import cn.valvovia.xin.launcher.utils.AESUtil;
import cn.valvovia.xin.launcher.utils.MachineInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 授权文件验证
 */
public class LicenseValid {

	/** 授权文件主路径 */
	public static final File LicenseFile = new File(Starter.RUN_PATH, "conf/license");

	/** 日志 */
	private static final SystemLogger logger = new SystemLogger(LicenseValid.class);

	/**
	 * 验证流文件
	 */
	public static void valid() {
		// Failures from readLicense, including its own group check, land in the outer catch and
		// get the file path prefix. A failure from the second group check below is recorded
		// without that prefix.
		try {
			if (LicenseFile.isFile() && LicenseFile.exists()) {
				// The stream is closed by the try-with-resources in readLicense, because closing
				// the wrapping reader closes it.
				readLicense(new FileInputStream(LicenseFile));
				try {
					checkLicenseGroupCode();
				} catch (Exception e1) {
					writeError(e1.getMessage());
					return;
				}
			} else {
				// A missing file goes through the same writeError path, so License is still marked
				// invalid.
				logger.error("文件不存在");
				throw new Exception("文件不存在");
			}
		} catch (Exception e) {
			writeError("载入授权文件[" + LicenseFile.getAbsolutePath() + "]失败： " + e.getMessage());
		}
	}

	/**
	 * Same flow as valid, for any file, without the extra group check; readLicense still runs one
	 * at its end. On failure writeError deletes conf/license, not the given file.
	 */
	protected static void validByPersonalFile(File file) {
		try {
			if (file.isFile() && file.exists()) {
				readLicense(new FileInputStream(file));
			} else {
				throw new Exception("文件不存在");
			}
		} catch (Exception e) {
			writeError("载入授权文件[" + file.getAbsolutePath() + "]失败： " + e.getMessage());
		}
	}

	protected static void validByFilePath(String licensePath) {
		File file = new File(licensePath);
		validByPersonalFile(file);
	}

	public static void readLicense(InputStream fis) throws Exception {
		String encoding = "UTF-8";
		try (InputStreamReader read = new InputStreamReader(fis, encoding);BufferedReader bufferedReader = new BufferedReader(read);) {
			List<String> list = new ArrayList<String>();
			// After the loop i always equals list.size().
			int i = 0;
			String lineTxt;
			while ((lineTxt = bufferedReader.readLine()) != null) {
				list.add(lineTxt);
				i++;
			}
			if (i != 4) {
				logger.error("文本信息小于4行，license文件有有误");
				throw new Exception("文本信息小于4行，license文件有有误");
			}
			String privateEncrypt = list.get(0);
			String publicKey = list.get(1);
			String application = list.get(2);
			String sign = list.get(3);
			String systemInfo = Sha1WithRsaUtil.decrypt(privateEncrypt, Sha1WithRsaUtil.getPublicKeyX509(publicKey));

			// When the cipher check fails, checkMachineFile is the fallback, called with a final
			// argument of true. Only an exception counts as failure here, and its message becomes
			// the reason.
			if (!LauncherValid.validLicenseCipher(systemInfo)) {
				logger.error("validLicenseCipher ===> 系统签名认证错误");
				try {
					LauncherValid.checkMachineFile(null, systemInfo, null, true);
					logger.info("checkMachineFile ===> 系统签名认证通过");
				} catch (Exception e) {
					logger.error("checkMachineFile ===> 系统签名认证错误");
					throw new Exception("系统签名认证错误 , 错误原因: " + e.getMessage());
				}
			}

			String json = AESUtil.decrypt(application, systemInfo);
			if (!Sha1WithRsaUtil.verify(json, sign, publicKey)) {
				logger.error("公有签名认证错误");
				throw new Exception("公有签名认证错误");
			}
			// Machine identifiers are written under the path_key setting only after both signature
			// checks have passed.
			MachineInfo.writeSerialNumber(Starter.config.getProperty("path_key"), MachineInfo.getSerialNumber());
			MachineInfo.writeProcessorId(Starter.config.getProperty("path_key"), MachineInfo.getProcessorId());
			
			// write must run before checkLicenseGroupCode, because the group check reads
			// License.getLicense(), which License.init fills.
			write(json);
			checkLicenseGroupCode();
		}
	}
	
	/**
	 * Skipped when product_group_code is unset or blank. Otherwise the license's group code must
	 * equal the configured value exactly, with no trimming in the comparison. For example, config
	 * " A" against license "A" is a mismatch. Both failure branches delete the license before
	 * throwing.
	 */
	public static void checkLicenseGroupCode() throws Exception {
		String productGroupId = Starter.config.getProperty("product_group_code");
		if(productGroupId != null && !"".equals(productGroupId.trim())){
			License license = License.getLicense();
			String liecseProductGroupId = license.getApplicationGroupCode();
			if(liecseProductGroupId == null || "".equals(liecseProductGroupId.trim())){
				deleteLicense();
				logger.error("当前授权分组标识为空，请联系商务人员获取最新版本授权文件");
				throw new Exception("当前授权分组标识为空，请联系商务人员获取最新版本授权文件");
			}
			if(!liecseProductGroupId.equals(productGroupId)){
				deleteLicense();
				logger.error("授权产品分组标识不一致(拦截标识: "+productGroupId+" , 授权标识: "+liecseProductGroupId+")，授权异常，请联系商务人员进行修改或者重新进行授权");
				throw new Exception("授权产品分组标识不一致，授权文件无效，请联系商务人员进行修改或者重新进行授权");
			}
		}
	}
	
    /**
     * Rebuilds the same conf/license path as LicenseFile. In-memory data is cleared only while
     * validLicense is true. Coming from writeError the flag is already false, so only the file is
     * removed.
     */
    private static void deleteLicense(){
		File file= new File(Starter.RUN_PATH, "conf/license");
    	if(file.exists() && file.isFile()) {
    		file.delete();
    	}
    	if (License.validLicense) {
			License.clearLicense();
		}
	}

	/**
	 * The flag and message are set before the deletion, so anything reading License sees the
	 * failure state.
	 */
	public static void writeError(String msg) {
		License.validLicense = false;
		License.error = msg;
		logger.error(msg);
		deleteLicense();
	}

	/**
	 * No checks happen here; the JSON goes straight to License.init.
	 */
	public static void write(String json) {
		License.init(json);
	}

	/**
	 * Runs the readLicense steps against the embedded strings instead of a file. It passes the
	 * embedded key and false to checkMachineFile and treats a false return as failure, then prints
	 * the resulting License. It writes no machine identifiers and does no group check.
	 */
	public static void main(String[] args) {
		String systemInfoKey = "cNSGlMwZy8GxLDTo3QxuATapbfd9MBWUiHFIHjovuHau2TuWYpqRR2+hFDjM6s06G34m+xSnUk0B/rtKuinA7qqKc/q4Q3mKBL77h7gezIghRISZzgTMFBPzbsvGcjPqoSrHD4GmVFGw2kO7QNGqkelzV8jR2O/1LTLqQkjDJy1y8J+mvSG3bilXkqM4vMfHt8tUTmwtFyC+SRs4dA0Y2hFJ49g7MYuDhqr3DTCUJyr+3EINrkgMDUZySWfZ7FAM0Su7DBl8OGQw/gJSph4EVw==";
		
		String systemLicense = "ZQ9aR86ukAojPCNz6RzNmeur2kc9-PSgMN28EjL5IRE4F5km61noy0zC1ADPEARFAfwBTSTw_UJ0j0E8wdgTXOdU6T-ynAqXmMQcdkoy4u6npBJspdKi-4VUbIAruaksLRHfEEIVCwjq5cKD_O6mL2ENyCameAZzrb56aFKqim1sE4sidhIrfVTpLERQSEuRHhv7JagGQcjPUyRSm66w2CrCNK4HN_lWTNanVvpqq2d84gNAODccPo3nPVZrFOhyhB7kiY8zVEok1PL_FToV24Yod27HP0eiI8d435jTFEouh1aZFJBFoPrNkOKyTTE5T-6WE3rkDGKD60LG5UdmdYe8ECbszN9yd-LbYZ1YrgLUwKFgtK9PGXm53pHRMdATCV4xRJAEMMZfETgTKlPD0pYcPikshULx99FKI5CI8BgEmrWV3crcLWFpmlhq5EIQfzk2_S-C4WpNdw17TP5ZcQ2q5UvmQsQU7tK3X-pjk-NFY6wW3z2bfv-tGJFC5ievafsHb9gXXFPuO4tRIxrSXt3CtSVn6cilaBfezvt-msNR8bCjLdhUuiWtUbnBN9D9tyc05DWeKC2uJs2SqYx_pj2iPUg2wyMwskrrnpj86BM1lKljr4VHbgzX6dW9y4QzrEeQpojhQrjpePOl5K9_LUhApBRm_8AFrw-gRshHS25\nVQIRDiQPGzcsmkoY1h6GXPVIKHVRPP8PJVJXQdESACBXj5kqmHAIj2p4G86lHUF7DTnTS-sRx1e_OTt7FqnaQtUaNBCZU-46QhtwFzAwFx6v68v8nKWDjiF9A_MkPAxCaFf3ADlvMrGvjO5cEO3ERtLQBfM1xyDXyJfS6Fl9qTNAVRK3RgHXojXGpLBvTiW66kC5stZyPhJ4gxqSEPPJG114zGUKUZmynKbsz9VOqHyy4RI4fd8vdpowVdiZ7QDvM_XDYDl0_ZICVz7d6_4TERp3VtiNcnTA81lSRVIAPN2ZzJmvZvekVorTZipz1fPbJ30Gw5Gwlv-uT-d5kvgG0dG5y-7emey-3ttW3vfw8IMJGSDSuPGhNMnf6ZjBTyLeMlWQUUSB\nx4Esq+XxDbLqfr+u1vmWZzVPFWPy3opTXpeOcQyoa7A8BcHqZGTpO7Aorg6lcuMPXKdb/kXn6BsPsZFnPE+Y2+yVxGh0ysehWZGVoPGNCxSVIkDmAfVuTvYXzEExxYx7mNB5EkqgGlP0YfFdudQ8fca51TtZrQCanF+Xniht4W2mKx8iYQLteb52gvFqb2e7fJhC4CWTcc/Vr3K2KbZfmsvNjjCE8mYo0HbVkm+3/TLiRABvxvVSGTh3/Srfzbs9Iryjs9EWJetsjiN7Ld7JCyaxvpJHgLcFWPJPNfepkCC0Clb2YMw2/33AzbKTkrd52mBhKMkc9s4zyHtIdk+y9kAxQ2qk5Ip6XHMSheVV4Sk3Qf3zJCBFrdp38Gm1ekAw8/vhdg0O8RhuYnI69KIQbGl/A6CX5SzUUek0s/8zRzdhmmgMYVmktP46nQ51Y4Q/w8b6FnY7o5SisvPBR3gJMkq7OFWRgr0zMuL0QAj2O353U8jheGq/kmPGIqH2eZhEjwkzzTgAAbokTf2FuvzyM91B7X+9ZFDuqSVnKRa3/6xgGKOaGEa607FOXLcqVGtH+mIuZhaaQq5zPrYhb3XQfLAomlBu8le3Z8R865XLKqnHcvkO7eQvdFFqqkEOhShe4mmMLYQ0fRHaP6kT922Zsyh92xivPdAdVctHZCEWEe32Qjdf25TtrI3FgwiPZ+utMXSpt2Y3vCVVxIlDiPjFn9cckirnLlkOV9QT2zrMlYkWVNriGUqJ6dfO9UEVsIhO3WJ+qkU10KMHoLsxYQBHTOH4sq3vI0uNxZOjXdmzbyRggSQVkaXWgC61I6s6ovGb3sWGGaNiNmASDUD36JeH7LLNVgd9xS/AWxhpMDo+uGZmrPx9M2VN305TUkSUJGJHgmY53Wdy9Oi7TC44a6wZhqz490kqLsxoN88xWoaZVBPZ/0hZm2bAkb1xcgn+3FPAFKxS37q7rY0pO35EuBT7i53IYZ4tUoZDU30OTaP6a0IyWrIjpFofbU4Rb0hF8N4hojPXTEMIFKJANaNwo8PTBHsejo1R/gBe2mjR9fUH+bIszGyLSc9zClA9AH8+DzFrO/ZmCWFtbxf0idifQI2+XkMBPqg8sV/HHfhvBAu+nXZesZs3B9VH004WBsJRJARJ5jkzJFl1qKimK5FIYa/aUHy252ukYtkhP09lJzvXPSOR/2hQo4zNtw4yqex+5WBUCAxY71b1sY8uB95AhEX3d/x7H7leHjQ8Z/UwPQnKLKdwVlMjfJsyfX4Og9fN5Z1epcSAHQOPQRJHChOrm7ADONoxex7E/jLn3ynP9nSN+hMuyKrBSr5fEpI9AU3+DcLqhApFQVQl+RWzjyjhXGxpmrKRRds9bK/AIfuzKKv+qWXuwEy2J0FH518JBgPBNADPTbXTNvIO7g2lXbEZLhnTW6z180mpJyauH50pWaqEBAKV/4pCi4iBcq5bjhr+0VVSDGoS02d5uT6cN22ViIF0k3LVmifqVHC2sF5VYnWrkVswJgKiuBdaqH6Fk6sU2L8kyfVHGOCMIVMPTkPrv5BADHqfue0Q/fWh3nzB8kPT+dDhiIeVTv9oOkD5AY5+KcJevqLQeWc3/HX/smz41pm9gqIj4mBSW9LruGQcsMifh1lYfStpqZcXzyhsrUl2GfIOdljQGIM+m4rUBHGwG7vTbE2zZ+7pCK9ZCbiO3uOP+7oJDHUbYXrrDB/LXOAN6wfclC8W3u4pkFFZbSkPfOAJ//fA7Gjq12eoZ1+D0YfZVEdp5eDoQUWALbNMVvzt7Jj29DU9ih6PrFSxlC43dEriO7cXv/d/N0k0kL/p2b2L6xI5DYM0kGX+32U6lcsnncM6oBInhgye/Z2ePRuVmqsJFsrn1yFR/NZ3j1CzdGP9H9fQZOcFAvO6YZ5gNEDPNzVXZDwH3UR3AS33FFH1tV33ps7e7V5ENKlkqMGi3fFtcaQVrPsuY+IEd5oFqnAbaM7Wq/mtOJvPe3ai4NkFM6POrM6n5//ulOL8Mbkz4DIYP8igoXc+rzV8IGrIzhYSVwP/6NI6xs1NeRUakO15xRlgE0tALDgTZpUhQKrDUGp1kQmwk46LGVdikLvCodLKaS8HRfoAXVW5RiZs08RUggo2l6yiN83q0OENmbpDfbf3ircbf4SMZ/SRvBE69xVAFilPXjEfjRnxS+tzUeTYsALnmAyHCKA3/Df5qK0vmQkWpNruIqaZ8GaUrRhKqBbeHK12K1MHqybVsJqi49gH3ZTQMo9p5Wqnr3SDlDC1D963iWvQNkIUZzohM8WQg60AS0ISmCIFYcTdFiXihXlUczFKF+BuE4Yv0DLRnBL+k5thZcLHvZj0D+McXfohn518SDyG9zInjgxEeyt0hAfvGaedgStB66Hat+oayJZlrW2cOKY98biXzGJwJsiAZXx4OJIoPfS8AfBB51g4i+6wpNwlIvrDQhnq19TYN7JRqtx8W07q6hWeg7BxrC3ThLKyMKRaG7lgFPPuPZR8TyBvDrka0mcZxUBcHoyyXrmbdXmq1Sz6WyazsHtEFuL4inYr69zlRtLlnbpbb2PHg22GcoKmbbtKTxaF8oPV4wQsgRelz7PNb6SvEij1sYt94QnwghL2nYeAYMKPvSbHL8voU1uis6GPoCGXvGjWx1imR2C4CyxS4HCrnSujvSz+f3tpzgLKl7ksxUiuFc59XCBzn5XpGuOjvnWethvc9kd15jTQKdhkeLUHAU2iwv1IGA9UGGuC2AN+srG20NKThLeeRCNLWJ7EMteW/jkLtXZDzjJur/V0aWYjKmMf6nUmSGu7PoXDjhN0paFkB0jTBaJc0adw5moMGsKzVvKF/1HmZx2YBr/zP04Rhk8S6fGIA40uaQe/7rB43H+zq69EOWjZUTHQRFBrF4wSSmTdgXgZDSblIlhOhWqWcBSKtF8MGMZEu+xbWt6KXCdTSXT3/T/5Qu0WV9At/f23vHQrp6mryEk7HaJUAQHNrM0KYNI3fHs3UHqnQa8SdDSdgVT9Soiwji3bHTUiFCZSCvFXh1Ea/KDuKWJdVbffo1qODsWz5M4oHboi5YMHpZC4O2F1cs5X8jXu2lxeiWU9y0NWEqUgf9MeCO7x57d6z3uPaMgAj8l6507zhUjxUMni90ZAp5293C1QF8+QwghInw2rpfWF8rAhSWOKOoEFiGIMXaXwHxt2o0fgjSWpDqb67qVnSN8G29xlc2l+SQs+rqibFEez/RUkVfQu8k3TGA1j7ei/8cIB3VI7foZhWulz7uJLGj45RBU9i0mODTt5exNMbHheco+Q7FZKddBjJ68WrR6YmLZWDpUvm7LL5KPyadlWM8pxs0zFrx1exVu2+5JxU6zpRNiXNoFtBYJociDeMSzAPDGO9aj/QO1JCfr7K/5/StGw7lCZz+3MNL7GKb0g8FbiSFNjRFKyhdSwp4BjhuL0tv+4ldGKnuHlS4vQQZqcFgXhvttzxoIseXxQReIAfCVCrho9VjYhIWOHLiP/HokdqJb8z1eYiOKLTgeGB9dc5EGQYopc56ShM+ybUSqgcnBLrqlhDu7IIcCZ3RhQu8l4I5YmsN1DcH74CSRNaeiAZLCVqqg0nx8+nj+0T9QRL3zEKWu4aO8QreE6ro06KmTo/K0lBzT7+qH7sInX3aCFk900RZdpV9CxvdcUtIQYWI2c2hsl+2iHee1DZCCwADNtTY/aFp6+uZ8RNaHSoecJ9DQ+Fc96SIfAosgFMssAva+ITPOwKAjYTlFNXgKojMyywA6v+J6llRVPMsNJFXO1MZFLYTHpbNko5L3V4tItYSa/nDWb1QyUORjSFTymauXz4cHRFxsm6zpKgMXe8yJmsUWUXwIROcMGhxGkJ6hsHL9K7fnboFe=\nKJ9qIp2KFqvhZzvFnaQtNT6awqQ50M0c0kn9s2BZ6AVkDSh5YCShvUe--kXlROyvcNpeByeOq2LPffhxeB4YuRBnEKWz9utIMbKi2TZ1fI0eyHgxutuFMgSbw9Yk5HjCc_xbxP8-rANuE2zWIECNsPxw4sO7NI9PvNaLae5RB6dPByhf9dZ7GNCyonpyESQjm_LhGas2R-NhSvmkI-DyR04SFs4HGloEwWh-gIvg7-RvRTMN8Nvy0rpzXY-62XR4L5bkGObsglqjP2kVA-WKJoL320DlGWP10L2xuJ9Bi0FiiaCUU1bAuCk295FmMBuojTD4qv_i5ZIt7SCEMPjonj";
		try {
			// The Java literal is a backslash followed by a newline, which as a regex matches one
			// newline. The text therefore splits into the same four parts a license file has.
			String[] split = systemLicense.split("\\\n");
			String privateEncrypt = split[0];
			String publicKey = split[1];
			String application = split[2];
			String sign = split[3];
			String systemInfo = Sha1WithRsaUtil.decrypt(privateEncrypt, Sha1WithRsaUtil.getPublicKeyX509(publicKey));
			if (!LauncherValid.validLicenseCipher(systemInfo)) {
				logger.error("validLicenseCipher ===> 系统签名认证错误");
				// Unlike readLicense, this call's boolean result decides success, not only whether
				// it throws.
				boolean checkMachineFile = LauncherValid.checkMachineFile(null, systemInfo, systemInfoKey, false);
				if (!checkMachineFile) {
					logger.error("checkMachineFile ===> 系统签名认证错误");
					throw new Exception("checkMachineFile ===> 系统签名认证错误");
				} else {
					logger.info("checkMachineFile ===> 系统签名认证通过");
				}
			}
			String json = AESUtil.decrypt(application, systemInfo);
			if (!Sha1WithRsaUtil.verify(json, sign, publicKey)) {
				throw new Exception("共有签名认证错误");
			}
			write(json);
			License license = License.getLicense();
			System.out.println(license.toString());
		} catch (Exception e) {
			e.fillInStackTrace();
		}
	}
}
