/*
 * Tests the licence status page, the upload endpoint and the group-code check against the launcher
 * started by RunDir. Each test that loads licence content through License.init calls
 * License.clearLicense in finally, leaving the launcher unlicensed for the rest.
 */
package cn.valvovia.xin.launcher.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.valvovia.xin.RunDir;
import cn.valvovia.xin.launcher.Starter;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

public class LicenseTest {

    @BeforeClass
    public static void start() throws Exception {
        RunDir.start();
    }

    private static String upload(String content) throws Exception {
        // Builds a one-part multipart/form-data body by hand: CRLF line ends, the XinBoundary
        // boundary, a part named file with filename license, and the closing boundary ending in
        // two dashes.
        String multipart = "--XinBoundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"license\"\r\n"
                + "Content-Type: text/plain\r\n\r\n" + content + "\r\n--XinBoundary--\r\n";
        return RunDir.body(RunDir.request("POST", "/xinadmin/upload", "multipart/form-data; boundary=XinBoundary",
                multipart.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void statusListsCompanyAndApplicationsBehindTheLicence() throws Exception {
        try {
            License.init(RunDir.licenseJson("G1"));
            String body = RunDir.body(RunDir.request("GET", "/xinadmin/license", null, null));
            assertTrue(body, body.contains("\"license\":true") && body.contains("测试公司"));
            assertTrue(body, body.contains("\"code\":\"demo\"") && body.contains("\"popedoms\":[\"p1\"]"));
        } finally {
            License.clearLicense();
        }
    }

    @Test
    public void uploadNeedsAMultipartPostOfFourLines() throws Exception {
        String get = RunDir.body(RunDir.request("GET", "/xinadmin/upload", null, null));
        assertTrue(get, get.contains("POST"));
        // A POST that is not multipart must fail.
        String plain = RunDir.body(RunDir.request("POST", "/xinadmin/upload", "text/plain", "x".getBytes(StandardCharsets.UTF_8)));
        assertTrue(plain, plain.contains("\"state\":\"fail\""));
        // Three lines are one short of the four a licence needs, so the upload is refused with the
        // line-count message.
        String threeLines = upload("a\nb\nc");
        assertTrue(threeLines, threeLines.contains("\"state\":\"error\"") && threeLines.contains("文本信息小于4行"));
        // A refused upload must not leave a licence file behind.
        assertFalse(LicenseValid.LicenseFile.exists());
    }

    @Test
    public void fourLinesWithABrokenKeyAreRefused() {
        // Four lines pass the line count. The test expects the unreadable second line to make
        // readLicense throw and to leave validLicense false.
        byte[] license = "AAAA\nnot-a-key\nCCCC\nDDDD".getBytes(StandardCharsets.UTF_8);
        assertThrows(Exception.class, () -> LicenseValid.readLicense(new ByteArrayInputStream(license)));
        assertFalse(License.validLicense);
    }

    @Test
    public void licenceOfAnotherProductGroupIsRefusedAndCleared() throws Exception {
        // The launcher config names group G1, which the first licence matches and the second, for
        // G2, does not.
        Starter.config.setProperty("product_group_code", "G1");
        try {
            License.init(RunDir.licenseJson("G1"));
            LicenseValid.checkLicenseGroupCode();
            assertTrue(License.validLicense);
            License.init(RunDir.licenseJson("G2"));
            Exception refused = assertThrows(Exception.class, LicenseValid::checkLicenseGroupCode);
            assertEquals("授权产品分组标识不一致，授权文件无效，请联系商务人员进行修改或者重新进行授权", refused.getMessage());
            assertFalse(License.validLicense);
        } finally {
            // Removes the group code so other tests run without it.
            Starter.config.remove("product_group_code");
            License.clearLicense();
        }
    }
}
