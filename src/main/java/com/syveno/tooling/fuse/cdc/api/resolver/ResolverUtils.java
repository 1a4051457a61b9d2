package com.syveno.tooling.fuse.cdc.api.resolver;

import com.syveno.tooling.fuse.cdc.api.utils.ObjectUtils;

import java.net.URI;
import java.util.Locale;

import org.sonatype.aether.repository.Authentication;
import org.sonatype.aether.repository.Proxy;
import org.sonatype.aether.repository.RemoteRepository;
import org.sonatype.aether.repository.RepositoryPolicy;

/**
 * Static helpers that turn Karaf style Maven locations and repository settings into their Aether
 * forms.
 */
public final class ResolverUtils {

    private static final String MVN_PREFIX = "mvn:";

    private ResolverUtils() {
    }

    /**
     * Turns a location such as mvn:[repositoryUrl!]groupId/artifactId/version[/type[/classifier]]
     * into groupId:artifactId:type[:classifier]:version, with type jar when none is given. The
     * part before "mvn:" (for example "wrap:"), a repository URL before '!' and any '$'
     * instructions after the coordinates are dropped.
     * @param location - the bundle, descriptor or distribution location
     * @return String coordinates for a DefaultArtifact
     */
    public static String toArtifactCoords(String location) {
        String coords = location;
        int prefixIndex = coords.indexOf(MVN_PREFIX);
        if (prefixIndex >= 0) {
            coords = coords.substring(prefixIndex + MVN_PREFIX.length());
        }
        coords = coords.substring(coords.indexOf('!') + 1);
        int instructionsIndex = coords.indexOf('$');
        if (instructionsIndex >= 0) {
            coords = coords.substring(0, instructionsIndex);
        }

        String[] parts = coords.split("/");
        String type = parts.length > 3 && ObjectUtils.isStringNotEmpty(parts[3]) ? parts[3] : "jar";
        StringBuilder artifactCoords = new StringBuilder(parts[0]).append(':').append(parts[1]).append(':').append(type);
        if (parts.length > 4 && ObjectUtils.isStringNotEmpty(parts[4])) {
            artifactCoords.append(':').append(parts[4]);
        }
        return artifactCoords.append(':').append(parts[2]).toString();
    }

    /**
     * Creates the Aether remote repository for a repository configuration: its layout, release
     * and snapshot policies, authentication when a username is set, and proxy when a proxy URI is
     * set.
     * @param rc - the repository configuration
     * @return RemoteRepository
     */
    public static RemoteRepository createRepository(RepositoryConfiguration rc) {
        RemoteRepository repository = new RemoteRepository(rc.getId(), rc.getLayout().toLowerCase(Locale.ENGLISH), rc.getUrl());
        repository.setPolicy(false, new RepositoryPolicy(rc.isReleaseEnabled(), rc.getReleaseUpdatePolicy(), rc.getReleaseChecksumPolicy()));
        repository.setPolicy(true, new RepositoryPolicy(rc.isSnapshotEnabled(), rc.getSnapshotUpdatePolicy(), rc.getSnapshotChecksumPolicy()));

        if (ObjectUtils.isStringNotEmpty(rc.getUsername())) {
            repository.setAuthentication(new Authentication(rc.getUsername(), rc.getPassword()));
        }

        URI proxyUri = rc.getProxyUri();
        if (proxyUri != null) {
            Authentication proxyAuthentication = null;
            String userInfo = proxyUri.getUserInfo();
            if (ObjectUtils.isStringNotEmpty(userInfo)) {
                // user:password, where the password part is optional
                String[] credentials = userInfo.split(":", 2);
                proxyAuthentication = new Authentication(credentials[0], credentials.length > 1 ? credentials[1] : null);
            }
            repository.setProxy(new Proxy(proxyUri.getScheme(), proxyUri.getHost(), proxyUri.getPort(), proxyAuthentication));
        }
        return repository;
    }
}
