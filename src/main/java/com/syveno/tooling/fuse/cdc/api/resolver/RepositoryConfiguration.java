/*
 * A plain mutable holder with no validation: only id, url, username, password and proxyUri start
 * null, and the caller must set at least id and url. ResolverUtils.createRepository copies each
 * value into a new RemoteRepository when it is called, so later changes here do not reach a
 * repository that was already created.
 */
package com.syveno.tooling.fuse.cdc.api.resolver;

import java.net.URI;

/**
 * The settings of one remote repository, turned into an Aether RemoteRepository by
 * ResolverUtils.createRepository. The starting values are the CLI's defaults: the default layout,
 * releases enabled and snapshots disabled, each with the daily update and warn checksum policies.
 */
public class RepositoryConfiguration {

    /**
     * The repository id; the CLI profiles name it through the repository.N property, for example
     * stubs.
     */
    private String id;
    private String url;
    /**
     * createRepository lowercases this with Locale.ENGLISH, so DEFAULT yields the same layout
     * string as default; the CLI tests expect flat to be rejected.
     */
    private String layout = "default";
    /**
     * Authentication is attached only when this is non-empty; the password is then passed as it
     * is, null included.
     */
    private String username;
    private String password;
    /**
     * The three release settings and the three snapshot settings become two RepositoryPolicy
     * objects, set with the snapshot flag false and true respectively.
     */
    private boolean releaseEnabled = true;
    private String releaseUpdatePolicy = "daily";
    private String releaseChecksumPolicy = "warn";
    private boolean snapshotEnabled = false;
    private String snapshotUpdatePolicy = "daily";
    private String snapshotChecksumPolicy = "warn";
    /**
     * When set, its scheme, host and port form the Proxy; a URI without a port gives -1 from
     * URI.getPort. User info is split at the first colon only, so u:p:q gives user u and password
     * p:q, and u alone gives a null password.
     */
    private URI proxyUri;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isReleaseEnabled() {
        return releaseEnabled;
    }

    public void setReleaseEnabled(boolean releaseEnabled) {
        this.releaseEnabled = releaseEnabled;
    }

    public String getReleaseUpdatePolicy() {
        return releaseUpdatePolicy;
    }

    public void setReleaseUpdatePolicy(String releaseUpdatePolicy) {
        this.releaseUpdatePolicy = releaseUpdatePolicy;
    }

    public String getReleaseChecksumPolicy() {
        return releaseChecksumPolicy;
    }

    public void setReleaseChecksumPolicy(String releaseChecksumPolicy) {
        this.releaseChecksumPolicy = releaseChecksumPolicy;
    }

    public boolean isSnapshotEnabled() {
        return snapshotEnabled;
    }

    public void setSnapshotEnabled(boolean snapshotEnabled) {
        this.snapshotEnabled = snapshotEnabled;
    }

    public String getSnapshotUpdatePolicy() {
        return snapshotUpdatePolicy;
    }

    public void setSnapshotUpdatePolicy(String snapshotUpdatePolicy) {
        this.snapshotUpdatePolicy = snapshotUpdatePolicy;
    }

    public String getSnapshotChecksumPolicy() {
        return snapshotChecksumPolicy;
    }

    public void setSnapshotChecksumPolicy(String snapshotChecksumPolicy) {
        this.snapshotChecksumPolicy = snapshotChecksumPolicy;
    }

    public URI getProxyUri() {
        return proxyUri;
    }

    public void setProxyUri(URI proxyUri) {
        this.proxyUri = proxyUri;
    }
}
