/*
 * Loads one environment's properties file from the classpath into a shared static Properties and
 * exposes typed getters over its keys. loadConfiguration must run before any getter, because each
 * getter reads the static field, which stays null until then. A missing key falls back to an empty
 * string, or to false for api.prod.
 */
package pt.brarotor.eos.utils;

import java.io.InputStream;
import java.util.Properties;

public abstract class AppConfig {
	
	private static Properties properties;

	/**
	 * Replaces any earlier configuration. For env X it reads configuration-X.properties, and a
	 * missing resource or a read error is rethrown as a RuntimeException.
	 */
	public static void loadConfiguration(String env) {
		try {
			properties = new Properties();
			ClassLoader classLoader = AppConfig.class.getClassLoader();
			InputStream stream = classLoader.getResourceAsStream("configuration-" + env + ".properties");
			properties.load(stream);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

    public static boolean isCrashlyticsEnabled() {
        // Only the text true, in any letter case, gives true, so the empty default gives false.
        return Boolean.valueOf(getCrashlyticsEnabled());
    }

	public static String getCrashlyticsEnabled() {
		return properties.getProperty("crashlitics.enabled", "");
	}

    public static String getTermsAndConditionsUrlFormat() {
        return properties.getProperty("ui.termsAndConditionsUrlFormat", "");
    }

    public static String getPrivacyPolicyUrlFormat() {
        return properties.getProperty("ui.privacyPolicyUrlFormat", "");
    }

    public static String getFaqUrlFormat() {
        return properties.getProperty("ui.faqUrlFormat", "");
    }

	public static String getMixpanelToken() {
		return properties.getProperty("mixpanel.token", "");
	}

	public static String getApiBaseUrl() {
		return properties.getProperty("api.baseUrl", "");
	}

	public static String getApiToken() {
		return properties.getProperty("api.token", "");
	}

    public static boolean isApiProd() {
        return Boolean.parseBoolean(properties.getProperty("api.prod", "false"));
    }

	public static String getStatusUrl() {
		return properties.getProperty("api.statusUrl", "");
	}

	public static String getGcmSenderId() {
		return properties.getProperty("gcm.senderid", "");
	}
}
