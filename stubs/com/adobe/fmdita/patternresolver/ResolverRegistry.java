/* Stand-in for AEM Guides core (com.adobe.fmdita): resolves ${name} patterns from the publishing context. */
package com.adobe.fmdita.patternresolver;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Session;

public class ResolverRegistry {
    private static final ResolverRegistry DEFAULT = new ResolverRegistry();
    private static final Pattern PATTERN = Pattern.compile("\\$\\{([^}]+)}");

    public static ResolverRegistry defaultInstance() {
        return DEFAULT;
    }

    /** Replaces each ${name} whose name the context holds; other text stays as it is. */
    public String resolve(String value, Map<String, String> context, Session session) {
        if (value == null) {
            return null;
        }
        Matcher matcher = PATTERN.matcher(value);
        StringBuffer resolved = new StringBuffer();
        while (matcher.find()) {
            String replacement = context.getOrDefault(matcher.group(1), matcher.group());
            matcher.appendReplacement(resolved, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(resolved);
        return resolved.toString();
    }
}
