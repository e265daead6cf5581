package io.moderne.cli.recipe;

import java.util.regex.Pattern;

import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.resolver.Resolver;

/**
 * Resolves YAML as YAML 1.2 does: only true/false are booleans, and words such as
 * yes/no/on/off and dates stay strings, so recipe options reach recipes as written.
 */
public class CustomYamlResolver extends Resolver {
    /**
     * This omits YAML 1.1 booleans such as yes, no, on and off, so those resolve as strings.
     */
    private static final Pattern BOOL_1_2 = Pattern.compile("^(?:true|True|TRUE|false|False|FALSE)$");

    @Override
    protected void addImplicitResolvers() {
        // The first-character list limits which scalars are tested against the pattern.
        addImplicitResolver(Tag.BOOL, BOOL_1_2, "tTfF", 10);
        addImplicitResolver(Tag.INT, INT, "-+0123456789");
        addImplicitResolver(Tag.FLOAT, FLOAT, "-+0123456789.");
        addImplicitResolver(Tag.MERGE, MERGE, "<");
        addImplicitResolver(Tag.NULL, NULL, "~nN\0", 10);
        // With no first characters, this resolver applies to the empty scalar, which becomes null.
        addImplicitResolver(Tag.NULL, EMPTY, null, 10);
        // No timestamp resolver is registered, so dates stay strings.
        addImplicitResolver(Tag.YAML, YAML, "!&*", 10);
    }
}
