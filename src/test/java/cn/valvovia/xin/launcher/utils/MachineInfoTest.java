/*
 * Checks that a disk number written under a path key reads back only under that exact key.
 */
package cn.valvovia.xin.launcher.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.UUID;

import org.junit.Test;

public class MachineInfoTest {

    @Test
    public void hardwareIdsAreKeptUnderTheirPathKey() {
        // A random key makes sure no earlier run left a value under it.
        String pathKey = MD5.md5(UUID.randomUUID().toString());
        assertNull(MachineInfo.getRegistryDisksNumber(pathKey));
        MachineInfo.writeDisksNumber(pathKey, MachineInfo.getDisksNumber());
        assertEquals(MachineInfo.getDisksNumber(), MachineInfo.getRegistryDisksNumber(pathKey));
        assertNull(MachineInfo.getRegistryDisksNumber(MD5.md5(pathKey)));
    }
}
