/*
 * Runs a starter jar in a child JVM, builds that JVM's command line from several sources, and
 * relaunches it when its exit code asks for it. getCmdItems calls prepareArgsList, which merges
 * options from the starter config, from the server's telmefen.properties and from the arguments,
 * then adds logging, truststore and launcher options before -jar. startProcess copies the child's
 * output into files under logDir and returns the exit code, which main uses to pick the next
 * command. The child passes data back through .ref files in the working directory, which are read
 * once and deleted. initTrace must run first because it sets verbose, which every debug trace
 * checks.
 */
package com.telmefen.starter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TelmefenMain implements ITelmefen {

	private static String logDir = "." + File.separator + "logs";
	private static final String AXMAIN_VERSION = "1";
	/**
	 * Built once from the initial logDir when the class loads, so the trace file stays under
	 * ./logs even after prepareLogpath switches logDir to '.'; log ignores failed writes.
	 */
	private static final String AX_TRACE_LOG = logDir + File.separator + "axmain-trc.log";

	/**
	 * Set only by initTrace, when one argument is exactly "-verbose"; it gates most debug traces
	 * but not INFO and ERROR entries.
	 */
	private static boolean verbose = false;

	private static final String STDOUT_LOG = "axmain-out.log";
	private static final String STDERR_LOG = "axmain-err.log";

	private static final String ARG_JAVA_OPTS = "java-opts";

	private static final String AXSTARTER_REF_FILE = "axstarter.ref";				// file with reference to the new axstarter jar
	private static final String AXSTARTER_RESC_REF_FILE = "axstarter-resc.ref";
	private static final String AXSTARTER_SYSP_REF_FILE = "axstarter-sysp.ref";		// file with system props for java
	private static final String AXSTARTER_RDG_REF_FILE = "axstarter-rdg.ref";		// file with java-opt for remote-debug

	/**
	 * The child exits with 5 to be relaunched with the jar named in axstarter.ref, 6 to be
	 * relaunched with the default-server argument, and 7 to be relaunched with the same command
	 * plus restart adjustments.
	 */
	private static final int EXIT_STATUS_RESTART_NEWJAR = 5;
	private static final int EXIT_STATUS_RESTART_SERVERSELECT = 6;
	private static final int EXIT_STATUS_RESTART_REQUIRED = 7;

	/**
	 * Holds the server-derived options from the last prepareArgsList call that found a server host
	 * name; the list is cleared and refilled on each such call.
	 */
	private static final List<String> currentTelmefenProperties = new ArrayList<>();

	public static void main(String[] args) {
		// Must come first so that verbose is known before any trace is written.
		initTrace(args);
		
		final String javaHome = System.getProperty("java.home");
		final String javaBin = javaHome + File.separator + "bin" + File.separator + "java";
		final String initialLibPath = System.getProperty("java.library.path");

		// start axstarter process in a loop, so in case of updates the starter can be restarted with the
		// new updated starter jar
		prepareLogpath();
		// Deletes leftover ref files first, so that files written before this run are never
		// mistaken for requests from the child started here.
		removeAxStarterRefFiles(AXSTARTER_REF_FILE, AXSTARTER_RESC_REF_FILE, AXSTARTER_SYSP_REF_FILE,
				AXSTARTER_RDG_REF_FILE);
		int exitValue = 0;
		// The decrement runs only after an exit code of 7, so the outer loop makes at most 10
		// passes: after the 10th pass the counter reaches 0 and the loop stops.
		int avoidLoopCnt = 10; // to avoid endless restart loops

		boolean useDefaultServer = false;
		String starterJarLocation = ".";
		String starterJarName = "axstarter.jar";
		List<String> cmdItemsForRestartRequired = null;

		do {
			log(" INFO  ", "current PID: " + SystemHelper.getPID(), null);
			// After an exit code of 7, the adjusted command from the previous pass is reused as it
			// stands; otherwise the command is rebuilt, which re-reads the config and properties
			// files.
			List<String> cmdItems = cmdItemsForRestartRequired != null
					? cmdItemsForRestartRequired : getCmdItems(javaBin,
							initialLibPath, starterJarName, starterJarLocation, args,
							useDefaultServer, false);
			exitValue = startProcess(cmdItems, javaHome);

			// Cleared at once so that only a fresh exit code of 7 in this pass can carry a command
			// over to the next one.
			cmdItemsForRestartRequired = null;
			if (exitValue == EXIT_STATUS_RESTART_NEWJAR) {
				/*
				 * exit was called at AXStarter to start process with new starter jar.
				 * search reference file name and start new process with new jar
				 */
				File starterJar = getAndRemoveAxStarterRef();
				// If the ref file is missing or does not name an existing file, the previous jar
				// location and name are kept and the same jar is started again.
				if (starterJar != null && starterJar.isFile()) {
					starterJarLocation = starterJar.getParent();
					starterJarName = starterJar.getName();
				}
				cmdItems = getCmdItems(javaBin, initialLibPath, starterJarName,
						starterJarLocation, args, useDefaultServer, true);
				exitValue = startProcess(cmdItems, javaHome);
			}

			// This check runs after the exit-5 branch, so an exit code of 6 from the relaunch with
			// the new jar is handled here as well.
			if (exitValue == EXIT_STATUS_RESTART_SERVERSELECT) {
				/*
				 * start another server with the default-server option for the starter
				 */
				do {
					// Stays true for the rest of the run, so every later build, including the next
					// outer passes, carries the default-server argument.
					useDefaultServer = true;
					cmdItems = getCmdItems(javaBin, initialLibPath, starterJarName,
							starterJarLocation, args, useDefaultServer, true);
					exitValue = startProcess(cmdItems, javaHome);
				} while (exitValue == EXIT_STATUS_RESTART_SERVERSELECT);

				if (exitValue == EXIT_STATUS_RESTART_NEWJAR) {
					/* 
					 * exit for new jar returned from select server
					 */
					File starterJar = getAndRemoveAxStarterRef();
					if (starterJar != null && starterJar.isFile()) {
						starterJarLocation = starterJar.getParent();
						starterJarName = starterJar.getName();
					}
					cmdItems = getCmdItems(javaBin, initialLibPath, starterJarName,
							starterJarLocation, args, useDefaultServer, true);
					exitValue = startProcess(cmdItems, javaHome);
				}
			}

			// Only this exit code continues the outer loop; any other value ends main after the
			// child has finished.
			if (exitValue == EXIT_STATUS_RESTART_REQUIRED) {
				/*
				 * start process with new jvm options
				 */
				setDefaultServerForRestart();

				// Applied to the command of the process that just exited, so the next pass starts
				// with useSystemProxies set to false.
				removeUseSystemProxyProperty(cmdItems);
				cmdItemsForRestartRequired = prepareResc(cmdItems);

				String remoteDebugJavaOpt = getRemoteDebugJavaOpt();
				if (remoteDebugJavaOpt != null) {
					// Inserted directly after the java binary, which puts both options before
					// -jar, where the JVM still reads them as its own options.
					cmdItemsForRestartRequired.add(1, remoteDebugJavaOpt);
					cmdItemsForRestartRequired.add(2, "-Dax.starter.mode=debug");
				}

				if (isVerbose()) {
					logDebug("ExitStatus restart required, set cmdItems for restart: "
							+ cmdItems);
				}
			}

		} while (exitValue == EXIT_STATUS_RESTART_REQUIRED && --avoidLoopCnt > 0);
	}

	/**
	 * Returns the content of axstarter-rdg.ref exactly as read, or null when the file is absent or
	 * cannot be read; the file is deleted once it has been read.
	 */
	private static String getRemoteDebugJavaOpt() {
		String remoteDebug = null;
		try {
			remoteDebug = getAndRemoveRefFileContent(AXSTARTER_RDG_REF_FILE);
		} catch (Exception e) {
			if (isVerbose()) {
				logDebug("remote debug java-opt error: " + e.getMessage());
			}
		}
		return remoteDebug;
	}

	/**
	 * Sets java.net.useSystemProxies to false by replacing any earlier item with the same key.
	 */
	private static void removeUseSystemProxyProperty(final List<String> cmdItems) {
		addOrReplaceCmdItem(cmdItems, "-Djava.net.useSystemProxies=false");
	}

	/**
	 * The order of the result is: java binary, server properties, java-opts, logging and
	 * truststore options, launcher properties, -jar, jar path, pass-through arguments, and then
	 * the default-server argument.
	 */
	private static List<String> getCmdItems(String javaBin, String initialLibPath,
			String starterJarName, String starterJarLocation, String[] args, boolean useDefaultServer,
			boolean prepareCmdItemsForRestart) {

		final List<String>[] argsLists = prepareArgsList(args, initialLibPath);
		final List<String> cmdItems = new ArrayList<>();
		cmdItems.add(javaBin);
		if (argsLists[0].size() > 0) {
			// add telmefen system properties
			cmdItems.addAll(argsLists[0]);
		}
		// Applied one by one, so a java-opt replaces a server property with the same key;
		// [-Dfoo=1] merged with -Dfoo=2 gives [-Dfoo=2].
		if (argsLists[1].size() > 0) {
			// add telmefen java-opts
			addOrReplaceCmdItems(cmdItems, argsLists[1]);
		}

		// use the logging.properties file if it is available in the current working directory
		File loggingConfig = new File("logging.properties");
		if (loggingConfig.exists() && loggingConfig.isFile() && loggingConfig.canRead()) {
			cmdItems.add("-Djava.util.logging.config.file=" + loggingConfig.getAbsolutePath());
			cmdItems.add("-Dlogging.configuration=file:" + loggingConfig.getAbsolutePath());
			// The file is rewritten only when it can be written; otherwise it is used unchanged.
			if (loggingConfig.canWrite()) {
				modifyLoggingProperties(loggingConfig);
			}
		}

		// use the truststore file with ssl certificates if it is available in the current working directory
		File axTsFile = new File("axcacerts");
		if (axTsFile.exists() && axTsFile.isFile() && axTsFile.canRead()) {
			try {
				final KeyStore ks = SystemHelper.initKeystore(axTsFile, DEFAULT_KSTYPE, DEFAULT_KSPWD);
				// The store is used only when it holds more than 10 entries; with 10 or fewer, or
				// when it fails to load, no trustStore options are added and the JVM keeps its own
				// default.
				if (ks != null && ks.size() > 10) {
					// The regex matches a single backslash, so C:\x\axcacerts becomes
					// C:/x/axcacerts.
					cmdItems.add("-Djavax.net.ssl.trustStore=" + axTsFile.getAbsolutePath().replaceAll("\\\\", "/"));
					cmdItems.add("-Djavax.net.ssl.trustStorePassword=" + DEFAULT_KSPWD);
					cmdItems.add("-Djavax.net.ssl.trustStoreType=" + DEFAULT_KSTYPE);
				} else {
					System.out.println(
						"Error using AX truststore '" + axTsFile + "', size: " + (ks == null ? -1 : ks.size()));
				}

			} catch (Throwable t) {
				System.out.println("Error using AX truststore '" + axTsFile + "', error: " + t.getMessage());
			}
		}

		// allow all authentication schemes for http/https tunneling via proxy
		cmdItems.add("-Djdk.http.auth.tunneling.disabledSchemes=");

		// add internal launcher properties
		cmdItems.add("-Dcom.telmefen.launcher.start=true");
		cmdItems.add("-Dcom.telmefen.launcher.axmain.version=" + AXMAIN_VERSION);
		cmdItems.add("-Dcom.telmefen.launcher.axmain.location=" + getAxMainJarLocation());

		// set unpack of packed jars if it is not configured yet
		if (!hasProperty(cmdItems, "ax.starter.packedjars.unpack")) {
			cmdItems.add("-Dax.starter.packedjars.unpack=true");
		}

		// add start of jar
		cmdItems.add("-jar");

		// use the starter jar given as argument, otherwise the one from the starter jar location
		String starterJarPath = starterJarLocation + File.separator + starterJarName;
		// The argument after -currentAxStarterJar replaces the computed jar path, and both are
		// taken out of the pass-through arguments.
		if (argsLists[2].size() > 0 && argsLists[2].contains("-currentAxStarterJar")) {
			final int ix = argsLists[2].indexOf("-currentAxStarterJar");
			starterJarPath = argsLists[2].remove(ix + 1);
			argsLists[2].remove(ix);
		}
		cmdItems.add(starterJarPath);
		if (argsLists[2].size() > 0) {
			cmdItems.addAll(argsLists[2]);
		}
		if (useDefaultServer) {
			cmdItems.add(ARG_USE_DEFAULT_SERVER);
		}

		// Builds made for a relaunch always end up with useSystemProxies set to false.
		if (prepareCmdItemsForRestart) {
			removeUseSystemProxyProperty(cmdItems);
		}

		return cmdItems;
	}

	/**
	 * Sets java.util.logging.FileHandler.count to 80 and keeps any trailing comment:
	 * "java.util.logging.FileHandler.count = 10 # n" becomes "java.util.logging.FileHandler.count
	 * = 80 # n".
	 */
	private static void modifyLoggingProperties(File loggingConfig) {
		try {
			final String key = "java.util.logging.FileHandler.count";
			final String newValue = "80";
			final Pattern PROP_PATTERN = Pattern.compile("^(" + key + "\\s*=\\s*)(.+)");
			final Pattern VALUE_PATTERN = Pattern.compile("([^#\\s]+)(.*)");
			boolean modified = false;
			BufferedReader file = new BufferedReader(new FileReader(loggingConfig));
			String line;
			StringBuffer inputBuffer = new StringBuffer();
			while ((line = file.readLine()) != null) {
				Matcher m = PROP_PATTERN.matcher(line);
				if (m.matches()) {
					String value = m.group(2);
					Matcher vm = VALUE_PATTERN.matcher(value);
					// When the value is already 80 the line is kept as it is, so the file is not
					// rewritten on every start.
					if (vm.matches() && !newValue.equals(vm.group(1))) {
						modified = true;
						inputBuffer.append(m.group(1) + newValue + vm.group(2));
					} else {
						inputBuffer.append(line);
					}
				} else {
					inputBuffer.append(line);
				}
				// Each line is ended with '\n', whatever separator the file used before.
				inputBuffer.append('\n');
			}
			file.close();
			String modifiedStr = inputBuffer.toString();
			// write out file if something was modified
			if (modified) {
				FileOutputStream fileOut = new FileOutputStream(loggingConfig);
				// Encoded with the platform default charset.
				fileOut.write(modifiedStr.getBytes());
				fileOut.close();
			}
		} catch (Throwable e) {
			System.out.println("Error modifiy properties file '" + loggingConfig.getAbsolutePath() + "', error: " + e.getMessage());
		}
	}

	/**
	 * Matches only the "-Dname=" form; an item like "-Dname" without '=' does not count.
	 */
	private static boolean hasProperty(final List<String> cmdItems, String propertyName) {
		final String prop = "-D" + propertyName + "=";
		return cmdItems.stream().anyMatch(p -> p.startsWith(prop));
	}

	
	private static void addOrReplaceCmdItems(final List<String> cmdItems, final List<String> newerItems) {
		if (cmdItems != null && newerItems != null) {
			newerItems.forEach(i -> addOrReplaceCmdItem(cmdItems, i));
		}
	}

	/**
	 * The key is everything before the first '='. The first existing item starting with that key
	 * and '=' is removed, and the new item is always appended at the end, so the later value wins.
	 * An item without '=' is appended without removing anything.
	 */
	private static void addOrReplaceCmdItem(final List<String> cmdItems, final String newItem) {
		// The key must begin with '-' and runs up to the first '='; "-Dfoo=2" gives the key
		// "-Dfoo", while "-Xmx1g" has no '=' and is simply appended.
		final Pattern CMDITEM = Pattern.compile("\\s*(\\-[^=]+)=(.*)");
		if (cmdItems != null && newItem != null) {
			final Matcher m = CMDITEM.matcher(newItem);
			if (m.matches()) {
				final Iterator<String> it = cmdItems.iterator();
				while (it.hasNext()) {
					final String item = it.next();
					if (item.startsWith(m.group(1) + "=")) {
						if (isVerbose()) {
							logDebug("addOrReplaceCmdItems existing item: '" + item + "' replaced with: '" 
									+ newItem + "'  (key: " + m.group(1) + "')");
						}
						it.remove();
						break;
					}
				}
			}
			cmdItems.add(newItem);
		}
	}


	/**
	 * Returns three lists. [0] holds properties from the server's telmefen.properties. [1] holds
	 * java-opts from the starter config, java-opts= arguments and -offline. [2] holds arguments
	 * passed through to the starter. java-opts= arguments never reach [2].
	 */
	private static List<String>[] prepareArgsList(final String[] args, final String initialLibPath) {

		final List<String>[] argsLists = new ArrayList[] { new ArrayList<String>(), new ArrayList<String>(),
				new ArrayList<String>() };

		// add default properties
		final AxStarterConfig starterConfig = new AxStarterConfig();
		
		// Starter-config options come first, so an argument such as java-opts=-Dfoo=2 placed later
		// in [1] wins over -Dfoo=1 from the config when getCmdItems merges [1].
		argsLists[1].addAll(getJavaOpts(starterConfig));
		
		String serverProtocolHostPort = null;
		String appType = null;
		for (int i = 0; i < args.length; ++i) {

			if (args[i].startsWith(ARG_JAVA_OPTS + "=")) {
				final String javaOpts = args[i].substring(ARG_JAVA_OPTS.length() + 1);
				if ((javaOpts != null) && (javaOpts.length() > 0)) {
					// Split on whitespace: "java-opts=-Xmx1g  -Dx=y" yields [-Xmx1g, -Dx=y].
					argsLists[1].addAll(Arrays.asList(javaOpts.trim().split("\\s+")));
				}
				continue;
			}

			if (ARG_SERVER_URL.equalsIgnoreCase(args[i])) {
				if (i+1 < args.length) {
					// The URL argument itself is not consumed here; it reaches [2] on the next
					// pass of the loop like any other argument.
					serverProtocolHostPort = args[i+1];
				}
			} else if (ARG_USE_DEFAULT_SERVER.equalsIgnoreCase(args[i])) {
				// no special handling, the arg is only passed through
			} else if (ARG_APPTYPE.equalsIgnoreCase(args[i])) {
				if (i+1 < args.length) {
					// check that only supported names are given
					appType = args[i+1];
					if (APP_TYPES.contains(appType) == false) {
						// An unsupported name is replaced only for the lookup of server options;
						// the original argument is still passed through unchanged.
						appType = APP_TYPES.get(0);
					}
				}
			}  else if (ARG_OFFLINE.equalsIgnoreCase(args[i])) {
				argsLists[1].add("-Djnlpx.offline=true");
			}

			// add argument to user list
			argsLists[2].add(args[i]);
		}

		// The app type from the config is appended only when no app-type argument was given.
		if (appType == null) {
			appType = starterConfig.getAppType();
			if (appType != null) {
				argsLists[2].add(ARG_APPTYPE);
				argsLists[2].add(appType);
			}
		}
		
		String serverHostName = null;
		// A server URL given as an argument takes precedence over the host configured in the
		// starter config.
		if (serverProtocolHostPort != null) {
			serverHostName = AxStarterConfig.getHostFromSchemeHostPort(serverProtocolHostPort);
		} else {
			serverHostName = starterConfig.getServerHostName();
		}

		if (isVerbose()) {
			logDebug("prepareArgsList serverHostName: " + serverHostName + " (serverProtocolHostPort: " 
					+ serverProtocolHostPort + ", starterConfig.getServerHostName: " + starterConfig.getServerHostName() + ")");
		}

		// Without a host name, [0] stays empty and axmain.server is not set.
		if (serverHostName != null) {
			// add properties from server tmp folder file properties
			if (isVerbose()) {
				logDebug("prepareArgsList (1) currentTelmefenProperties: " + currentTelmefenProperties);
			}
			// remove previous value
			argsLists[0].removeAll(currentTelmefenProperties);
			currentTelmefenProperties.clear();
			currentTelmefenProperties.addAll(getJavaOpts(starterConfig, serverHostName, appType, initialLibPath));
			argsLists[0].addAll(currentTelmefenProperties);

			if (isVerbose()) {
				logDebug("prepareArgsList (2) currentTelmefenProperties: " + currentTelmefenProperties);
			}
		}

		if (isVerbose()) {
			for (int i = 0; i < argsLists.length; ++i) {
				logDebug("prepareArgsList response argsList[" + i + "]: " + argsLists[i]);
			}
		}
		return argsLists;
	}

	private static List<String> getJavaOpts(final AxStarterConfig starterConfig) {
		// read java-opts, boolean properties from starter config
		final List<String> javaOpts = new ArrayList<>();
		final String javaOptValues = starterConfig.getJavaOpts();
		if ((javaOptValues != null) && (javaOptValues.length() > 0)) {
			final String[] opts = javaOptValues.trim().split("\\s+");
			javaOpts.addAll(Arrays.asList(opts));
		}

		// Each boolean property found in the config becomes true only when its value is "true" in
		// any letter case, and false for any other value; it replaces a java-opt with the same
		// key.
		SYS_PROPS_BOOLEAN.forEach(p -> {
			final String value = starterConfig.getSingleValue(p);
			if (value != null) {
				addOrReplaceCmdItem(javaOpts, "-D" + p + "=" + ("true".equalsIgnoreCase(value) ? "true" : "false"));
			}
		});
		if (isVerbose()) {
			logDebug("getJavaOpts from starter-config: " + javaOpts);
		}
		return javaOpts;
	}

	private static List<String> getJavaOpts(final AxStarterConfig starterConfig, final String serverHostName,
			final String appType, final String initialLibPath) {
		final List<String> javaOpts = new ArrayList<>();
		// The path is <serversBaseDir>/<serverHostName>/tmp/telmefen.properties. When the file is
		// missing, only the library path options are produced.
		final File axPropsFile = new File(
				starterConfig.getServersBaseDir() + File.separator + serverHostName + File.separator
						+ "tmp" + File.separator + "telmefen.properties");

		if (isVerbose()) {
			logDebug("getJavaOpts, axPropsFile: " + axPropsFile.getAbsolutePath());
		}
		if (axPropsFile.exists()) {
			Properties axProps = new Properties();
			try {
				try (FileInputStream in = new FileInputStream(axPropsFile)) {
					axProps.load(in);
				}
				// On macOS no -Xmx option is added; dock name and icon options are added instead.
				if (!SystemHelper.isMacOsX()) {
					final boolean isAppTypeAdmin = "admin".equals(appType);
					String maxHeapSize = getMaxHeapSize(axProps.getProperty("max.heap.size"),
							axProps.getProperty("max.heap.size.default", "512m"), isAppTypeAdmin);
					if (maxHeapSize != null) {
						javaOpts.add("-Xmx" + maxHeapSize);
					}
				} else {
					// dock name and icon on MacOS X
					javaOpts.add("-Xdock:name=\"AMPAREX\"");
					javaOpts.add("-Xdock:icon=Telmefen.icns");
				}
				final String javaOptValues = axProps.getProperty(AxStarterConfig.KEY_JAVA_OPTS);
				if ((javaOptValues != null) && (javaOptValues.length() > 0)) {
					final String[] opts = javaOptValues.trim().split("\\s+");
					javaOpts.addAll(Arrays.asList(opts));
				}

				final String title = axProps.getProperty("title");
				if ((title != null) && (title.length() > 0)) {
					javaOpts.add("-Dcom.telmefen.launcher.title=" + title);
				} else {
					javaOpts.add("-Dcom.telmefen.launcher.title=TELMEFEN");
				}

				// get boolean properties from server
				SYS_PROPS_BOOLEAN.forEach(p -> {
					final String value = axProps.getProperty(p);
					if (value != null) {
						javaOpts.add("-D" + p + "=" + ("true".equalsIgnoreCase(value) ? "true" : "false"));
					}
				});

				String java10Modules = getJava10Modules();
				if (java10Modules != null) {
					// add java10 modules to java-opts
					javaOpts.add("--add-modules");
					javaOpts.add(java10Modules);
				}
			} catch (Exception ex) {
				logError("getJavaOpts failed with error: " + ex.getMessage());
			}
		}

		final File nativeLibsDir = new File(
				starterConfig.getServersBaseDir() + File.separator + serverHostName + File.separator	+ "tmp" + File.separator + "nativelibs");

		final String libPath;
		// With an empty pre and post item and ':' as separator, "/usr/lib" and ".../nativelibs"
		// give "/usr/lib:.../nativelibs" when appending, and ".../nativelibs:/usr/lib" otherwise;
		// the pre and post items are joined with no separator.
		if (starterConfig.appendNativeLibPath()) {
			libPath = starterConfig.getPreNativeLibPathItem() + initialLibPath
					+ (initialLibPath.endsWith(File.pathSeparator) ? "" : File.pathSeparator)
					+ nativeLibsDir.getAbsolutePath() + starterConfig.getPostNativeLibPathItem();
		} else {
			libPath = starterConfig.getPreNativeLibPathItem() + nativeLibsDir.getAbsolutePath() + File.pathSeparator
					+ initialLibPath + starterConfig.getPostNativeLibPathItem();
		}

		// Written to the trace log whether or not verbose is set.
		logDebug("set javaOpts library-path: " + libPath);
		javaOpts.add("-Djava.library.path=" + libPath);
		// used by jna...
		javaOpts.add("-Djna.library.path=" + libPath);

		if (isVerbose()) {
			logDebug("getJavaOpts, result: " + javaOpts);
		}

		// Set in this launcher's JVM so that setDefaultServerForRestart can later store this host
		// as the default server.
		System.setProperty("axmain.server", serverHostName);
		return javaOpts;
	}

	/**
	 * Reads res/java<major>.modules, first relative to this class's package and then from the
	 * class loader root; returns null when modules are not in use, when the resource is missing or
	 * empty, or when reading fails.
	 */
	private static String getJava10Modules() {
		String java10Modules = null;
		if (SystemHelper.isJavaUseModules()) {
			int majorVersion = 0;
			try {
				majorVersion = SystemHelper.getJavaModulesVersion();
				InputStream is = TelmefenMain.class.getResourceAsStream("res/java" + majorVersion + ".modules");
				if (is == null) {
					is = TelmefenMain.class.getClassLoader().getResourceAsStream("res/java" + majorVersion + ".modules");
				}
				if (is != null) {
					byte[] buffer = new byte[1024];
					int len = is.read(buffer);
					if (len > 0) {
						java10Modules = new String(buffer, 0, len, StandardCharsets.UTF_8);
					}
					while (len != -1) {
						len = is.read(buffer);
						if (len > 0) {
							java10Modules += new String(buffer, 0, len, StandardCharsets.UTF_8);
						}
					}
					is.close();
				}
			} catch (Exception ex) {
				logError("error loading module infos for java " + majorVersion + " '" + java10Modules + "'", ex);
				java10Modules = null;
			}
		}
		return java10Modules;
	}

	/**
	 * calculates the max-heap-size value for the java-vm.
	 * 
	 * @param maxHeapSizeValue the value from property 'max.heap.size' (value from telmefen.properties in tmpDir)
	 * @param maxHeapSizeDefaultValue the value from property 'max.heap.size.default' (value from telmefen.properties in tmpDir) 
	 * @param isAppTypeAdmin <code>true</code> if the starter is requested with apptype admin
	 * @return the max heap value which can be used with the vm parameter -Xmx
	 */
	private static String getMaxHeapSize(final String maxHeapSizeValue, final String maxHeapSizeDefaultValue,
			final boolean isAppTypeAdmin) {
		/*
		 * The 'max.heap.size' property is weighted as follows:
		 *  - value is 'ignore' -> use no max heap size, so use JVM default for max
		 *  - apptype is 'admin' -> use no max heap size, so use JVM default for max
		 *  - set by the administrator (value from telmefen.properties) and the 
		 *    apptype is not 'admin' -> use the property value
		 *  - not set by the administrator and apptype is not 'admin' -> use 'max.heap.size.default' value
		 */
		String maxHeapSize = maxHeapSizeValue;
		// "ignore" is checked before the admin case; otherwise a null value, a 512m default and a
		// non-admin app type give 512m, and an admin app type gives null.
		if ("ignore".equals(maxHeapSize)) {
			return null; // no '-Xmx' value as JVM parameter
		}
		if (isAppTypeAdmin) {
			maxHeapSize = null; // no '-Xmx' value as JVM parameter
		} else {
			if (maxHeapSize == null) {
				maxHeapSize = maxHeapSizeDefaultValue;
			}
		}

		return maxHeapSize;
	}

	/**
	 * Text in the ref file before "||" becomes the failover server and text after it the server
	 * URL, so "a||b" adds the server URL b and the failover server a; with no separator, or with
	 * "||" at the start, the whole text is the failover server.
	 */
	private static List<String> prepareResc(final List<String> cmdItems) {
		try {
			// Skipped once a failover argument is present, so later restarts do not add these
			// arguments a second time.
			if (!cmdItems.contains(ARG_FAILOVER_SRV)) {
				String rUrl = getAndRemoveRefFileContent(AXSTARTER_RESC_REF_FILE);
				if (rUrl != null) {
					int ix = rUrl.indexOf("||");
					if (ix > 0) {
						cmdItems.add(ARG_SERVER_URL); cmdItems.add(rUrl.substring(ix + 2));
						cmdItems.add(ARG_FAILOVER_SRV); cmdItems.add(rUrl.substring(0, ix));
					} else {
						cmdItems.add(ARG_FAILOVER_SRV); cmdItems.add(rUrl);
					}
				}
			}
		} catch (Exception e) {
			if (isVerbose()) {
				logDebug("prep-resc error: " + e.getMessage());
			}
		}
		return cmdItems;
	}

	/**
	 * Returns -999 when the process cannot be started or the wait is interrupted.
	 */
	private static int startProcess(List<String> cmdItems, String javaHome) {
		int exitVal = -999;
		int status = -999;
		if (isVerbose()) {
			logDebug("try to start process: " + cmdItems);
		}
		ProcessBuilder pb = new ProcessBuilder(cmdItems);

		try {
			Map<String, String> env = pb.environment();
			if (javaHome != null) {
				env.put("JRE_HOME", javaHome);
			}

			// With the streams merged, all output arrives on the input stream, and the error
			// stream reaches end of file at once, so the error log is created empty.
			pb.redirectErrorStream(true);
			final Process p = pb.start();

			InputStream pin = p.getInputStream();
			final String stdoutLog = logDir + File.separator + STDOUT_LOG;
			if (isVerbose()) {
				logDebug("redirect output-stream to : " + stdoutLog);
			}
			// The output is copied on its own thread, so a child that writes a lot of output does
			// not block while this thread waits.
			Thread t1 = new ReadStream(pin, stdoutLog);
			t1.start();

			InputStream perr = p.getErrorStream();
			final String stderrLog = logDir + File.separator + STDERR_LOG;
			if (isVerbose()) {
				logDebug("redirect error-stream to : " + stderrLog);
			}
			Thread t2 = new ReadStream(perr, stderrLog);
			t2.start();

			status = p.waitFor();

			// Joining the threads makes sure both log files are complete before the exit code is
			// returned.
			t1.join();
			t2.join();
			exitVal = p.exitValue();
		} catch (IOException | InterruptedException e) {
			logError("startProcess failed with error: " + e.getMessage(), e);
		}
		if (isVerbose()) {
			logDebug("exitVal: " + exitVal + "  (result waitFor: " + status + ")");
		}
		return exitVal;
	}

	/**
	 * Copies one stream into one file until end of file, then closes the stream; each launch
	 * overwrites the files from the previous one.
	 */
	private static class ReadStream extends Thread {
		private final InputStream inpStream;
		private final String outfileName;

		public ReadStream(InputStream inpStream, final String outfileName) {
			this.inpStream = inpStream;
			this.outfileName = outfileName;
		}

		@Override
		public void run() {
			try {
				writeToFile(inpStream, outfileName);
			} catch (IOException e) {
				logError("ReadStream run failed with error: " + e.getMessage(), e);
			} finally {
				closeStream(inpStream);
			}
		}

		private void closeStream(Closeable stream) {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					// ignore error on stream close
				}
			}
		}

		private void writeToFile(final InputStream input, final String outfileName) throws IOException {
			final File outFile = new File(outfileName);
			OutputStream outStr = null;
			try {
				outStr = new FileOutputStream(outFile);
				byte[] buf = new byte[10240];

				int length;
				while ((length = input.read(buf)) != -1) {
					outStr.write(buf, 0, length);
				}
			} finally {
				closeStream(outStr);
			}
		}
	}

	private static void removeAxStarterRefFiles(final String ...refFileNames) {
		for (String refFileName : refFileNames) {
			try {
				File axStarterRef = new File(refFileName);
				if (axStarterRef.isFile() && axStarterRef.exists()) {
					axStarterRef.delete();
				}
			} catch (Exception ex) {
				logError("removeAxStarterRef failed with error: " + ex.getMessage());
			}
		}
	}

	/**
	 * The file content is used as a path exactly as read, with no trimming; a relative path
	 * resolves against the working directory.
	 */
	private static File getAndRemoveAxStarterRef() {
		File axStarterJar = null;
		try {
			final String jarRef = getAndRemoveRefFileContent(AXSTARTER_REF_FILE);
			if (jarRef != null) {
				axStarterJar = new File(jarRef);
			}
		} catch (Exception ex) {
			logError("remove axStarterRef failed with error: " + ex.getMessage());
		}

		if (isVerbose()) {
			logDebug("getAndRemoveAxStarterRef starter-jar: " + 
					(axStarterJar == null ? "-" : axStarterJar.getAbsolutePath()));
		}
		return axStarterJar;
	}

	/**
	 * Decoded with the platform default charset; returns null when the file does not exist, and
	 * the file is deleted after it has been read.
	 */
	private static String getAndRemoveRefFileContent(final String refFileName) throws IOException {
		String fileContent = null;
		File refFile = new File(refFileName);
		if (refFile.isFile() && refFile.exists()) {
			fileContent = new String(Files.readAllBytes(Paths.get(refFile.toURI())));
			refFile.delete();  // remove 
		}
		return fileContent;
	}

	/**
	 * Falls back to the working directory when the logs folder cannot be created; this affects
	 * only the output logs, because the trace path is already fixed.
	 */
	private static void prepareLogpath() {
		try {
			File logPath = new File(logDir);
			if (!logPath.exists() && !logPath.mkdirs()) {
				if (isVerbose()) {
					logDebug("create logPath '" + logPath.getCanonicalPath() + "' failed, use current Path....");
				}
				logDir = ".";
			}
		} catch (Exception ex) {
			logError("create logPath '" + logDir + "' failed, use current Path....", ex);
			logDir = ".";
		}
	}

	private static boolean isVerbose() {
		return verbose;
	}

	private static final String TYPE_DEBUG = " DEBUG ";
	private static final String TYPE_ERROR = " ERROR ";
	
	private static void logDebug(String msg) {
		log(TYPE_DEBUG, msg, null);
	}

	private static void logError(String msg) {
		log(TYPE_ERROR, msg, null);
	}

	private static void logError(String msg, Exception ex) {
		log(TYPE_ERROR, msg, ex);
	}

	/**
	 * Without -verbose, the trace log from an earlier run is deleted; an IOException here is
	 * caught and written to the trace log as an error.
	 */
	private static void initTrace(final String[] args) {
		try {
			for (String a : args) {
				if ("-verbose".equals(a)) {
					verbose = true;
					break;
				}
			}
			
			if (verbose) {
				logDebug("-------------------------------------------------------------------------------------------");
				logDebug("params: " + Arrays.asList(args));
			} else {
				Files.delete(Paths.get(AX_TRACE_LOG));
			}
		} catch (IOException e) {
			logError("error: " + e.getMessage(), e);
		}
	}

	/**
	 * Each entry is a millisecond timestamp, the padded type and the message; a stack trace goes
	 * into a second entry with the same timestamp.
	 */
	private static void log(final String type, final String msg, final Exception ex) {
		final DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss SSS ");

		try {
			final String ts = df.format(ZonedDateTime.now());
			String msgLog = ts + type + msg;
			Files.write(Paths.get(AX_TRACE_LOG), (msgLog + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);

			if (ex != null) {
				final ByteArrayOutputStream bo = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(bo);
				ex.printStackTrace(ps);
				msgLog = ts + type + bo.toString();
				Files.write(Paths.get(AX_TRACE_LOG), (msgLog + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
		} catch (Exception ex2) {
			// ignore (trace is not necessary)
		}
	}

	/**
	 * Gives the directory that contains the code source of this class.
	 */
	private static String getAxMainJarLocation() {
		return new File(URI.create(TelmefenMain.class.getProtectionDomain().getCodeSource().getLocation().toString())).getParent();
	}

	/**
	 * Reads the host stored by getJavaOpts, makes it the default server in the starter config, and
	 * saves that file so the relaunched starter can find it.
	 */
	private static void setDefaultServerForRestart() {
		String serverHostName = null;
		try { // store current server as default server for the restart
			serverHostName = System.getProperty("axmain.server");
			if (serverHostName != null) {
				final AxStarterConfig currentStarterConfig = new AxStarterConfig();
				currentStarterConfig.setDefaultServerForHostName(serverHostName);
				currentStarterConfig.saveIniFile();
				if (isVerbose()) {
					logDebug("setDefaultServerForRestart (" + serverHostName + "), starterConfig.default: " + currentStarterConfig.getDefaultServer());
				}
			}
		} catch (Exception ex) {
			if (isVerbose()) {
				logDebug("setDefaultServerForRestart (" + serverHostName + ") failed with error: " + ex.getMessage());
			}
		}
	}

}
