package com.ralvilin.host;

import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test against one app's apk and manifest: the app named by the last segment of the test
 * class's package, or by -Dapp for classes outside the apps' packages.
 */
public class AppRunner extends RobolectricTestRunner {
	private final String app;

	public AppRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		app = appOf(testClass);
	}

	static String appOf(Class<?> testClass) {
		String pkg = testClass.getPackage().getName();
		if (pkg.startsWith("com.solsaren.") || pkg.startsWith("com.evnelia."))
			return pkg.substring(pkg.lastIndexOf('.') + 1);
		return System.getProperty("app", "Xmas");
	}

	@Override
	protected Properties getBuildSystemApiProperties() {
		Properties properties = new Properties();
		properties.setProperty("android_resource_apk", "target/apps/" + app + ".apk");
		properties.setProperty("android_merged_manifest", "src/main/apps/" + app + "/AndroidManifest.xml");
		return properties;
	}
}
