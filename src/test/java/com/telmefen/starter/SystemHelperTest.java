/*
 * Checks SystemHelper against the running JVM. A missing property matches null but a null name
 * does not, the process id matches ProcessHandle, and a keystore file that does not exist gives an
 * empty store.
 */
package com.telmefen.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.Test;

class SystemHelperTest {

  @Test
  void answersSystemChecks() throws Exception {
    assertEquals(System.getProperty("os.name").startsWith("Windows"), SystemHelper.isWindows());
    assertTrue(SystemHelper.isSystemProperty("java.version", System.getProperty("java.version")));
    assertTrue(SystemHelper.isSystemProperty("no.such.property", null));
    assertFalse(SystemHelper.isSystemProperty(null, null));
    assertEquals(ProcessHandle.current().pid(), SystemHelper.getPID());
    assertEquals(0, SystemHelper.initKeystore(new File("no-such-store"), null, "changeit").size());
  }

  @Test
  void javaModulesVersionComesFromJavaVersion() {
    String version = System.getProperty("java.version");
    try {
      // A 1.8-style version gives 0 and counts as not using modules, while 11.0.2 gives its major
      // number.
      System.setProperty("java.version", "1.8.0_292");
      assertEquals(0, SystemHelper.getJavaModulesVersion());
      assertFalse(SystemHelper.isJavaUseModules());
      System.setProperty("java.version", "11.0.2");
      assertEquals(11, SystemHelper.getJavaModulesVersion());
    } finally {
      // Restored in finally because the change to java.version is global to the test JVM.
      System.setProperty("java.version", version);
    }
  }
}
