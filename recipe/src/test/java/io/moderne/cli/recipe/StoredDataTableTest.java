/*
 * Round-trips a data table through StoredDataTable. store writes a descriptor and two rows under a
 * run folder, and loadAll reads every stored table back, with its name, columns and rows in their
 * stored order. A folder that does not exist gives an empty list rather than an error.
 */
package io.moderne.cli.recipe;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.config.ColumnDescriptor;
import org.openrewrite.config.DataTableDescriptor;

import static org.assertj.core.api.Assertions.assertThat;

class StoredDataTableTest {
    @TempDir
    Path runDir;

    @Test
    void storesAndLoadsADataTable() {
        DataTableDescriptor descriptor = new DataTableDescriptor("org.example.Changes", "Changes", "Files changed.",
                List.of(new ColumnDescriptor("path", "String", "Path", "The file's path.")));
        // Rows are maps keyed by column name, matching the descriptor's single path column.
        new StoredDataTable(runDir, "org.example.Changes").store(descriptor, List.of(Map.of("path", "a.txt"), Map.of("path", "b.txt")));

        assertThat(StoredDataTable.loadAll(runDir)).singleElement().satisfies(table -> {
            assertThat(table.getName()).isEqualTo("org.example.Changes");
            assertThat(table.getDescriptor().getColumns()).extracting(ColumnDescriptor::getName).containsExactly("path");
            assertThat(table.getRowData()).extracting(row -> row.get("path")).containsExactly("a.txt", "b.txt");
        });
        assertThat(StoredDataTable.loadAll(runDir.resolve("missing"))).isEmpty();
    }
}
