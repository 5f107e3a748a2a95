/*
 * Shared starter constants: command-line argument flags, the accepted application types and
 * failover servers, names of system properties read as booleans, and keystore defaults.
 */
package com.telmefen.starter;

import java.util.Arrays;
import java.util.List;

public interface ITelmefen {

  public static String ARG_SERVER_URL = "-serverurl";
  public static String ARG_OFFLINE = "-offline";
  public static String ARG_USE_DEFAULT_SERVER = "-usedefaultserver";
  public static String ARG_APPTYPE = "-apptype";
  public static List<String> APP_TYPES = Arrays.asList("standard", "admin", "trial");

  public static String ARG_FAILOVER_SRV = "-failoversrv";
  public static List<String> FAILOVER_SRVS = Arrays.asList("https://xyz.vendor.example");

  public static String SYS_PROP_SSL_TRUSTALL = "ax.starter.ssl.trustall";
  public static String SYS_PROP_FORCE_SSL = "ax.starter.force.ssl";
  /**
   * AxStarterConfig reads SYS_PROP_FORCE_SSL with System.getProperty and treats only "true", in
   * any case, as turning on the https rewrite.
   */
  public static List<String> SYS_PROPS_BOOLEAN = Arrays.asList(SYS_PROP_SSL_TRUSTALL, SYS_PROP_FORCE_SSL);

  public static String DEFAULT_KSPWD = "changeit";
  public static String DEFAULT_KSTYPE = "JKS";

}
