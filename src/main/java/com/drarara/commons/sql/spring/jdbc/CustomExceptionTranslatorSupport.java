package com.drarara.commons.sql.spring.jdbc;

import com.drarara.commons.sql.meta.DBMeta;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.CustomSQLExceptionTranslatorRegistry;
import org.springframework.jdbc.support.SQLErrorCodeSQLExceptionTranslator;
import org.springframework.jdbc.support.SQLErrorCodes;
import org.springframework.jdbc.support.SQLExceptionTranslator;
import org.springframework.util.function.SingletonSupplier;

/**
 * Spring JDBC templates whose exception translator takes its error codes from
 * {@link SqlErrorCodesRegistry}, by the product name of the data source's database, instead of
 * Spring's own lookup.
 */
public final class CustomExceptionTranslatorSupport {

	private CustomExceptionTranslatorSupport() {
	}

	public static JdbcTemplate jdbcTemplate(DataSource dataSource) {
		final JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
		// Without this, JdbcTemplate would use Spring's own translator, looked up from the data
		// source.
		jdbcTemplate.setExceptionTranslator(new RegistryErrorCodesTranslator(dataSource));
		return jdbcTemplate;
	}

	public static NamedParameterJdbcTemplate namedParameterJdbcTemplate(DataSource dataSource) {
		// Wraps the template above, so named queries translate errors the same way.
		return new NamedParameterJdbcTemplate(jdbcTemplate(dataSource));
	}

	/**
	 * Reads the product name on the first translation only, since DBMeta itself borrows its
	 * connection through these templates. A database the registry does not know gets Spring's
	 * fallback translation.
	 */
	private static final class RegistryErrorCodesTranslator extends SQLErrorCodeSQLExceptionTranslator {

		private final SingletonSupplier<SQLErrorCodes> errorCodes;

		RegistryErrorCodesTranslator(DataSource dataSource) {
			// Computed on first use and then kept, so building the templates reads nothing from
			// the database.
			errorCodes = SingletonSupplier.of(() -> registryErrorCodes(DBMeta.getMeta(dataSource).getProductName()));
		}

		@Override
		public SQLErrorCodes getSqlErrorCodes() {
			return errorCodes.get();
		}

		/**
		 * Like Spring's lookup, the codes carry the translator registered for the product in
		 * {@link CustomSQLExceptionTranslatorRegistry}, which is tried first.
		 */
		private static SQLErrorCodes registryErrorCodes(String productName) {
			// Null when the registry does not know the product; then no custom translator is set
			// and null is returned.
			final SQLErrorCodes codes = SqlErrorCodesRegistry.get(productName);
			final SQLExceptionTranslator customTranslator = CustomSQLExceptionTranslatorRegistry.getInstance()
					.findTranslatorForDatabase(productName);
			if (codes != null && customTranslator != null) {
				codes.setCustomSqlExceptionTranslator(customTranslator);
			}
			return codes;
		}
	}
}
