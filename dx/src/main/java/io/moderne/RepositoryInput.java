/*
 * Mutable bean naming a source repository by origin, path and branch; equality and hash code use
 * all three fields, and any of them may be null.
 */
package io.moderne;

import java.util.Objects;

public class RepositoryInput {

    private String origin;
    private String path;
    private String branch;

    /**
     * Jackson uses the no-argument constructor and setters when OrganizationServiceClient converts
     * repositories JSON into this class.
     */
    public RepositoryInput() {
    }

    public RepositoryInput(String origin, String path, String branch) {
        this.origin = origin;
        this.path = path;
        this.branch = branch;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    @Override
    public String toString() {
        return "RepositoryInput{origin='" + origin + "',path='" + path + "',branch='" + branch + "'}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact classes are compared, so a subclass instance is never equal to a base instance.
        if (o == null || getClass() != o.getClass()) return false;
        RepositoryInput that = (RepositoryInput) o;

        return (Objects.equals(this.origin, that.origin) &&
                Objects.equals(this.path, that.path) &&
                Objects.equals(this.branch, that.branch));
    }

    @Override
    public int hashCode() {
        return Objects.hash(origin, path, branch);
    }
}
