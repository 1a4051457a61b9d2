/*
 * Round-trip tests of ArtifactArchiveUtil for zip and tar.gz: archive names the file after the
 * folder plus the format, and unarchive returns the top folder it extracted, with file contents
 * and the executable bit kept. An entry whose path climbs out of the target must be refused with
 * IllegalStateException, and nothing may be written outside.
 */
package com.syveno.tooling.fuse.cdc.api.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArtifactArchiveUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void archivesAndUnarchivesZipAndTarGz() throws Exception {
        // Each format gets fresh folders from tmp, so the two passes never see each other's files.
        for (String format : new String[] { "zip", "tar.gz" }) {
            File app = new File(tmp.newFolder(), "app");
            new File(app, "bin").mkdirs();
            new File(app, "lib/deep").mkdirs();
            // No permission is set on bin/run here, yet it must be executable after extraction.
            Files.write(new File(app, "bin/run").toPath(), "#!/bin/sh\n".getBytes());
            Files.write(new File(app, "lib/deep/a.txt").toPath(), "a".getBytes());

            File archive = ArtifactArchiveUtil.archive(app, tmp.newFolder(), format);
            assertEquals("app." + format, archive.getName());
            File extracted = ArtifactArchiveUtil.unarchive(archive, tmp.newFolder());
            assertEquals("app", extracted.getName());
            assertEquals("a", new String(Files.readAllBytes(new File(extracted, "lib/deep/a.txt").toPath())));
            assertTrue(new File(extracted, "bin/run").canExecute());

            // into the folder that holds the archive, which stays
            ArtifactArchiveUtil.unarchive(archive, archive.getParentFile());
            assertEquals("a", new String(Files.readAllBytes(new File(archive.getParentFile(), "app/lib/deep/a.txt").toPath())));
            assertTrue(format, archive.isFile());
        }
    }

    @Test
    public void refusesEntryOutsideTheTarget() throws Exception {
        File zip = tmp.newFile("evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The two .. segments climb from the target folder to the temporary root, which is why
            // the final check looks for escaped.txt there.
            out.putNextEntry(new ZipEntry("app/../../escaped.txt"));
            out.write("x".getBytes());
            out.closeEntry();
        }
        File target = tmp.newFolder("target");
        try {
            ArtifactArchiveUtil.unarchive(zip, target);
            fail("An entry outside the target was extracted");
        } catch (IllegalStateException e) {
            assertEquals("Entry app/../../escaped.txt is outside of the target directory.", e.getMessage());
        }
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
    }
}
