/*
 * Persists a recipe's data table as files under the run directory's datatables folder and reads
 * them back. store writes three Smile-encoded files named after the table: the table handle itself
 * (.dt), its descriptor (.schema) and its rows (.rows). loadAll scans for the .dt handles, and
 * getDescriptor and getRowData read the matching .schema and .rows files on demand.
 */
package io.moderne.cli.recipe;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.fasterxml.jackson.dataformat.smile.SmileGenerator;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.moderne.cli.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.openrewrite.config.DataTableDescriptor;

public class StoredDataTable {
    /**
     * One shared mapper for all reads and writes; Smile is Jackson's binary JSON format, so the
     * files are not plain text.
     */
    private static final ObjectMapper mapper;

    static {
        SmileFactory f = new SmileFactory();
        // Lets repeated string values in a file be written once and referenced afterwards,
        // shrinking tables with many repeated cells.
        f.configure(SmileGenerator.Feature.CHECK_SHARED_STRING_VALUES, true);
        mapper = JsonMapper.builder(f)
                .build()
                .registerModule(new ParameterNamesModule())
                .registerModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    private final String name;
    private Path recipeRunDirectory;

    public StoredDataTable(Path recipeRunDirectory, String name) {
        this.recipeRunDirectory = recipeRunDirectory;
        this.name = name;
    }

    @JsonCreator
    public StoredDataTable(@JsonProperty("name") String name) {
        this.name = name;
    }

    /**
     * Store a data table to the recipe run directory.
     *
     * @param descriptor the data table descriptor
     * @param rows the data table rows
     */
    public void store(DataTableDescriptor descriptor, List<?> rows) {
        // For a table named x, the writes produce datatables/x.dt, x.schema and x.rows in this
        // folder.
        Path datatables = recipeRunDirectory.resolve("datatables");

        FileUtils.createDirectoriesIfNotExists(datatables);

        try {
            // Serializing this writes only the non-ignored properties; the @JsonIgnore getters
            // keep the file-reading methods out of it.
            mapper.writeValue(datatables.resolve(name + ".dt").toFile(), this);
            mapper.writeValue(getDataTableDescriptorPath().toFile(), descriptor);
            mapper.writeValue(getDataTableRowsPath().toFile(), rows);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Load all data tables from the recipe run directory.
     *
     * @return a list of stored data tables
     */
    public static List<StoredDataTable> loadAll(Path recipeRunDirectory) {
        List<StoredDataTable> storedDataTables = new ArrayList<>();
        File[] datatables = recipeRunDirectory.resolve("datatables").toFile()
                .listFiles((dir, name) -> name.endsWith(".dt"));
        if (datatables != null) {
            for (File dt : datatables) {
                try {
                    // One unreadable handle aborts the whole load with an UncheckedIOException.
                    storedDataTables.add(mapper.readValue(dt, StoredDataTable.class));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return storedDataTables;
    }

    /**
     * Get the data table descriptor.
     *
     * @return the data table descriptor
     */
    @JsonIgnore
    public DataTableDescriptor getDescriptor() {
        try {
            return mapper.readValue(
                    recipeRunDirectory.resolve("datatables").resolve(name + ".schema").toFile(),
                    DataTableDescriptor.class);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read data table descriptor", e);
        }
    }

    /**
     * Get the data table rows.
     *
     * @return the data table rows
     */
    @JsonIgnore
    public List<Map<String, Object>> getRowData() {
        try {
            // Rows come back as generic maps keyed by column name, not as the row objects that
            // were stored.
            return mapper.readValue(
                    recipeRunDirectory.resolve("datatables").resolve(name + ".rows").toFile(),
                    new TypeReference<List<Map<String, Object>>>() {});
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to load data table rows", e);
        }
    }

    @JsonIgnore
    private Path getDataTableRowsPath() {
        return recipeRunDirectory.resolve("datatables").resolve(name + ".rows");
    }

    @JsonIgnore
    private Path getDataTableDescriptorPath() {
        return recipeRunDirectory.resolve("datatables").resolve(name + ".schema");
    }

    public String getName() {
        return name;
    }

    public Path getRecipeRunDirectory() {
        return recipeRunDirectory;
    }
}
