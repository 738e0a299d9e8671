package com.drarara.commons.sql.meta;

import com.google.common.base.Preconditions;
import com.drarara.commons.util.annotations.ParametersAndReturnValuesAreNonnullByDefault;
import com.drarara.commons.util.io.ClassBasedResourceLoader;
import com.drarara.commons.util.io.IOUtil;
import com.drarara.commons.util.io.ResourceLoader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Loads SQL code from resources.
 * </p>
 * <p>
 * Resources identifiers can be computed as follows:
 * </p>
 * <ul>
 * <li>Identifiers provided as input are templated with the {@code {DBTYPE}}
 * token. The token is then replaced with the name of the database type.</li>
 * <li>Identifiers provided as input are not templated. For "filename.sql",
 * "filename-&lt;DBTYPE&gt;.sql" is first searched then "filename.sql" is searched if not
 * found</li>
 * </ul>
 * <p>
 * Content of resource file is assumed to be in UTF-8.
 * </p>
 */
@ParametersAndReturnValuesAreNonnullByDefault
public class DBResourceLoader implements ResourceLoader {

    private final DBType dbType;
    private final ResourceLoader delegatingResourceLoader;

    /**
     * @param dbType the database type used to resolve resource names
     * @param loadingClass the class used to load the resources
     */
    public DBResourceLoader(final DBType dbType, final Class<?> loadingClass) {
        this.dbType = Preconditions.checkNotNull(dbType);
        delegatingResourceLoader = new ClassBasedResourceLoader(loadingClass);
    }

    /**
     * @param dbType the database type used to resolve resource names
     * @param delegatingResourceLoader the loader used to load the resources
     */
    public DBResourceLoader(final DBType dbType,
                            final ResourceLoader delegatingResourceLoader) {
        this.dbType = Preconditions.checkNotNull(dbType);
        this.delegatingResourceLoader = Preconditions
                .checkNotNull(delegatingResourceLoader);
    }

    /**
     * <p>
     * Returns the content of the resource as a string.
     * </p>
     *
     * @param resourceName The name of the file to load the resource from.
     * @return The content of the resource.
     */
    public String getResourceAsString(String resourceName) {
        Preconditions.checkNotNull(resourceName);
        return getResourceAsString(dbType, resourceName);
    }

    /**
     * <p>
     * Returns the content of the resource as a string.
     * </p>
     *
     * @param dbType The DBType.
     * @param resourceName The name of the file to load the resource from.
     * @return The content of the resource.
     */
    public String getResourceAsString(DBType dbType, String resourceName) {
        Preconditions.checkNotNull(dbType);
        Preconditions.checkNotNull(resourceName);

        final InputStream stream = this.getResourceAsStream(dbType, resourceName);
        return IOUtil.toString(stream, "UTF-8");
    }

    @Override
    public InputStream getResourceAsStream(String resourceNameTemplate) {
        Preconditions.checkNotNull(resourceNameTemplate);
        return getResourceAsStream(dbType, resourceNameTemplate);
    }

    public InputStream getResourceAsStream(DBType dbType, final String resourceNameTemplate) {
        Preconditions.checkNotNull(dbType);
        Preconditions.checkNotNull(resourceNameTemplate);

        // UNKNOWN has no name to put into resource names, so loading for it is rejected.
        Preconditions.checkState(dbType != DBType.UNKNOWN, "Cannot load resource for %s dbType.", DBType.UNKNOWN);

        final List<String> resourceNamesToTry = buildResourceNamesToTry(dbType, resourceNameTemplate);
        // Names are tried in order; the first non-null stream is returned and the caller must
        // close it.
        for (String resourceName : resourceNamesToTry) {
            final InputStream stream = this.delegatingResourceLoader
                    .getResourceAsStream(resourceName);
            if (stream != null) {
                return stream;
            }
        }
        // Reached only when no candidate exists; the message lists every name tried.
        throw new IllegalArgumentException(String.format("No resource found for %s tried %s", resourceNameTemplate, resourceNamesToTry));
    }

    public static List<String> buildResourceNamesToTry(DBType dbType, final String resourceNameTemplate) {
        final List<String> resourceNamesToTry = new ArrayList<>();
        // Templated form: "script-{DBTYPE}.sql" with ORACLE tries "script-ORACLE.sql" then
        // "script.sql".
        if (resourceNameTemplate.contains("{DBTYPE}")) {
            final String withDbType = resourceNameTemplate.replace("{DBTYPE}", dbType.name());
            // Removes the token with any characters other than letters and digits just before it,
            // such as "-", "_" or "/".
            final String removalRegex = "[\\W_]*\\{DBTYPE\\}";
            final String withoutDbType = resourceNameTemplate.replaceAll(removalRegex, "");
            resourceNamesToTry.add(withDbType);
            resourceNamesToTry.add(withoutDbType);
        } else {
            // Untemplated form: "script.sql" with ORACLE tries "script-ORACLE.sql" then
            // "script.sql".
            final String withDbType = withDbTypeSuffix(dbType, resourceNameTemplate);
            resourceNamesToTry.add(withDbType);
            final String withoutDbType = resourceNameTemplate;
            resourceNamesToTry.add(withoutDbType);
        }
        return resourceNamesToTry;
    }

    private static String withDbTypeSuffix(DBType dbType, final String resourceNameTemplate) {
        // Only the last dot starts the extension: "a.b.sql" becomes "a.b-ORACLE.sql"; with no dot
        // the suffix is appended at the end.
        final int lastDotPosition = resourceNameTemplate.lastIndexOf(".");
        final String extension = lastDotPosition == -1 ? "" : resourceNameTemplate.substring(lastDotPosition);
        final String prefix = lastDotPosition == -1 ? resourceNameTemplate : resourceNameTemplate.substring(0, lastDotPosition);
        return prefix + "-" + dbType.name() + extension;
    }

}
