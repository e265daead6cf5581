/*
 * Jackson-bound shape of one AQL search response page: the range block reports the page's start
 * and end positions, the requested limit and the total returned, and results holds the items
 * themselves.
 */
package io.moderne.dx.artifacts.artifactory;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.Value;

import org.jfrog.artifactory.client.model.AqlItem;

@Value
@NoArgsConstructor(force = true, access = AccessLevel.PRIVATE)
@AllArgsConstructor
public class AqlSearchResultsPage {
    @Value
    @NoArgsConstructor(force = true, access = AccessLevel.PRIVATE)
    @AllArgsConstructor
    public static class Range {
        /**
         * Read from the snake_case JSON field; the end position becomes the offset of the next
         * page request.
         */
        @JsonProperty("start_pos")
        int startPos;

        @JsonProperty("end_pos")
        int endPos;

        int limit;
        int total;
    }

    Range range;

    List<AqlItem> results;
}
