/*
 * Builds an organization tree from the two leaf organizations alone, whose ancestors are reached
 * through their parent references. The test checks that `findAll` recovers every ancestor, and
 * that `findByIdIncludingChildren` returns an organization with all its descendants, or nothing
 * for an unknown id.
 */
package io.moderne.dx.organization;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class OrganizationTreeTest {

    @Test
    void findsAnOrganizationWithEveryOrganizationBelowIt() {
        ShallowOrganization acme = new ShallowOrganization("acme", "ACME", null, null);
        ShallowOrganization product = new ShallowOrganization("product", "Product", null, acme);
        ShallowOrganization web = new ShallowOrganization("web", "Web", null, product);
        ShallowOrganization ops = new ShallowOrganization("ops", "Ops", null, acme);
        OrganizationTree tree = new OrganizationTree(List.of(web, ops));

        assertThat(tree.findAll()).extracting(ShallowOrganization::id).containsExactlyInAnyOrder("web", "product", "acme", "ops");
        assertThat(tree.findByIdIncludingChildren("product")).extracting(ShallowOrganization::id).containsExactlyInAnyOrder("product", "web");
        // For acme that is acme, product, web and ops: four organizations.
        assertThat(tree.findByIdIncludingChildren("acme")).hasSize(4);
        // A leaf yields only itself.
        assertThat(tree.findByIdIncludingChildren("web")).containsExactly(web);
        assertThat(tree.findByIdIncludingChildren("unknown")).isEmpty();
    }
}
