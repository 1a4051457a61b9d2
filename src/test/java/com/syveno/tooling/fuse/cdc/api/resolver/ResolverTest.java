package com.syveno.tooling.fuse.cdc.api.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syveno.tooling.fuse.cdc.api.CustomDistributionCreatorTest;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sonatype.aether.repository.Authentication;
import org.sonatype.aether.repository.Proxy;
import org.sonatype.aether.repository.RemoteRepository;
import org.sonatype.aether.repository.RepositoryPolicy;
import org.sonatype.aether.resolution.ArtifactResult;
import org.sonatype.aether.util.artifact.DefaultArtifact;

public class ResolverTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void resolvesCompileScopeDependencies() {
        Resolver resolver = new Resolver(CustomDistributionCreatorTest.stubConfiguration(tmp.getRoot()));
        List<String> resolved = new ArrayList<>();
        for (ArtifactResult result : resolver.resolveArtifact(new DefaultArtifact("org.example.stub:stub-webconsole:1.0.0"), true)) {
            resolved.add(result.getArtifact().toString());
            assertTrue(result.getArtifact().getFile().isFile());
        }
        assertEquals(Arrays.asList("org.example.stub:stub-webconsole:jar:1.0.0", "org.example.stub:stub-web:jar:1.1.0"), resolved);

        assertTrue(resolver.resolveArtifact(new DefaultArtifact("org.example.stub:no-such-artifact:1.0.0")).isEmpty());
    }

    @Test
    public void toArtifactCoords() {
        assertEquals("g:a:jar:1.0", ResolverUtils.toArtifactCoords("mvn:g/a/1.0"));
        assertEquals("g:a:xml:features:1.0", ResolverUtils.toArtifactCoords("mvn:g/a/1.0/xml/features"));
        assertEquals("g:a:jar:bundle:1.0", ResolverUtils.toArtifactCoords("mvn:g/a/1.0//bundle"));
        assertEquals("g:a:zip:1.0", ResolverUtils.toArtifactCoords("mvn:http://127.0.0.1:8081/repo!g/a/1.0/zip"));
        assertEquals("g:a:jar:1.0", ResolverUtils.toArtifactCoords("wrap:mvn:g/a/1.0$Bundle-SymbolicName=a"));
    }

    @Test
    public void createRepository() throws Exception {
        RepositoryConfiguration rc = new RepositoryConfiguration();
        rc.setId("remote");
        rc.setUrl("http://127.0.0.1:8081/");
        rc.setLayout("Legacy");
        rc.setReleaseUpdatePolicy("never");
        rc.setReleaseChecksumPolicy("fail");
        rc.setSnapshotEnabled(true);
        rc.setSnapshotUpdatePolicy("always");
        rc.setUsername("user");
        rc.setPassword("secret");
        rc.setProxyUri(new URI("http://proxyuser:proxysecret@127.0.0.1:3128"));
        RemoteRepository repository = ResolverUtils.createRepository(rc);

        assertEquals("legacy", repository.getContentType());
        assertEquals(new RepositoryPolicy(true, "never", "fail"), repository.getPolicy(false));
        assertEquals(new RepositoryPolicy(true, "always", "warn"), repository.getPolicy(true));
        assertEquals(new Authentication("user", "secret"), repository.getAuthentication());
        assertEquals(new Proxy("http", "127.0.0.1", 3128, new Authentication("proxyuser", "proxysecret")), repository.getProxy());

        rc.setUsername(null);
        rc.setProxyUri(new URI("http://127.0.0.1:3128"));
        repository = ResolverUtils.createRepository(rc);
        assertNull(repository.getAuthentication());
        assertEquals(new Proxy("http", "127.0.0.1", 3128, null), repository.getProxy());
    }
}
