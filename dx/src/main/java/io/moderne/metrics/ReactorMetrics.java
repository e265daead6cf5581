/*
 * Returns transformers, for use with transform, that stop a running Timer.Sample when the
 * publisher ends and register the tagged timer in Micrometer's global registry.
 */
package io.moderne.metrics;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;

import java.util.function.Function;

import org.openrewrite.internal.MetricsHelper;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Times a publisher from the sample's start to its end, tagged with its outcome.
 */
public class ReactorMetrics {
    private ReactorMetrics() {}

    /**
     * Records only on completion or error; a cancelled Flux stops no sample.
     */
    public static <T> Function<Flux<T>, Flux<T>> recordFluxMetrics(Timer.Sample sample, Timer.Builder timer) {
        return flux -> flux
                .doOnComplete(() -> sample.stop(MetricsHelper.successTags(timer).register(Metrics.globalRegistry)))
                .doOnError(e -> sample.stop(MetricsHelper.errorTags(timer, e).register(Metrics.globalRegistry)));
    }

    /**
     * doOnSuccess also fires for an empty Mono, with a null value, so empty results count as
     * successes.
     */
    public static <T> Function<Mono<T>, Mono<T>> recordMonoMetrics(Timer.Sample sample, Timer.Builder timer) {
        return mono -> mono
                .doOnSuccess(t -> sample.stop(MetricsHelper.successTags(timer).register(Metrics.globalRegistry)))
                .doOnError(e -> sample.stop(MetricsHelper.errorTags(timer, e).register(Metrics.globalRegistry)));
    }
}
