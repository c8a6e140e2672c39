/*
 * Tests the machine-code file. Startup's code must decode to this machine's hardware values and
 * run path. Validating again must keep a matching code and replace one made for another run path.
 * The admin cipher check must accept only this run path's code.
 */
package cn.valvovia.xin.launcher.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cn.valvovia.xin.RunDir;
import cn.valvovia.xin.launcher.Starter;
import cn.valvovia.xin.launcher.utils.AESUtil;
import cn.valvovia.xin.launcher.utils.MachineInfo;

import com.alibaba.fastjson.JSON;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class MachineCodeTest {

    @BeforeClass
    public static void start() throws Exception {
        RunDir.start();
    }

    /** 本机机检码，只把运行路径换成另一个 */
    private static String codeOfAnotherRunPath() throws Exception {
        // Decrypts the stored code with the launcher key, swaps only the rp entry for the run path
        // plus -other, and encrypts it again with the same key, so the result differs from the
        // real code in run path alone.
        Map<String, Object> content = JSON.parseObject(AESUtil.decrypt(LauncherValid.loadCipher(), LauncherCommonFunc.generateKey()), Map.class);
        content.put("rp", Starter.RUN_PATH + "-other");
        return AESUtil.encrypt(JSON.toJSONString(content), LauncherCommonFunc.generateKey());
    }

    @Test
    public void machineCodeWrittenAtStartIsReadByTheLicenceCheck() throws Exception {
        LocalLauncherValid.valid();
        String code = LauncherValid.loadCipher();
        Map machine = LauncherValid.decodeMachineInfoKey(code);
        assertEquals(MachineInfo.getSerialNumber(), machine.get("bs"));
        assertEquals(MachineInfo.getProcessorId(), machine.get("cs"));
        assertEquals(MachineInfo.getDisksNumber(), machine.get("ds"));
        assertEquals(Starter.RUN_PATH, machine.get("rp"));
        assertTrue(LauncherValid.checkMachineFile(null, code, null, true));
    }

    @Test
    public void startKeepsThisMachinesCodeAndReplacesAnotherRunPaths() throws Exception {
        String code = LauncherValid.loadCipher();
        LocalLauncherValid.valid();
        // A code that already matches this machine and run path is left as it was.
        assertEquals(code, LauncherValid.loadCipher());

        String other = codeOfAnotherRunPath();
        // Overwrites the machine-code file with the other run path's code before validating again.
        try (OutputStream out = new FileOutputStream(LauncherCommonFunc.cipherFile)) {
            out.write(other.getBytes(StandardCharsets.UTF_8));
        }
        LocalLauncherValid.valid();
        assertEquals(Starter.RUN_PATH, LauncherValid.decodeMachineInfoKey(LauncherValid.loadCipher()).get("rp"));
        // The replacement must carry this run path and must not equal the code read at the start
        // of the test.
        assertNotEquals(code, LauncherValid.loadCipher());
    }

    @Test
    public void adminCipherCheckTakesOnlyThisRunPath() throws Exception {
        assertFalse(XinAdminLauncherValid.validCipher("", true));
        assertFalse(XinAdminLauncherValid.validCipher(codeOfAnotherRunPath(), true));
        assertTrue(XinAdminLauncherValid.validCipher(LauncherValid.loadCipher(), true));
    }
}
