/*
 * Runs FuseCDCCLI end to end against the Maven repository under stubs/repository in the working
 * directory. Each test writes a profile through profile(), whose base lines point the distribution
 * at that repository and every work directory into the JUnit temporary folder. The CLI then runs
 * in process through execute, or in a child JVM through runMain when exit codes and console output
 * are under test. Assertions open the resulting zip or tar.gz, or the unpacked build folder, and
 * check which system/ jars were fetched and how etc/org.apache.karaf.features.cfg was rewritten.
 */
package com.syveno.tooling.fuse.cdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FuseCDCCLITest {

    /**
     * Top folder inside the stub distribution archive; every entry path asserted below starts with
     * it, and bootFeatures reads the cfg beneath it in the build folder.
     */
    private static final String DISTRO = "stub-distribution-1.0.0/";
    /**
     * Maven-layout folder of the org.example.stub group inside the distribution's system folder.
     */
    private static final String STUB = "system/org/example/stub/";
    /**
     * The boot features the tests expect ahead of any requested names; the stub cfg itself boots
     * only config and management, as the .bak check shows.
     */
    private static final String DEFAULT_FEATURES = "karaf-framework,jasypt-encryption,config,management,fabric-boot-commands,fabric-bundle,patch";

    /**
     * A fresh folder for each test method, so tests never share build, dist or local repository
     * folders.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a profile beside the test classes, where the CLI looks profiles up: the stand-in
     * repository through its file: URL and the work directories in the temporary folder, then the
     * given lines, which override those.
     */
    private String profile(String name, String... lines) throws Exception {
        // Going through toURI turns the code source URL into a File, with escaped characters such
        // as %20 in the path decoded.
        File dir = new File(FuseCDCCLITest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // file:stubs/repository is a relative file URL and, like the HTTP handler's
        // stubs/repository, resolves against the process working directory, so these tests depend
        // on running from the folder that holds stubs.
        List<String> profile = new ArrayList<>(Arrays.asList(
                "original.distribution.artifact=mvn:org.example.stub/stub-distribution/1.0.0/zip",
                "repository.1=stubs",
                "repository.1.url=file:stubs/repository",
                "build.output.directory=" + new File(tmp.getRoot(), "build"),
                "distribution.output.directory=" + new File(tmp.getRoot(), "dist"),
                "local.repository=" + new File(tmp.getRoot(), "repository")));
        profile.addAll(Arrays.asList(lines));
        // Files.write with no options creates or truncates the file and writes one line per list
        // element.
        Files.write(new File(dir, name).toPath(), profile);
        // Only the bare name is returned, and execute is given that name rather than a path.
        return name;
    }

    /**
     * Starts a separate JVM with the same java binary and classpath, so an exit from main ends
     * only the child and its exit code can be checked. Standard error is merged into standard
     * output, and the output is read to the end before waitFor, so the child cannot block on a
     * full pipe.
     */
    private static int runMain(StringBuilder output, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), FuseCDCCLI.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        output.append(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        return process.waitFor();
    }

    /**
     * Checks three exit paths of main: 0 with the help text for --help, 100 with the error and
     * usage for an unknown option, and 200 with the load error for a profile that was never
     * written.
     */
    @Test
    public void mainExitCodes() throws Exception {
        StringBuilder help = new StringBuilder();
        assertEquals(0, runMain(help, "--help"));
        assertTrue(help.toString().contains("usage: [-p]"));
        assertTrue(help.toString().contains("Custom Distribution Creator"));
        assertTrue(help.toString().contains("-p,--profile <arg>"));
        assertTrue(help.toString().contains("For more details"));

        StringBuilder bad = new StringBuilder();
        assertEquals(100, runMain(bad, "-x"));
        assertTrue(bad.toString().contains("Unrecognized option: -x"));
        assertTrue(bad.toString().contains("usage: [-p]"));

        StringBuilder missing = new StringBuilder();
        assertEquals(200, runMain(missing, "-p", "missing.profile"));
        assertTrue(missing.toString().contains("Unable to load profile: missing.profile"));
    }

    /**
     * Builds and repackages a zip distribution from the file: repository, then checks the fetched
     * bundles, which stub-web version was chosen, and both the rewritten and the backed-up
     * features cfg.
     */
    @Test
    public void buildsProfileFromFileRepository() throws Exception {
        String name = profile("file.build.profile", "features.names=stub-webconsole", "distribution.create=true");
        // System.out is swapped for a buffer to capture the transfer progress, and restored in
        // finally so that a failing build does not leave later tests writing into the buffer.
        PrintStream console = System.out;
        ByteArrayOutputStream progress = new ByteArrayOutputStream();
        System.setOut(new PrintStream(progress, true));
        try {
            new FuseCDCCLI().execute(name);
        } finally {
            System.setOut(console);
        }
        // The distribution download's progress ends with \n\r followed by the transferred size in
        // KB, here 2 of 2.
        assertTrue(progress.toString().contains("stub-distribution-1.0.0.zip\n\r2/2 KB"));

        // With no distribution.output.final.name line, the archive name follows the profile name:
        // file.build.profile gives file-build.zip.
        try (ZipFile zip = new ZipFile(new File(tmp.getRoot(), "dist/file-build.zip"))) {
            assertNotNull(zip.getEntry(DISTRO + STUB + "stub-extras/1.0.0/stub-extras-1.0.0-features.xml"));
            assertNotNull(zip.getEntry(DISTRO + STUB + "stub-fabric/1.0.0/stub-fabric-1.0.0-bundle.jar"));
            // stub-webconsole needs stub-web 1.1.0, and 1.0.0 must not be placed beside it.
            assertNotNull(zip.getEntry(DISTRO + STUB + "stub-web/1.1.0/stub-web-1.1.0.jar"));
            assertNull(zip.getEntry(DISTRO + STUB + "stub-web/1.0.0/stub-web-1.0.0.jar"));
            String cfg = new String(zip.getInputStream(zip.getEntry(DISTRO + "etc/org.apache.karaf.features.cfg")).readAllBytes());
            assertTrue(cfg.contains("\nfeaturesRepositories=mvn:org.example.stub/stub-features/1.0.0/xml/features\n"));
            assertTrue(cfg.contains("\nfeaturesBoot=" + DEFAULT_FEATURES + ",stub-webconsole\n"));
            // The original cfg is kept as .bak with its featuresBoot value unchanged.
            String bak = new String(zip.getInputStream(zip.getEntry(DISTRO + "etc/org.apache.karaf.features.bak")).readAllBytes());
            assertTrue(bak.contains("\nfeaturesBoot=config, management\n"));
        }
    }

    /**
     * Serves files over a local HTTP server to check that a bundle location carrying its own
     * repository (url!coords) is fetched only from that repository, and that a tar.gz distribution
     * is repackaged as tar.gz.
     */
    @Test
    public void buildsOverHttpWithDedicatedRepository() throws Exception {
        File served = tmp.newFolder("served");
        // Synchronized because the server's handler thread appends while the test thread reads the
        // list afterwards.
        List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 lets the OS pick a free port, and backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // A path is looked up first in the stub repository and then in the served folder, so
            // one server answers both; a path found in neither gets 404.
            File file = new File("stubs/repository", path);
            if (!file.isFile()) {
                file = new File(served, path);
            }
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // A 404 or a HEAD reply sends length -1, meaning no body, while a GET for an existing
            // file sends its exact length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || head ? -1 : body.length);
            if (body != null && !head) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            Map<String, String> files = new HashMap<>();
            // The descriptor's bundle names url + dedicated as its own repository, so the
            // dedicated-bundle files sit under a dedicated/ prefix that the main repository root
            // does not reach.
            files.put("org/example/test/http-features/1.0.0/http-features-1.0.0-features.xml",
                    "<features name=\"http\"><feature name=\"http-only\" version=\"1.0.0\"><bundle>mvn:" + url
                    + "dedicated!org.example.test/dedicated-bundle/1.0.0</bundle></feature></features>");
            files.put("org/example/test/http-features/1.0.0/http-features-1.0.0.pom", "<project/>");
            files.put("dedicated/org/example/test/dedicated-bundle/1.0.0/dedicated-bundle-1.0.0.jar", "bundle");
            files.put("dedicated/org/example/test/dedicated-bundle/1.0.0/dedicated-bundle-1.0.0.pom", "<project/>");
            for (Map.Entry<String, String> file : files.entrySet()) {
                File target = new File(served, file.getKey());
                target.getParentFile().mkdirs();
                Files.write(target.toPath(), file.getValue().getBytes(StandardCharsets.UTF_8));
            }
            // repository.1.url replaces the base file: URL, so everything comes over HTTP, and
            // distribution.output.final.name sets the archive name over-http.
            new FuseCDCCLI().execute(profile("http.build.profile",
                    "original.distribution.artifact=mvn:org.example.stub/stub-distribution/1.0.0/tar.gz",
                    "repository.1.url=" + url,
                    "feature.descriptors=mvn:org.example.test/http-features/1.0.0/xml/features",
                    "features.names=http-only",
                    "distribution.create=true",
                    "distribution.output.final.name=over-http"));
        } finally {
            // stop(0) stops at once without waiting for open exchanges.
            server.stop(0);
        }
        // The bundle must be requested under the dedicated prefix and never under the main
        // repository root.
        assertTrue(requests.contains("/dedicated/org/example/test/dedicated-bundle/1.0.0/dedicated-bundle-1.0.0.jar"));
        assertFalse(requests.contains("/org/example/test/dedicated-bundle/1.0.0/dedicated-bundle-1.0.0.jar"));

        Map<String, String> entries = new HashMap<>();
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(
                new FileInputStream(new File(tmp.getRoot(), "dist/over-http.tar.gz"))))) {
            for (TarArchiveEntry entry = tar.getNextTarEntry(); entry != null; entry = tar.getNextTarEntry()) {
                entries.put(entry.getName(), new String(tar.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals("bundle", entries.get(DISTRO + "system/org/example/test/dedicated-bundle/1.0.0/dedicated-bundle-1.0.0.jar"));
        assertTrue(entries.containsKey(DISTRO + STUB + "stub-patch/1.0.0/stub-patch-1.0.0.jar"));
        // The added descriptor is listed ahead of the distribution's own features repository.
        assertTrue(entries.get(DISTRO + "etc/org.apache.karaf.features.cfg").contains("\nfeaturesRepositories="
                + "mvn:org.example.test/http-features/1.0.0/xml/features,mvn:org.example.stub/stub-features/1.0.0/xml/features\n"));
    }

    /**
     * Each bad setting must make execute throw an exception whose message starts with the expected
     * text.
     */
    @Test
    public void setupMistakesStopTheBuild() throws Exception {
        assertSetupError(profile("empty.url.profile", "repository.1.url="), "The repository.1.url property is empty");
        assertSetupError(profile("bad.url.profile", "repository.1.url=stubs/repository"), "no protocol: stubs/repository");
        assertSetupError(profile("bad.layout.profile", "repository.1.layout=flat"), "Repository layout type flat is not supported");
        // A plain file named occupied makes any directory below it impossible to create.
        File occupied = tmp.newFile("occupied");
        assertSetupError(profile("bad.local.profile", "local.repository=" + new File(occupied, "repository")),
                "Unable to create the local repository");
        assertSetupError("missing.profile", "Unable to load profile: missing.profile");
        assertSetupError(profile("unknown.feature.profile", "features.names=no-such-feature"), "Unable to find the feature 'no-such-feature'");
    }

    /**
     * Any exception type passes as long as its message starts with the given text; a null message
     * argument skips that check.
     */
    private static void assertSetupError(String profile, String message) {
        try {
            new FuseCDCCLI().execute(profile);
            fail("No error for " + profile);
        } catch (Exception e) {
            if (message != null) {
                assertTrue(e.getMessage(), e.getMessage().startsWith(message));
            }
        }
    }

    /**
     * featuresBoot rules: an empty features.names gives the single value default; duplicates, and
     * names already in the default list, appear once; and all=true leaves config,management
     * without the requested name.
     */
    @Test
    public void featureNamesRules() throws Exception {
        assertEquals("default", bootFeatures("empty.names.profile", "features.names="));
        assertEquals(DEFAULT_FEATURES + ",stub-web", bootFeatures("duplicate.names.profile", "features.names=config,stub-web,stub-web"));
        assertEquals("config,management", bootFeatures("all.names.profile", "features.names=stub-web", "all=true"));
    }

    /** Builds without repackaging and returns the featuresBoot value of the rewritten cfg. */
    private String bootFeatures(String name, String... lines) throws Exception {
        // The profile has no distribution.create line, so the build stays unpacked under build/ in
        // the temporary folder, and the cfg is read from there.
        new FuseCDCCLI().execute(profile(name, lines));
        for (String line : Files.readAllLines(new File(tmp.getRoot(), "build/" + DISTRO + "etc/org.apache.karaf.features.cfg").toPath())) {
            if (line.startsWith("featuresBoot=")) {
                return line.substring("featuresBoot=".length());
            }
        }
        // Returns null when the cfg has no featuresBoot line, which then fails the caller's
        // assertEquals.
        return null;
    }
}
