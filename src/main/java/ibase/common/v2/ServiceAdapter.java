package ibase.common.v2;

import java.util.ServiceLoader;

/**
 * Base interface of the adapters. The program registers the implementation of
 * each adapter type in META-INF/services.
 */
public interface ServiceAdapter {

	/**
	 * The implementation of the adapter type that the program registers. One
	 * adapter serves all locales.
	 */
	static ServiceAdapter getInstance(Class<? extends ServiceAdapter> type, String locale) {
		return ServiceLoader.load(type).findFirst().orElseThrow();
	}

	/**
	 * The base URI of the ibase REST services (setting ibase.uri).
	 */
	static String getURI() {
		return System.getProperty("ibase.uri", "http://localhost:8081/");
	}
}
