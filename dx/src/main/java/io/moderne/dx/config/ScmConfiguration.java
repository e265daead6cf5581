/*
 * Holds a source-control host's URL and which of four platform types it is.
 */
package io.moderne.dx.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ScmConfiguration {
    private String url;
    private Type type;

    public enum Type {
        GITHUB, GITLAB, BITBUCKET, BITBUCKET_CLOUD
    }
}
