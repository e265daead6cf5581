/*
 * Builds organizations keyed by id from the configured CSV. readOrganizationStructure takes the
 * organization columns from the header and turns each data row into a path that runs from the
 * repository's own organization up to the root. It registers every organization on that path, with
 * the next one as its parent, and adds the row's origin, path and branch to the first.
 * Repositories are resolved only when OrganizationWithRepositories.repositories() runs the stored
 * lookup.
 */
package io.moderne.dx.organization;

import io.moderne.RepositoryInput;
import io.moderne.dx.artifacts.RepositoryFinder;
import io.moderne.dx.artifacts.TypedRepositoryBuilder;
import io.moderne.dx.config.DxConfiguration;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Reads the organizations and their repositories from the CSV at {@code moderne.dx.organization.reposCsv}:
 * the columns cloneUrl, branch, origin and path, then organization columns running from the repository's
 * own organization on the left to the root on the right.
 */
@Service
public class OrganizationStructureService {
    /**
     * Every header column not named here counts as an organization column.
     */
    private static final List<String> REPOSITORY_COLUMNS = List.of("cloneUrl", "branch", "origin", "path");

    private final DxConfiguration dxConfiguration;
    private final TypedRepositoryBuilder typedRepositoryBuilder;
    private final RepositoryFinder repositoryFinder;

    public OrganizationStructureService(DxConfiguration dxConfiguration, TypedRepositoryBuilder typedRepositoryBuilder,
                                        RepositoryFinder repositoryFinder) {
        this.dxConfiguration = dxConfiguration;
        this.typedRepositoryBuilder = typedRepositoryBuilder;
        this.repositoryFinder = repositoryFinder;
    }

    public Map<String, OrganizationWithRepositories> readOrganizationStructure() {
        List<String> lines;
        try {
            lines = Files.readAllLines(dxConfiguration.getOrganization().getReposCsv());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, OrganizationWithRepositories> organizations = new LinkedHashMap<>();
        if (lines.isEmpty()) {
            return organizations;
        }
        List<String> header = cells(lines.get(0));
        // For cloneUrl,branch,origin,path,Team,Division,All the organization columns are 4, 5 and
        // 6, kept in header order.
        List<Integer> organizationColumns = new ArrayList<>();
        for (int i = 0; i < header.size(); i++) {
            if (!REPOSITORY_COLUMNS.contains(header.get(i))) {
                organizationColumns.add(i);
            }
        }

        for (String line : lines.subList(1, lines.size())) {
            if (line.isBlank()) {
                continue;
            }
            List<String> row = cells(line);
            List<String> path = new ArrayList<>();
            for (int column : organizationColumns) {
                // Missing or empty cells are dropped, so a row ending Team,,All gives the path
                // [Team, All], and Team's parent becomes All.
                if (column < row.size() && !row.get(column).isEmpty()) {
                    path.add(row.get(column));
                }
            }
            for (int i = 0; i < path.size(); i++) {
                String id = path.get(i);
                String parentId = i + 1 < path.size() ? path.get(i + 1) : null;
                // The first row to name an organization fixes its parent, and later rows cannot
                // change it; the id doubles as the name.
                organizations.computeIfAbsent(id, k -> new OrganizationWithRepositories(id, id, null, parentId, new ArrayList<>(),
                        in -> typedRepositoryBuilder.buildRepository(in, repositoryFinder.findDescribedRepository(in))));
            }
            if (!path.isEmpty()) {
                RepositoryInput input = new RepositoryInput(cell(header, row, "origin"), cell(header, row, "path"), cell(header, row, "branch"));
                organizations.get(path.get(0)).repositoryInputs().add(input);
            }
        }
        return organizations;
    }

    private static List<String> cells(String line) {
        // The -1 limit keeps trailing empty cells, so each row keeps one cell per header column.
        return Arrays.stream(line.split(",", -1)).map(String::trim).toList();
    }

    private static String cell(List<String> header, List<String> row, String column) {
        // Throws IndexOutOfBoundsException if the header lacks the column (indexOf gives -1) or
        // the row is too short to reach it.
        return row.get(header.indexOf(column));
    }
}
