/*
 * Tests AxStarterConfig by writing a fresh axstarter.ini before each config is built and then
 * checking the getters, the setters and what saveIniFile writes back. A no-argument constructor
 * rereads the saved file, so save and reload are checked in one pass. The cases cover server list
 * parsing, host name completion, URL building, the force-SSL system property, the failover server,
 * typed options and the time-limited check-route flag.
 */
package com.telmefen.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * AxStarterConfig works on axstarter.ini in the working directory, a folder under target/.
 */
class AxStarterConfigTest {

  /**
   * The path is relative, so every test shares one file and each one overwrites it before use.
   */
  private static final Path INI = Paths.get("axstarter.ini");

  /**
   * Writes the file first and then builds the config; the second constructor argument is always
   * null here.
   */
  private static AxStarterConfig config(String ini, String server, String failoverSrv) throws Exception {
    Files.writeString(INI, ini);
    return new AxStarterConfig(server, null, failoverSrv);
  }

  @Test
  void readsAndSavesIniFile() throws Exception {
    AxStarterConfig config = config("# comment\nax.server=https://zeta.example  # note\nax.server=http://alpha.example:8080\n"
        + "ax.server=https://ALPHA.example\nax.server.default=https://zeta.example\n", null, null);
    assertEquals(List.of("http://alpha.example:8080", "https://zeta.example"), List.copyOf(config.getServerList()));

    config.setHideServerSelectDialog(true);
    config.saveIniFile();
    List<String> lines = Files.readAllLines(INI);
    // The default server is expected as the fourth saved line, so changing the order in which
    // saveIniFile writes breaks this check.
    assertEquals("ax.server.default=https://zeta.example", lines.get(3));
    assertTrue(lines.contains("ax.server.select.hide=true"));
    AxStarterConfig saved = new AxStarterConfig();
    assertEquals(List.copyOf(config.getServerList()), List.copyOf(saved.getServerList()));
    assertTrue(saved.isHideServerSelectDialog());

    // a stored work location is saved without a default server line
    AxStarterConfig noDefault = config("ax.server=https://alpha.example\n", null, null);
    noDefault.getWorklocation();
    noDefault.saveIniFile();
    // The file held one server and no default line, so the reloaded config has no default.
    assertNull(new AxStarterConfig().getDefaultServer());
  }

  @Test
  void managesServerList() throws Exception {
    AxStarterConfig config = config("ax.server=https://alpha.example\nax.server.preselect=alpha\n", "gamma.example:8080", null);
    assertEquals("http://gamma.example:8080", config.getSelectedServer());
    assertEquals("http://gamma.example:8080", config.getDefaultServer());
    assertEquals("alpha", config.getServer2Preselect());

    // A host name without a dot gets the vendor suffix and, having no port, the https scheme.
    assertTrue(config.addServerHostName("beta"));
    assertTrue(config.getServerList().contains("https://beta.vendor.example"));
    assertTrue(config.removeServerHostName("beta"));
    assertFalse(config.getServerList().contains("https://beta.vendor.example"));

    // The bare host name "alpha" is matched against the full URL in the list.
    config.setDefaultServerForHostName("alpha");
    assertEquals("https://alpha.example", config.getDefaultServer());

    assertTrue(config.validateServerNameFormat("host:8080") && config.validateServerNameFormat("http://host/x"));
    // A slash needs a scheme in front of it to pass, and null gives false rather than an
    // exception.
    assertFalse(config.validateServerNameFormat("a/b") || config.validateServerNameFormat(null));
  }

  @Test
  void shortServerNameGetsSuffixBeforePort() throws Exception {
    AxStarterConfig config = config("ax.server=https://alpha.example\n", "beta:8080", null);
    assertTrue(config.getServerList().contains("http://beta.vendor.example:8080"));
    assertEquals("http://beta.vendor.example:8080", config.getSchemeHostPort("beta:8080"));
    assertEquals("https://beta.vendor.example", config.getSchemeHostPort("beta"));
    assertEquals("http://beta.example:8080", config.getSchemeHostPort("beta.example:8080"));
    assertEquals("https://beta.example:8443", config.getSchemeHostPort("https://beta.example:8443"));
  }

  @Test
  void buildsServerUrls() throws Exception {
    AxStarterConfig config = config("ax.server.default=http://alpha.example:8080\nax.jarprovider=http://jar.example:8080\n",
        "alpha.example:8080", null);
    // Both URLs are the default server with /jarprovider appended.
    assertEquals("http://alpha.example:8080/jarprovider", config.getServerUrl());
    assertEquals("http://alpha.example:8080/jarprovider", config.getSelectedServerUrl());
    // The whole path /ctx/x is dropped here, unlike the failover case below, which keeps /ctx.
    assertEquals("http://alpha.example:8080", config.getServerBaseUrl("http://alpha.example:8080/ctx/x"));
    assertEquals("http://jar.example:8080", config.getJarProviderUrl());
  }

  @Test
  void forceSslAndFailoverRewriteUrls() throws Exception {
    String ini = "ax.server.default=http://alpha.example:8080\nax.jarprovider=http://jar.example:8080\n";
    // Set before the config is built and cleared in finally so later tests in the same JVM run
    // without it; http with port 8080 turns into https with no port.
    System.setProperty(ITelmefen.SYS_PROP_FORCE_SSL, "true");
    try {
      AxStarterConfig config = config(ini, null, null);
      assertEquals("https://alpha.example/jarprovider", config.getServerUrl());
      assertEquals("https://alpha.example", config.getDefaultServer());
      assertEquals("https://jar.example", config.getJarProviderUrl());
    } finally {
      System.clearProperty(ITelmefen.SYS_PROP_FORCE_SSL);
    }
    AxStarterConfig failover = config(ini, null, "https://fail.example");
    // The failover server takes the default server's place, and its base URL drops only the
    // trailing /jarprovider.
    assertEquals("https://fail.example/jarprovider", failover.getServerUrl());
    assertEquals("https://fail.example/ctx", failover.getServerBaseUrl("https://fail.example/ctx/jarprovider"));
  }

  @Test
  void readsOptions() throws Exception {
    // The folder must exist, because the nonexistent /no/such is dropped from the pre item.
    Path lib = Files.createDirectories(Paths.get("lib")).toAbsolutePath();
    AxStarterConfig config = config("ax.starter.read.timeout=abc\nuse.installed.jre=true\nax.starter.preload.async=TRUE\n"
        + "ax.starter.nativelib.path.pre=" + lib + ",/no/such\nax.starter.nativelib.path.post=" + lib + "\nax.base.location=/work/x\n",
        null, null);
    // The value "abc" cannot be parsed, so the default of 15000 is used.
    assertEquals(15000, config.getReadTimeout());
    assertTrue(config.useInstalledJre() && config.loadPreloadJarsAsync());
    // The pre item ends with the path separator and the post item starts with it.
    assertEquals(lib + File.pathSeparator, config.getPreNativeLibPathItem());
    assertEquals(File.pathSeparator + lib, config.getPostNativeLibPathItem());
    assertEquals("/work/x", config.getWorklocation());
    // The servers folder is the work location plus TELMEFEN/launcher/server.
    assertEquals("/work/x/TELMEFEN/launcher/server", config.getServersBaseDir());
  }

  @Test
  void checkRouteHoldsForEightHours() throws Exception {
    AxStarterConfig config = config("ax.starter.check.route=true\n", null, null);
    assertTrue(config.isFirstCheckRoute());
    long end = Long.parseLong(config.getSingleValue("ax.starter.check.route.time"));
    // The first check stores an end time eight hours ahead, checked to within a minute.
    assertTrue(Math.abs(end - System.currentTimeMillis() - 8 * 60 * 60 * 1000L) < 60000);
    assertTrue(config.isFirstCheckRoute());

    // An end time already past gives false and removes both keys from the config.
    config = config("ax.starter.check.route=true\nax.starter.check.route.time=" + (System.currentTimeMillis() - 1) + "\n", null, null);
    assertFalse(config.isFirstCheckRoute());
    assertNull(config.getSingleValue("ax.starter.check.route"));
    assertNull(config.getSingleValue("ax.starter.check.route.time"));

    // The value "permanent" counts as set and stores no end time.
    assertTrue(config("ax.starter.check.route=permanent\n", null, null).isFirstCheckRoute());
  }
}
