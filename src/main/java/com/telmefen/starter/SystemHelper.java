package com.telmefen.starter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Locale;
import java.util.Objects;
import java.util.StringTokenizer;

/**
 * A helper to get information about the Operating System and the support
 * of some features based on them.
 */
public final class SystemHelper {

    /**
     * Operating system from System property.
     */
    private static final String OS = System.getProperty("os.name").toLowerCase(Locale.US);
    /**
     * Version of the Operating System.
     */
    private static final String OS_VERSION = System.getProperty("os.version").toLowerCase(Locale.US);
    /**
     * States if the operating system is Windows.
     */
    private static final boolean isWindows = OS.contains("windows");

    /**
     * States if the operating system is Windows 10 or later.
     *
     * @return true if the OS is Windows 10 or later.
     */
    public static boolean isWindows10orLater() {
        if (!isWindows) return false;
        try {
            // Windows 10 can report its version as either "6.4" or "10.0", so both count; 6.4 is
            // compared with a small tolerance because float parsing is not exact.
            return Math.abs(Float.valueOf(OS_VERSION) - 6.4f) < 0.000001 || Float.valueOf(OS_VERSION) >= 10.0;
        } catch (Exception ex) {
            // A version string that does not parse as a float falls back to matching "6.4" or
            // "10.0" exactly.
            return isWindows10();
        }
    }

    /**
     * States if the operating system is Windows.
     *
     * @return true if the OS is Windows.
     */
    public static boolean isWindows() {
        return isWindows;
    }

    /**
     * States if the operating system is Windows 10.
     *
     * @return true if the OS is windows 10.
     */
    public static boolean isWindows10() {
        return isWindows && ("6.4".equals(OS_VERSION) || "10.0".equals(OS_VERSION));
    }

    /**
     * States if the operating system is Mac OSX.
     *
     * @return true if the OS is Mac OSX.
     */
    public static boolean isMacOsX() {
        return (OS.startsWith("mac os x") || OS.startsWith("macosx") || OS.startsWith("osx"));
    }

    public static boolean isSystemProperty(final String propertyName, final String value) {
        // A null property name gives false; a null value matches a property that is not set.
        return (propertyName != null) && Objects.equals(value, System.getProperty(propertyName));
    }

    /**
     * States if the java version in use allows modules.
     *
     * @return true if the java version allows modules.
     */
    public static boolean isJavaUseModules() {
        return getJavaModulesVersion() >= 9;
    }

    /**
     * Returns the major java version in use if it allows modules.
     *
     * @return 0 if the java version does not allows modules,
     * otherwise the version that allows modules.
     */
    public static int getJavaModulesVersion() {
        final String version = System.getProperty("java.version");
        final StringTokenizer tk = new StringTokenizer(version, ".");
        int major;

        String str = tk.nextToken();
        // For example, "1.8.0_292" yields 8 from the second token and so returns 0, while "11.0.2"
        // yields 11.
        if ("1".equals(str)) {
            // this is a version like 1.n.m with n < 9
            str = tk.nextToken();
            major = Integer.parseInt(str);
        } else {
            // this is a version like n.m with n >= 9
            major = Integer.parseInt(str);
        }

        // Any major version below 9 is reported as 0.
        return major >= 9 ? major : 0;
    }

    /**
     * Returns the OS System PID.
     *
     * @return the PID, -999 in case of errors.
     */
    public static long getPID() {
        try {
            final String processName = ManagementFactory.getRuntimeMXBean().getName();
            // The runtime name is usually "pid@host", so the part before '@' is taken as the PID;
            // any parse failure gives -999.
            return Long.parseLong(processName.split("@")[0]);
        } catch (Exception ex) {
            return -999l;
        }
    }

    /**
     * Loads the specific keystore.
     *
     * @param keyStore the keystore file.
     * @param storeType the type of the keystore.
     * @param keyStorePasswd the storekey password
     * @return the loaded KeyStore
     *
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     */
    public static KeyStore initKeystore(File keyStore, String storeType, String keyStorePasswd)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // A null store type falls back to JKS.
        final KeyStore ks = KeyStore.getInstance(storeType == null ? ITelmefen.DEFAULT_KSTYPE : storeType);
        FileInputStream is = null;
        try {
            if (true == keyStore.exists()) {
                is = new FileInputStream(keyStore);
            }
            // A missing or empty file creates a new empty keystore instead of failing.
            if (null != is && is.available() > 0) {
                ks.load(is, keyStorePasswd.toCharArray());
            } else {
                ks.load(null, keyStorePasswd.toCharArray());
            }
        } finally {
            // The stream is closed even when loading throws.
            if (null != is) {
                is.close();
            }
        }

        return ks;
    }

}
