/*
 * Returns a fresh random UUID string for use as an identifier.
 */
package io.moderne.cli;

import java.util.UUID;

public class IdGenerator {
    private IdGenerator() {}

    public static String randomId() {
        return UUID.randomUUID().toString();
    }
}
