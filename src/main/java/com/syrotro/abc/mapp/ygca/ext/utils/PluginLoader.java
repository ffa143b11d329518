/*
 * Sets up native-library and certificate support for the process. It copies each native library
 * bundled on the classpath into a directory on disk, records in a JVM system property whether
 * certificate checks are on, and then creates the CertUtils instance. loadPlugin runs prepareLib,
 * then enableCheckCert, then CertUtils.getInstance(), and each step runs even when an earlier one
 * only logged an error and returned. Turning checks on also registers a fixed list of classpath
 * certificate files with CertificateStoreFactory. The shared state is a system property plus that
 * store, so the last enableCheckCert call decides the property's value.
 */
package com.syrotro.abc.mapp.ygca.ext.utils;

import com.uccs.CertUtils;
import com.syrotro.abc.mapp.ygca.gwcw.common.config.ConfigTool;
import com.syrotro.abc.mapp.ygca.gwcw.validator.certstore.CertificateStoreFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginLoader {
	/**
	 * Classpath-relative paths of certificate files, read through
	 * CertificateStoreFactory.addCertsFromJar only when checking is enabled. The array is public
	 * and mutable, so any change to it before enableCheckCert(true) changes which certificates get
	 * registered. Some file names repeat under different folders, and each path is passed as
	 * written.
	 */
	public static final String[] JarCertFiles = { "verify/cert/root/cfca/CFCA_ACS_SM2_OCA31.cer",
			"verify/cert/root/cfca/CFCA_ACS_SM2_OCA32.cer", "verify/cert/root/cfca/CFCA_ACS_SM2_OCA33.cer",
			"verify/cert/root/cfca/CFCA_ACS_SM2_OCA34.cer", "verify/cert/root/cfca/CFCA_ACS_TEST_SM2_CA.cer",
			"verify/cert/root/cfca/CFCA_ACS_TEST_SM2_OCA31.cer", "verify/cert/root/cfca/CFCA_ACS_TEST_SM2_OCA32.cer",
			"verify/cert/root/cfca/CFCA_ACS_TEST_SM2_OCA33.cer", "verify/cert/root/cfca/CFCA_ACS_TEST_SM2_OCA34.cer",
			"verify/cert/root/cfca/CFCA_CS_SM2_CA.cer", "verify/cert/root/cfca/CFCA_CS_SM2_OCA11.cer",
			"verify/cert/root/cfca/CFCA_EV_SM2_CodeSign_OCA.cer", "verify/cert/root/cfca/CFCA_EV_SM2_OCA.cer",
			"verify/cert/root/cfca/CFCA_EV_SM2_ROOT.cer", "verify/cert/root/cfca/CFCA_GT_SM2_CA.cer",
			"verify/cert/root/cfca/CFCA_GT_SM2_OCA21.cer", "verify/cert/root/cfca/CFCA_Identity_SM2_CA.cer",
			"verify/cert/root/cfca/CFCA_Identity_SM2_OCA.cer", "verify/cert/root/cfca/CFCA_OV_SM2_CodeSign_OCA.cer",
			"verify/cert/root/cfca/CFCA_OV_SM2_OCA.cer", "verify/cert/root/cfca/CFCA_SM2_OCA1.cer",
			"verify/cert/root/cfca/CFCA_SM2_OCA2.cer", "verify/cert/root/cfca/CFCA_SM2_TEST_OCA21.cer",
			"verify/cert/root/cfca/CFCA_TEST_CS_SM2_CA.cer", "verify/cert/root/cfca/CFCA_TEST_GT_SM2_RCA.cer",
			"verify/cert/root/cfca/CFCA_TEST_SM2_OCA1.cer", "verify/cert/root/cfca/CFCA_TEST_SM2_OCA11.cer",
			"verify/cert/root/中信CA证书/中信CA证书.cer",
			"verify/cert/root/光大证书/生产证书链SM2/CFCA_CS_CA/CFCA_ACS_SM2_OCA31.cer",
			"verify/cert/root/光大证书/生产证书链SM2/CFCA_CS_CA/CFCA_ACS_SM2_OCA32.cer",
			"verify/cert/root/光大证书/生产证书链SM2/CFCA_CS_CA/CFCA_ACS_SM2_OCA33.cer",
			"verify/cert/root/光大证书/生产证书链SM2/CFCA_CS_CA/CFCA_ACS_SM2_OCA34.cer",
			"verify/cert/root/光大证书/生产证书链SM2/CFCA_CS_CA/CFCA_CS_SM2_CA.cer",
			"verify/cert/root/光大证书/生产证书链SM2/CFCA_CS_CA/CFCA_CS_SM2_OCA11.cer",
			"verify/cert/root/光大证书/生产证书链SM2/CFCA_CS_CA/CFCA_SM2_OCA1.cer",
			"verify/cert/root/光大证书/生产证书链SM2/CFCA_EV_CA/CFCA_EV_SM2_CodeSign_OCA.cer",
			"verify/cert/root/光大证书/生产证书链SM2/CFCA_EV_CA/CFCA_EV_SM2_OCA.cer",
			"verify/cert/root/光大证书/生产证书链SM2/CFCA_EV_CA/CFCA_EV_SM2_ROOT.cer",
			"verify/cert/root/光大证书/生产证书链SM2/CFCA_EV_CA/CFCA_OV_SM2_CodeSign_OCA.cer",
			"verify/cert/root/光大证书/生产证书链SM2/CFCA_EV_CA/CFCA_OV_SM2_OCA.cer",
			"verify/cert/root/光大证书/生产证书链SM2/CFCA_GT_CA/CFCA_GT_SM2_CA.cer",
			"verify/cert/root/光大证书/生产证书链SM2/CFCA_GT_CA/CFCA_GT_SM2_OCA21.cer",
			"verify/cert/root/光大证书/生产证书链SM2/CFCA_GT_CA/CFCA_SM2_OCA2.cer",
			"verify/cert/root/光大证书/生产证书链SM2/CFCA_IDENTITY_CA/CFCA_Identity_SM2_CA.cer",
			"verify/cert/root/光大证书/生产证书链SM2/CFCA_IDENTITY_CA/CFCA_Identity_SM2_OCA.cer",
			"verify/cert/root/北京天威诚信/北京天威诚信电子商务服务有限公司_sm2.cer", "verify/cert/root/南航/南航CA证书_sm2.cer",
			"verify/cert/root/国家税务总局/国家税务总局电子税务管理中心_sm2.cer", "verify/cert/root/国网/gw.cer",
			"verify/cert/root/国铁SM2证书/国铁SM2证书.cer", "verify/cert/root/工行/工行证书.cer", "verify/cert/root/浙商银行/浙商根证书链.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/测试证书链RSA/CFCA_TEST_ACS_CA/CFCA_ACS_TEST_CA.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/测试证书链RSA/CFCA_TEST_ACS_CA/CFCA_ACS_TEST_OCA31.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/测试证书链RSA/CFCA_TEST_ACS_CA/CFCA_ACS_TEST_OCA32.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/测试证书链RSA/CFCA_TEST_ACS_CA/CFCA_ACS_TEST_OCA33.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/测试证书链RSA/CFCA_TEST_ACS_CA/CFCA_ACS_TEST_OCA34.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/测试证书链RSA/CFCA_TEST_CS_CA/CFCA_TEST_CS_CA.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/测试证书链RSA/CFCA_TEST_CS_CA/CFCA_TEST_OCA1.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/测试证书链RSA/CFCA_TEST_CS_CA/CFCA_TEST_OCA11.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/测试证书链RSA/CFCA_TEST_GT_CA/CFCA_RSA_TEST_OCA21.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/测试证书链RSA/CFCA_TEST_GT_CA/CFCA_TEST_GT_RCA.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/测试证书链SM2/CFCA_TEST_ACS_CA/CFCA_ACS_TEST_SM2_CA.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/测试证书链SM2/CFCA_TEST_ACS_CA/CFCA_ACS_TEST_SM2_OCA31.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/测试证书链SM2/CFCA_TEST_ACS_CA/CFCA_ACS_TEST_SM2_OCA32.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/测试证书链SM2/CFCA_TEST_ACS_CA/CFCA_ACS_TEST_SM2_OCA33.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/测试证书链SM2/CFCA_TEST_ACS_CA/CFCA_ACS_TEST_SM2_OCA34.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/测试证书链SM2/CFCA_TEST_CS_CA/CFCA_TEST_CS_SM2_CA.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/测试证书链SM2/CFCA_TEST_CS_CA/CFCA_TEST_SM2_OCA1.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/测试证书链SM2/CFCA_TEST_CS_CA/CFCA_TEST_SM2_OCA11.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/测试证书链SM2/CFCA_TEST_GT_CA/CFCA_SM2_TEST_OCA21.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/测试证书链SM2/CFCA_TEST_GT_CA/CFCA_TEST_GT_SM2_RCA.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/生产证书链RSA/CFCA_ACS_CA/CFCA_ACS_CA.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/生产证书链RSA/CFCA_ACS_CA/CFCA_ACS_OCA31.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/生产证书链RSA/CFCA_ACS_CA/CFCA_ACS_OCA32.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/生产证书链RSA/CFCA_ACS_CA/CFCA_ACS_OCA33.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/生产证书链RSA/CFCA_ACS_CA/CFCA_ACS_OCA34.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/生产证书链RSA/CFCA_CS_CA/CFCA_CS_CA.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/生产证书链RSA/CFCA_CS_CA/CFCA_CS_OCA11.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/生产证书链RSA/CFCA_CS_CA/CFCA_OCA1.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/生产证书链RSA/CFCA_IDENTITY_CA/CFCA_Identity_CA.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/生产证书链RSA/CFCA_IDENTITY_CA/CFCA_Identity_OCA.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/生产证书链RSA/CFCA_ROOT_CA/CFCA_Operarion_CA1.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/生产证书链RSA/CFCA_ROOT_CA/CFCA_Operation_CA2.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/生产证书链RSA/CFCA_ROOT_CA/CFCA_Operation_CA3.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/生产证书链RSA/CFCA_ROOT_CA/CFCA_Root_CA.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/生产证书链SM2/CFCA_CS_CA/CFCA_ACS_SM2_OCA31.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/生产证书链SM2/CFCA_CS_CA/CFCA_ACS_SM2_OCA32.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/生产证书链SM2/CFCA_CS_CA/CFCA_ACS_SM2_OCA33.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/生产证书链SM2/CFCA_CS_CA/CFCA_ACS_SM2_OCA34.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/生产证书链SM2/CFCA_CS_CA/CFCA_CS_SM2_CA.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/生产证书链SM2/CFCA_CS_CA/CFCA_CS_SM2_OCA11.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/生产证书链SM2/CFCA_CS_CA/CFCA_SM2_OCA1.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/生产证书链SM2/CFCA_EV_CA/CFCA_EV_SM2_CodeSign_OCA.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/生产证书链SM2/CFCA_EV_CA/CFCA_EV_SM2_OCA.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/生产证书链SM2/CFCA_EV_CA/CFCA_EV_SM2_ROOT.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/生产证书链SM2/CFCA_EV_CA/CFCA_OV_SM2_CodeSign_OCA.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/生产证书链SM2/CFCA_EV_CA/CFCA_OV_SM2_OCA.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/生产证书链SM2/CFCA_GT_CA/CFCA_GT_SM2_CA.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/生产证书链SM2/CFCA_GT_CA/CFCA_GT_SM2_OCA21.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/生产证书链SM2/CFCA_GT_CA/CFCA_SM2_OCA2.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/生产证书链SM2/CFCA_IDENTITY_CA/CFCA_Identity_SM2_CA.cer",
			"verify/cert/root/盛京银行CA测试生产证书链/生产证书链SM2/CFCA_IDENTITY_CA/CFCA_Identity_SM2_OCA.cer",
			"verify/cert/root/西部/CWCA_RSA.cer", "verify/cert/root/西部/CWCA_SM2.cer",
			"verify/cert/root/西部/HXCA_RSA.cer", "verify/cert/root/西部/HXCA_SM2.cer", "verify/cert/root/西部/LSCA_RSA.cer",
			"verify/cert/root/西部/LSCA_SM2.cer", "verify/cert/root/西部/NXCA_RSA.cer",
			"verify/cert/root/西部/NXCA_SM2.cer", "verify/cert/root/西部/ROOTCA.cer", "verify/cert/root/西部/XZCA_RSA.cer",
			"verify/cert/root/西部/XZCA_SM2.cer" };
	private static final Logger LOG = LoggerFactory.getLogger(PluginLoader.class);

	// 默认不检查证书
	public static void loadPlugin(String libDir) {
		loadPlugin(libDir, false);
	}

	/**
	 * Copies the native libraries into libDir, sets the cert-check flag, then initialises CertUtils.
	 * Initialisation failures are logged and swallowed, so callers never see an exception from it.
	 */
	public static void loadPlugin(String libDir, boolean checkCert) {
		// The library copy comes first so the file is on disk before the property is set and
		// CertUtils is created. prepareLib reports problems only through the log, so a missing
		// directory or resource does not stop the later steps.
		prepareLib(libDir);
		// The property must be written before getInstance() below, so that it is already in place
		// when the instance is created.
		enableCheckCert(checkCert);

		try {
			// The returned instance is not kept; the call only makes sure it gets created here.
			// Any Exception is logged as a warning rather than thrown.
			CertUtils.getInstance();
			LOG.info("load gwca plugin success");
		} catch (Exception e) {
			LOG.warn("load gwca plugin fail", e);
		}
		// Logged whether or not the step above succeeded, so this line alone does not show that
		// loading worked.
		LOG.info("load all plugin success");
	}

	/**
	 * Sets a JVM-wide property that any code in the process reading ConfigTool.CHECK_CERT_KEY will
	 * see. Calling it again overwrites the earlier value.
	 */
	public static void enableCheckCert(boolean enable) {
		if (enable) {
			LOG.info("activate cert check");
			System.setProperty(ConfigTool.CHECK_CERT_KEY, "1");
			// Certificates are added only on the enabling path. Passing false later resets the
			// property to "0" but removes nothing from the store.
			CertificateStoreFactory.addCertsFromJar(JarCertFiles);
		} else {
			LOG.info("not activate cert check");
			System.setProperty(ConfigTool.CHECK_CERT_KEY, "0");
		}
	}

	/**
	 * Each name is looked up as the classpath resource lib/linux/<name> and written under the same
	 * name in the target directory.
	 */
	private static final String[] libNames = new String[] { "libautoseal.so" };
	/**
	 * 在 Linux 下把内置的本地库复制到目标目录
	 * 目录为空时使用 /usr/java/packages/lib/amd64（须已在 java.library.path 中）
	 * @param libDir0 目标目录
	 */
	public static void prepareLib(String libDir0) {
		// Off Linux nothing is copied, and the method logs the same message it logs after a normal
		// run. The check is case-insensitive, so for example "Linux" becomes "linux" and matches.
		if (!System.getProperty("os.name").toLowerCase().contains("linux")) {
			LOG.info("prepareLib over");
			return;
		}

		String libraryPath = System.getProperty("java.library.path");
		LOG.info("java.library.path:" + libraryPath);
		String libDir = null;
		// null and "" are treated alike. The default directory is used only when java.library.path
		// contains that text; otherwise the method logs an error and copies nothing.
		if (null == libDir0 || "".equals(libDir0)) {
			String defaultLib = "/usr/java/packages/lib/amd64";
			// A plain substring test, so the default also matches when it appears inside a longer
			// entry of the path list.
			if (libraryPath.contains(defaultLib)) {
				libDir = defaultLib;
			}
			if (libDir == null) {
				LOG.error("please set the verify lib path!");
				return;
			}
		} else {
			libDir = libDir0;
		}

		File loc = new File(libDir);
		// mkdirs also creates missing parent directories. If that fails, the method returns before
		// the loop, so no library is copied.
		if (!loc.exists()) {
			if (!loc.mkdirs()) {
				LOG.error(String.format("can not create dir: %s, please check", loc.getAbsolutePath()));
				return;
			}
		}

		for (String libName : libNames) {
			File file = new File(loc, libName);
			OutputStream outputStream = null;
			InputStream inputStream = null;
			String resourceName = "lib/linux/" + libName;
			try {
				// Uses the class loader, so the name has no leading slash. A null stream means the
				// resource is not packaged, and the method logs that case and moves on.
				inputStream = PluginLoader.class.getClassLoader().getResourceAsStream(resourceName);
				if (inputStream != null) {
					// Opening the stream truncates any existing file, so an earlier copy is
					// replaced by the bundled version on every run.
					outputStream = new FileOutputStream(file);
					IOUtils.copy(inputStream, outputStream);
					LOG.info(String.format("prepareLib resource success: %s to %s", resourceName, file.getAbsolutePath()));
				} else {
					LOG.error("prepareLib resource missing: " + resourceName);
				}
			} catch (IOException e) {
				LOG.error("prepareLib fail with: " + resourceName, e);
			} finally {
				// Closes both streams and ignores nulls and close errors, so an output stream that
				// was never opened is fine here.
				IOUtils.closeQuietly(inputStream, outputStream);
			}
		}
		LOG.info("prepareLib over");
	}
}
