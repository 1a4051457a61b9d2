/*
 * Drives CustomDistributionCreator directly from code, with no profile, on a Configuration that
 * stubConfiguration assembles the same way the CLI does. The tests check that repackaging leaves
 * only the final archive, and which feature versions the build places in the unpacked system
 * folder, including when a feature is unknown.
 */
package com.syveno.tooling.fuse.cdc.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syveno.tooling.fuse.cdc.api.aether.RepositorySystemFactory;
import com.syveno.tooling.fuse.cdc.api.aether.RepositorySystemSessionFactory;
import com.syveno.tooling.fuse.cdc.api.resolver.RepositoryConfiguration;
import com.syveno.tooling.fuse.cdc.api.resolver.ResolverUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sonatype.aether.RepositorySystem;
import org.sonatype.aether.util.artifact.DefaultArtifact;

public class CustomDistributionCreatorTest {

    /**
     * Relative to the temporary folder: the Maven-layout folder of org.example.stub jars inside
     * the unpacked distribution.
     */
    private static final String SYSTEM = "build/stub-distribution-1.0.0/system/org/example/stub/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A configuration on the stand-in repository, as the CLI builds it, with its work directories in work. */
    public static Configuration stubConfiguration(File work, String... features) {
        Configuration configuration = new Configuration();
        // A zip extension, so a repackaged build from this configuration writes a zip.
        configuration.setDistributionArtifact(new DefaultArtifact("org.example.stub:stub-distribution:zip:1.0.0"));
        // A mutable ArrayList copy rather than the fixed-size Arrays.asList view.
        configuration.setFeatures(new ArrayList<>(Arrays.asList(features)));
        configuration.setBuildDirectory(new File(work, "build"));
        RepositorySystem system = RepositorySystemFactory.newRepositorySystem();
        configuration.setRepositorySystem(system);
        // The local repository lies under work, so each test starts with no downloaded artifacts.
        configuration.setRepositorySystemSession(RepositorySystemSessionFactory.newRepositorySystemSession(system,
                new File(work, "repository").getPath()));
        RepositoryConfiguration rc = new RepositoryConfiguration();
        rc.setId("stubs");
        // A file: URI built from the working-directory-relative stubs/repository; the
        // RepositoryConfiguration defaults leave releases on and snapshots off.
        rc.setUrl(new File("stubs/repository").toURI().toString());
        configuration.setRemoteRepositories(Collections.singletonList(ResolverUtils.createRepository(rc)));
        return configuration;
    }

    private boolean inSystem(String path) {
        return new File(tmp.getRoot(), SYSTEM + path).isFile();
    }

    @Test
    public void buildsAndRepackagesFromCode() throws Exception {
        Configuration configuration = stubConfiguration(tmp.getRoot(), "management");
        configuration.setRepackage(true);
        configuration.setDistributionDirectory(new File(tmp.getRoot(), "dist"));
        configuration.setRepackagedFileName("custom");
        new CustomDistributionCreator(configuration).execute();

        // After repackaging, only the archive named by repackagedFileName plus zip remains: the
        // downloaded original archive and the unpacked folder are both gone.
        assertTrue(new File(tmp.getRoot(), "dist/custom.zip").isFile());
        assertFalse(new File(tmp.getRoot(), "dist/stub-distribution-1.0.0.zip").exists());
        assertFalse(new File(tmp.getRoot(), "build/stub-distribution-1.0.0").exists());
    }

    @Test
    public void featureLookup() throws Exception {
        // The three builds reuse one build folder; after the second, stub-web 1.0.0 from the first
        // is absent, so a new build does not keep an earlier build's jars.
        new CustomDistributionCreator(stubConfiguration(tmp.getRoot(), "stub-web/1.0.0", "stub-legacy")).execute();
        assertTrue(inSystem("stub-web/1.0.0/stub-web-1.0.0.jar"));
        assertFalse(inSystem("stub-web/1.1.0/stub-web-1.1.0.jar"));

        new CustomDistributionCreator(stubConfiguration(tmp.getRoot(), "stub-webconsole")).execute();
        assertTrue(inSystem("stub-webconsole/1.0.0/stub-webconsole-1.0.0.jar"));
        assertTrue(inSystem("stub-web/1.1.0/stub-web-1.1.0.jar"));
        assertFalse(inSystem("stub-web/1.0.0/stub-web-1.0.0.jar"));

        // the highest of 1.9.0 and 1.10.0, and its dependency on stub-web 1.0.0 rather than the highest stub-web
        new CustomDistributionCreator(stubConfiguration(tmp.getRoot(), "stub-versioned")).execute();
        assertFalse(inSystem("stub-config/1.0.0/stub-config-1.0.0.jar"));
        assertTrue(inSystem("stub-web/1.0.0/stub-web-1.0.0.jar"));
        assertFalse(inSystem("stub-web/1.1.0/stub-web-1.1.0.jar"));

        // The unknown name must fail with IllegalArgumentException even though config comes first
        // and repackage is set. No config jar is placed, and a single entry is left in build.
        Configuration unknown = stubConfiguration(tmp.getRoot(), "config", "no-such-feature");
        unknown.setRepackage(true);
        try {
            new CustomDistributionCreator(unknown).execute();
            fail("An unknown feature was accepted");
        } catch (IllegalArgumentException e) {
            assertEquals("Unable to find the feature 'no-such-feature'", e.getMessage());
        }
        assertFalse(inSystem("stub-config/1.0.0/stub-config-1.0.0.jar"));
        assertEquals(1, new File(tmp.getRoot(), "build").list().length);
    }
}
