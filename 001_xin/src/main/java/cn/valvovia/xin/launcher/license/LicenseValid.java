/*
 * Loads a four-line license, checks it against this machine, and passes the decrypted license JSON
 * to License. Line one is RSA-decrypted with the public key on line two. The result is checked
 * through LauncherValid and then used as the AES key for line three. The decrypted JSON must match
 * the signature on line four. valid, validByPersonalFile and validByFilePath all go through
 * readLicense, and any failure goes to writeError, which marks License invalid and deletes
 * conf/license.
 */
package cn.valvovia.xin.launcher.license;

import cn.valvovia.xin.launcher.Starter;
import cn.valvovia.xin.launcher.system.LauncherValid;
import cn.valvovia.xin.launcher.tomcat.SystemLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LicenseValid {
		/**
		 * Resolved against Starter.RUN_PATH when the class loads; valid() reads this file, while
		 * deleteLicense builds its own path to the same default location.
		 */
		public static File licensefile = new File(Starter.RUN_PATH, "conf/license");
	private static SystemLogger logger = new SystemLogger(LicenseValid.class);
	/**
	 * 加载并验证license
	 */
	public static void valid() {
		// Every failure ends in writeError, including a missing file, a read error, a decryption
		// error or a bad signature, so valid() never throws; callers read the outcome from
		// License.validLicense and License.error.
		try {

			// A directory or a missing path is rejected here, before any stream is opened.
			if (!licensefile.isFile() || !licensefile.exists()) {
				logger.error("文件不存在");
				throw new Exception("文件不存在");
			}
			// readLicense closes this stream through its reader once parsing ends, whether it
			// succeeds or throws.
			readLicense(new FileInputStream(licensefile));
		} catch (Exception e) {
			writeError("载入授权文件[" + licensefile.getAbsolutePath() + "]失败： " + e.getMessage());
		}
	}

	/**
	 * Follows the same flow as valid() for any given file, but writeError still deletes
	 * conf/license under the run path, not this file.
	 */
	protected static void validByPersonalFile(File file) {
		try {
			if (!file.isFile() || !file.exists()) {
				throw new Exception("文件不存在");
			}
			readLicense(new FileInputStream(file));
		} catch (Exception e) {
			writeError("载入授权文件[" + file.getAbsolutePath() + "]失败： " + e.getMessage());
		}
	}

	protected static void validByFilePath(String filePath) {
		File file = new File(filePath);
		validByPersonalFile(file);
	}

	/**
	 * 验证license信息，生成License对象
	 * 
	 * @param inputStream
	 * @throws Exception
	 */
	public static void readLicense(InputStream inputStream) throws Exception {
		// The whole stream is read into a list first, so the line count is known before any
		// decryption starts.
		String encoding = "UTF-8";
		InputStreamReader read = null;
		try {
			read = new InputStreamReader(inputStream, encoding);// 考虑到编码格式
			BufferedReader bufferedReader = new BufferedReader(read);
			String lineTxt = null;
			List<String> line = new ArrayList<String>();
			int i = 0;
			while ((lineTxt = bufferedReader.readLine()) != null) {
				line.add(lineTxt);
				i++;
			}
			// license文件必须正好为4行
			if (i != 4) {
				// The count must be exactly four: an empty stream gives 0 and fails, and a fifth
				// line fails as well, despite the message.
				logger.error("文本信息小于4行，license文件有有误");
				throw new Exception("文本信息小于4行，license文件有有误");
			}
			// The order is fixed: encrypted machine info, X.509 public key, AES-encrypted license,
			// signature.
			String privateEncrypt = line.get(0); //设备信息和时间戳密钥密文
			String publicKey = line.get(1); // 公钥
			String application = line.get(2); // 授权信息signs
			String sign = line.get(3);// 明文签名

			/**
			 * 验证操作系统信息和授权信息是否一致
			 */
			String systemInfo = Sha1WithRsaUtil.decrypt(privateEncrypt, Sha1WithRsaUtil.getPublicKeyX509(publicKey));
			// The RSA-decrypted text is used twice: it is checked against this machine here, then
			// used as the AES key below. If validLicenseCipher rejects it, checkMachineFile is
			// tried as a second route, and the exception is thrown only when both reject it.
			if (!LauncherValid.validLicenseCipher(systemInfo)) {
				logger.error("validLicenseCipher ===> 系统签名认证错误");

				if (LauncherValid.checkMachineFile(null, systemInfo, null, true)) {
					logger.info("checkMachineFile ===> 系统签名认证通过");
				} else {
					logger.error("checkMachineFile ===> 系统签名认证错误");
					throw new Exception("checkMachineFile ===> 系统签名认证错误");
				}
			}
			/**
			 * aes解密license中signs部分获取公有json license
			 */
			String json = AESUtil.decrypt(application, systemInfo);
			// 验证licenseJSON中signs的值使用公钥verify结果与公钥加密后的值比对
			if (!Sha1WithRsaUtil.verify(json, sign, publicKey)) {
				logger.error("公有签名认证错误");
				throw new Exception("公有签名认证错误");
			}

			// Reached only after both the machine check and the signature check pass, so
			// License.init only ever receives verified JSON.
			write(json);
		} finally {
			// Closing the reader also closes the stream that was passed in, including the
			// FileInputStream opened by valid().
			if (read != null) {
				read.close();
			}
		}
	}

	/**
	 * 删除license文件
	 * 
	 * @return
	 */
	private static boolean deleteLicense() {
		// Built from the same two parts as licensefile, so this targets the default location even
		// if licensefile has been reassigned.
		File f = new File(Starter.RUN_PATH, "conf/license");
		if (f.exists() && f.isFile()) {
			// Returns true only when a regular file existed and was deleted; writeError ignores
			// the result.
			if (f.delete()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * 将验证信息写入License
	 * 
	 * @param msg
	 */
	public static void writeError(String msg) {
		// The flag and message are set before the deletion, so License reports the failure even if
		// the file cannot be removed.
		License.validLicense = false;
		License.error = msg;
		logger.error(msg);
		deleteLicense();
	}

	/**
	 * 将验证信息写入License
	 * 
	 * @param licenseJSON
	 */
	public static void write(String licenseJSON) {
		License.init(licenseJSON);
	}

	/**
	 * 主方法
	 */
	public static void main(String[] args) {
		// main runs the readLicense sequence on embedded text instead of a file.
		String machineInfoKey = "cNSGlMwZy8GxLDTo3QxuAXsNj5XIaZYCCl3hEeO0wOrWA7qktwfFETgVUiLxgG5vCmP/9CW0siRwgKkPcAf++/0JUmzjGnEftmMb+D226GCpPjvQbAUFX7Hin+ycEfN2IkL6F6FchZLtdZoJOAbAn7RRv+eZB5hd2r9/TQr1IiEGYpQc5MX4mIGX4xFkt3G0RZrIRp0PK/2YHxaMvb7QPepzfsrwbs6XXQ6BrL/7m4xreW8JAt8nhjjCuaDSCkOU";
		String licenseInfoKey = "ctn0H_0CZl2Y2R3XoCF_b41PGRjdyiejgd9XtdduI6FkHwTeMOFcxvFL-B5yd7fhj6HY7sEVuSP1yejcheavfDImEbvlzFrR44ZG1Ab-3KRQ6MT95i9pGV_hEgd22T61u4oNyoQg8hBaucT4mvZrML3JZLf4funvtj7cJi1Mp0nInL61p3oevq2Of8hhrLBpW9jUcWSZG07N4m5Fy4sBwCG6HmmF_WFABXPJ6R2LwhHqT8GG7aOqctVLK4lQddpf-iu0U8GHdqXxpRKmHVGw1Ter619zKwWiaPRSeChH4VF-DwiP_px7lkyWk-JHOFPMeP1h5k1_QpUNe4pb1IZZVkvd4JDlaw3sRVZw_0XVWciQU6Vqe3tp0cmgBG5vdK5b8Jh-l93cg1TZnwiL9q_JLzdMIIGy7XxGAgKCUfzEB8-WfZoBtwyWl02NcfU0Muo0xg2SwkvAcHyR8jVsM5d3CJY26oWbQsbj13PVN85JXL4RnPAI5WQ19xoOSzJ8-s7wxc-Y3yO3zYtw5HSFOR2Si72E91PPI9OP3iBKnJi7EoOzgmJ0T6BELjdUyfvSGJs2YD2jOx7oODbTEqse03aji4vq1T3egliFpA2PSjQUs9R4Tz4kn49IEOuswrhi_3_51zUv78Yqy4_n-eh3VGlBXjCUgVv_6dYfEa_VV2NB9jx\nWCIKFgSNHgdqtbwW2v0DGXYJOJNZWV3WAGMTHdRHTUAYvgKo3AHzxe5RiVrLPdMwRduX-3BGCglH__uvNggVTz20x7-i18W5WbaOqMbta8D6IDmbt5X2U8tlkmlljMLUx5ATRyGJrm1zBnJoRhY6rOddo38wAuqd7AKc8GIFPorOmTbRXQ7tORhE5uxadpjkxborBUMob09aT8IdmskaU_OMc9n-fEeePqSh15C1AC485EetzDSz8VeqlA3shkvSdCVzsgCmA36JFXKCFn3s_91hvHnvmZ-2Eq1MZk6QqlifMjSVysrOtKUqCIiGzeABVwH-lxvQRi_bq7fSPVmVKwrGZvszK5o1cNQkvpYJRm5c_m4vzNdGcFiXUEIaiZW42FJFIBLS\nlF7SEUh4+qQ6HR8JDKNVP0fceBuiuhV6Vamf8it3WHEz1o0id77/h20US8NqevWpV6wc2/EgzTeWQYnSw34Ui+8JudOYHst+agpx2Zo+zp/e0KoI9FvFC12cZ/p2SDGYQ0Xcfu60cIXHrOKM0/uwIIlLdNU6RbOxGPUi6oGPFw2r84tGxI+F9+wJsIfcbVRriSqShRjCRk5XqLKcsbW0ym0PLEtqZd/xuNt1toxao3hEzzGW9+pCLMEkCTEeZtuouXdb+Z2k0sp0IRlO0XNigCucwh666+Gvz57xQIjDGum1hIJHLPhcN5rHMn+sJiKoLgOF3Tl3VE1gnCy5lr3ic10ytBgBdwvg6ViTJ8bQO5M9Rw1ailnW29nDv6Ao2fr+FmCCAihNS6q2YVuCt3HSBBFpgNO0RS3CZFHhDRf/NDkFAvPR0eSR3roSdNewCmazu+xdb2oebaYkwt4XR+R9PPDnj04ikQJqtR4ysvjmoOvO30LOjKv7j+NEUYqLMsyjvH0r+cpW4GFKQ5qF6i466C4EoOE8Uby/4toxgZOD4pwkMzDKSzN0RaOnueOyOi1j9wSfQbtaba4g0zLt6mh/GUSziUX03GVRS9OQBKcRlVSwfwXyngDbvSGSd+Wdn84shMg+etMeF0sUB32CgbpLLGxuXOymPdUW6ESZw3yjPaIigukC1LuPVC8IHOU/Z51ttK8NcASEO9EyBvek0ux30y6C8042w3O/Uf34oE5Kn9e4gKxQyUkfC3ylpaLBlX1/zdCdwuRq41HKcagwzS0V04EuGtST40YQUB27+pm3NO0FOHy0cIiijskkRXRHsax8vG+8k6g/Yu0YFR2o1kDlkFeXWcM7lmkaLpDAJxzhnfbNHkRwul1yU7DVtr1tvp/U0NVQcTwsfP1YlbGENKP8pY06dp3O/oJJmg9A1rFUZBwJAC/eea99cSEa+tC5HhEQ3HOesatcUUMaPdwVeapQ3mTp6w2egX/6pa9fsxSFYD/OoeWsK7UHt3a8Pu0PbyKuXsdQQuBTPAG/LOqcnT4lhq6QVYgolK2CHZrOVGKXUrUaH3DOdZJMP2Wpq9zXOi1i3ZwVsSBNJlsH9DUxlX0dcwzmvXdIe+S+QiK/Jf4EXSjukq0lrlf3Y5kiifjK3CcjmfFm7rsMqivqyoBULKVQWBB12PyT4x6zHvsVSsVt6J+gLtmbzpeZvZln2PBPgDvQemJD9xJkOOpUA+mf5zLrwLQHKvgAoGjfYPJ6MdUhhs6EaaIzV5SNf8l3Gv0LoiYh87cts/YGupcUcs1zcAiJ+/7FXMkeuM2YNJkFITDGYrCxB9YFcDVIZ4Dya6eQKk2y4SgHfFGGUcsY9BAysA2irjZewqmps7BYDry7FpMvftPyny0wddy0N6ysblcK3VjeohYx8uzDecsggwHSNEMPANX09NhW5g4rImzIUmFw6F+bBcvdkqgSnPcc3HUUxEmG2H2vfDg9THogvhQFs+G3bagL8hnrptI8rfHjXfS3QX7OqbGiQ9HHk8u3Zy7IkoBkWbuYobnoXAiJvtdtcPsy+X1NMLgsuJ4OBCvGGCLHSbFrP5XEjHXYF9Jcn2zUJp6o4ZgGrOJEVxcF5HCgoG3sgo+9o7enr0x+BHIXe4iFAtnsej8nfxw6O2btajfU2QggszRv5asTldzybeBLEGCQBOA52SbG5c0bItcAXfEl4E+xNbqolavCzAqf1PUDqXlF3UFJOadGqrL7Zy7Cfmqj2jDupT8+2GG+UZ4YOL/MfcVAgA55oShsukHNlqt6ZqBuFJlcCJbldooHdvo3eiSYiYDA4gLbRRmjFVO+jXPQyLC3ZlZz0q9tW5XIPQA0hRz59c8ghc9/6iiP2NBYP78iYV/TNFaIamxKehb4U5JlXswTws2Q+Dc/eDNvEj0AfvXmxHpd3LO1M1kcjo8+WOC/rSF8GRoRNb8tpRzaQqkNzeVTxrMUH4p993GMRmU+hk9E42H+1I8XFexOWG2FD6P9XrrdF2oHJJAFvfRpwn9sO6XEXp5ICnDqXDs0Fu0dsB3aduIVWn20sV4Z0IcFGRWiKbMC8eLeIVxkRBS+tHETjYZC0w13waGu4mG1qMVk4B6WpPwdSOuvSXfj9a6dZcBtI7R2ig1bNJSuFK+TJHN+O/CVAAp7LmGGIyRKm6FoSLdQn7siZDY95S3wDtoNDIGhefJh7Z9sdphRFG8rXPCk/UgvhfTnr64tzj5Agiq73O4TtFdZFdlfMnbtU1jpMSbdWkt3x21N0yDjiie6vSG2Og0195hiXvNENv+cTZ+8DqS7ySUtZ6tjMh8Uj7ZHkQEl5ZH6XEzcI5swrkSIDmUmQWjbShxgTaZ/rUIDywKWqnZiH2ZUgIQRtuSYQ2Oe88gnnOnCi2BS4XYW7nkF0/ouaKLoU77Gu9rBjORi4mSBCG0wex4fIEdXFdtWOL8RJKzOKAAs9krt7x0oQZh33sjSBWrdWLRkeunfhRqiHkhnTm/7fhqehwYR/F2Yqd10lO0b75wjHreO63RzsqCi5DIGx8m3kdrsk5eQAnoZUokhkhldB/mJXsxflSqm/LRkE02DGCqQM/KJntHbuIeOBOWDrk7m/jibBvmXTeM/cER0OQy5VsDUHfR2v+ukkmasVrPStAa+S1+KmwpeaAwjresTygA2QV9qMhxs3siARfHX2HP6tvNynGPTSMzhZNjj+u3y2ir9UA3E485C8677DhujSAboRdp3sIZuu38G51jsHnA0VLUPoj/hZwqw8BK5htnQcE+FKOt7XXxApJ6/kLetlrLmvlRkNo2SFWfotFsi/4zI7lSMz4Ogq+nZi5urfls6VcNAnie/QzBWR5DhfMzjNoMbg7K8tiAJh47+qC9RhE53Zk4xfcuQwMASHmG2Gm2hiieiOf9Br2GHCu9Z1dPCUJLFTv47zuvBJ1n/uYDjWdOkoGv6Mrae8ZAPmEIDY6ZkXfOQcWdlu7+6loHVWKvyTwaBjay41t6yIsl4PZIggO/D77ebFS94jFY3dDTdJt/vvL7pbO9rC1c/FAy7srjruJXdpfNCzggurKODqfzjUci5vq0+YgULgGw7NFfYNp31JREv8LNcBc+b6F6hiOBRGhGoFi1d8DcUpWDvmkI4gwEky6XSXNnwhs5vu4QQDKV0Rqad0woEBdPRIhW1ZWgYcwJuCoe3uBTi0PmdTtnu1o5gOwdaTUGisjhvBccBPdjVsYJ508/BifVefmf4xbtoaSqwlZF7ltAxavVYb0J6hxddyve0dYhg0H+8otwl4yfzakCwuyyv/lqj2A6khj0I2fagaxpDmMyBM6fOO5YIQ/DXJObiW3Bg3MpnR2cadG64ETUn3sgek4f1MBIgnIuTzQ+4lG83+V52qgmvymOqIDFyTmUlqyO9KizTh0bI8VQk+mCjYZHmPYrZsaFwUZSQMGOUM1Pmj3Semf+Hbeho48IT4sKd52HzcKqKZcvWGzb3ttquhphWlNwkUgBLPQ6sXIXnRGaby5lhVGRTmhP1zT4bbm+mc8wHjVEf+GuLFelGrb/lj5BTltUHdtTeX06jv5cr5rWNLowzxAWYYn/3IrB3qIQxkTR0c7hD7apBcBJhHZO0TQzpoUsf/76jUFDTEEfOUiWaGTVf6fVLTH16IqDqqxxYs9J5GCcSkhjwyDrBsyNYuPis5tKFZtfd8Skb+JfSyImUu3W0S9jTqLcimC8+60ug9dRUo6KUT49LWgQzE5HewCLGuOOF0scX+KHafzhMkH3xvxsSOiBZGX8ZrP9wl8UlCDthbHfmgHp6UA/2q1aQTfyDSsksmSidoIk///YedO06wcVy3gjyFaZjEpyh5BrLBtu2ni3dHNE33hV8WiG/FunCjVkgUi/j4GBWW0/J108FrO2QDv16SRpUVS8ahEPlyF8R85hFqUGJppql9Z/tlaXx+Q3RUs9WfvzjBu8qjmrLg5ZIb/1seQD6mvUJ\nLofjzbm32d1-e5Htdm9hfc3sZDG-BAwCt7Basmt_58l2AQwar6kIsl2CU7VkGTP8PiRSd5Jd9W04WPUTwdFqhMpAkRWlniAjDwIC8tTJB0WhBwT-3NMskJYGEzF4tLJzUglttCOhUi12hhELXpKmiQ5Hd2w6-0BBH8asWTTYxXwKCT0ZkuFup2HgXw28RQkb6s-VLZFglsgXmFTIICDzpKaUN9S36SBkVOYZKnRokO0gMkVNigYqX-gSJUdJC3YIUFb0oQ1sGnCXEjODRkky22qBMFDx5onS5lldstdQpeAm8XVt0ZgZlSUvhEzGeEbnguKmAcIgWzTxV0oOPho-0q";

        try {
			// Splits the text into the four license parts on newlines; fewer than four pieces
			// makes str[3] throw, which lands in the catch below.
			String[] str = licenseInfoKey.split("\\\n");
			String privateEncrypt = str[0];// 设备信息和时间戳密钥密文
			String publicKey = str[1];// 公钥
			String application = str[2];// 授权信息signs
			String sign = str[3];// 明文签名

			/**
			 * 验证操作系统信息和授权信息是否一致
			 */
			String systemInfo = Sha1WithRsaUtil.decrypt(privateEncrypt, Sha1WithRsaUtil.getPublicKeyX509(publicKey));
			if (!LauncherValid.validLicenseCipher(systemInfo)) {
				logger.error("validLicenseCipher ===> 系统签名认证错误");
                // Unlike readLicense, this passes machineInfoKey and false to checkMachineFile.
                boolean checkMachineFile = LauncherValid.checkMachineFile(null, systemInfo, machineInfoKey, false);
                		if (!checkMachineFile) {
					logger.error("checkMachineFile ===> 系统签名认证错误");
					throw new Exception("checkMachineFile ===> 系统签名认证错误");
				}
				logger.info("checkMachineFile ===> 系统签名认证通过");
			}
			/**
			 * aes解密license中signs部分获取公有json license
			 */
			String json = AESUtil.decrypt(application, systemInfo);
			if (!Sha1WithRsaUtil.verify(json, sign, publicKey)) {
				throw new Exception("共有签名认证错误");
			} else {
				// 写入License object 对象
				LicenseValid.write(json);

				// Reads back the License that write just initialised, so its printed form shows
				// what init built from the JSON.
				License license = License.getLicense();
				System.out.println(license.toString());
			}
		} catch (Exception e) {
			// writeError is never called here, so a failure leaves License and conf/license
			// untouched; fillInStackTrace prints and logs nothing.
			e.fillInStackTrace();
		}
	}

}
