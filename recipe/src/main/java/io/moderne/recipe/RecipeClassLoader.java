package io.moderne.recipe;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Collection;

/**
 * Loads recipe jars and their runtime dependencies. Its parent is the loader of this code,
 * so recipes share the OpenRewrite API classes with their caller.
 */
public class RecipeClassLoader extends URLClassLoader {

    public RecipeClassLoader(Collection<Path> jars) {
        super(toUrls(jars), RecipeClassLoader.class.getClassLoader());
    }

    /**
     * The URLs keep the collection's iteration order, which decides which jar wins when several
     * define the same class. A path that cannot become a URL is rethrown as
     * IllegalArgumentException.
     */
    private static URL[] toUrls(Collection<Path> jars) {
        URL[] urls = new URL[jars.size()];
        int i = 0;
        for (Path jar : jars) {
            try {
                urls[i++] = jar.toUri().toURL();
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return urls;
    }
}
