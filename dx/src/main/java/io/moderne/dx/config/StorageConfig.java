/*
 * Holds whether storage is enabled and its path; enabled is a Boolean and may be null.
 */
package io.moderne.dx.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class StorageConfig {
    private Boolean enabled;
    private String path;
}
