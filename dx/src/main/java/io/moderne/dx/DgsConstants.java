/*
 * Holds only string constants that name schema types, their fields and the arguments some fields
 * take; nothing here runs logic. Each type is written twice with identical values. The first is a
 * class with a Strings suffix holding `typeName` and lower-camel field members. The second is an
 * all-capitals class holding `TYPE_NAME` and capitalised members. Argument names live in classes
 * nested inside the owning type, so callers can reach any name in either naming style.
 */
package io.moderne.dx;

/**
 * Every value is a compile-time constant string, which javac copies into the classes that use it,
 * so changing a value also requires recompiling those users.
 */
public class DgsConstants {

    /**
     * Holds the same value as `QueryStrings.typeName` and `QUERY.TYPE_NAME`, giving a third
     * constant for the Query type name.
     */
    public static final String QUERY_TYPE = "Query";

    /**
     * The first four field names here are the same strings as the loadRecipes mutation arguments
     * (groupId, artifactId, version, datedSnapshotVersion), so one spelling serves both a result
     * field and an argument.
     */
    public static class RecipeArtifactStrings {

        public static final String typeName = "RecipeArtifact";

        public static final String groupId = "groupId";

        public static final String artifactId = "artifactId";

        public static final String version = "version";

        public static final String datedSnapshotVersion = "datedSnapshotVersion";

        public static final String repositoryUrl = "repositoryUrl";

        public static final String snapshotTime = "snapshotTime";
    }

    /**
     * Twin of RecipeArtifactStrings with the same seven values. A value changed in only one of the
     * pair would leave the two styles disagreeing about the same field.
     */
    public static class RECIPEARTIFACT {

        public static final String TYPE_NAME = "RecipeArtifact";

        public static final String GroupId = "groupId";

        public static final String ArtifactId = "artifactId";

        public static final String Version = "version";

        public static final String DatedSnapshotVersion = "datedSnapshotVersion";

        public static final String RepositoryUrl = "repositoryUrl";

        public static final String SnapshotTime = "snapshotTime";

    }

    /**
     * Several field names here, such as dataTables, options, maintainers and contributors, are
     * lower-camel forms of type names defined in this file. The constants record names only, not
     * which type a field returns.
     */
    public static class RecipeStrings {

        public static final String typeName = "Recipe";

        public static final String id = "id";

        public static final String name = "name";

        public static final String description = "description";

        public static final String yaml = "yaml";

        public static final String tags = "tags";

        public static final String dataTables = "dataTables";

        public static final String options = "options";

        public static final String recipeList = "recipeList";

        public static final String totalRecipes = "totalRecipes";

        public static final String recipeArtifact = "recipeArtifact";

        public static final String timeSavings = "timeSavings";

        public static final String maintainers = "maintainers";

        public static final String contributors = "contributors";
    }

    /**
     * TYPE_NAME plus thirteen field constants, matching RecipeStrings one for one.
     */
    public static class RECIPE {

        public static final String TYPE_NAME = "Recipe";

        public static final String Id = "id";

        public static final String Name = "name";

        public static final String Description = "description";

        public static final String Yaml = "yaml";

        public static final String Tags = "tags";

        public static final String DataTables = "dataTables";

        public static final String Options = "options";

        public static final String RecipeList = "recipeList";

        public static final String TotalRecipes = "totalRecipes";

        /**
         * This member holds the field name `recipeArtifact`, with a lower-case first letter. The
         * type name is the separate value `RECIPEARTIFACT.TYPE_NAME`.
         */
        public static final String RecipeArtifact = "recipeArtifact";

        public static final String TimeSavings = "timeSavings";

        public static final String Maintainers = "maintainers";

        public static final String Contributors = "contributors";

    }

    /**
     * Maintainer and Contributor both have a name field. Maintainer adds logo, while Contributor
     * adds email and lineCount instead.
     */
    public static class MaintainerStrings {

        public static final String typeName = "Maintainer";

        public static final String name = "name";

        public static final String logo = "logo";
    }

    /**
     * Twin of MaintainerStrings with the same two field values.
     */
    public static class MAINTAINER {

        public static final String TYPE_NAME = "Maintainer";

        public static final String Name = "name";

        public static final String Logo = "logo";

    }

    /**
     * Contributor adds email and lineCount to the name field it shares with Maintainer, three
     * field names in all.
     */
    public static class ContributorStrings {

        public static final String typeName = "Contributor";

        public static final String name = "name";

        public static final String email = "email";

        public static final String lineCount = "lineCount";
    }

    /**
     * Twin of ContributorStrings; LineCount holds the camel-case string `lineCount`, not a count.
     */
    public static class CONTRIBUTOR {

        public static final String TYPE_NAME = "Contributor";

        public static final String Name = "name";

        public static final String Email = "email";

        public static final String LineCount = "lineCount";

    }

    /**
     * DataTable and Column both carry name, displayName and description. DataTable adds columns,
     * the plural of the Column type name, and Column adds type.
     */
    public static class DataTableStrings {

        public static final String typeName = "DataTable";

        public static final String name = "name";

        public static final String displayName = "displayName";

        public static final String description = "description";

        public static final String columns = "columns";
    }

    /**
     * Twin of DataTableStrings with four field constants besides TYPE_NAME.
     */
    public static class DATATABLE {

        public static final String TYPE_NAME = "DataTable";

        public static final String Name = "name";

        public static final String DisplayName = "displayName";

        public static final String Description = "description";

        public static final String Columns = "columns";

    }

    /**
     * The `type` member here is a field name whose value is the word `type`. It does not name a
     * schema type the way `typeName` does.
     */
    public static class ColumnStrings {

        public static final String typeName = "Column";

        public static final String name = "name";

        public static final String displayName = "displayName";

        public static final String description = "description";

        public static final String type = "type";
    }

    /**
     * Twin of ColumnStrings. Type holds the field name `type`, while `TYPE_NAME` holds the type
     * name `Column`.
     */
    public static class COLUMN {

        public static final String TYPE_NAME = "Column";

        public static final String Name = "name";

        public static final String DisplayName = "displayName";

        public static final String Description = "description";

        public static final String Type = "type";

    }

    /**
     * Option shares name, type, displayName and description with Column and adds example, valid,
     * required and value, eight field names in all.
     */
    public static class OptionStrings {

        public static final String typeName = "Option";

        public static final String name = "name";

        public static final String type = "type";

        public static final String displayName = "displayName";

        public static final String description = "description";

        public static final String example = "example";

        public static final String valid = "valid";

        public static final String required = "required";

        public static final String value = "value";
    }

    /**
     * Twin of OptionStrings, with TYPE_NAME and eight capitalised members carrying the same
     * values.
     */
    public static class OPTION {

        public static final String TYPE_NAME = "Option";

        public static final String Name = "name";

        public static final String Type = "type";

        public static final String DisplayName = "displayName";

        public static final String Description = "description";

        public static final String Example = "example";

        public static final String Valid = "valid";

        public static final String Required = "required";

        public static final String Value = "value";

    }

    /**
     * Uses the same edges, pageInfo and count field names as RepositoryConnection further down.
     * Only the type names differ, so the field constants of the two connection types hold equal
     * strings.
     */
    public static class RecipeSearchConnectionStrings {

        public static final String typeName = "RecipeSearchConnection";

        public static final String edges = "edges";

        public static final String pageInfo = "pageInfo";

        public static final String count = "count";
    }

    public static class RECIPESEARCHCONNECTION {

        public static final String TYPE_NAME = "RecipeSearchConnection";

        public static final String Edges = "edges";

        public static final String PageInfo = "pageInfo";

        public static final String Count = "count";

    }

    /**
     * node and cursor are the only field names given to either edge type in this file.
     */
    public static class RecipeSearchEdgeStrings {

        public static final String typeName = "RecipeSearchEdge";

        public static final String node = "node";

        public static final String cursor = "cursor";
    }

    /**
     * Twin of RecipeSearchEdgeStrings, with values equal to those in REPOSITORYEDGE apart from
     * TYPE_NAME.
     */
    public static class RECIPESEARCHEDGE {

        public static final String TYPE_NAME = "RecipeSearchEdge";

        public static final String Node = "node";

        public static final String Cursor = "cursor";

    }

    /**
     * Carries id, state, stateMessage and artifact. The recipeDeployment query takes an argument
     * named id and recipeDeployments one named state, both spelled like fields here.
     */
    public static class RecipeDeploymentResultStrings {

        public static final String typeName = "RecipeDeploymentResult";

        public static final String id = "id";

        public static final String state = "state";

        public static final String stateMessage = "stateMessage";

        public static final String artifact = "artifact";
    }

    public static class RECIPEDEPLOYMENTRESULT {

        public static final String TYPE_NAME = "RecipeDeploymentResult";

        public static final String Id = "id";

        public static final String State = "state";

        public static final String StateMessage = "stateMessage";

        public static final String Artifact = "artifact";

    }

    /**
     * The repository types from here through BitbucketCloudRepository all carry origin, path,
     * branch, ingested, weight and changeset. OrphanedRepository has only those six, and the
     * others add host-specific names.
     */
    public static class OrphanedRepositoryStrings {

        public static final String typeName = "OrphanedRepository";

        public static final String origin = "origin";

        public static final String path = "path";

        public static final String branch = "branch";

        public static final String ingested = "ingested";

        public static final String weight = "weight";

        public static final String changeset = "changeset";
    }

    /**
     * Twin of OrphanedRepositoryStrings with the six shared repository field constants.
     */
    public static class ORPHANEDREPOSITORY {

        public static final String TYPE_NAME = "OrphanedRepository";

        public static final String Origin = "origin";

        public static final String Path = "path";

        public static final String Branch = "branch";

        public static final String Ingested = "ingested";

        public static final String Weight = "weight";

        public static final String Changeset = "changeset";

    }

    /**
     * GitHubRepository adds organization and name to the six shared fields, eight field names in
     * all.
     */
    public static class GitHubRepositoryStrings {

        public static final String typeName = "GitHubRepository";

        public static final String origin = "origin";

        public static final String path = "path";

        public static final String branch = "branch";

        public static final String organization = "organization";

        public static final String name = "name";

        public static final String ingested = "ingested";

        public static final String weight = "weight";

        public static final String changeset = "changeset";
    }

    /**
     * Twin of GitHubRepositoryStrings; Organization and Name are the two members the orphaned type
     * lacks.
     */
    public static class GITHUBREPOSITORY {

        public static final String TYPE_NAME = "GitHubRepository";

        public static final String Origin = "origin";

        public static final String Path = "path";

        public static final String Branch = "branch";

        public static final String Organization = "organization";

        public static final String Name = "name";

        public static final String Ingested = "ingested";

        public static final String Weight = "weight";

        public static final String Changeset = "changeset";

    }

    /**
     * GitLabRepository adds organization, projectNamespace and name, one field more than the
     * GitHub type.
     */
    public static class GitLabRepositoryStrings {

        public static final String typeName = "GitLabRepository";

        public static final String origin = "origin";

        public static final String path = "path";

        public static final String branch = "branch";

        public static final String organization = "organization";

        public static final String projectNamespace = "projectNamespace";

        public static final String name = "name";

        public static final String ingested = "ingested";

        public static final String weight = "weight";

        public static final String changeset = "changeset";
    }

    /**
     * Twin of GitLabRepositoryStrings with nine field constants besides TYPE_NAME.
     */
    public static class GITLABREPOSITORY {

        public static final String TYPE_NAME = "GitLabRepository";

        public static final String Origin = "origin";

        public static final String Path = "path";

        public static final String Branch = "branch";

        public static final String Organization = "organization";

        public static final String ProjectNamespace = "projectNamespace";

        public static final String Name = "name";

        public static final String Ingested = "ingested";

        public static final String Weight = "weight";

        public static final String Changeset = "changeset";

    }

    /**
     * Uses project where the GitHub and GitLab types use organization.
     */
    public static class BitbucketRepositoryStrings {

        public static final String typeName = "BitbucketRepository";

        public static final String origin = "origin";

        public static final String path = "path";

        public static final String branch = "branch";

        public static final String project = "project";

        public static final String name = "name";

        public static final String ingested = "ingested";

        public static final String weight = "weight";

        public static final String changeset = "changeset";
    }

    /**
     * Twin of BitbucketRepositoryStrings; Project takes the place of Organization.
     */
    public static class BITBUCKETREPOSITORY {

        public static final String TYPE_NAME = "BitbucketRepository";

        public static final String Origin = "origin";

        public static final String Path = "path";

        public static final String Branch = "branch";

        public static final String Project = "project";

        public static final String Name = "name";

        public static final String Ingested = "ingested";

        public static final String Weight = "weight";

        public static final String Changeset = "changeset";

    }

    /**
     * Has the same eight field names as BitbucketRepository and differs only in the type name, so
     * code keyed on field names alone cannot tell the two apart.
     */
    public static class BitbucketCloudRepositoryStrings {

        public static final String typeName = "BitbucketCloudRepository";

        public static final String origin = "origin";

        public static final String path = "path";

        public static final String branch = "branch";

        public static final String project = "project";

        public static final String name = "name";

        public static final String ingested = "ingested";

        public static final String weight = "weight";

        public static final String changeset = "changeset";
    }

    /**
     * Twin of BitbucketCloudRepositoryStrings; only TYPE_NAME differs from BITBUCKETREPOSITORY.
     */
    public static class BITBUCKETCLOUDREPOSITORY {

        public static final String TYPE_NAME = "BitbucketCloudRepository";

        public static final String Origin = "origin";

        public static final String Path = "path";

        public static final String Branch = "branch";

        public static final String Project = "project";

        public static final String Name = "name";

        public static final String Ingested = "ingested";

        public static final String Weight = "weight";

        public static final String Changeset = "changeset";

    }

    /**
     * Organization has six field names. Only repositoriesPages has an argument class, nested
     * below.
     */
    public static class OrganizationStrings {

        public static final String typeName = "Organization";

        public static final String id = "id";

        public static final String name = "name";

        public static final String commitOptions = "commitOptions";

        public static final String repositoriesPages = "repositoriesPages";

        public static final String parent = "parent";

        public static final String statistics = "statistics";

        /**
         * Argument names for repositoriesPages. first and after are the same strings that
         * searchRecipes uses for its arguments of the same names.
         */
        public static class OrganizationRepositoriesPagesArguments {

            public static final String first = "first";

            public static final String after = "after";

            public static final String filter = "filter";
        }
    }

    public static class ORGANIZATION {

        public static final String TYPE_NAME = "Organization";

        public static final String Id = "id";

        public static final String Name = "name";

        public static final String CommitOptions = "commitOptions";

        public static final String RepositoriesPages = "repositoriesPages";

        public static final String Parent = "parent";

        public static final String Statistics = "statistics";

        /**
         * Counterpart of OrganizationRepositoriesPagesArguments. The all-capitals style names
         * argument classes FIELD_INPUT_ARGUMENT rather than FieldArguments.
         */
        public static class REPOSITORIESPAGES_INPUT_ARGUMENT {

            public static final String First = "first";

            public static final String After = "after";

            public static final String Filter = "filter";

        }
    }

    /**
     * Statistics has a single field, repositories. RepositoryFilterStrings holds an equal but
     * separate constant with that value.
     */
    public static class StatisticsStrings {

        public static final String typeName = "Statistics";

        public static final String repositories = "repositories";
    }

    public static class STATISTICS {

        public static final String TYPE_NAME = "Statistics";

        public static final String Repositories = "repositories";

    }

    /**
     * Same three field names as RecipeSearchConnection; only the type name sets them apart.
     */
    public static class RepositoryConnectionStrings {

        public static final String typeName = "RepositoryConnection";

        public static final String edges = "edges";

        public static final String pageInfo = "pageInfo";

        public static final String count = "count";
    }

    /**
     * Twin of RepositoryConnectionStrings with Edges, PageInfo and Count.
     */
    public static class REPOSITORYCONNECTION {

        public static final String TYPE_NAME = "RepositoryConnection";

        public static final String Edges = "edges";

        public static final String PageInfo = "pageInfo";

        public static final String Count = "count";

    }

    /**
     * Same node and cursor names as RecipeSearchEdge.
     */
    public static class RepositoryEdgeStrings {

        public static final String typeName = "RepositoryEdge";

        public static final String node = "node";

        public static final String cursor = "cursor";
    }

    public static class REPOSITORYEDGE {

        public static final String TYPE_NAME = "RepositoryEdge";

        public static final String Node = "node";

        public static final String Cursor = "cursor";

    }

    /**
     * OrganizationSummary has only id and name, two of Organization's six fields.
     */
    public static class OrganizationSummaryStrings {

        public static final String typeName = "OrganizationSummary";

        public static final String id = "id";

        public static final String name = "name";
    }

    /**
     * Twin of OrganizationSummaryStrings with Id and Name.
     */
    public static class ORGANIZATIONSUMMARY {

        public static final String TYPE_NAME = "OrganizationSummary";

        public static final String Id = "id";

        public static final String Name = "name";

    }

    /**
     * RecipeCategory has eight field names. Its categories field has the same value as the
     * categories query field and the categoryId argument's prefix.
     */
    public static class RecipeCategoryStrings {

        public static final String typeName = "RecipeCategory";

        public static final String id = "id";

        public static final String name = "name";

        public static final String breadcrumbs = "breadcrumbs";

        public static final String description = "description";

        public static final String tags = "tags";

        public static final String recipes = "recipes";

        public static final String categories = "categories";

        public static final String totalRecipeCount = "totalRecipeCount";
    }

    /**
     * Twin of RecipeCategoryStrings with eight capitalised field constants.
     */
    public static class RECIPECATEGORY {

        public static final String TYPE_NAME = "RecipeCategory";

        public static final String Id = "id";

        public static final String Name = "name";

        public static final String Breadcrumbs = "breadcrumbs";

        public static final String Description = "description";

        public static final String Tags = "tags";

        public static final String Recipes = "recipes";

        public static final String Categories = "categories";

        public static final String TotalRecipeCount = "totalRecipeCount";

    }

    /**
     * RecipeCategoryBreadcrumb has id and name, the same two field names as OrganizationSummary.
     */
    public static class RecipeCategoryBreadcrumbStrings {

        public static final String typeName = "RecipeCategoryBreadcrumb";

        public static final String id = "id";

        public static final String name = "name";
    }

    /**
     * Twin of RecipeCategoryBreadcrumbStrings.
     */
    public static class RECIPECATEGORYBREADCRUMB {

        public static final String TYPE_NAME = "RecipeCategoryBreadcrumb";

        public static final String Id = "id";

        public static final String Name = "name";

    }

    /**
     * The four PageInfo names are the only fields of this type. Both connection types in this file
     * refer to it through a field named pageInfo.
     */
    public static class PageInfoStrings {

        public static final String typeName = "PageInfo";

        public static final String hasPreviousPage = "hasPreviousPage";

        public static final String hasNextPage = "hasNextPage";

        public static final String startCursor = "startCursor";

        public static final String endCursor = "endCursor";
    }

    /**
     * Twin of PageInfoStrings with four capitalised members.
     */
    public static class PAGEINFO {

        public static final String TYPE_NAME = "PageInfo";

        public static final String HasPreviousPage = "hasPreviousPage";

        public static final String HasNextPage = "hasNextPage";

        public static final String StartCursor = "startCursor";

        public static final String EndCursor = "endCursor";

    }

    /**
     * Names thirteen query fields. Argument classes are nested below for nine of them, while
     * defaultCommitOptions, recipeArtifacts, accessTokens and license have none here.
     */
    public static class QueryStrings {

        public static final String typeName = "Query";

        public static final String latestRecipeDeployments = "latestRecipeDeployments";

        public static final String recipeDeployment = "recipeDeployment";

        public static final String recipeDeployments = "recipeDeployments";

        public static final String organizations = "organizations";

        public static final String organization = "organization";

        public static final String defaultCommitOptions = "defaultCommitOptions";

        public static final String recipeArtifacts = "recipeArtifacts";

        public static final String recipe = "recipe";

        public static final String searchRecipes = "searchRecipes";

        public static final String categories = "categories";

        public static final String accessTokens = "accessTokens";

        public static final String latestBuild = "latestBuild";

        public static final String license = "license";

        /**
         * latestRecipeDeployments takes groupId and artifactId but, unlike loadRecipes, no
         * version.
         */
        public static class LatestRecipeDeploymentsArguments {

            public static final String groupId = "groupId";

            public static final String artifactId = "artifactId";
        }

        public static class RecipeDeploymentArguments {

            public static final String id = "id";
        }

        public static class RecipeDeploymentsArguments {

            public static final String state = "state";
        }

        /**
         * organizations and organization each take an argument named id. Their classes are
         * separate even though the values are equal.
         */
        public static class OrganizationsArguments {

            public static final String id = "id";
        }

        public static class OrganizationArguments {

            public static final String id = "id";
        }

        public static class RecipeArguments {

            public static final String id = "id";
        }

        /**
         * searchRecipes is the only query field here with five arguments. Its sortOrder and sortBy
         * are the same strings as RepositoryFilter's fields.
         */
        public static class SearchRecipesArguments {

            public static final String query = "query";

            public static final String first = "first";

            public static final String after = "after";

            public static final String sortOrder = "sortOrder";

            public static final String sortBy = "sortBy";
        }

        public static class CategoriesArguments {

            public static final String categoryId = "categoryId";
        }

        /**
         * The one argument name differs from the RepositoryInput type name only in the case of its
         * first letter.
         */
        public static class LatestBuildArguments {

            public static final String repositoryInput = "repositoryInput";
        }
    }

    /**
     * Twin of QueryStrings, with TYPE_NAME, thirteen capitalised field constants and nine argument
     * classes.
     */
    public static class QUERY {

        public static final String TYPE_NAME = "Query";

        public static final String LatestRecipeDeployments = "latestRecipeDeployments";

        public static final String RecipeDeployment = "recipeDeployment";

        public static final String RecipeDeployments = "recipeDeployments";

        public static final String Organizations = "organizations";

        public static final String Organization = "organization";

        public static final String DefaultCommitOptions = "defaultCommitOptions";

        public static final String RecipeArtifacts = "recipeArtifacts";

        public static final String Recipe = "recipe";

        public static final String SearchRecipes = "searchRecipes";

        public static final String Categories = "categories";

        public static final String AccessTokens = "accessTokens";

        public static final String LatestBuild = "latestBuild";

        public static final String License = "license";

        public static class LATESTRECIPEDEPLOYMENTS_INPUT_ARGUMENT {

            public static final String GroupId = "groupId";

            public static final String ArtifactId = "artifactId";

        }

        public static class RECIPEDEPLOYMENT_INPUT_ARGUMENT {

            public static final String Id = "id";

        }

        public static class RECIPEDEPLOYMENTS_INPUT_ARGUMENT {

            public static final String State = "state";

        }

        public static class ORGANIZATIONS_INPUT_ARGUMENT {

            public static final String Id = "id";

        }

        public static class ORGANIZATION_INPUT_ARGUMENT {

            public static final String Id = "id";

        }

        public static class RECIPE_INPUT_ARGUMENT {

            public static final String Id = "id";

        }

        /**
         * Counterpart of SearchRecipesArguments, holding the same five argument strings.
         */
        public static class SEARCHRECIPES_INPUT_ARGUMENT {

            public static final String Query = "query";

            public static final String First = "first";

            public static final String After = "after";

            public static final String SortOrder = "sortOrder";

            public static final String SortBy = "sortBy";

        }

        public static class CATEGORIES_INPUT_ARGUMENT {

            public static final String CategoryId = "categoryId";

        }

        /**
         * Counterpart of LatestBuildArguments.
         */
        public static class LATESTBUILD_INPUT_ARGUMENT {

            public static final String RepositoryInput = "repositoryInput";

        }

    }

    /**
     * AccessToken has three field names: id, description and created.
     */
    public static class AccessTokenStrings {

        public static final String typeName = "AccessToken";

        public static final String id = "id";

        public static final String description = "description";

        public static final String created = "created";
    }

    /**
     * Twin of AccessTokenStrings.
     */
    public static class ACCESSTOKEN {

        public static final String TYPE_NAME = "AccessToken";

        public static final String Id = "id";

        public static final String Description = "description";

        public static final String Created = "created";

    }

    /**
     * License has a single field, key. The license query field has no argument class here.
     */
    public static class LicenseStrings {

        public static final String typeName = "License";

        public static final String key = "key";
    }

    public static class LICENSE {

        public static final String TYPE_NAME = "License";

        public static final String Key = "key";

    }

    /**
     * Names two mutation fields. Only loadRecipes has argument names, and refreshOrganizations has
     * none in this file.
     */
    public static class MutationStrings {

        public static final String typeName = "Mutation";

        public static final String loadRecipes = "loadRecipes";

        public static final String refreshOrganizations = "refreshOrganizations";

        /**
         * The four arguments equal the first four field names of RecipeArtifact, in the same
         * order.
         */
        public static class LoadRecipesArguments {

            public static final String groupId = "groupId";

            public static final String artifactId = "artifactId";

            public static final String version = "version";

            public static final String datedSnapshotVersion = "datedSnapshotVersion";
        }
    }

    /**
     * Twin of MutationStrings, with LOADRECIPES_INPUT_ARGUMENT holding the same four strings.
     */
    public static class MUTATION {

        public static final String TYPE_NAME = "Mutation";

        public static final String LoadRecipes = "loadRecipes";

        public static final String RefreshOrganizations = "refreshOrganizations";

        public static class LOADRECIPES_INPUT_ARGUMENT {

            public static final String GroupId = "groupId";

            public static final String ArtifactId = "artifactId";

            public static final String Version = "version";

            public static final String DatedSnapshotVersion = "datedSnapshotVersion";

        }

    }

    /**
     * AstArtifact has url, location and timestamp. RepositoryBuild below has an asts field named
     * after the plural of this type.
     */
    public static class AstArtifactStrings {

        public static final String typeName = "AstArtifact";

        public static final String url = "url";

        public static final String location = "location";

        public static final String timestamp = "timestamp";
    }

    /**
     * Twin of AstArtifactStrings.
     */
    public static class ASTARTIFACT {

        public static final String TYPE_NAME = "AstArtifact";

        public static final String Url = "url";

        public static final String Location = "location";

        public static final String Timestamp = "timestamp";

    }

    /**
     * Shares weight, changeset and ingested with the repository types above and adds buildId,
     * buildPluginName, buildPluginVersion and asts.
     */
    public static class RepositoryBuildStrings {

        public static final String typeName = "RepositoryBuild";

        public static final String buildId = "buildId";

        public static final String weight = "weight";

        public static final String buildPluginName = "buildPluginName";

        public static final String buildPluginVersion = "buildPluginVersion";

        public static final String changeset = "changeset";

        public static final String ingested = "ingested";

        public static final String asts = "asts";
    }

    /**
     * Twin of RepositoryBuildStrings with seven field constants.
     */
    public static class REPOSITORYBUILD {

        public static final String TYPE_NAME = "RepositoryBuild";

        public static final String BuildId = "buildId";

        public static final String Weight = "weight";

        public static final String BuildPluginName = "buildPluginName";

        public static final String BuildPluginVersion = "buildPluginVersion";

        public static final String Changeset = "changeset";

        public static final String Ingested = "ingested";

        public static final String Asts = "asts";

    }

    /**
     * RepositoryFilter has seven names: showOrphaned, showMissing, repositories, sortOrder,
     * sortBy, filterBy and query.
     */
    public static class RepositoryFilterStrings {

        public static final String typeName = "RepositoryFilter";

        public static final String showOrphaned = "showOrphaned";

        public static final String showMissing = "showMissing";

        public static final String repositories = "repositories";

        public static final String sortOrder = "sortOrder";

        public static final String sortBy = "sortBy";

        public static final String filterBy = "filterBy";

        public static final String query = "query";
    }

    /**
     * Twin of RepositoryFilterStrings.
     */
    public static class REPOSITORYFILTER {

        public static final String TYPE_NAME = "RepositoryFilter";

        public static final String ShowOrphaned = "showOrphaned";

        public static final String ShowMissing = "showMissing";

        public static final String Repositories = "repositories";

        public static final String SortOrder = "sortOrder";

        public static final String SortBy = "sortBy";

        public static final String FilterBy = "filterBy";

        public static final String Query = "query";

    }

    /**
     * Names origin, path and branch, the three fields that every repository type in this file
     * shares.
     */
    public static class RepositoryInputStrings {

        public static final String typeName = "RepositoryInput";

        public static final String path = "path";

        public static final String origin = "origin";

        public static final String branch = "branch";
    }

    public static class REPOSITORYINPUT {

        public static final String TYPE_NAME = "RepositoryInput";

        public static final String Path = "path";

        public static final String Origin = "origin";

        public static final String Branch = "branch";

    }

    /**
     * This all-capitals class comes before its Strings twin, the reverse of the order used
     * elsewhere. Both hold the same four values.
     */
    public static class REPOSITORY {

        public static final String TYPE_NAME = "Repository";

        public static final String Origin = "origin";

        public static final String Path = "path";

        public static final String Branch = "branch";

    }

    /**
     * Repository has only origin, path and branch, the same three as RepositoryInput; the
     * host-specific repository types above add to these.
     */
    public static class RepositoryStrings {

        public static final String typeName = "Repository";

        public static final String origin = "origin";

        public static final String path = "path";

        public static final String branch = "branch";
    }

}
