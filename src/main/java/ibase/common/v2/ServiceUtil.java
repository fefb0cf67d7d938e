/*
 * Helpers for REST services that turn a locale string into a Locale, format localized messages
 * from a resource bundle, and log an error as a warning before returning it as a plain-text
 * response with the given status.
 */
package ibase.common.v2;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class ServiceUtil {

	public static class Translator {
		private final ResourceBundle bundle;

		Translator(ResourceBundle bundle) {
			this.bundle = bundle;
		}

		public String message(String key, Object... args) {
			return MessageFormat.format(bundle.getString(key), args);
		}
	}

	public static Locale getLocale(String locale) {
		if (locale == null || locale.isEmpty()) {
			return Locale.getDefault();
		}
		// Underscores become hyphens so a form like pt_BR reads as the language tag pt-BR, while
		// null or empty falls back to the JVM default locale.
		return Locale.forLanguageTag(locale.replace('_', '-'));
	}

	public static Translator getTranslator(ResourceBundle bundle) {
		return new Translator(bundle);
	}

	public static Response buildException(Response.Status status, Logger logger, String message) {
		logger.warning(message);
		return Response.status(status).entity(message).type(MediaType.TEXT_PLAIN).build();
	}

	public static Response buildException(Response.Status status, Logger logger, Exception exception) {
		logger.log(Level.WARNING, exception.getMessage(), exception);
		return Response.status(status).entity(exception.getMessage()).type(MediaType.TEXT_PLAIN).build();
	}
}
