/*
 * Builds one page of a Relay-style GraphQL connection from offset-based data, with a total count
 * alongside the edges and page info. getConnection turns the first/after/before/last arguments
 * into a limit and offset, waits for the total count, then fetches that slice. Each edge's cursor
 * is its absolute position written in decimal, so a cursor is just a row index.
 */
package io.moderne.dx.graphql;

import graphql.relay.Connection;
import graphql.relay.DefaultConnectionCursor;
import graphql.relay.DefaultEdge;
import graphql.relay.DefaultPageInfo;
import graphql.relay.Edge;
import graphql.relay.PageInfo;
import graphql.schema.DataFetchingEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import lombok.Value;

import org.openrewrite.internal.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Value
public class ExtendedRelayConnection<T> implements Connection<T> {
    List<Edge<T>> edges;
    PageInfo pageInfo;
    /**
     * Total number of results across all pages, taken from the count Mono rather than from the
     * page size.
     */
    Integer count;

    @Value
    public static class LimitOffset {
        int limit;
        int offset;
    }

    public static <V> Mono<ExtendedRelayConnection<V>> getConnection(DataFetchingEnvironment dfe, Mono<Integer> resultCountMono, Function<LimitOffset, Flux<V>> nodeFetcher) {
        String afterCursor = dfe.getArgument("after");
        Integer first = dfe.getArgument("first");
        String beforeCursor = dfe.getArgument("before");
        Integer last = dfe.getArgument("last");

        int offset = 0;
        int limit = first == null ? 20 : first;

        // An after cursor takes precedence over before, and the page starts one past its index:
        // after "9" with first 10 gives offset 10, limit 10. A non-numeric cursor throws
        // NumberFormatException.
        if (!StringUtils.isNullOrEmpty(afterCursor)) {
            offset = Integer.parseInt(afterCursor) + 1;
        } else if (!StringUtils.isNullOrEmpty(beforeCursor)) {
            // Takes at most last items (default 20) ending just before the cursor; first is
            // ignored here. Before "50" with last 10 gives limit 10, offset 40; before "5" gives
            // limit 5, offset 0.
            limit = Math.min(last == null ? 20 : last, Integer.parseInt(beforeCursor));
            offset = Integer.parseInt(beforeCursor) - limit;
        }

        // A negative offset, as from a negative cursor, is clamped to zero.
        LimitOffset limitOffset = new LimitOffset(limit, Math.max(offset, 0));
        return resultCountMono.flatMap(count -> nodeFetcher.apply(limitOffset).collectList().map(nodes -> {
            List<Edge<V>> edges = new ArrayList<>(nodes.size());
            for (int i = 0; i < nodes.size(); i++) {
                edges.add(new DefaultEdge<>(nodes.get(i), new DefaultConnectionCursor(Integer.toString(limitOffset.getOffset() + i))));
            }

            // The start and end cursors bracket the fetched rows, so an empty page gets an end
            // cursor of offset - 1. hasNextPage compares the requested window, not the rows
            // returned, with the count.
            PageInfo pageInfo = new DefaultPageInfo(
                    new DefaultConnectionCursor(Integer.toString(limitOffset.getOffset())),
                    new DefaultConnectionCursor(Integer.toString(limitOffset.getOffset() + edges.size() - 1)),
                    limitOffset.getOffset() > 0,
                    limitOffset.getOffset() + limitOffset.getLimit() < count
            );
            return new ExtendedRelayConnection<>(edges, pageInfo, count);
        }));
    }


    public ExtendedRelayConnection(final List<Edge<T>> edges, final PageInfo pageInfo, final Integer count) {
        this.edges = edges;
        this.pageInfo = pageInfo;
        this.count = count;
    }

    public List<Edge<T>> getEdges() {
        return this.edges;
    }

    public PageInfo getPageInfo() {
        return this.pageInfo;
    }

    public Integer getCount() {
        return this.count;
    }
}
