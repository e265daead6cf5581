/*
 * Indexes organizations by id, taking in every ancestor reachable through parent links, and
 * answers subtree queries by walking each stored organization's parent chain.
 */
package io.moderne.dx.organization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Organizations linked to their parents, looked up with the organizations below them.
 */
public class OrganizationTree {
    private final Map<String, ShallowOrganization> organizations = new LinkedHashMap<>();

    public OrganizationTree(List<ShallowOrganization> organizations) {
        for (ShallowOrganization organization : organizations) {
            for (ShallowOrganization o = organization; o != null; o = o.parent()) {
                // putIfAbsent keeps the first instance seen for an id, so a later copy with other
                // fields is ignored.
                this.organizations.putIfAbsent(o.id(), o);
            }
        }
    }

    public List<ShallowOrganization> findAll() {
        return new ArrayList<>(organizations.values());
    }

    public List<ShallowOrganization> findByIdIncludingChildren(String id) {
        List<ShallowOrganization> found = new ArrayList<>();
        for (ShallowOrganization organization : organizations.values()) {
            // An organization matches when the id is its own or any ancestor's, so the result
            // holds the organization and all its descendants in insertion order; an unknown id
            // gives an empty list.
            for (ShallowOrganization o = organization; o != null; o = o.parent()) {
                if (o.id().equals(id)) {
                    found.add(organization);
                    break;
                }
            }
        }
        return found;
    }
}
