/*
 * Checks a four-line license, either the stored conf/license file or an uploaded stream, and on
 * success passes its decrypted JSON to License.init. When startup validation fails, License's
 * valid flag is cleared, the message recorded and the stored file deleted.
 */
package cn.valvovia.xin.launcher.license;

import cn.valvovia.xin.launcher.Starter;
import cn.valvovia.xin.launcher.system.LauncherValid;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LicenseValid {

	/**
	 * Resolved once against the launcher's RUN_PATH; uploads write to this same file.
	 */
	public static File licensefile = new File(Starter.RUN_PATH, "conf/license");

	/**
	 * 验证授权文件是否有效
	 */
	public static void valid(){
		try {
			if (licensefile.isFile() && licensefile.exists()) {
				// readLicense closes this stream in its finally block through the reader.
				readLicense(new FileInputStream(licensefile));
				return;
			} else{
				// 文件不存在
				throw new Exception("文件不存在");
			}
		} catch (Exception e) {
			// A missing or rejected file is deleted here, so the next start reports it missing
			// until a new one is uploaded.
			writeError("载入授权文件[" + licensefile.getAbsolutePath() + "]失败： " + e.getMessage());
		}
	}
	/**
	 * 从RSA公钥验证授权文件
	* @param input 流
	* @throws Exception 授权文件不合法
	 */
	public static void readLicense(InputStream input)throws Exception{
		String encoding = "UTF-8";
		InputStreamReader read = null;
		try {
			read = new InputStreamReader(input, encoding);
			// 将读取的字节流转换为字符流
			BufferedReader bufferedReader = new BufferedReader(read);
			String lineTxt = null;
			List<String> lines = new ArrayList<String>();
			int lineCount = 0;
			// txt文件有4行信息
			while ((lineTxt = bufferedReader.readLine()) != null) {
				lines.add(lineTxt);
				lineCount = lineCount + 1;
			}
			// 验证文件格式
			if (lineCount != 4) {
				throw new Exception("文件不合法");
			}
			//证书文件的第0行 对系统及客见信息用RSA加密
			String privateEncrypt = lines.get(0);
			//证书文件的第1行 RSA公钥
			String publicKey = lines.get(1);
			//证书文件的第2行 授权的应用文件信息  由AES加密
			String application = lines.get(2);
			//证书文件的第3行  SHA1WithRSA签名
			String sign = lines.get(3);
			//用RSA公钥解密 取得系统信息
			String systemInfo = Sha1WithRsaUtil.decrypt(privateEncrypt, Sha1WithRsaUtil.getPublicKeyX509(publicKey));
			//从证书获得的Cipher验证 验证License是否合法
			if (!LauncherValid.validLicenseCipher(systemInfo)) {
				throw new Exception("文件不合法");
			}
			//用Cipher解密 
			String json = AESUtil.decrypt(application, systemInfo);
			if(!Sha1WithRsaUtil.verify(json, sign, publicKey)){
				throw new Exception("文件不合法");
			}
			write(json);
		//用try finally块，保证无论输入方法如何  都能够把文件正确关闭
		} finally{
			if (read != null) {
				read.close();
			}
		}
	}
	
	/**
	 * 删除授权文件license
	 */
	private static boolean deleteLicense(){
		File file = new File(Starter.RUN_PATH, "conf/license");
		// Returns true only when a regular file existed and was deleted.
		if(file.exists() && file.isFile()){
			if(file.delete()){
				return true;
			}else {
				return false;
			}
		}else{
			return false;
		}
	}
	
	public static void writeError(String errorMessage){
		License.validLicense = false;
		License.error = errorMessage;
		deleteLicense();
	}
	
	public static void write(String licenseJSON){
		License.init(licenseJSON);
	}
}
