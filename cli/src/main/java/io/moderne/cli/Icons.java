/*
 * Holds single-character status markers, each bolded and coloured through ModerneColors, for CLI
 * output; success, reported and cleaned share one green plus.
 */
package io.moderne.cli;

public class Icons {
    private Icons() {}

    public static final String INFO = ModerneColors.Blue.boldHighlight("i");

    public static final String WARNING = ModerneColors.Yellow.boldHighlight("!");

    public static final String SUCCESS = ModerneColors.Green.boldHighlight("+");

    public static final String FAILURE = ModerneColors.Red.boldHighlight("!");

    public static final String REPORTED = ModerneColors.Green.boldHighlight("+");

    public static final String CLEANED = ModerneColors.Green.boldHighlight("+");
}
