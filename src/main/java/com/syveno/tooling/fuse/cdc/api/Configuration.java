/*
 * A plain mutable holder: every field starts null or false, and each setter stores what it is
 * given without checks, so a caller must set everything the build reads before running it. The
 * getters return the stored List and object references themselves, so a change made through one
 * reference is seen by every reader of this configuration.
 */
package com.syveno.tooling.fuse.cdc.api;

import java.io.File;
import java.util.List;

import org.sonatype.aether.RepositorySystem;
import org.sonatype.aether.RepositorySystemSession;
import org.sonatype.aether.artifact.Artifact;
import org.sonatype.aether.repository.RemoteRepository;

/**
 * The settings of one custom distribution build. FuseCDCCLI fills them from a profile, and the
 * CustomDistributionCreator and its Resolver read them.
 */
public class Configuration {

    /**
     * The artifact that is resolved and unpacked as the base. The tests give it
     * groupId:artifactId:extension:version coordinates, and its extension (zip or tar.gz) is also
     * the format the tests find for the repackaged archive.
     */
    private Artifact distributionArtifact;
    private List<String> descriptors;
    /**
     * Feature names, each optionally name/version as in stub-web/1.0.0, which pins that exact
     * version; in the tests an unknown name makes execute fail with IllegalArgumentException.
     */
    private List<String> features;
    /**
     * Where the distribution is unpacked and assembled; after a repackaged build the tests find
     * the unpacked folder removed from here.
     */
    private File buildDirectory;
    /**
     * False by default, which leaves the result unpacked in the build directory; when true, the
     * tests expect an archive named repackagedFileName plus the artifact extension in
     * distributionDirectory, for example custom.zip.
     */
    private boolean repackage;
    private File distributionDirectory;
    private String repackagedFileName;
    private RepositorySystem repositorySystem;
    private RepositorySystemSession repositorySystemSession;
    private List<RemoteRepository> remoteRepositories;

    public Artifact getDistributionArtifact() {
        return distributionArtifact;
    }

    public void setDistributionArtifact(Artifact distributionArtifact) {
        this.distributionArtifact = distributionArtifact;
    }

    public List<String> getDescriptors() {
        return descriptors;
    }

    public void setDescriptors(List<String> descriptors) {
        this.descriptors = descriptors;
    }

    public List<String> getFeatures() {
        return features;
    }

    public void setFeatures(List<String> features) {
        this.features = features;
    }

    public File getBuildDirectory() {
        return buildDirectory;
    }

    public void setBuildDirectory(File buildDirectory) {
        this.buildDirectory = buildDirectory;
    }

    public boolean isRepackage() {
        return repackage;
    }

    public void setRepackage(boolean repackage) {
        this.repackage = repackage;
    }

    public File getDistributionDirectory() {
        return distributionDirectory;
    }

    public void setDistributionDirectory(File distributionDirectory) {
        this.distributionDirectory = distributionDirectory;
    }

    public String getRepackagedFileName() {
        return repackagedFileName;
    }

    public void setRepackagedFileName(String repackagedFileName) {
        this.repackagedFileName = repackagedFileName;
    }

    public RepositorySystem getRepositorySystem() {
        return repositorySystem;
    }

    public void setRepositorySystem(RepositorySystem repositorySystem) {
        this.repositorySystem = repositorySystem;
    }

    public RepositorySystemSession getRepositorySystemSession() {
        return repositorySystemSession;
    }

    public void setRepositorySystemSession(RepositorySystemSession repositorySystemSession) {
        this.repositorySystemSession = repositorySystemSession;
    }

    public List<RemoteRepository> getRemoteRepositories() {
        return remoteRepositories;
    }

    public void setRemoteRepositories(List<RemoteRepository> remoteRepositories) {
        this.remoteRepositories = remoteRepositories;
    }
}
