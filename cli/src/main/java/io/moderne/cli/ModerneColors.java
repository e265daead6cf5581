/*
 * Wraps text in ANSI escape codes for one of five foreground colours, optionally bold, and ends
 * with a reset so later output is unstyled.
 */
package io.moderne.cli;

import lombok.RequiredArgsConstructor;
import org.fusesource.jansi.Ansi;

@RequiredArgsConstructor
public enum ModerneColors {
    Blue(Ansi.Color.BLUE, false),
    Yellow(Ansi.Color.YELLOW, false),
    Green(Ansi.Color.GREEN, false),
    Red(Ansi.Color.RED, false),
    /**
     * Grey is bright black, the one constant with bright set.
     */
    Grey(Ansi.Color.BLACK, true);

    private final Ansi.Color color;
    private final boolean bright;

    public String highlight(String text) {
        return color(Ansi.ansi()).a(text).reset().toString();
    }

    public String boldHighlight(String text) {
        return color(Ansi.ansi().bold()).a(text).reset().toString();
    }

    private Ansi color(Ansi ansi) {
        return bright ? ansi.fgBright(color) : ansi.fg(color);
    }
}
