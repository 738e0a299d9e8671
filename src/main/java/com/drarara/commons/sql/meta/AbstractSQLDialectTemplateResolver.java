/*
 * Rewrites templated SQL by applying an ordered list of Mappings, each pairing a regex built from
 * a template with a replacement text and a transformer for the captured arguments. pattern turns
 * each <<ARG>> placeholder of a template into a capture group. resolveTemplateWithMappings then
 * applies the mappings in turn, each to the text the previous one produced, filling the
 * replacement's <<%0s>>, <<%1s>> slots with the captured arguments.
 */
package com.drarara.commons.sql.meta;

import com.google.common.base.Preconditions;
import com.drarara.commons.util.annotations.ParametersAndReturnValuesAreNonnullByDefault;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@ParametersAndReturnValuesAreNonnullByDefault
public abstract class AbstractSQLDialectTemplateResolver {

  private static final String ARG = "<<ARG>>";


  protected static String argumentPlaceHolder() {
    return ARG;
  }

  /**
   * Resolve the substitution strings and the placeholders in template string to
   * their corresponding actual values.
   *
   * @param template to be resolved
   * @param mappings between the templates and their substitution strings
   * @return the SQL text under the placeholders
   */
  protected String resolveTemplateWithMappings(String template, List<Mapping> mappings) {
    Preconditions.checkNotNull(template);
    Preconditions.checkNotNull(mappings);
    if (!SQLDialectTemplates.isTemplated(template)) {
      return template;
    }
    // One buffer serves every mapping; it is cleared after each pass so the next mapping starts
    // from empty.
    final StringBuffer resolved = new StringBuffer(template.length());
    for (final Mapping mapping : mappings) {
      final Matcher matcher = mapping.pattern.matcher(template);
      String[] args = null;
      while (matcher.find()) {
        String replacement = mapping.replacement;
        // All matches of one pattern have the same group count, so the array is sized on the first
        // match and reused; each match overwrites it before the transformer runs.
        if (args == null) {
          args = new String[matcher.groupCount()];
        } else {
          Preconditions.checkState(matcher.groupCount() == args.length);
        }
        // Group 0 is the whole match, arguments start at group 1.
        for (int i = 0; i < args.length; i++) {
          args[i] = SQLDialectTemplates.unwrapArgument(matcher.group(i + 1));
        }
        // The transformer may rewrite the arguments in place before they fill the slots.
        mapping.argumentTransformer.transform(args);
        for (int i = 0; i < args.length; i++) {
          // For args {"a", "b"} and replacement "f(<<%0s>>, <<%1s>>)" the result is "f(a, b)".
          replacement = replacement.replace("<<%" + i + "s>>", args[i]);
        }

        // Without quoting, appendReplacement would read a $ or \ in an argument as a group
        // reference or an escape.
        matcher.appendReplacement(resolved, escapeDollarAndBackslash(replacement));
      }
      // Copies the text after the last match; with no match the whole template is copied, so it
      // passes through unchanged.
      matcher.appendTail(resolved);
      template = resolved.toString();
      resolved.setLength(0);
    }
    return template;
  }

  /**
   * Escape with backslash all the $ and \ to be compliant with the matcher
   * appendReplacement function.
   *
   * @param s the string to escape
   * @return the escaped string
   */
  private static String escapeDollarAndBackslash(final String s) {
    return Matcher.quoteReplacement(s);
  }

  protected static Pattern pattern(final String template) {
    // Only dot, dollar and parentheses are escaped, so other regex metacharacters in a template
    // keep their regex meaning; each wrapped placeholder becomes a lazy group, and DOTALL lets an
    // argument span lines.
    return Pattern.compile(template.replace(".", "\\.").replace("$", "\\$").replace("(", "\\(").replace(")", "\\)")
        .replaceAll(SQLDialectTemplates.wrapArgument(ARG), "(" + SQLDialectTemplates.wrapArgument(".*?") + ")"), Pattern.DOTALL);
  }

  /**
   * Returns its argument as is; it gives a lambda at the call site ArgumentTransformer as its
   * target type.
   */
  protected static ArgumentTransformer transformer(final ArgumentTransformer transformer) {
    return transformer;
  }

  @FunctionalInterface
  protected interface ArgumentTransformer {

    ArgumentTransformer NO_OP = args -> {
    };

    void transform(String[] args);
  }

  /**
   * Immutable; built only through the mapping factories, which compile the template with pattern;
   * the two-argument form uses NO_OP.
   */
  public static final class Mapping {

    private final Pattern pattern;
    private final String replacement;
    private final ArgumentTransformer argumentTransformer;

    private Mapping(final Pattern pattern, final String replacement,
                    final ArgumentTransformer argumentTransformer) {
      this.pattern = pattern;
      this.replacement = replacement;
      this.argumentTransformer = argumentTransformer;
    }

    public static Mapping mapping(final String template,
                                  final String replacement,
                                  final ArgumentTransformer argumentTransformer) {
      return new Mapping(pattern(template), replacement, argumentTransformer);
    }

    public static Mapping mapping(final String template,
                                  final String replacement) {
      return new Mapping(pattern(template), replacement, ArgumentTransformer.NO_OP);
    }

  }

}
