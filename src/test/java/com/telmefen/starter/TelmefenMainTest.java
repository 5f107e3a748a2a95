/*
 * Tests TelmefenMain end to end. Each case starts it in a child JVM whose working folder is a
 * fresh temporary directory holding a copy of axstarter.jar, then reads what lands there:
 * logs/axmain-out.log with the starter's printed args and JVM options, logs/axmain-trc.log with
 * one line per start attempt, and files the launcher rewrites. Tests prepare the inputs by writing
 * axstarter.ini, a per-server telmefen.properties or an axstarter-stub.plan. The plan scripts the
 * starter's exit codes and reference files, which drive the restart paths for exit codes 5, 6 and
 * 7.
 */
package com.telmefen.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the launcher as a user does: in a child JVM whose working folder holds the stand-in starter.
 */
class TelmefenMainTest {

  /**
   * Falls back to the current folder when the basedir property is absent.
   */
  private static final Path TARGET = Paths.get(System.getProperty("basedir", "."), "target").toAbsolutePath();

  @TempDir
  Path dir;

  /**
   * Not final because readsServerSettings points it at a copied folder; JUnit makes a new instance
   * per test, so the change does not leak.
   */
  private Path classes = TARGET.resolve("classes");

  @BeforeEach
  void copyStarter() throws Exception {
    Files.copy(TARGET.resolve("axstarter.jar"), dir.resolve("axstarter.jar"));
  }

  /** Runs the launcher with the given arguments and returns what it printed. */
  private String run(String... args) throws Exception {
    // Uses the java binary of the running JDK, with only the classes folder on the class path; the
    // starter jar is found in the working folder.
    List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", classes.toString(), TelmefenMain.class.getName()));
    cmd.addAll(List.of(args));
    // Merging stderr makes launcher console messages part of the returned text, which
    // usesAxcacertsOnlyWithMoreThanTenEntries relies on.
    Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
    // All output is read before waitFor so the child cannot block on a full pipe.
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor(), out);
    return out;
  }

  private void write(String name, String content) throws Exception {
    Files.createDirectories(dir.resolve(name).getParent());
    Files.writeString(dir.resolve(name), content);
  }

  private String read(String name) throws Exception {
    return Files.readString(dir.resolve(name));
  }

  /**
   * The folder is named by host alone, without the port.
   */
  private String serverFile(String host) {
    return "TELMEFEN/launcher/server/" + host + "/tmp/telmefen.properties";
  }

  private List<String> starts() throws Exception {
    // Every start attempt logs this phrase, and verbose runs append to the trace log, so counts
    // span all runs in one test.
    return read("logs/axmain-trc.log").lines().filter(l -> l.contains("try to start process")).toList();
  }

  @Test
  void startsStarterWithUserArgumentsAndJavaOpts() throws Exception {
    Files.move(dir.resolve("axstarter.jar"), dir.resolve("other.jar"));
    // The java-opts value is split on whitespace with empty pieces dropped. Neither java-opts nor
    // -currentAxStarterJar is passed on as an argument, while -offline stays and also adds
    // -Djnlpx.offline=true.
    run("-serverurl", "http://localhost:8080", "-offline", "java-opts= -Dx.opt=1  -Dy.opt=2", "-currentAxStarterJar", "./other.jar");
    String out = read("logs/axmain-out.log");
    assertTrue(out.contains("args: [-serverurl, http://localhost:8080, -offline]"), out);
    assertTrue(out.contains("-Djnlpx.offline=true") && out.contains("-Dx.opt=1, -Dy.opt=2"), out);
  }

  @Test
  void readsStarterSettingsFromIni() throws Exception {
    Files.createDirectories(dir.resolve("pre"));
    Files.createDirectories(dir.resolve("post"));
    write("axstarter.ini", "ax.base.location=" + dir + "\nax.server.default=http://alpha.test:8080\njava-opts=-Dini.opt=1\n"
        + "ax.starter.ssl.trustall=TRUE\nax.starter.force.ssl=no\nax.server.apptype=admin\nax.starter.append.nativelib.path=true\n"
        + "ax.starter.nativelib.path.pre=" + dir.resolve("pre") + "\nax.starter.nativelib.path.post=" + dir.resolve("post") + "\n");
    run();
    String out = read("logs/axmain-out.log");
    // The apptype setting from the ini becomes the argument pair -apptype admin.
    assertTrue(out.contains("args: [-apptype, admin]"), out);
    // The ini values TRUE and no reach the starter as true and false.
    assertTrue(out.contains("-Dini.opt=1, -Dax.starter.ssl.trustall=true, -Dax.starter.force.ssl=false"), out);
    // The pre folder comes first, the server's tmp/nativelibs folder later and the post folder
    // last, joined with ':' as on Unix.
    assertTrue(out.contains("-Djava.library.path=" + dir.resolve("pre") + ":"), out);
    assertTrue(out.contains(":" + dir.resolve("TELMEFEN/launcher/server/alpha.test/tmp/nativelibs") + ":" + dir.resolve("post") + ","), out);
  }

  @Test
  void readsServerSettings() throws Exception {
    write("axstarter.ini", "ax.base.location=" + dir + "\n");
    write(serverFile("localhost"), "java-opts=-Dsrv.opt=1 -Dsrv.two=2\ntitle=Tm Title\nax.starter.force.ssl=TRUE\n");
    run("-serverurl", "http://localhost:8080");
    String out = read("logs/axmain-out.log");
    String nativeLibs = dir.resolve("TELMEFEN/launcher/server/localhost/tmp/nativelibs") + ":";
    // With no max.heap.size the heap defaults to 512m. The server options follow in order, with
    // the title as a property, force.ssl normalised, and the library path starting at the server's
    // nativelibs folder.
    assertTrue(out.contains("-Xmx512m, -Dsrv.opt=1, -Dsrv.two=2, -Dcom.telmefen.launcher.title=Tm Title, "
        + "-Dax.starter.force.ssl=true, --add-modules=java.se, -Djava.library.path=" + nativeLibs), out);
    assertTrue(out.contains("-Djna.library.path=" + nativeLibs), out);

    // without ax.base.location the work location is the folder above the classes, here one with a space
    Files.delete(dir.resolve("axstarter.ini"));
    // Files.walk lists each folder before its contents, so copying a folder first creates the
    // empty target folder that its files then go into.
    Path copy = Files.createDirectories(dir.resolve("install dir")).resolve("classes");
    try (Stream<Path> files = Files.walk(classes)) {
      for (Path f : (Iterable<Path>) files::iterator) {
        Files.copy(f, copy.resolve(classes.relativize(f).toString()));
      }
    }
    classes = copy;
    run("-serverurl", "http://localhost:8080");
    out = read("logs/axmain-out.log");
    assertTrue(out.contains("-Djna.library.path=" + dir.resolve("install dir/TELMEFEN/launcher/server/localhost/tmp/nativelibs") + ":"), out);
    assertTrue(out.contains("-Dcom.telmefen.launcher.axmain.location=" + dir.resolve("install dir") + ","), out);
  }

  @Test
  void maxHeapFollowsValueDefaultIgnoreAndAdmin() throws Exception {
    write("axstarter.ini", "ax.base.location=" + dir + "\n");
    // Each row holds a server file line, the app type and the expected -Xmx option or null: a
    // value is used, the default applies when only it is set, "ignore" gives no option, and admin
    // gives none even with a value.
    String[][] cases = { { "max.heap.size=300m", "standard-like", "-Xmx300m" }, { "max.heap.size.default=700m", "trial", "-Xmx700m" },
        { "max.heap.size=ignore", "trial", null }, { "max.heap.size=300m", "admin", null } };
    for (String[] c : cases) {
      // Only the server file changes between rows; the ini stays the same.
      write(serverFile("localhost"), c[0] + "\n");
      run("-serverurl", "http://localhost:8080", "-apptype", c[1]);
      String out = read("logs/axmain-out.log");
      assertEquals(c[2] != null, out.contains("-Xmx"), c[0] + " " + c[1] + ": " + out);
      assertTrue(c[2] == null || out.contains(c[2]), out);
    }
  }

  @Test
  void passesLoggingPropertiesWithCount80() throws Exception {
    // The count is rewritten to 80, keeping the spacing and the trailing comment.
    write("logging.properties", "java.util.logging.FileHandler.count = 5  # x\n");
    run();
    assertEquals("java.util.logging.FileHandler.count = 80  # x\n", read("logging.properties"));
    assertTrue(read("logs/axmain-out.log").contains("-Djava.util.logging.config.file=" + dir.resolve("logging.properties")));
  }

  @Test
  void usesAxcacertsOnlyWithMoreThanTenEntries() throws Exception {
    // The JDK's cacerts holds well over ten certificates, so the launcher passes it on as the
    // trust store.
    Files.copy(Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts"), dir.resolve("axcacerts"));
    run();
    assertTrue(read("logs/axmain-out.log").contains("-Djavax.net.ssl.trustStore=" + dir.resolve("axcacerts")));

    // An empty file fails to load, and the launcher reports this on the console yet still exits 0
    // without the trust store option.
    write("axcacerts", "");
    assertTrue(run().contains("Error using AX truststore 'axcacerts', size: 0"));
    assertFalse(read("logs/axmain-out.log").contains("-Djavax.net.ssl.trustStore="));
  }

  @Test
  void exitFiveStartsTheReferencedJar() throws Exception {
    Path newJar = Files.createDirectories(dir.resolve("new")).resolve("axstarter2.jar");
    Files.copy(dir.resolve("axstarter.jar"), newJar);
    // The first start exits 5 after writing the new jar's path to axstarter.ref. That jar then
    // exits 0, and the trailing 5 is left for the second run.
    write("axstarter-stub.plan", "5\taxstarter.ref=" + newJar + "\n0\n5\n");
    run("-verbose");
    List<String> starts = starts();
    assertEquals(2, starts.size(), starts.toString());
    assertTrue(starts.get(1).contains("-jar, " + newJar + ", -verbose"), starts.get(1));

    // without a reference the same jar starts again
    run("-verbose");
    // The first run's two starts stay in the log, so index 3 is this run's second start; its 5
    // came without a reference, so the same jar started again and found the plan empty.
    String restart = starts().get(3);
    assertTrue(restart.contains("-jar, ./axstarter.jar, -verbose"), restart);
  }

  @Test
  void exitSixRestartsWithDefaultServerWhileItAnswersSix() throws Exception {
    write("axstarter-stub.plan", "6\n6\n0\n");
    run("-verbose");
    List<String> starts = starts();
    assertEquals(3, starts.size(), starts.toString());
    assertFalse(starts.get(0).contains("-usedefaultserver"));
    // Only restarts after a 6 carry -usedefaultserver, and they also get
    // -Djava.net.useSystemProxies=false appended.
    assertTrue(starts.get(2).endsWith("-verbose, -usedefaultserver, -Djava.net.useSystemProxies=false]"), starts.get(2));
  }

  @Test
  void exitSevenSavesServerAndRestartsWithFailoverAndDebug() throws Exception {
    write("axstarter.ini", "ax.base.location=" + dir + "\nax.server=http://alpha.test:8080\nax.server=http://beta.test:8080\n"
        + "ax.server.default=http://alpha.test:8080\n");
    // The text after || becomes -serverurl and the text before it becomes -failoversrv, while the
    // rdg content is placed first among the JVM options.
    write("axstarter-stub.plan", "7\taxstarter-resc.ref=http://a.test||http://b.test\taxstarter-rdg.ref=-Drdg.opt=1\n");
    run("-serverurl", "http://beta.test:8080");
    // The server selected on the command line is saved as the ini's default before the restart.
    assertTrue(read("axstarter.ini").contains("ax.server.default=http://beta.test:8080\n"));
    String out = read("logs/axmain-out.log");
    assertTrue(out.contains("jvm: [-Drdg.opt=1, -Dax.starter.mode=debug, "), out);
    assertTrue(out.contains("args: [-serverurl, http://beta.test:8080, -Djava.net.useSystemProxies=false, "
        + "-serverurl, http://b.test, -failoversrv, http://a.test]"), out);
  }

  @Test
  void exitSevenTakesWholeRescWithoutSeparatorAndStopsAfterTenPasses() throws Exception {
    // One line with a reference plus eleven bare 7s make twelve plan lines; the launcher stops
    // after ten starts, leaving two lines unread.
    write("axstarter-stub.plan", "7\taxstarter-resc.ref=http://c.test\n" + "7\n".repeat(11));
    run("-verbose");
    List<String> starts = starts();
    assertEquals(10, starts.size());
    // Without || the whole content is the failover server, and no -serverurl is added.
    assertTrue(starts.get(9).endsWith("-verbose, -failoversrv, http://c.test, -Djava.net.useSystemProxies=false]"), starts.get(9));
    assertEquals(2, read("axstarter-stub.plan").lines().count());
  }

  @Test
  void verboseWritesTraceAndPlainRunRemovesIt() throws Exception {
    run("-verbose");
    // A verbose run writes DEBUG lines, including the exit value, and the plain run that follows
    // leaves none in the trace log.
    assertTrue(read("logs/axmain-trc.log").contains(" DEBUG exitVal: 0"));
    run();
    assertFalse(read("logs/axmain-trc.log").contains(" DEBUG "));
  }
}
