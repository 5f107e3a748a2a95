/*
 * Holds the starter's settings. They are loaded at construction from an ini file of key=value
 * lines in the working directory, where a key may repeat and each key maps to a sorted set of
 * values. Getters mostly read a key's first value and turn host names or partial URLs into
 * scheme-host-port strings or full server URLs, optionally forcing https and redirecting to a
 * failover server. Setters, and getters that seed defaults, change the in-memory map and raise a
 * dirty flag. saveIniFile writes the whole map back only when that flag is set, so callers read
 * and change values first and save last.
 */
package com.telmefen.starter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AxStarterConfig {

  private static final Logger logger = Logger.getLogger(AxStarterConfig.class.getName());

  private static final String DEFAULT_INI_FILE = "axstarter.ini";
  private static final Pattern PROP_PATTERN = Pattern.compile("(\\s*([^#=]+)\\s*=\\s*([^#]+)\\s*)(#?.*|.*)", Pattern.CASE_INSENSITIVE);

  /**
   * Group 1 is the scheme plus host[:port], group 2 is host[:port], and group 3 is the path, which
   * may be empty.
   */
  private static final Pattern URL_HOST = Pattern.compile("(http[s]?://([^/]+))(/?|/.*)", Pattern.CASE_INSENSITIVE);
  private static final Pattern FAILOVER_URL_HOST = Pattern.compile("((http[s]?://([^/]+))/([^/]+))(/?|/.*)", Pattern.CASE_INSENSITIVE);
  /**
   * Matches a whole bare host with an optional numeric port; group 2 keeps the leading colon, e.g.
   * ":8080".
   */
  private static final Pattern HOST_PORT = Pattern.compile("([^/:]+)(:[0-9]+)?", Pattern.CASE_INSENSITIVE);
  private static final String DEFAULT_SERVER = "http://localhost:8080";

  public static final String KEY_DEFAULT_SERVER = "ax.server.default";
  public static final String KEY_PRESELECT_SERVER = "ax.server.preselect";
  public static final String KEY_SELECTED_SERVER = "ax.server.selected";

  private static final String KEY_SERVER = "ax.server";
  private static final String KEY_JAR_PROVIDER = "ax.jarprovider";
  private static final String KEY_SERVER_APPTYPE = "ax.server.apptype";
  private static final String KEY_HIDE_SERVER_SELECT_DLG = "ax.server.select.hide";
  private static final String KEY_USE_INSTALLED_JRE = "use.installed.jre";
  private static final String KEY_AXSTARTER_LOCATION = "ax.starter.location";
  private static final String KEY_JARS_PRELOAD_ASYNC = "ax.starter.preload.async";
  private static final String KEY_APPEND_NATIVELIB_PATH = "ax.starter.append.nativelib.path";
  private static final String KEY_NATIVELIB_PATH_PRE = "ax.starter.nativelib.path.pre";
  private static final String KEY_NATIVELIB_PATH_POST = "ax.starter.nativelib.path.post";
  private static final String KEY_READ_TIMEOUT = "ax.starter.read.timeout";

  private static final String KEY_CHECK_ROUTE = "ax.starter.check.route";
  private static final String KEY_CHECK_ROUTE_TIME = "ax.starter.check.route.time";

  public static final String KEY_JAVA_OPTS = "java-opts";

  /**
   * Maps each key to its values. Every set comes from createTreeSet, so values are ordered and
   * deduplicated by host name rather than by plain string equality.
   */
  private final Map<String, Set<String>> iniProperties = new HashMap<>();
  /**
   * Dirty flag; saveIniFile writes the file only while it is true.
   */
  private boolean iniModified = false;
  /**
   * Base URL of a failover server. When set, getServerUrl swaps the host of each built URL for it,
   * and getServerBaseUrl keeps one path segment.
   */
  private String failoverSrv = null;

  public AxStarterConfig() {
    this(null, null, null);
  }

  /**
   * Reading comes before validation because validateHostNames compares the given names with values
   * already loaded from the file. A missing or unreadable file leaves the map empty, and null
   * arguments leave the loaded values as they are.
   */
  public AxStarterConfig(String serverHostName, String jarProviderHostName, String failoverSrv) {
    this.failoverSrv = failoverSrv;
    // read iniProperties from iniFile
    readIniFile();
    // validate iniProperties from iniFile
    validateHostNames(serverHostName, jarProviderHostName);
  }

  /**
   * Builds the jar provider URL from the default server entry; with no default entry and no
   * failover server, the result is null.
   */
  public String getServerUrl() {
    String defaultServer = getSingleValue(KEY_DEFAULT_SERVER);
    return getServerUrl(defaultServer, "/jarprovider");
  }

  public String getServerBaseUrl(String serverUrl) {
    String serverBaseUrl = null;
    if (failoverSrv != null) {
      Matcher m = FAILOVER_URL_HOST.matcher(serverUrl);
      if (m.matches()) {
        serverBaseUrl = m.group(1);
      }
    } else {
      Matcher m = URL_HOST.matcher(serverUrl);
      if (m.matches()) {
        serverBaseUrl = m.group(1);
      }
    }
    if (serverBaseUrl == null) {
      String defaultServer = getSingleValue(KEY_SELECTED_SERVER);
      serverBaseUrl = getServerUrl(defaultServer, "");
    }
    return serverBaseUrl;
  }

  public String getServerHostName() {
    String defaultServer = getSingleValue(KEY_DEFAULT_SERVER);
    String protocolHostPort = getSchemeHostPort(defaultServer);
    return getHostFromSchemeHostPort(protocolHostPort);
  }

  public String getSelectedServerUrl() {
    String selectedServer = getSingleValue(KEY_SELECTED_SERVER);
    return getServerUrl(selectedServer, "/jarprovider");
  }

  /**
   * Returns the stored value, rewritten to https without its port when the force-SSL system
   * property is "true".
   */
  public String getSelectedServer() {
    return getSecuredUrlIfForceSsl(KEY_SELECTED_SERVER);
  }

  public String getSelectedServerHostName() {
    String defaultServer = getSingleValue(KEY_SELECTED_SERVER);
    String protocolHostPort = getSchemeHostPort(defaultServer);
    return getHostFromSchemeHostPort(protocolHostPort);
  }

  public String getJarProviderUrl() {
    return getSecuredUrlIfForceSsl(KEY_JAR_PROVIDER);
  }

  public String getAppType() {
    return getSingleValue(KEY_SERVER_APPTYPE);
  }

  public String getAxStarterLocation() {
    return getSingleValue(KEY_AXSTARTER_LOCATION);
  }

  public String getJavaOpts() {
    return getSingleValue(KEY_JAVA_OPTS);
  }

  /**
   * Falls back to the folder holding the starter's code. Because getSingleValue stores defaults,
   * that folder is then kept in the map and the map is marked modified.
   */
  public String getWorklocation() {
    return getSingleValue("ax.base.location", getBaseFolderName());
  }

  public String getServersBaseDir() {
    return getWorklocation() + File.separator + "TELMEFEN" + File.separator + "launcher" + File.separator + "server";
  }

  /**
   * Resolves the code source location (a jar or class directory) into a File and returns the
   * absolute path of its parent directory.
   */
  private String getBaseFolderName() {
    return new File(URI.create(this.getClass().getProtectionDomain().getCodeSource().getLocation().toString())).getParentFile().getAbsolutePath();
  }

  /**
   * Returns the map's own set, creating an empty one if absent, so changes to it change the
   * configuration without raising the dirty flag.
   */
  public Set<String> getServerList() {
    return getValueSet(KEY_SERVER);
  }

  public String getDefaultServer() {
    return getSecuredUrlIfForceSsl(KEY_DEFAULT_SERVER);
  }

  public String getServer2Preselect() {
    return getSingleValue(KEY_PRESELECT_SERVER);
  }

  public String getPreNativeLibPathItem() {
    return getNativeLibPath(KEY_NATIVELIB_PATH_PRE, true);
  }

  public String getPostNativeLibPathItem() {
    return getNativeLibPath(KEY_NATIVELIB_PATH_POST, false);
  }

  /**
   * The value is a comma-separated list; items are not trimmed, and items that are not existing
   * directories are dropped. The result ends with the path separator when it goes before an
   * existing path and starts with it when it goes after. Example with ':' and
   * "/opt/a,/missing,/opt/b": pre gives "/opt/a:/opt/b:", post gives ":/opt/a:/opt/b". With no
   * usable item it gives "".
   */
  private String getNativeLibPath(String pathKey, boolean isPrePathItem) {
    StringBuilder pathItem = new StringBuilder();
    String path = getSingleValue(pathKey);
    if (path != null && !path.trim().isEmpty()) {
      String[] items = path.split(",");
      if (items != null) {
        for (String item : items) {
          if (!item.isEmpty()) {
            File dir = new File(item);
            if (dir.exists() && dir.isDirectory()) {
              if (pathItem.length() > 0) {
                pathItem.append(File.pathSeparator);
              }
              pathItem.append(item);
            }
          }
        }
      }
    }
    if (pathItem.length() > 0) {
      if (isPrePathItem) {
        pathItem.append(File.pathSeparator);
      } else {
        pathItem.insert(0, File.pathSeparator);
      }
    }
    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, "pathItem at the " + (isPrePathItem ? "beginning: " : "end: ") + pathItem);
    }
    return pathItem.toString();
  }

  private void readIniFile() {
    // Read iniFile
    try (BufferedReader br = new BufferedReader(new FileReader(DEFAULT_INI_FILE))) {
      String line;
      // Repeated keys accumulate in one set, so ax.server can list several servers; values with
      // the same host collapse into the first one read.
      while ((line = br.readLine()) != null) {
        Matcher m = PROP_PATTERN.matcher(line);
        if (m.matches()) {
          String key = m.group(2).trim();
          String value = m.group(3).trim();

          Set<String> valueSet = getValueSet(key);
          valueSet.add(value);
        }
      }
    } catch (IOException ex) {
      System.out.println("ERROR: read iniFile '" + DEFAULT_INI_FILE + "' failed with error: " + ex.getMessage());
      ex.printStackTrace();
    }
  }

  /**
   * The order matters. The server is added to the list, then the jar provider is set, and only
   * then is the server recorded as selected, which also fills a missing default server.
   * setJarProviderHostName does not raise the dirty flag itself, so it is set here from its return
   * value.
   */
  private void validateHostNames(String serverHostName, String jarProviderHostName) {
    System.out.println("validateIniProperties serverHostName '" + serverHostName + "' jarProviderHostName: '" + jarProviderHostName + "'");

    if (addServerHostName(serverHostName)) {
      iniModified = true;
    }

    if (setJarProviderHostName(jarProviderHostName)) {
      iniModified = true;
    }
    if (serverHostName != null) {
      setSelectedServer(getSchemeHostPort(serverHostName));
    }
  }

  public boolean isHideServerSelectDialog() {
    return "true".equalsIgnoreCase(getSingleValue(KEY_HIDE_SERVER_SELECT_DLG));
  }

  /**
   * "permanent" always gives true and leaves the time key alone. With "true", the first call
   * stores a deadline of now plus eight hours and returns true; later calls return true until the
   * deadline passes, then remove both keys and return false. Any other value returns false and
   * removes a stored time. Example: a stored time 1000 ms before the current clock gives false and
   * drops both keys. A non-numeric time lands in the catch and gives false.
   */
  public boolean isFirstCheckRoute() {
    boolean isCheck = false;
    long duration = 8 * 60 * 60 * 1000; // 8 hours in milliseconds

    try {
      String checkRouteValue = getSingleValue(KEY_CHECK_ROUTE);
      boolean isPermanent = "permanent".equalsIgnoreCase(checkRouteValue);
      isCheck = (isPermanent || "true".equalsIgnoreCase(checkRouteValue));
      if (!isPermanent) {
        String time = getSingleValue(KEY_CHECK_ROUTE_TIME);
        if (isCheck) {
          if (time == null) {
            // getSingleValue with a default stores the deadline and raises the dirty flag, which
            // is how the deadline reaches the file.
            time = getSingleValue(KEY_CHECK_ROUTE_TIME, Long.toString(System.currentTimeMillis() + duration));
          } else {
            isCheck = (Long.parseLong(time) > System.currentTimeMillis());
            if (!isCheck) {
              removeKey(KEY_CHECK_ROUTE);
            }
          }
        }
        if (!isCheck && time != null) {
          removeKey(KEY_CHECK_ROUTE_TIME);
        }
      }
      System.out.println("check-route: '" + isCheck + "'" + (isPermanent ? " PERMANTENT" : ", time: " + getSingleValue(KEY_CHECK_ROUTE_TIME) + ", "));
    } catch (Exception ex) {
      System.out.println("isFirstCheckRoute failed with error: " + ex.getMessage());
      isCheck = false;
    }
    return isCheck;
  }

  public boolean useInstalledJre() {
    return "true".equalsIgnoreCase(getSingleValue(KEY_USE_INSTALLED_JRE));
  }

  public boolean loadPreloadJarsAsync() {
    return "true".equalsIgnoreCase(getSingleValue(KEY_JARS_PRELOAD_ASYNC));
  }

  /**
   * Returns 15000 when the key is missing or its value is not an integer.
   */
  public int getReadTimeout() {
    String timeout = getSingleValue(KEY_READ_TIMEOUT);
    if (timeout != null) {
      try {
        return Integer.parseInt(timeout);
      } catch (Exception e) {
        return 15000;
      }
    }
    return 15000;
  }

  public boolean appendNativeLibPath() {
    return "true".equalsIgnoreCase(getSingleValue(KEY_APPEND_NATIVELIB_PATH));
  }

  /**
   * Rewrites the key only when the wanted value differs from the current reading, where anything
   * other than "true" reads as false.
   */
  public void setHideServerSelectDialog(boolean setHideDlg) {
    boolean isHide = isHideServerSelectDialog();
    if (isHide != setHideDlg) {
      Set<String> valueSet = getValueSet(KEY_HIDE_SERVER_SELECT_DLG);
      valueSet.clear();
      valueSet.add(setHideDlg ? "true" : "false");
      iniModified = true;
    }
  }

  public void setDefaultServer(String protocolHostPort) {
    String defaultServer = getSingleValue(KEY_DEFAULT_SERVER);
    System.out.println("setDefaultServer protocolHostPort '" + protocolHostPort + "' defaultServer: '" + defaultServer + "'");
    if (protocolHostPort != null) {
      if (!protocolHostPort.equals(defaultServer)) {
        Set<String> valueSet = getValueSet(KEY_DEFAULT_SERVER);
        valueSet.clear();
        valueSet.add(protocolHostPort);
        iniModified = true;
      }
    } else if (defaultServer == null) {
      String server = getSingleValue(KEY_SERVER);
      if (server == null) {
        server = DEFAULT_SERVER;
      }
      Set<String> valueSet = getValueSet(KEY_DEFAULT_SERVER);
      valueSet.clear();
      valueSet.add(server);
      iniModified = true;
    }
  }

  /**
   * Replaces the selected server when it differs and, if no default server exists yet, makes the
   * same value the default; null is ignored.
   */
  public void setSelectedServer(String protocolHostPort) {
    String selectedServer = getSingleValue(KEY_SELECTED_SERVER);
    System.out.println("setLastStartedServer protocolHostPort '" + protocolHostPort + "' selectedServer: '" + selectedServer + "'");
    if (protocolHostPort != null) {
      if (!protocolHostPort.equals(selectedServer)) {
        Set<String> valueSet = getValueSet(KEY_SELECTED_SERVER);
        valueSet.clear();
        valueSet.add(protocolHostPort);
        iniModified = true;
      }
      if (getSingleValue(KEY_DEFAULT_SERVER) == null) {
        setDefaultServer(protocolHostPort);
      }
    }
  }

  public boolean addServerHostName(String serverHostName) {
    boolean modified = false;
    if (serverHostName != null) {
      serverHostName = getSchemeHostPort(serverHostName);
      String hostName = getHostFromSchemeHostPort(serverHostName);
      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, "serverHostName: '" + serverHostName + "', hasValue: " + hasValue(KEY_SERVER, serverHostName) + ", hostName: '" + hostName
            + "', hasValue: " + hasValue(KEY_SERVER, hostName));
      }
      removeServerHostName(serverHostName);
      if (!hasValue(KEY_SERVER, serverHostName) && !hasValue(KEY_SERVER, hostName)) {
        Set<String> valueSet = getValueSet(KEY_SERVER);
        valueSet.add(serverHostName);
        iniModified = true;
        modified = true;
      }
    }
    return modified;
  }

  /**
   * Removal goes through the host comparator, so an entry with the same host and the same count of
   * space-separated parts is removed even if its scheme or port differs.
   */
  public boolean removeServerHostName(String serverHostName) {
    boolean modified = false;
    if (serverHostName != null) {
      serverHostName = getSchemeHostPort(serverHostName);
      if (hasValue(KEY_SERVER, serverHostName)) {
        Set<String> valueSet = getValueSet(KEY_SERVER);
        valueSet.remove(serverHostName);
        modified = true;
        iniModified = true;
      }
    }
    return modified;
  }

  /**
   * Drops the key with all its values; returns true only if the key was present.
   */
  public boolean removeKey(String key) {
    boolean modified = false;
    if (key != null) {
      modified = null != iniProperties.remove(key);
      if (modified) {
        iniModified = true;
      }
    }
    return modified;
  }

  /**
   * Replaces the whole jar provider entry with the normalized value, unless the current entry
   * already has the same host.
   */
  private boolean setJarProviderHostName(String jarProviderHostName) {
    boolean modified = false;
    if (jarProviderHostName != null) {
      jarProviderHostName = getSchemeHostPort(jarProviderHostName);
      String hostName = getHostFromSchemeHostPort(jarProviderHostName);
      if (!hasValue(KEY_JAR_PROVIDER, jarProviderHostName) && !hasValue(KEY_JAR_PROVIDER, hostName)) {
        Set<String> valueSet = getValueSet(KEY_JAR_PROVIDER);
        valueSet.clear();
        valueSet.add(jarProviderHostName);
        modified = true;
      }
    }
    return modified;
  }

  /**
   * Writes the default server first, then each other non-empty key in comparator order, with a
   * blank line before each group and one key=value line per value. Comments and layout from the
   * file as read are not kept, and write failures are only printed.
   */
  public void saveIniFile() {
    if (iniModified) {
      // Write iniFile
      try (BufferedWriter bw = new BufferedWriter(new FileWriter(DEFAULT_INI_FILE, false))) {
        bw.write("# ################################");
        bw.newLine();
        bw.write("# axstarter  configuration");
        bw.newLine();
        bw.write("# ################################");
        bw.newLine();
        String defaultServer = getSingleValue(KEY_DEFAULT_SERVER);
        if (defaultServer != null) {
          bw.write(KEY_DEFAULT_SERVER + "=" + defaultServer);
          bw.newLine();
        }
        Set<String> keySet = createTreeSet();
        keySet.addAll(iniProperties.keySet());
        for (String key : keySet) {
          if (KEY_DEFAULT_SERVER.equalsIgnoreCase(key)) {
            continue;
          }
          Set<String> values = iniProperties.get(key);
          if (values.isEmpty()) {
            continue;
          }
          bw.newLine();
          for (String value : values) {
            bw.write(key + "=" + value);
            bw.newLine();
          }
        }
      } catch (IOException ex) {
        System.out.println("ERROR: save iniFile '" + DEFAULT_INI_FILE + "' failed with error: " + ex.getMessage());
        ex.printStackTrace();
      }
    }
  }

  /**
   * Creates and registers an empty set on first use; saveIniFile skips such empty sets.
   */
  private Set<String> getValueSet(String key) {
    return iniProperties.computeIfAbsent(key, k -> createTreeSet());
  }

  // orders entries case-insensitively by host name, entries with fewer space-separated parts first
  private Set<String> createTreeSet() {
    return new TreeSet<String>((s1, s2) -> {
      String[] s1i = s1.trim().split(" ");
      String[] s2i = s2.trim().split(" ");
      int rc = 0;
      if (s1i.length == s2i.length) {
        rc = String.CASE_INSENSITIVE_ORDER.compare(getHostFromSchemeHostPort(s1.trim(), s1.trim()), getHostFromSchemeHostPort(s2.trim(), s2.trim()));
      } else {
        rc = String.CASE_INSENSITIVE_ORDER.compare(getHostFromSchemeHostPort(s1i[0], s1i[0]), getHostFromSchemeHostPort(s2i[0], s2i[0]));
        if (rc == 0) {
          // Same host with different part counts never compares equal, so both entries are kept.
          rc = (s1i.length > s2i.length) ? 1 : -1;
        }
      }
      return rc;
    });
  }

  public String getSingleValue(String key) {
    return getSingleValue(key, null);
  }

  /**
   * Returns the first value in comparator order. When the key is absent or empty and a default is
   * given, the default is stored under the key and the dirty flag is raised.
   */
  public String getSingleValue(String key, String defaultValue) {
    String value = defaultValue;
    Set<String> valueSet = iniProperties.get(key);
    if (valueSet != null && !valueSet.isEmpty()) {
      value = valueSet.toArray(new String[valueSet.size()])[0];
    } else if (value != null) {
      Set<String> values = getValueSet(key);
      values.add(value);
      iniModified = true;
    }
    return value;
  }

  private boolean hasValue(String key, String value) {
    Set<String> valueSet = iniProperties.get(key);
    if (valueSet != null && !valueSet.isEmpty()) {
      return valueSet.contains(value);
    }
    return false;
  }

  public String getSchemeHostPort(String serverHostName) {
    String protocolHostPort = serverHostName;

    if (serverHostName != null) {
      serverHostName = serverHostName.split(" ")[0];
      Matcher m = URL_HOST.matcher(serverHostName);
      if (m.matches()) {
        protocolHostPort = m.group(1);
      } else {
        m = HOST_PORT.matcher(serverHostName);
        if (!m.matches()) {
          System.out.println("ERROR: invalid serverHostName '" + serverHostName + "'");
          throw new RuntimeException("ERROR: invalid serverHostName '" + serverHostName + "'");
        }
        protocolHostPort = getSchemeForPort(m.group(2)) + "://" + m.group(1);
        // A name without a dot gets the fixed domain suffix after the host name, before the port.
        if (!serverHostName.contains(".")) {
          protocolHostPort += ".vendor.example";
        }
        protocolHostPort += (m.group(2) != null) ? m.group(2) : "";
      }
    }

    return protocolHostPort;
  }

  /**
   * Makes the first listed server, in sorted order, that contains the given text anywhere the
   * default; nothing changes when none matches.
   */
  public void setDefaultServerForHostName(String hostName) {
    if (hostName != null) {
      Set<String> serverSet = getValueSet(KEY_SERVER);
      for (String server : serverSet) {
        if (server.contains(hostName)) {
          setDefaultServer(server);
          break;
        }
      }
    }
  }

  /**
   * No port, ":443" and ":8443" map to https; any other port maps to http.
   */
  private String getSchemeForPort(String port) {
    return (port == null || port.trim().length() == 0 || ":443".equals(port) || ":8443".equals(port)) ? "https" : "http";
  }

  /**
   * Accepts a full http or https URL or a bare host with an optional numeric port; null and
   * anything else, such as a host followed by a path, is invalid.
   */
  public boolean validateServerNameFormat(String serverName) {
    boolean isValid = true;

    if (serverName != null) {
      Matcher m = URL_HOST.matcher(serverName);
      if (!m.matches()) {
        m = HOST_PORT.matcher(serverName);
        if (!m.matches()) {
          isValid = false;
        }
      }
    } else {
      isValid = false;
    }
    return isValid;
  }

  public static String getHostFromSchemeHostPort(String protocolHostPort) {
    return getHostFromSchemeHostPort(protocolHostPort, null);
  }

  private static String getHostFromSchemeHostPort(String protocolHostPort, String defaultHostName) {
    String hostName = null;
    if (protocolHostPort != null) {
      Matcher m = URL_HOST.matcher(protocolHostPort);
      if (m.matches()) {
        String hostPort = m.group(2);
        m = HOST_PORT.matcher(hostPort);
        if (m.matches()) {
          hostName = m.group(1);
        }
      }
    }
    return (hostName == null && defaultHostName != null) ? defaultHostName : hostName;
  }

  public String getServerUrl(String serverHostName) {
    return getServerUrl(serverHostName, "/jarprovider");
  }

  private String getServerUrl(String serverHostName, String contextRoot) {
    String serverUrl = serverHostName;

    if (serverHostName != null) {
      serverHostName = serverHostName.split(" ")[0];

      if (!contextRoot.startsWith("/")) {
        contextRoot = contextRoot + "/" + contextRoot;
      }

      Matcher m = URL_HOST.matcher(serverHostName);
      if (m.matches()) {
        if (!serverHostName.endsWith(contextRoot)) {
          serverUrl = m.group(1) + contextRoot;
        }
      } else {
        m = HOST_PORT.matcher(serverHostName);
        if (!m.matches()) {
          System.out.println("ERROR: invalid serverHostName '" + serverHostName + "'");
          throw new RuntimeException("ERROR: invalid serverHostName '" + serverHostName + "'");
        }
        serverUrl = getSchemeForPort(m.group(2)) + "://" + serverHostName + contextRoot;

        m = URL_HOST.matcher(serverUrl);
        if (!m.matches()) {
          System.out.println("ERROR: invalid serverHostName '" + serverHostName + "'");
          throw new RuntimeException("ERROR: invalid serverHostName '" + serverHostName + "'");
        }
      }
    }

    String resultUrl = getSecuredUrlIfForceSsl(serverUrl, serverHostName, contextRoot);
    return prepareFailoverUrl(resultUrl);
  }

  private String prepareFailoverUrl(String serverUrl) {
    if (failoverSrv != null) {
      Matcher m = URL_HOST.matcher(serverUrl);
      if (m.matches()) {
        return failoverSrv + m.group(3);
      }
    }
    return serverUrl;
  }

  private String getSecuredUrlIfForceSsl(String configKey) {
    String serverUrl = getSingleValue(configKey);
    return getSecuredUrlIfForceSsl(serverUrl, serverUrl, null);
  }

  private String getSecuredUrlIfForceSsl(String url, String serverHostName, String contextRoot) {
    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, "url: '" + url + "', serverHostName: " + serverHostName + ", contextRoot: '" + contextRoot
          + "', forceSSL: " + System.getProperty(ITelmefen.SYS_PROP_FORCE_SSL));
    }

    if (url != null && serverHostName != null && "true".equalsIgnoreCase(System.getProperty(ITelmefen.SYS_PROP_FORCE_SSL)) && !url.startsWith("https://")) {
      String hostName = serverHostName;
      Matcher m = URL_HOST.matcher(serverHostName);
      if (m.matches()) {
        hostName = m.group(2);
        if (contextRoot == null) {
          contextRoot = m.group(3);
        }
      }

      m = HOST_PORT.matcher(hostName);
      // use secured URL
      if (m.matches()) {
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, "using secured url: 'https://" + m.group(1) + ((contextRoot != null) ? contextRoot : ""));
        }
        return "https://" + m.group(1) + ((contextRoot != null) ? contextRoot : "");
      }
    }

    return url;
  }

}
