/*
 * Keeps a Lucene index of installed recipes on disk, one document per recipe, and turns its hits
 * back into recipe descriptors or runnable recipes. The install methods write documents: jar
 * recipes carry their dependency classpath and Maven coordinates, and standalone YAML recipes
 * carry their YAML text. Uninstall deletes documents by exact group and artifact terms, and every
 * query opens a fresh reader and closes it before returning. Loading looks up an exact id: a
 * document without a yaml field rebuilds a class loader from its stored dependency paths and scans
 * an Environment, while a YAML document is parsed and its recipe lists are resolved by calling
 * load again. Class loaders and environments are cached per coordinate in two instance maps, so
 * calls on one instance reuse them.
 */
package io.moderne.cli.recipe;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.ConstructorDetector;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.moderne.cli.CommandException;
import io.moderne.cli.Links;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.OperatingSystem;
import io.moderne.recipe.RecipeClassLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.fusesource.jansi.Ansi;
import org.openrewrite.Recipe;
import org.openrewrite.ScanningRecipe;
import org.openrewrite.config.CategoryTree;
import org.openrewrite.config.DeclarativeRecipe;
import org.openrewrite.config.Environment;
import org.openrewrite.config.OptionDescriptor;
import org.openrewrite.config.RecipeDescriptor;
import org.openrewrite.internal.MetricsHelper;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.maven.tree.GroupArtifact;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

import shaded.io.moderne.lucene.analysis.Analyzer;
import shaded.io.moderne.lucene.analysis.en.EnglishAnalyzer;
import shaded.io.moderne.lucene.document.Document;
import shaded.io.moderne.lucene.document.Field;
import shaded.io.moderne.lucene.document.StringField;
import shaded.io.moderne.lucene.document.TextField;
import shaded.io.moderne.lucene.index.DirectoryReader;
import shaded.io.moderne.lucene.index.IndexNotFoundException;
import shaded.io.moderne.lucene.index.IndexReader;
import shaded.io.moderne.lucene.index.IndexWriter;
import shaded.io.moderne.lucene.index.IndexWriterConfig;
import shaded.io.moderne.lucene.index.MultiBits;
import shaded.io.moderne.lucene.index.Term;
import shaded.io.moderne.lucene.queryparser.classic.MultiFieldQueryParser;
import shaded.io.moderne.lucene.queryparser.classic.ParseException;
import shaded.io.moderne.lucene.search.BooleanClause;
import shaded.io.moderne.lucene.search.BooleanQuery;
import shaded.io.moderne.lucene.search.IndexSearcher;
import shaded.io.moderne.lucene.search.PrefixQuery;
import shaded.io.moderne.lucene.search.Query;
import shaded.io.moderne.lucene.search.ScoreDoc;
import shaded.io.moderne.lucene.search.TermQuery;
import shaded.io.moderne.lucene.search.TopDocs;
import shaded.io.moderne.lucene.store.FSDirectory;
import shaded.io.moderne.lucene.store.NIOFSDirectory;
import shaded.io.moderne.lucene.util.Bits;

public class RecipeMarketplace {

    /**
     * The same analyzer tokenizes and stems text fields when documents are written and when search
     * strings are parsed, so query words reduce to the same forms as the indexed words.
     * StringField values such as id, recipeGroup and recipeArtifact bypass it and only match exact
     * terms.
     */
    public static final Analyzer ANALYZER = new EnglishAnalyzer();

    /**
     * Directory that holds the Lucene index. Every reader, writer, existence check and clear in
     * this class targets it, except installYaml and install, which write to a path passed in by
     * the caller.
     */
    public final Path recipeIndexFile;
    /**
     * When true, createEnvironment keeps a per-recipe JSON file under the runs folder and reuses
     * it on later loads instead of scanning the class loader again.
     */
    public boolean featureIndexRecipes;

    /**
     * Filled by computeIfAbsent, so the first artifact list given for a coordinate decides its
     * loader, and later calls with a different list still get the cached one.
     */
    private final Map<ResolvedGroupArtifactVersion, RecipeClassLoader> recipeClassLoaders = new HashMap<>();
    /**
     * Both environment overloads share this cache, so whichever overload runs first for a
     * coordinate decides the Environment that the other one gets back.
     */
    private final Map<ResolvedGroupArtifactVersion, Environment> environments = new HashMap<>();

    /**
     * Checks only that the path exists, not that it holds a readable index; open and the list
     * methods handle that case separately.
     */
    public void assertInstalled() {
        if (!Files.exists(recipeIndexFile)) {
            throw new CommandException("No recipes are installed. Please run `mod config recipes` to configure the recipe catalog.");
        }
    }

    public RecipeMarketplace() {
        // The default index sits under the .moderne configuration directory, with the index format
        // version in its name.
        this(ConfigurationDirectory.dotModerne().resolve("recipe.index.v4"));
    }

    public RecipeMarketplace(Path recipeIndexFile) {
        this.recipeIndexFile = recipeIndexFile;
    }

    /**
     * Returns this so the flag can be set in a chain right after construction.
     */
    public RecipeMarketplace setFeatureIndexRecipes(boolean featureIndexRecipes) {
        this.featureIndexRecipes = featureIndexRecipes;
        return this;
    }

    @Nullable
    public RecipeDescriptor findRecipe(String recipeId) {
        try {
            // The id field is stored unanalyzed, so this is an exact, case-sensitive match,
            // limited to one hit; no hit gives null. An I/O failure, including a missing index,
            // becomes a CommandException.
            return findRecipesInternal(new TermQuery(new Term("id", recipeId)), 1)
                    .stream().findFirst().orElse(null);
        } catch (IOException e) {
            throw new CommandException("Failed to perform recipe search query", e);
        }
    }

    public List<RecipeDescriptor> findRecipes(String queryString, int limit) {
        try {
            // The search text is parsed in classic query syntax against the short name, display
            // name and tags, but not the description. Malformed syntax raises ParseException,
            // which is wrapped the same way as an I/O error.
            return findRecipesInternal(new MultiFieldQueryParser(new String[]{"shortName","displayName","tags"}, ANALYZER).parse(queryString), limit);
        } catch (IOException | ParseException e) {
            throw new CommandException("Failed to perform recipe search query", e);
        }
    }

    private List<RecipeDescriptor> findRecipesInternal(Query query, int limit) throws IOException {
        // A reader is opened for each query and closed on return, so documents committed by an
        // earlier install or uninstall are visible.
        try (IndexReader indexReader = open()) {
            IndexSearcher searcher = new IndexSearcher(indexReader);
            TopDocs topDocs = searcher.search(query, limit);

            List<RecipeDescriptor> recipes = new ArrayList<>();
            for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
                Document doc = searcher.doc(scoreDoc.doc);
                List<OptionDescriptor> options = new ArrayList<>();
                // Options are stored as three parallel strings built in recipeDocument. For names
                // "from to", required flags "true false" and display names "From|To", this loop
                // yields ("from", "From", required) and ("to", "To", not required). Position i in
                // each split array belongs to the same option.
                String optionsStr = doc.getField("options").stringValue();
                // An empty options string means the recipe has no options; splitting it would give
                // one empty name instead of none.
                if (!StringUtils.isNullOrEmpty(optionsStr)) {
                    String[] optionsName = optionsStr.split(" ");
                    String[] optionsRequired = doc.getField("optionsRequired").stringValue().split(" ");
                    String[] optionsDisplayName = doc.getField("optionsDisplayName").stringValue().split("\\|");
                    for (int i = 0; i < optionsName.length; i++) {
                        options.add(new OptionDescriptor(optionsName[i], "", optionsDisplayName[i], null, null, null, Boolean.parseBoolean(optionsRequired[i]), null));
                    }
                }
                // Only stored summary fields come back: the option descriptors carry no
                // description or value, the list arguments are empty, and the source URI is the
                // fixed "lucene" marker.
                RecipeDescriptor recipeDescriptor = new RecipeDescriptor(
                    doc.getField("id").stringValue(),
                    doc.getField("displayName").stringValue(),
                    doc.getField("description").stringValue(),
                    Arrays.stream(doc.getField("tags").stringValue().split(" ")).collect(Collectors.toSet()),
                    null,
                    options,
                    Collections.emptyList(), Collections.emptyList(),
                    Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
                    URI.create("lucene"));
                recipes.add(recipeDescriptor);
            }

            return recipes;
        }
    }

    public Environment environment(ResolvedGroupArtifactVersion gav, List<Path> artifacts, RecipeClassLoader classLoader) {
        // On the first call for a coordinate, this builds the directory fragment
        // groupId-with-separators/artifactId/ to find the recipe jar among the artifacts. For
        // group a.b and artifact c on Unix, the fragment is "a/b/c/". The first path that contains
        // it is scanned as the recipe jar, and every other path is passed as a dependency.
        return environments.computeIfAbsent(gav, newGav -> {
            try {
                String artifactPath = newGav.getGroupId().replace(".", File.separator) + File.separator +
                    newGav.getArtifactId() + File.separator;

                return Environment.builder()
                        .scanJar(artifacts
                                .stream()
                                .filter(artifact -> artifact.toAbsolutePath().toString().contains(artifactPath))
                                .findFirst()
                                .orElseThrow(() -> new IllegalStateException("Failed to find recipe artifact in " + artifacts)),
                                artifacts.stream().filter(artifact -> !artifact.toAbsolutePath().toString().contains(artifactPath)).collect(Collectors.toList()),
                                classLoader
                        )
                        .build();
            } catch (Throwable t) {
                // Any failure, including no matching jar, is wrapped here. Because computeIfAbsent
                // stores nothing when the function throws, a later call tries again.
                throw new IllegalArgumentException("Failed to load recipe environment", t);
            }
        });
    }

    public Environment environment(ResolvedGroupArtifactVersion gav, RecipeClassLoader classLoader) {
        return environments.computeIfAbsent(gav, newGav -> {
            try {
                // Scans everything visible through the class loader instead of one named jar.
                return Environment.builder().scanClassLoader(classLoader).build();
            } catch (Throwable t) {
                throw new IllegalArgumentException("Failed to load recipe environment", t);
            }
        });
    }

    public RecipeClassLoader recipeClassLoader(ResolvedGroupArtifactVersion gav, List<Path> artifacts) {
        // The artifacts are only read when no loader is cached yet for this coordinate.
        return recipeClassLoaders.computeIfAbsent(gav, unused -> new RecipeClassLoader(artifacts));
    }

    /**
     * Supports installing an independent YAML recipe without any notion of dependencies.
     */
    public void installYaml(Path yaml, Collection<RecipeDescriptor> recipes, Path recipeIndex) {
        try {
            // blindly attempt to uninstall anything with the yaml origin as ID, but it is unlikely to exist
            uninstall("", yaml.toFile().getCanonicalFile().toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        IndexWriterConfig indexWriterConfig = new IndexWriterConfig(ANALYZER);
        // CREATE_OR_APPEND starts a new index if none exists at recipeIndex, and otherwise appends
        // to it.
        indexWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        try (IndexWriter writer = new IndexWriter(new NIOFSDirectory(recipeIndex), indexWriterConfig)) {
            for (RecipeDescriptor recipe : recipes) {
                Document document = recipeDocument(recipe);
                // Each recipe from the file stores the whole file text. Whether this field is
                // present is how load, listDeployments and categoryTree tell YAML recipes apart
                // from jar recipes.
                document.add(new TextField("yaml", new String(Files.readAllBytes(yaml), StandardCharsets.UTF_8), Field.Store.YES));

                // Stored as an empty string rather than left out, so the uninstall term query on
                // recipeGroup "" matches these documents.
                document.add(new StringField("recipeGroup", "", Field.Store.YES));
                String artifactId = yaml.toFile().getCanonicalFile().toString();
                document.add(new StringField("recipeArtifact", artifactId, Field.Store.YES));

                writer.addDocument(document);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void install(InstallableRecipeJar recipes, String jobId, Path recipeIndex) {
        // Clear the cached recipe indexes in the .moderne/runs folder
        if(Files.exists(ConfigurationDirectory.dotModerne().resolve("runs"))) {
            // Deletes the per-recipe environment files that createEnvironment writes under runs,
            // so they are rebuilt against the newly installed jars. listFiles returns null on an
            // I/O error, and requireNonNull then throws.
            for (File recipe : Objects.requireNonNull(ConfigurationDirectory.dotModerne().resolve("runs").toFile().listFiles())) {
                recipe.delete();
            }
        }

        IndexWriterConfig indexWriterConfig = new IndexWriterConfig(ANALYZER);
        indexWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        ResolvedGroupArtifactVersion gav = recipes.getRecipeGav();
        try (IndexWriter writer = new IndexWriter(new NIOFSDirectory(recipeIndex), indexWriterConfig)) {
            // Each class loader URL loses its "file:" scheme and the paths are joined with
            // newlines. For example, "file:/home/u/a.jar" becomes "/home/u/a.jar". categoryTree
            // and loadJarPackagedRecipe split this string on newlines again.
            String dependencies = Arrays.stream(recipes.getClassLoader().getURLs())
                    .map(URL::toString)
                    .map(s -> s.replaceAll("^file:", ""))
                    .collect(Collectors.joining("\n"));
            for (Recipe recipe : recipes.getRecipes()) {
                try {
                    Document document = recipeDocument(recipe.getDescriptor());

                    document.add(new TextField("jobId", jobId, Field.Store.YES));
                    document.add(new TextField("requestedVersion", recipes.getRequestedVersion(), Field.Store.YES));
                    document.add(new TextField("dependencies", dependencies, Field.Store.YES));

                    // A blank group is left out entirely, and mapRecipeArtifact reads a missing
                    // group back as an empty string.
                    if (!StringUtils.isBlank(recipes.getRecipeGav().getGroupId())) {
                        document.add(new StringField("recipeGroup", gav.getGroupId(), Field.Store.YES));
                    }
                    // A null repository is stored as an empty string, which mapRecipeArtifact
                    // turns back into null.
                    document.add(new StringField("repository", gav.getRepository() == null ? "" : gav.getRepository(), Field.Store.YES));
                    document.add(new StringField("recipeArtifact", gav.getArtifactId(), Field.Store.YES));
                    // Version and dated snapshot version are only stored when non-empty, and
                    // mapRecipeArtifact supplies an empty string or null for missing ones.
                    if (StringUtils.isNotEmpty(gav.getVersion())) {
                        document.add(new StringField("recipeVersion", gav.getVersion(), Field.Store.YES));
                    }
                    if (StringUtils.isNotEmpty(gav.getDatedSnapshotVersion())) {
                        document.add(new StringField("recipeDatedSnapshotVersion", gav.getDatedSnapshotVersion(), Field.Store.YES));
                    }

                    writer.addDocument(document);
                } catch (IOException ioException) {
                    // An IOException is rethrown unchanged so the outer catch wraps it as
                    // UncheckedIOException, while any other failure is reported with the name of
                    // the recipe. Closing the writer commits by default, so documents added before
                    // the failing recipe stay in the index.
                    throw ioException;
                } catch (Throwable t) {
                    throw new IllegalArgumentException("Unable to add recipe " + recipe.getName() + " to search index", t);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Builds the searchable part shared by both install paths. Exact-match keys (id, reverseId)
     * are StringFields, and searchable text is in TextFields; all are stored so queries can
     * rebuild descriptors. For "org.example.RemoveFoo", shortName is "RemoveFoo".
     */
    private static Document recipeDocument(RecipeDescriptor descriptor) {
        Document document = new Document();
        document.add(new StringField("id", descriptor.getName(), Field.Store.YES));
        // The id is stored reversed so that qualifyRecipeId can turn a suffix match into a Lucene
        // prefix query.
        String reverseName = new StringBuilder(descriptor.getName()).reverse().toString();
        document.add(new StringField("reverseId", reverseName, Field.Store.YES));
        String[] parts = descriptor.getName().split("\\.");
        document.add(new TextField("shortName", parts[parts.length - 1], Field.Store.YES));
        document.add(new TextField("displayName", descriptor.getDisplayName(), Field.Store.YES));
        document.add(new TextField("description", descriptor.getDescription() == null ? "" : descriptor.getDescription(), Field.Store.YES));
        document.add(new TextField("tags", String.join(" ", descriptor.getTags()), Field.Store.YES));
        // Option names are joined with spaces, and display names with "|" because they may contain
        // spaces. findRecipesInternal splits both back by position.
        document.add(new TextField("options", descriptor.getOptions().stream().map(OptionDescriptor::getName).collect(Collectors.joining(" ")), Field.Store.YES));
        document.add(new TextField("optionsRequired", descriptor.getOptions().stream().map(opt -> Boolean.toString(opt.isRequired())).collect(Collectors.joining(" ")), Field.Store.YES));
        document.add(new TextField("optionsDisplayName", descriptor.getOptions().stream().map(OptionDescriptor::getDisplayName).collect(Collectors.joining("|")), Field.Store.YES));
        return document;
    }

    public List<RecipeDescriptor> qualifyRecipeId(String recipeId) {
        try {
            // "RemoveFoo" reversed is "ooFevomeR", which prefix-matches the reverseId of any id
            // ending in "RemoveFoo", such as "org.example.RemoveFoo". No dot boundary is required,
            // and MAX_VALUE returns every match.
            String reverseName = new StringBuilder(recipeId).reverse().toString();
            return findRecipesInternal(new PrefixQuery(new Term("reverseId", reverseName)), Integer.MAX_VALUE);
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed trying to qualify recipe " + recipeId, e);
        }
    }

    private DirectoryReader open() throws IOException {
        // The existence check gives a guided CommandException. A path that exists but holds no
        // index still fails inside DirectoryReader.open with IndexNotFoundException.
        if (!Files.exists(recipeIndexFile)) {
            throw new CommandException("Recipe index does not exist.",
                    Ansi.ansi().render("Run @|bold mod config recipes moderne sync|@ to establish the index").toString());
        }
        return DirectoryReader.open(new NIOFSDirectory(recipeIndexFile));
    }

    public static Path installDir(String installId) {
        // Creates recipes/<installId> under .moderne if needed and returns it, so callers can
        // write into it straight away.
        Path installDir = ConfigurationDirectory.dotModerne().resolve("recipes").resolve(installId);
        FileUtils.createDirectoriesIfNotExists(installDir);
        return installDir;
    }

    public void uninstall(String groupId, String artifactId) {
        // Path.resolve returns its argument when that argument is absolute, so the default
        // absolute index path is used as is. A relative recipeIndexFile is taken relative to
        // .moderne.
        Path recipeIndexFile = ConfigurationDirectory.dotModerne().resolve(this.recipeIndexFile);
        IndexWriterConfig indexWriterConfig = new IndexWriterConfig(ANALYZER);
        indexWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        try (IndexWriter writer = new IndexWriter(new NIOFSDirectory(recipeIndexFile), indexWriterConfig)) {
            BooleanQuery.Builder queryBuilder = new BooleanQuery.Builder();
            // Both exact terms must match. Deleting with a query that matches nothing is not an
            // error, and the deletions are committed when the writer closes.
            queryBuilder.add(new TermQuery(new Term("recipeGroup", groupId)), BooleanClause.Occur.MUST);
            queryBuilder.add(new TermQuery(new Term("recipeArtifact", artifactId)), BooleanClause.Occur.MUST);
            writer.deleteDocuments(queryBuilder.build());
        } catch (IOException e) {
            throw new CommandException("Failed to uninstall an existing recipe artifact.", e, "The recipe marketplace may be corrupt. Delete " + Links.link(recipeIndexFile) + " and reinstall.");
        }
    }

    public void save(Path recipePreIndexFile) {
        IndexWriterConfig indexWriterConfig = new IndexWriterConfig(ANALYZER);
        indexWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        // Copies the segments of a separately built index into the main index, appending to
        // whatever is already there. The source directory is only read.
        try (FSDirectory recipePreIndexDir = FSDirectory.open(recipePreIndexFile);
             IndexWriter writer = new IndexWriter(new NIOFSDirectory(recipeIndexFile), indexWriterConfig)) {
            writer.addIndexes(recipePreIndexDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void clear() {
        try {
            // A plain file, or a missing path, is removed with deleteIfExists, which does nothing
            // if there is nothing to delete.
            if (!Files.isDirectory(recipeIndexFile)) {
                Files.deleteIfExists(recipeIndexFile);
            } else {
                try (Stream<Path> paths = Files.walk(recipeIndexFile)) {
                    // Reverse path order puts every child before its parent, so files and
                    // subdirectories are deleted before the directories that hold them. The return
                    // value of each delete is ignored.
                    paths.sorted(Comparator.reverseOrder())
                            .map(Path::toFile)
                            .forEach(File::delete);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Map<ResolvedGroupArtifactVersion, Integer> countByArtifact() {
        if (!Files.exists(recipeIndexFile)) {
            // A missing index counts as no installed artifacts rather than an error.
            return Collections.emptyMap();
        }

        try (IndexReader reader = DirectoryReader.open(FSDirectory.open(recipeIndexFile))) {
            // Sorted by group, then artifact, then version. Coordinates that differ only in
            // repository or dated snapshot version share one key, so their counts add up.
            Map<ResolvedGroupArtifactVersion, Integer> status = new TreeMap<>(
                    Comparator.comparing(ResolvedGroupArtifactVersion::getGroupId)
                            .thenComparing(ResolvedGroupArtifactVersion::getArtifactId)
                            .thenComparing(ResolvedGroupArtifactVersion::getVersion));

            // Iterates live documents only, so recipes removed by uninstall are not counted.
            for (int i : liveDocIds(reader)) {
                ResolvedGroupArtifactVersion artifact = mapRecipeArtifact(reader.document(i));
                status.compute(artifact, (g, n) -> n == null ? 1 : n + 1);
            }
            return status;
        } catch (IndexNotFoundException e) {
            // The path exists but holds no index, for example an empty directory, and this is
            // treated the same as a missing one.
            return Collections.emptyMap();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Map<ResolvedGroupArtifactVersion, List<RecipeDescriptor>> listByArtifact() {
        if (!Files.exists(recipeIndexFile)) {
            return Collections.emptyMap();
        }

        try (IndexReader reader = DirectoryReader.open(FSDirectory.open(recipeIndexFile))) {
            Map<ResolvedGroupArtifactVersion, List<RecipeDescriptor>> descriptors = new TreeMap<>(
                    Comparator.comparing(ResolvedGroupArtifactVersion::getGroupId)
                            .thenComparing(ResolvedGroupArtifactVersion::getArtifactId)
                            .thenComparing(ResolvedGroupArtifactVersion::getVersion));

            for (int i : liveDocIds(reader)) {
                Document doc = reader.document(i);
                ResolvedGroupArtifactVersion artifact = mapRecipeArtifact(doc);
                // Only id, display name and description are read back, and the source URI is the
                // fixed "recipe-artifact" marker.
                RecipeDescriptor recipe = new RecipeDescriptor(
                        doc.get("id"),
                        doc.get("displayName"),
                        doc.get("description"),
                        Collections.emptySet(),
                        null,
                        Collections.emptyList(),
                        Collections.emptyList(), Collections.emptyList(),
                        Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
                        URI.create("recipe-artifact"));
                descriptors.computeIfAbsent(artifact, g -> new ArrayList<>()).add(recipe);
            }

            return descriptors;
        } catch (IndexNotFoundException e) {
            return Collections.emptyMap();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public List<RecipeDeployment> listDeployments() {
        if (!Files.exists(recipeIndexFile)) {
            return Collections.emptyList();
        }

        try (IndexReader reader = DirectoryReader.open(FSDirectory.open(recipeIndexFile))) {
            // A HashSet sized to the live document count keeps equal deployments once, so the
            // recipes of one install can collapse into one entry. The returned list has no defined
            // order.
            Collection<RecipeDeployment> deployments = new HashSet<>(reader.numDocs());

            for (int i : liveDocIds(reader)) {
                Document doc = reader.document(i);
                // YAML-installed recipes have no job or requested version and are skipped.
                if (doc.get("yaml") == null) {
                    deployments.add(new RecipeDeployment(doc.get("jobId"), doc.get("requestedVersion"), mapRecipeArtifact(doc)));
                }
            }

            return new ArrayList<>(deployments);
        } catch (IndexNotFoundException e) {
            return Collections.emptyList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static ResolvedGroupArtifactVersion mapRecipeArtifact(Document doc) {
        // Reverses the encoding that install and installYaml use. A blank repository becomes null,
        // a missing group or version becomes an empty string, group and artifact are trimmed, and
        // the dated snapshot version may stay null. For YAML documents, the artifact is the
        // canonical file path.
        return new ResolvedGroupArtifactVersion(
                StringUtils.isBlank(doc.get("repository")) ? null : doc.get("repository"),
                doc.get("recipeGroup") == null ? "" : doc.get("recipeGroup").trim(),
                doc.get("recipeArtifact").trim(),
                doc.get("recipeVersion") == null ? "" : doc.get("recipeVersion"),
                doc.get("recipeDatedSnapshotVersion")
        );
    }

    /**
     * Looks up the exact id and uses at most one hit. getRecipes calls this again for each entry
     * of a YAML recipe list, so nested YAML and jar recipes resolve through the same path.
     */
    public RunnableRecipe load(String recipeId, Map<String, Object> recipeOptions) {
        try (IndexReader indexReader = open()) {
            Query query = new TermQuery(new Term("id", recipeId));
            IndexSearcher searcher = new IndexSearcher(indexReader);
            TopDocs topDocs = searcher.search(query, 1);
            for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
                Document doc = searcher.doc(scoreDoc.doc);

                // Recipes without YAML source come from a recipe jar
                if (doc.getField("yaml") == null) {
                    return loadJarPackagedRecipe(recipeId, recipeOptions, doc);
                }

                return loadIndependentYamlRecipe(recipeId, doc);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed trying to load recipe " + recipeId, e);
        }

        // Reached only when the search returns no hit at all.
        throw new IllegalArgumentException("Recipe not found " + recipeId);
    }

    // Idea here is to be able to load YAML recipes that have no ties to jars
    private RunnableRecipe loadIndependentYamlRecipe(String recipeId, Document doc) {
        // Load each recipe part separately as "independent" yaml files
        ByteArrayInputStream yaml = new ByteArrayInputStream(doc.getField("yaml").stringValue().getBytes(StandardCharsets.UTF_8));
        // SafeConstructor limits parsed values to plain maps, lists and scalars, which the casts
        // in maybeLoadIndependentYamlRecipeDocument rely on.
        Yaml parser = new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(new DumperOptions()), new DumperOptions(), new CustomYamlResolver());
        // A file can hold several YAML documents separated by "---". The first one that matches
        // both the type and the requested name wins, and if none match an IllegalStateException is
        // thrown.
        for (Object resource : parser.loadAll(yaml)) {
            RunnableRecipe recipe = maybeLoadIndependentYamlRecipeDocument(recipeId, resource);
            if (recipe != null) {
                return recipe;
            }
        }

        throw new IllegalStateException("Failed to load recipe " + recipeId);
    }
    @SuppressWarnings("unchecked")
    @Nullable
    private RunnableRecipe maybeLoadIndependentYamlRecipeDocument(String recipeId, Object resource) {
        Map<String, Object> resourceMap = (Map<String, Object>) resource;
        if ("specs.openrewrite.org/v1beta/recipe".equals(resourceMap.get("type")) && recipeId.equals(resourceMap.get("name"))) {
            // Gathers the classpaths of every resolved sub-recipe and precondition in first-seen
            // order without duplicates. The combined set builds the class loader returned with the
            // declarative recipe.
            Set<Path> classpath = new LinkedHashSet<>();
            // A missing recipeList or preconditions key gives null, which getRecipes turns into an
            // empty list.
            List<Object> recipeListIn = (List<Object>) resourceMap.get("recipeList");
            List<Recipe> recipeList = getRecipes(recipeListIn, classpath, resourceMap);

            List<Object> preconditionsListIn = (List<Object>) resourceMap.get("preconditions");
            List<Recipe> preconditions = getRecipes(preconditionsListIn, classpath, resourceMap);

            String displayName = (String) resourceMap.get("displayName");
            String description = (String) resourceMap.get("description");
            DeclarativeRecipe recipe = new DeclarativeRecipe(recipeId, displayName, description, Collections.emptySet(),
                    null, null, false, Collections.emptyList());
            recipe.setRecipeList(recipeList);
            recipe.setPreconditions(preconditions);
            return new RunnableRecipe(recipe, new RecipeClassLoader(classpath));
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private List<Recipe> getRecipes(@Nullable List<Object> recipeListIn, Set<Path> classpath, Map<String, Object> resourceMap) {
        List<Recipe> recipeList = new ArrayList<>();
        if (recipeListIn != null) {
            for (Object o : recipeListIn) {
                if (o instanceof String) {
                    // No options to pass
                    RunnableRecipe runnableRecipe = load((String) o, Collections.emptyMap());
                    classpath.addAll(Arrays.stream(runnableRecipe.getClassLoader().getURLs())
                            .map(Object::toString)
                            .map(URI::create)
                            .map(Paths::get)
                            .collect(Collectors.toSet()));
                    recipeList.add(runnableRecipe.getRecipe());
                } else if (o instanceof Map) {
                    // Only the first key of the map is used, and its value is passed to load as
                    // the options.
                    Map.Entry<String, Map<String, Object>> entry = ((Map<String, Map<String, Object>>) o).entrySet().iterator().next();
                    RunnableRecipe runnableRecipe = load(entry.getKey(), entry.getValue());
                    classpath.addAll(Arrays.stream(runnableRecipe.getClassLoader().getURLs())
                            .map(Object::toString)
                            .map(URI::create)
                            .map(Paths::get)
                            .collect(Collectors.toSet()));
                    recipeList.add(runnableRecipe.getRecipe());
                } else {
                    throw new IllegalStateException(String.format("Unexpected recipe list type %s for recipe %s",
                            o.getClass().getSimpleName(), resourceMap.get("name")));
                }
            }
        }
        return recipeList;
    }

    /**
     * The documents an uninstall has not deleted, which need not be the first {@code numDocs()} of the index.
     */
    private static int[] liveDocIds(IndexReader reader) {
        // getLiveDocs returns null when the index has no deletions, and then every id is live. For
        // example, with maxDoc 5 and document 1 deleted, the result is [0, 2, 3, 4]; iterating
        // over numDocs() would give 0 to 3, hitting deleted document 1 and missing 4.
        Bits liveDocs = MultiBits.getLiveDocs(reader);
        return IntStream.range(0, reader.maxDoc()).filter(i -> liveDocs == null || liveDocs.get(i)).toArray();
    }

    public CategoryTree.Root<GroupArtifact> categoryTree() {
        Map<ResolvedGroupArtifactVersion, List<Path>> artifacts = new HashMap<>();
        // Unlike the list methods, there is no existence check here, so a missing or empty index
        // surfaces as UncheckedIOException.
        try (IndexReader reader = DirectoryReader.open(FSDirectory.open(recipeIndexFile))) {
            for (int i : liveDocIds(reader)) {
                Document doc = reader.document(i);
                if (doc.get("yaml") == null) {
                    ResolvedGroupArtifactVersion gav = mapRecipeArtifact(doc);
                    List<Path> dependencies = Arrays.stream(doc.getField("dependencies").stringValue().split("\n"))
                            .map(path -> OperatingSystem.isWindows() && path.charAt(0) == '/' ? path.substring(1) : path)
                            .map(pathString -> Paths.get(pathString))
                            .collect(Collectors.toList());
                    // Every recipe of one install stores the same dependency string, so
                    // overwriting the entry for a repeated coordinate changes nothing.
                    artifacts.put(gav, dependencies);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        CategoryTree.Root<GroupArtifact> categoryTree = CategoryTree.build();
        for (Map.Entry<ResolvedGroupArtifactVersion, List<Path>> artifact : artifacts.entrySet()) {
            ResolvedGroupArtifactVersion gav = artifact.getKey();
            RecipeClassLoader classLoader = recipeClassLoader(gav, artifact.getValue());
            // Uses the overload that scans the matched recipe jar, and caches both the loader and
            // the environment for later loads of the same coordinate.
            Environment environment = environment(gav, artifact.getValue(), classLoader);

            // Files the environment's recipes under the group and artifact, leaving out the
            // version.
            categoryTree.putAll(new GroupArtifact(gav.getGroupId(), gav.getArtifactId()), environment);
        }
        return categoryTree;
    }

    private RunnableRecipe loadJarPackagedRecipe(String recipeId, Map<String, Object> recipeOptions, Document doc) {
        // The whole load is timed under this metric name, and the lambda's result is returned as
        // the method's result.
        return MetricsHelper.record("moderne.cli.recipe.load.jar", timer -> {
            List<Path> artifacts = Arrays.stream(doc.getField("dependencies").stringValue().split("\n"))
                .map(path -> OperatingSystem.isWindows() && path.charAt(0) == '/' ? path.substring(1) : path)
                .map(pathString -> Paths
                    .get(pathString))
                .collect(Collectors.toList());

            ResolvedGroupArtifactVersion gav = mapRecipeArtifact(doc);
            RecipeClassLoader classLoader = recipeClassLoader(gav, artifacts);
            Environment environment = createEnvironment(recipeId, classLoader, gav);
            // Searches the environment's recipes for an exact name match. A miss becomes a
            // CommandException, unlike the IllegalArgumentException that load throws when the
            // index lookup fails.
            Recipe recipe = environment.listRecipes().stream().filter(r -> r.getName().equals(recipeId)).findFirst().orElse(null);
            if (recipe == null) {
                throw new CommandException("Recipe not found " + recipeId);
            }
            // Options are applied to a clone, so the recipe held by the cached Environment keeps
            // its own values across loads.
            return new RunnableRecipe(RecipeMarketplace.applyOptions(recipe, recipeOptions), classLoader);
        });
    }

    private Environment createEnvironment(String recipeId, RecipeClassLoader classLoader, ResolvedGroupArtifactVersion gav) {
        // Each recipe id has its own file, runs/<recipeId>.json, which install deletes so a fresh
        // one is written after the next install.
        Path recipeIndex = ConfigurationDirectory.dotModerne()
            .resolve("runs").resolve(recipeId + ".json");
        Environment environment = null;
        if (featureIndexRecipes) {
            // The runs directory is created before the existence check so that createIndex below
            // has a place to write.
            FileUtils.createDirectoriesIfNotExists(recipeIndex.getParent());
            if (Files.exists(recipeIndex)) {
                environment = IndexedResourceLoader.environment(recipeIndex, classLoader);
            }
        }

        if (environment == null) {
            // The fallback always scans the whole class loader through the shared per-coordinate
            // cache. With the flag on, it then writes the file so later loads can skip that scan.
            environment = environment(gav, classLoader);
            if (featureIndexRecipes) {
                IndexedResourceLoader.createIndex(recipeIndex, environment);
            }
        }
        return environment;
    }

    @SuppressWarnings("unchecked")
    public static <R extends Recipe> R applyOptions(R recipe, @Nullable Map<String, Object> options) {
        // Jackson values for the clone start with "@c" set to the recipe name, and the options are
        // added on top of it.
        Map<String, Object> recipeValues = new HashMap<>();
        recipeValues.put("@c", recipe.getName());
        // Properties are bound by constructor parameter names and matched case-insensitively, and
        // unknown keys are ignored. Together with field visibility ANY, this lets option keys set
        // fields directly on the clone.
        ObjectMapper objectMapper = JsonMapper.builder()
                .constructorDetector(ConstructorDetector.USE_PROPERTIES_BASED)
                .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
                .build()
                .registerModule(new ParameterNamesModule())
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        objectMapper.setVisibility(objectMapper.getSerializationConfig().getDefaultVisibilityChecker()
                .withFieldVisibility(JsonAutoDetect.Visibility.ANY));
        try {
            // Later changes are made to this clone, leaving the passed recipe as it was.
            R clone = (R) recipe.clone();
            if (options != null) {
                // If arguments are passed they take priority.
                recipeValues.putAll(options);
                for (OptionDescriptor optionDescriptor : clone.getDescriptor().getOptions()) {
                    Object value = options.get(optionDescriptor.getName());
                    if (value != null) {
                        Map<String, Object> option = new HashMap<>();
                        option.put("value", value);
                        // Writes each passed value into the matching option descriptor, so the
                        // descriptor reports what was supplied. For example, {"newVersion": "2.0"}
                        // sets the value of the option named newVersion to "2.0".
                        objectMapper.updateValue(optionDescriptor, option);
                    }
                }
            }

            try {
                if (recipe instanceof ScanningRecipe) {
                    // Each clone of a scanning recipe gets a fresh random key in ScanningRecipe's
                    // private recipeAccMessage field, set by reflection, so its key differs from
                    // the original and from every other clone.
                    java.lang.reflect.Field field = ScanningRecipe.class.getDeclaredField("recipeAccMessage");
                    field.setAccessible(true);
                    field.set(clone, "org.openrewrite.recipe.acc." + UUID.randomUUID());
                }
            } catch (Exception ex) {
                throw new CommandException("Failed to set recipe acc message", ex);
            }

            // Updates the clone in place from the collected values and returns it. A binding
            // failure, which Jackson reports as an IOException, becomes UncheckedIOException.
            return objectMapper.updateValue(clone, recipeValues);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

}
