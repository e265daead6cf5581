/*
 * Resolves GraphQL queries, field resolvers and one mutation over the recipe catalog and recipe
 * deployments. Most top-level queries wrap their work in an auditLog call keyed by the caller's
 * email header and a resource/action pair. Catalog data comes from recipeMarketplace's category
 * tree: the categories query hands CategoryTree nodes to RecipeArtifactMapper.toCategories, and
 * the RecipeCategory resolvers for categories and recipes read them back through getLocalContext.
 * Deployment lookups filter recipeDeployer.findResults with a predicate. Writes go through
 * loadRecipes, which checks the bearer token against the configured tokens before calling
 * recipeDeployer.deploy.
 */
package io.moderne.dx;

import static io.moderne.dx.auditlog.AuditAction.Read;
import static io.moderne.dx.auditlog.AuditAction.Update;

import com.netflix.graphql.dgs.DgsComponent;
import com.netflix.graphql.dgs.DgsData;
import com.netflix.graphql.dgs.DgsDataFetchingEnvironment;
import com.netflix.graphql.dgs.DgsEntityFetcher;
import com.netflix.graphql.dgs.DgsMutation;
import com.netflix.graphql.dgs.DgsQuery;
import com.netflix.graphql.dgs.InputArgument;
import com.netflix.graphql.dgs.exceptions.DgsBadRequestException;
import com.netflix.graphql.dgs.exceptions.DgsEntityNotFoundException;

import graphql.execution.DataFetcherResult;
import graphql.relay.Connection;
import graphql.relay.SimpleListConnection;
import graphql.schema.DataFetchingEnvironment;

import io.moderne.cli.recipe.RecipeMarketplace;
import io.moderne.dx.auditlog.AuditLog;
import io.moderne.dx.config.DxConfiguration;
import io.moderne.dx.graphql.ExtendedRelayConnection;
import io.moderne.dx.recipe.RecipeArtifactMapper;
import io.moderne.dx.recipe.RecipeDeployer;
import io.moderne.dx.types.Recipe;
import io.moderne.dx.types.RecipeArtifact;
import io.moderne.dx.types.RecipeCategory;
import io.moderne.dx.types.RecipeCategoryBreadcrumb;
import io.moderne.dx.types.RecipeDeploymentResult;
import io.moderne.dx.types.RecipeDeploymentState;
import io.moderne.dx.types.RecipeSortKey;
import io.moderne.dx.types.SortOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.openrewrite.config.CategoryTree;
import org.openrewrite.config.RecipeDescriptor;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.maven.tree.GroupArtifact;
import org.springframework.http.HttpHeaders;
import org.springframework.web.bind.annotation.RequestHeader;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

@DgsComponent
@RequiredArgsConstructor
@SuppressWarnings("DataFlowIssue")
@Slf4j
public class RecipeDataFetcher {

    /**
     * Accepts dot-separated runs of ASCII letters and digits, e.g. "org.openrewrite.java" matches
     * while "org..java", "org-x" or a trailing dot do not.
     */
    private static final Pattern categoryIdPattern = Pattern.compile("^[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*$");

    private final AuditLog auditLog;
    private final RecipeDeployer recipeDeployer;
    private final RecipeMarketplace recipeMarketplace;
    private final DxConfiguration dxConfiguration;

    @DgsQuery
    Flux<RecipeDeploymentResult> latestRecipeDeployments(
            @InputArgument String groupId, @InputArgument String artifactId,
            @RequestHeader(name = "x-moderne-authemail", required = false, defaultValue = "dev@null") String authEmail) {
        // Both globs must match, so a result is returned only when its group and its artifact each
        // fit their pattern.
        return auditLog.auditFlux(authEmail, "recipe.deployments", "get.latest.recipe.deployment", Read,
                "Get latest recipe deployments.",
                recipeDeployer.findResults(result -> StringUtils.matchesGlob(result.getArtifact().getGroupId(), groupId) &&
                                                     StringUtils.matchesGlob(result.getArtifact().getArtifactId(), artifactId)));
    }

    @DgsQuery
    Mono<RecipeDeploymentResult> recipeDeployment(
            @InputArgument String id,
            @RequestHeader(name = "x-moderne-authemail", required = false, defaultValue = "dev@null") String authEmail) {
        // next() keeps only the first deployment whose id equals the argument; when none matches,
        // the empty stream becomes a DgsEntityNotFoundException instead of a null result.
        return auditLog.auditMono(authEmail, "recipe.deployments", "get.recipe.deployment", Read,
                "Get recipe deployment with id " + id + ".",
                recipeDeployer.findResults(result -> result.getId().equals(id)).next()
                        .switchIfEmpty(Mono.error(new DgsEntityNotFoundException("Recipe deployment not found."))));
    }

    @DgsQuery
    Flux<RecipeDeploymentResult> recipeDeployments(
            @InputArgument @Nullable RecipeDeploymentState state,
            @RequestHeader(name = "x-moderne-authemail", required = false, defaultValue = "dev@null") String authEmail) {
        // A null state disables filtering, so every deployment is returned; otherwise only results
        // with exactly that state pass.
        return auditLog.auditFlux(authEmail, "recipe.deployments", "get.recipe.deployments", Read,
                state == null ? "Get all recipe deployments." : "Get all recipe deployments with state " + state.name() + ".",
                recipeDeployer.findResults(result -> state == null || result.getState() == state)
        );
    }

    @DgsQuery
    public Flux<RecipeArtifact> recipeArtifacts(@RequestHeader(name = "x-moderne-authemail", required = false, defaultValue = "dev@null") String authEmail) {
        // The artifact list is built in one blocking call, then flattened into a Flux; subscribeOn
        // moves the whole chain, including the marketplace call, onto the bounded elastic
        // scheduler.
        return auditLog.auditMono(authEmail, "recipe.artifacts", "get.recipe.artifacts", Read,
                "Get all recipe artifacts currently loaded into the catalog.",
                Mono.fromCallable(() -> recipeMarketplace.countByArtifact().keySet()
                        .stream()
                        .map(RecipeArtifactMapper::toRecipeArtifact)
                        .collect(Collectors.toList()))
        ).flatMapMany(Flux::fromIterable).subscribeOn(Schedulers.boundedElastic());
    }

    @DgsQuery
    public Flux<DataFetcherResult<RecipeCategory>> categories(
            @InputArgument @Nullable String categoryId,
            @RequestHeader(name = "x-moderne-authemail", required = false, defaultValue = "dev@null") String authEmail) {
        String description = "Get categories of " + (StringUtils.isBlank(categoryId) ? "root" : categoryId) + ".";
        // Flux.defer delays validation and tree access until subscription, so the exceptions
        // thrown below surface as errors of the audited stream rather than at method call time.
        return auditLog.auditFlux(authEmail, "recipes", "get.recipe.categories", Read, description, Flux.defer(() -> {
            Collection<CategoryTree<GroupArtifact>> categories;
            // A null or blank id means the top-level categories of the tree.
            if (categoryId == null || categoryId.isBlank()) {
                categories = recipeMarketplace.categoryTree().getCategories();
            } else {
                // The id is format-checked before the tree lookup, so a malformed id is reported
                // as a bad request rather than as not found.
                if (!categoryIdPattern.matcher(categoryId).matches()) {
                    throw new DgsBadRequestException("categoryId must be a valid Java package name (or not specified)");
                }
                CategoryTree<GroupArtifact> category = recipeMarketplace.categoryTree().getCategory(categoryId);
                if (category == null) {
                    throw new DgsEntityNotFoundException();
                }
                // A single matched category is wrapped in a list so both branches go through the
                // same mapping.
                categories = List.of(category);
            }
            return RecipeArtifactMapper.toCategories(categories);
        }));
    }

    @DgsData(parentType = "RecipeCategory")
    public Flux<DataFetcherResult<RecipeCategory>> categories(DgsDataFetchingEnvironment dfe) {
        // The local context is the CategoryTree node set when the parent RecipeCategory was
        // mapped, which lets nested categories be resolved without a second tree lookup.
        CategoryTree<GroupArtifact> parent = dfe.getLocalContext();
        return RecipeArtifactMapper.toCategories(parent.getCategories());
    }

    @DgsData(parentType = "RecipeCategory")
    public List<Recipe> recipes(DgsDataFetchingEnvironment dfe) {
        CategoryTree<GroupArtifact> parent = dfe.getLocalContext();
        // The list is presized to the parent's recipe count and filled in the tree's own recipe
        // order.
        List<Recipe> recipes = new ArrayList<>(parent.getRecipeCount());
        for (RecipeDescriptor recipe : parent.getRecipes()) {
            recipes.add(RecipeArtifactMapper.toRecipe(recipe));
        }
        return recipes;
    }

    @DgsQuery
    public Mono<Recipe> recipe(
            @InputArgument String id,
            @RequestHeader(name = "x-moderne-authemail", required = false, defaultValue = "dev@null") String authEmail) {
        return auditLog.auditMono(authEmail, "recipes", "get.recipe", Read,
                "Get a specific recipe and its details.", findRecipeById(id));
    }

    /**
     * Resolves a Recipe entity from a federation representation by its "id" key, sharing the
     * lookup used by the recipe query but without the audit wrapper.
     */
    @DgsEntityFetcher(name = "Recipe")
    public Mono<Recipe> recipeEntityFetcher(Map<String, Object> values) {
        return findRecipeById((String) values.get("id"));
    }

    private Mono<Recipe> findRecipeById(String id) {
        // A null from getRecipe makes fromCallable complete empty, which switchIfEmpty turns into
        // a not-found error naming the id.
        return Mono.fromCallable(() -> recipeMarketplace.categoryTree().getRecipe(id))
                .switchIfEmpty(Mono.error(new DgsEntityNotFoundException("Recipe not found for " + id)))
                .map(RecipeArtifactMapper::toRecipe);
    }

    @DgsQuery
    public Mono<ExtendedRelayConnection<Recipe>> searchRecipes(
            @InputArgument String query, @InputArgument Integer first, @InputArgument SortOrder sortOrder, @InputArgument RecipeSortKey sortBy,
            @InputArgument @Nullable String after,
            @RequestHeader(name = "x-moderne-authemail", required = false, defaultValue = "dev@null") String authEmail,
            DataFetchingEnvironment env) {
        return auditLog.audit(authEmail, "recipes", "search.recipes", Read,
                "Search for recipes for query \"${query}\" in the catalog.",
                auditCtx -> Mono.fromCallable(() -> {
                    // The raw query text is attached to the audit context before the search runs.
                    auditCtx.addDetail("query", query);
                    Comparator<Recipe> comparator = comparatorFor(sortOrder, sortBy);
                    // The comparator is built before assertInstalled, and the search runs only
                    // after that check.
                    recipeMarketplace.assertInstalled();
                    // When first is null the search asks for at most 50 descriptors; only their
                    // names are kept and each is looked up again in the category tree.
                    List<String> recipeIds = recipeMarketplace.findRecipes(String.join(" ", query), first == null ? 50 : first).stream()
                            .map(RecipeDescriptor::getName)
                            .toList();
                    // Names that no longer resolve in the tree are dropped, the rest are mapped
                    // and sorted, and SimpleListConnection then slices that sorted list using the
                    // paging arguments read from env.
                    Connection<Recipe> connection = new SimpleListConnection<Recipe>(recipeIds.stream()
                            .map(s -> recipeMarketplace.categoryTree().getRecipe(s))
                            .filter(Objects::nonNull)
                            .map(RecipeArtifactMapper::toRecipe)
                            .sorted(comparator)
                            .collect(Collectors.toList()))
                            .get(env);
                    // The reported total is the number of names returned by the search, counted
                    // before unresolved names are filtered out.
                    return new ExtendedRelayConnection<>(connection.getEdges(), connection.getPageInfo(), recipeIds.size());
                }));
    }

    /**
     * Builds the ordering for search results from the requested key and direction.
     */
    private Comparator<Recipe> comparatorFor(SortOrder sortOrder, RecipeSortKey sortBy) {
        Comparator<Recipe> comparator;
        // The DEFAULT key treats every pair as equal, so the stable sort keeps the search engine's
        // order.
        if (RecipeSortKey.DEFAULT.equals(sortBy)) {
            comparator = (left, right) -> 0;
        } else if (RecipeSortKey.TOTAL_RECIPES.equals(sortBy)) {
            // TOTAL_RECIPES sorts ascending unless DESC is given, e.g. counts 3 and 7 give 7 then
            // 3 for DESC and 3 then 7 otherwise.
            comparator = (left, right) -> SortOrder.DESC.equals(sortOrder) ?
                    right.getTotalRecipes() - left.getTotalRecipes():
                    left.getTotalRecipes() - right.getTotalRecipes();
        } else {
            // Any other key sorts by name ignoring case, and here descending is the default: only
            // an explicit ASC gives A to Z.
            comparator = (left, right) -> SortOrder.ASC.equals(sortOrder) ?
                    left.getName().compareToIgnoreCase(right.getName()): right.getName().compareToIgnoreCase(left.getName());
        }
        return comparator;
    }

    @DgsData(parentType = "RecipeCategory")
    public List<RecipeCategoryBreadcrumb> breadcrumbs(DgsDataFetchingEnvironment dfe) {
        // The source is the already mapped RecipeCategory, and its id is split on dots to walk its
        // ancestors.
        RecipeCategory categoryChild = dfe.getSource();
        String[] pathParts = categoryChild.getId().split("\\.");
        List<RecipeCategoryBreadcrumb> breadcrumbs = new ArrayList<>();
        // Only the intermediate prefixes of length three up to one less than the full path are
        // used, e.g. "a.b.c.d.e" yields "a.b.c" and "a.b.c.d"; paths of three or fewer parts get
        // no breadcrumbs.
        for (int i = 2; i < pathParts.length - 1; i++) {
            CategoryTree category = recipeMarketplace.categoryTree().getCategory(Arrays.copyOfRange(pathParts, 0, i + 1));
            // The walk stops at the first missing ancestor, so later prefixes are not looked up.
            if (category == null) {
                break;
            }
            breadcrumbs.add(new RecipeCategoryBreadcrumb(category.getDescriptor().getPackageName(), category.getDescriptor().getDisplayName()));
        }
        return breadcrumbs;
    }

    @DgsData(parentType = "Recipe")
    public @Nullable Mono<RecipeArtifact> recipeArtifact(DgsDataFetchingEnvironment dfe) {
        Recipe recipe = dfe.getSource();
        return Mono.fromCallable(() -> {
            // A recipe without a group in the tree yields null, which fromCallable turns into an
            // empty Mono.
            GroupArtifact ga = recipeMarketplace.categoryTree().getRecipeGroup(recipe.getId());
            if (ga == null) {
                return null;
            }
            // The artifact is found by matching group and artifact id against the keys of
            // countByArtifact; the inner Mono is flattened by flatMap, and no match leaves the
            // result empty.
            return Mono.justOrEmpty(recipeMarketplace.countByArtifact().keySet()
                    .stream()
                    .filter(rav -> rav.getGroupId().equals(ga.getGroupId()) && rav.getArtifactId().equals(ga.getArtifactId()))
                    .findAny()
                    .map(RecipeArtifactMapper::toRecipeArtifact)
                    .orElse(null));
        }).flatMap(Function.identity()).subscribeOn(Schedulers.boundedElastic());
    }

    @DgsMutation
    public Mono<RecipeDeploymentResult> loadRecipes(@InputArgument String groupId, @InputArgument String artifactId,
                                                    @InputArgument String version, @InputArgument @Nullable String datedSnapshotVersion,
                                                    @RequestHeader(name = "x-moderne-authemail", required = false, defaultValue = "dev@null") String authEmail,
                                                    @RequestHeader(HttpHeaders.AUTHORIZATION) @Nullable String authorization) {
        // The audit action is Update here, unlike the Read actions of the queries.
        return auditLog.audit(authEmail, "recipe.artifacts", "load.recipes", Update,
                "Load/deploy recipe artifact ${groupId}:${artifactId}:${version} into the recipe catalog.",
                auditCtx -> Mono.defer(() -> {
                    // The coordinates are recorded in the audit context before the token check, so
                    // rejected attempts carry them as well.
                    auditCtx.addDetail("groupId", groupId);
                    auditCtx.addDetail("artifactId", artifactId);
                    auditCtx.addDetail("version", version);

                    // The header is stripped of the "Bearer" word and trimmed, so "Bearer abc" is
                    // checked as "abc"; a missing header is rejected the same way as an unknown
                    // token.
                    if (authorization == null || !dxConfiguration.getToken().contains(authorization.replace("Bearer", "").trim())) {
                        throw new DgsBadRequestException("Invalid token or unauthorized.");
                    }

                    // Deployment is started only after the token check passes, inside Mono.defer
                    // so nothing runs before subscription.
                    return recipeDeployer.deploy(groupId, artifactId, version, datedSnapshotVersion);
                }));
    }

}
