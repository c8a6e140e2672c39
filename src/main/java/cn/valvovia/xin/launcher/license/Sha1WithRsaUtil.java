/*
 * Turns URL-safe Base64 key, content and signature text into an RSA public key. It decrypts
 * content in modulus-sized blocks and checks SHA1withRSA signatures over the UTF-8 bytes.
 */
package cn.valvovia.xin.launcher.license;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * 授权文件的RSA公钥解密与SHA1withRSA验签，各行均为URL安全的Base64文本
 */
public class Sha1WithRsaUtil {

	/**
	 * 由X.509编码的公钥文本得到公钥
	 */
	public static PublicKey getPublicKeyX509(String publicKey) throws Exception {
		// The URL decoder expects the '-' and '_' alphabet; text containing '+' or '/' fails here
		// with IllegalArgumentException.
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.getUrlDecoder().decode(publicKey));
		return KeyFactory.getInstance("RSA").generatePublic(keySpec);
	}

	/**
	 * 用公钥分段解密私钥加密的内容
	 */
	public static String decrypt(String content, PublicKey publicKey) throws Exception {
		byte[] data = Base64.getUrlDecoder().decode(content);
		// The cast needs an RSA key. Each encrypted block is as long as the modulus: a 2048-bit
		// key gives 256 bytes, so 512 bytes of input decrypt as two blocks whose plaintexts are
		// joined in order.
		int blockSize = ((RSAPublicKey) publicKey).getModulus().bitLength() / 8;
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, publicKey);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int offset = 0; offset < data.length; offset += blockSize) {
			out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * SHA1withRSA验签
	 */
	public static boolean verify(String content, String sign, String publicKey) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initVerify(getPublicKeyX509(publicKey));
		signature.update(content.getBytes(StandardCharsets.UTF_8));
		return signature.verify(Base64.getUrlDecoder().decode(sign));
	}
}
