/*
 * Static conversions from OpenRewrite catalog objects to the generated GraphQL types. They cover
 * an artifact's coordinates, a recipe descriptor with its options, data tables, maintainers,
 * contributors and whole sub-recipe tree, and a collection of category trees turned into a stream
 * of results. Each call builds new objects from its input and keeps no state.
 */
package io.moderne.dx.recipe;

import graphql.execution.DataFetcherResult;

import io.moderne.dx.types.Column;
import io.moderne.dx.types.Contributor;
import io.moderne.dx.types.DataTable;
import io.moderne.dx.types.Maintainer;
import io.moderne.dx.types.Option;
import io.moderne.dx.types.Recipe;
import io.moderne.dx.types.RecipeArtifact;
import io.moderne.dx.types.RecipeCategory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.openrewrite.config.CategoryTree;
import org.openrewrite.config.RecipeDescriptor;
import org.openrewrite.maven.tree.GroupArtifact;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;

import reactor.core.publisher.Flux;

/**
 * Maps the recipe catalog's artifacts, recipes and categories to their GraphQL types.
 */
public class RecipeArtifactMapper {
    /**
     * Not instantiable; only the static methods are used.
     */
    private RecipeArtifactMapper() {}

    public static RecipeArtifact toRecipeArtifact(ResolvedGroupArtifactVersion gav) {
        // All five values are copied as they are; none is derived or defaulted.
        return RecipeArtifact.newBuilder()
                .groupId(gav.getGroupId())
                .artifactId(gav.getArtifactId())
                .version(gav.getVersion())
                .datedSnapshotVersion(gav.getDatedSnapshotVersion())
                .repositoryUrl(gav.getRepository())
                .build();
    }

    /**
     * Recurses through getRecipeList(), so a composite recipe's entire tree is mapped, with one
     * stack frame per level of nesting.
     */
    public static Recipe toRecipe(RecipeDescriptor descriptor) {
        // Sub-recipes are mapped first because totalRecipes below sums their totals.
        List<Recipe> recipeList = descriptor.getRecipeList().stream().map(RecipeArtifactMapper::toRecipe).toList();
        // totalRecipes counts this recipe plus every recipe beneath it. For example, a recipe with
        // one leaf child and one child that itself holds a leaf gives 1 + (1 + 2) = 4. Tags are
        // copied into a new list, and maintainers keep only their names.
        return Recipe.newBuilder()
                .id(descriptor.getName())
                .name(descriptor.getDisplayName())
                .description(descriptor.getDescription())
                .tags(new ArrayList<>(descriptor.getTags()))
                .options(descriptor.getOptions().stream().map(option -> Option.newBuilder()
                        .name(option.getName())
                        .type(option.getType())
                        .displayName(option.getDisplayName())
                        .description(option.getDescription())
                        .example(option.getExample())
                        .valid(option.getValid())
                        .required(option.isRequired())
                        .value(option.getValue())
                        .build()).toList())
                .dataTables(descriptor.getDataTables().stream().map(dataTable -> DataTable.newBuilder()
                        .name(dataTable.getName())
                        .displayName(dataTable.getDisplayName())
                        .description(dataTable.getDescription())
                        .columns(dataTable.getColumns().stream().map(column -> Column.newBuilder()
                                .name(column.getName())
                                .displayName(column.getDisplayName())
                                .description(column.getDescription())
                                .type(column.getType())
                                .build()).toList())
                        .build()).toList())
                .recipeList(recipeList)
                .totalRecipes(1 + recipeList.stream().mapToInt(Recipe::getTotalRecipes).sum())
                .timeSavings(descriptor.getEstimatedEffortPerOccurrence())
                .maintainers(descriptor.getMaintainers().stream().map(maintainer -> Maintainer.newBuilder()
                        .name(maintainer.getMaintainer())
                        .build()).toList())
                .contributors(descriptor.getContributors().stream().map(contributor -> Contributor.newBuilder()
                        .name(contributor.getName())
                        .email(contributor.getEmail())
                        .lineCount(contributor.getLineCount())
                        .build()).toList())
                .build();
    }

    /**
     * Wraps each category in its own DataFetcherResult whose local context is the CategoryTree,
     * which graphql-java passes to the data fetchers of that category's fields.
     */
    public static Flux<DataFetcherResult<RecipeCategory>> toCategories(Collection<CategoryTree<GroupArtifact>> categories) {
        // Sized to the input so the list never regrows; category ids are the descriptors' package
        // names.
        List<DataFetcherResult<RecipeCategory>> results = new ArrayList<>(categories.size());
        for (CategoryTree<GroupArtifact> category : categories) {
            results.add(DataFetcherResult.<RecipeCategory>newResult()
                    .data(RecipeCategory.newBuilder()
                            .id(category.getDescriptor().getPackageName())
                            .name(category.getDescriptor().getDisplayName())
                            .description(category.getDescriptor().getDescription())
                            .tags(new ArrayList<>(category.getDescriptor().getTags()))
                            .totalRecipeCount(category.getRecipeCount())
                            .build())
                    .localContext(category)
                    .build());
        }
        // All results are built before the Flux exists and are emitted in the collection's
        // iteration order; an empty collection gives an empty Flux.
        return Flux.fromIterable(results);
    }
}
