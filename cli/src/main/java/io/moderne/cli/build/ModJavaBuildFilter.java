/*
 * Narrows the inherited path test so that it also rejects any path containing node_modules or
 * ending in .min.js.
 */
package io.moderne.cli.build;

import java.nio.file.Path;

public class ModJavaBuildFilter extends BuildFilter {

    public ModJavaBuildFilter(FileInclusion inclusion) {
        super(inclusion);
    }

    @Override
    public boolean test(Path path) {
        return super.test(path) &&
               !path.toString().contains("node_modules") &&
               !path.toString().endsWith(".min.js");
    }
}
