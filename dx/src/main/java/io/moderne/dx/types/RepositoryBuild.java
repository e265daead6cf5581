/*
 * Mutable holder for one build of a repository: its build id, a numeric weight, plugin name and
 * version, changeset, ingestion time and the AST artifacts it produced. It can be filled by the
 * all-argument constructor, by setters or by the Builder, and two instances are equal when all
 * seven fields match.
 */
package io.moderne.dx.types;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;

public class RepositoryBuild {

    private String buildId;
    /**
     * Primitive, so it is 0 rather than null when never set, and equals compares it with ==.
     */
    private long weight;
    private String buildPluginName;
    private String buildPluginVersion;
    private String changeset;
    private OffsetDateTime ingested;
    /**
     * The setter, constructor and builder store the list reference they are given, so later
     * changes to that list show through this object and its hashCode.
     */
    private List<AstArtifact> asts;

    /**
     * Leaves every reference field null and weight 0; Builder.build starts from here.
     */
    public RepositoryBuild() {
    }

    public RepositoryBuild(String buildId, long weight, String buildPluginName, String buildPluginVersion, String changeset, OffsetDateTime ingested, List<AstArtifact> asts) {
        this.buildId = buildId;
        this.weight = weight;
        this.buildPluginName = buildPluginName;
        this.buildPluginVersion = buildPluginVersion;
        this.changeset = changeset;
        this.ingested = ingested;
        this.asts = asts;
    }

    public String getBuildId() {
        return buildId;
    }

    public void setBuildId(String buildId) {
        this.buildId = buildId;
    }

    public long getWeight() {
        return weight;
    }

    public void setWeight(long weight) {
        this.weight = weight;
    }

    public String getBuildPluginName() {
        return buildPluginName;
    }

    public void setBuildPluginName(String buildPluginName) {
        this.buildPluginName = buildPluginName;
    }

    public String getBuildPluginVersion() {
        return buildPluginVersion;
    }

    public void setBuildPluginVersion(String buildPluginVersion) {
        this.buildPluginVersion = buildPluginVersion;
    }

    public String getChangeset() {
        return changeset;
    }

    public void setChangeset(String changeset) {
        this.changeset = changeset;
    }

    public OffsetDateTime getIngested() {
        return ingested;
    }

    public void setIngested(OffsetDateTime ingested) {
        this.ingested = ingested;
    }

    public List<AstArtifact> getAsts() {
        return asts;
    }

    public void setAsts(List<AstArtifact> asts) {
        this.asts = asts;
    }

    /**
     * Every value is wrapped in single quotes, weight included, and null fields print as 'null'.
     */
    @Override
    public String toString() {
        return ("RepositoryBuild{" +
                "buildId='" + buildId + "',weight='" + weight + "'," +
                "buildPluginName='" + buildPluginName  + "',buildPluginVersion='" + buildPluginVersion + "'," +
                "changeset='" + changeset + "',ingested='" + ingested + "'," +
                "asts='" + asts + "'}");
    }

    /**
     * Requires the exact same class, so a subclass instance is never equal. OffsetDateTime
     * equality compares the offset as well as the instant, so 10:00Z and 11:00+01:00 differ; the
     * lists are compared element by element, in order.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RepositoryBuild build = (RepositoryBuild) o;

        return (Objects.equals(this.buildId, build.buildId) &&
                this.weight == build.weight &&
                Objects.equals(this.buildPluginName, build.buildPluginName) &&
                Objects.equals(this.buildPluginVersion, build.buildPluginVersion) &&
                Objects.equals(this.changeset, build.changeset) &&
                Objects.equals(this.ingested, build.ingested) &&
                Objects.equals(this.asts, build.asts));
    }

    /**
     * Uses the same seven fields as equals, so equal builds hash alike; since all of them are
     * mutable, changing one after storing the build in a hash set or as a map key means it can no
     * longer be found there.
     */
    @Override
    public int hashCode() {
        return Objects.hash(buildId, weight, buildPluginName, buildPluginVersion, changeset, ingested, asts);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Holds pending values with the same defaults as the class. build() may be called repeatedly,
     * each time yielding a new instance with the current values, and all of those instances share
     * the same list reference.
     */
    public static class Builder {
        private String buildId;
        private long weight;
        private String buildPluginName;
        private String buildPluginVersion;
        private String changeset;
        private OffsetDateTime ingested;
        private List<AstArtifact> asts;

        public RepositoryBuild build() {
            RepositoryBuild build = new RepositoryBuild();
            build.buildId = this.buildId;
            build.weight = this.weight;
            build.buildPluginName = this.buildPluginName;
            build.buildPluginVersion = this.buildPluginVersion;
            build.changeset = this.changeset;
            build.ingested = this.ingested;
            build.asts = this.asts;
            return build;
        }

        public Builder buildId(String buildId) {
            this.buildId = buildId;
            return this;
        }

        public Builder weight(long weight) {
            this.weight = weight;
            return this;
        }

        public Builder buildPluginName(String buildPluginName) {
            this.buildPluginName = buildPluginName;
            return this;
        }

        public Builder buildPluginVersion(String buildPluginVersion) {
            this.buildPluginVersion = buildPluginVersion;
            return this;
        }

        public Builder changeset(String changeset) {
            this.changeset = changeset;
            return this;
        }

        public Builder ingested(OffsetDateTime ingested) {
            this.ingested = ingested;
            return this;
        }

        public Builder asts(List<AstArtifact> asts) {
            this.asts = asts;
            return this;
        }
    }
}
