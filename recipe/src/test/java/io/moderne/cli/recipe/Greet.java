/*
 * Declares a recipe with one option, greeting, and hands all tree visiting to OpenRewrite's
 * ChangeText, which replaces whole plain-text sources with the greeting. Lombok's getter exposes
 * the option, so tests can check which value a load applied.
 */
package io.moderne.cli.recipe;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Option;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.text.ChangeText;

/**
 * A recipe with an option, packaged into the test recipe jar.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class Greet extends Recipe {
    @Option(displayName = "Greeting", description = "What to say.", example = "hello")
    String greeting;

    @Override
    public String getDisplayName() {
        return "Greet";
    }

    @Override
    public String getDescription() {
        return "Replaces text with a greeting.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // A new ChangeText is built on every call, so the visitor always uses the greeting held at
        // that moment.
        return new ChangeText(greeting).getVisitor();
    }
}
