package com.syveno.tooling.fuse.cdc.api.archive;

import com.syveno.tooling.fuse.cdc.api.utils.FileUtils;
import com.syveno.tooling.fuse.cdc.api.utils.ObjectUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorOutputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.compress.utils.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility class that creates archive files of a given type from a directory.
 */
    public class ArtifactArchiveUtil {
        private static final Logger LOG = LoggerFactory.getLogger(ArtifactArchiveUtil.class);

        /** The zip archive type. */
        public static final String ZIP_ARCHIVE_TYPE = "zip";

        /** The tar archive type. */
        public static final String TAR_ARCHIVE_TYPE = "tar";

        /** The tar gzipped archive type. */
        public static final String TAR_GZIP_ARCHIVE_TYPE = "tar.gz";

        /** The gzipped archive type. */
        public static final String GZIP_ARCHIVE_TYPE = "gz";


        /**
         * The entry, an input directory or path, will be used as the base directory when adding files into the archive.
         * Therefore adding files to the archive won't be defined relative to the root of the archive but instead to the
         * input directory.
         * 
         * @param input the input directory, or zip/tar.gz artifact
         * @param output the output directory, will result in an artifact placed within this directory
         * @param archiveFormat the archiveFormat that the output archive will be in.
         * @return the file
         * @throws FileNotFoundException the file not found exception
         * @throws IOException Signals that an I/O exception has occurred.
         * @throws ArchiveException the archive exception
         * @throws CompressorException the compressor exception
         */
        public static File archive(File input, File output, String archiveFormat)
            throws FileNotFoundException, IOException, ArchiveException, CompressorException {
            File answer = null;
            LOG.info("Creating Archive {}.{}", input.getName(), archiveFormat);
            // The format is matched exactly and case-sensitively. For tar.gz the directory "foo"
            // becomes foo.tar, then foo.tar.gz, and the intermediate foo.tar is deleted.
            if (archiveFormat.equals(TAR_GZIP_ARCHIVE_TYPE)) {
                // Tar and Gzip
                File tar = tar(input, output);
                answer = gzip(tar, output);
                FileUtils.delete(tar);
            } else if (archiveFormat.equals(GZIP_ARCHIVE_TYPE)) {
                // Gzip
                answer = gzip(input, output);
            } else if (archiveFormat.equals(TAR_ARCHIVE_TYPE)) {
                // Tar
                answer = tar(input, output);
            } else if (archiveFormat.equals(ZIP_ARCHIVE_TYPE)) {
                // Zip
                answer = zip(input, output);
            } else {
                throw new UnsupportedOperationException(String.format("The Archive with a file type of %s is unsupported",
                    archiveFormat));
            }
            return answer;
        }
        
        
        /**
         * Unarchive. 
         * 
         * @param input the archive.
         * @param outputDir the directory, if specified, to unarchive the given archive into
         * @return File the location of the unarchived contents.
         * @throws FileNotFoundException the file not found exception
         * @throws IOException Signals that an I/O exception has occurred.
         * @throws ArchiveException the archive exception
         * @throws CompressorException the compressor exception
         */
        public static File unarchive(File input, File outputDir)
            throws FileNotFoundException, IOException, ArchiveException, CompressorException {
            File archiveDirectory = null;
            LOG.info("Extracting Archive {}", input.getName());
            // The output directory must exist before any branch writes into it.
            if (!outputDir.exists()) {
                if (!outputDir.mkdirs()) {
                    throw new IOException("Unable to create the output directory: "
                        + outputDir.getAbsolutePath());
                }
            }

            // The order matters: "foo.tar.gz" also ends with "gz", so tar.gz must be tested before
            // gz. The test is on the name suffix without a dot, so "foo.tgz" is treated as gzip.
            if (input.getName().endsWith(TAR_GZIP_ARCHIVE_TYPE)) {
                // unGzip writes foo.tar next to the output. Extracting it then deletes that
                // intermediate tar, and the original .tar.gz is kept.
                File tar = unGzip(input, outputDir);
                archiveDirectory = unTar(tar, outputDir);
            } else if (input.getName().endsWith(GZIP_ARCHIVE_TYPE)) {
                archiveDirectory = unGzip(input, outputDir);
            } else if (input.getName().endsWith(TAR_ARCHIVE_TYPE)) {
                // A plain tar is extracted from where it is, and extractArchiveFile deletes it
                // afterwards, so the caller's tar file is removed.
                archiveDirectory = unTar(input, outputDir);
            } else if (input.getName().endsWith(ZIP_ARCHIVE_TYPE)) {
                archiveDirectory = unZip(input, outputDir);
            } else {
                throw new UnsupportedOperationException(String.format("The Archive with a file type of %s is unsupported", input
                    .getName().substring(input.getName().lastIndexOf(".") + 1)));
            }
            return archiveDirectory;
        }

        /**
         * Gzip.
         * 
         * @param inputDirectory the input directory
         * @param outputDirectory the output directory
         * @return Thefile the file
         * @throws CompressorException the compressor exception
         * @throws IOException Signals that an I/O exception has occurred.
         */
        private static File gzip(File inputDirectory, File outputDirectory)
            throws CompressorException, IOException {
            CompressorOutputStream cos = null;
            FileInputStream fis = null;

            if (LOG.isDebugEnabled()) {
                LOG.debug("  Create GZip file {}.tar.gz in dir {}.", inputDirectory.getName(), outputDirectory.getAbsolutePath());
            }
            
            // The input is opened with FileInputStream, so it must be a regular file; a directory
            // cannot be opened for reading.
            File answer = new File(outputDirectory, inputDirectory.getName() + "." + GZIP_ARCHIVE_TYPE);
            cos =
                new CompressorStreamFactory().createCompressorOutputStream(GZIP_ARCHIVE_TYPE, new FileOutputStream(
                    answer));
            try {
                fis = new FileInputStream(inputDirectory);

                IOUtils.copy(fis, cos);
            } finally {
                if (fis != null) {
                    fis.close();
                }
                cos.flush();
                // Closing the compressor writes the gzip trailer. Without it the output is not a
                // complete gzip file.
                cos.close();
            }

            return answer;
        }

        /**
         * Unzip.
         * 
         * @param inputFile the input file
         * @param outputDir the output dir
         * @return the file
         * @throws FileNotFoundException the file not found exception
         * @throws IOException Signals that an I/O exception has occurred.
         * @throws CompressorException the compressor exception
         */
        private static File unGzip(File inputFile, File outputDir)
            throws FileNotFoundException, IOException, CompressorException {
            File answer = null;

            if (LOG.isDebugEnabled()) {
                LOG.debug("  Extract GZip file {} to dir {}.", inputFile.getAbsolutePath(),
                    outputDir.getAbsolutePath());
            }
            
            // The output is the input name with its last extension removed, for example
            // "foo.tar.gz" becomes "foo.tar".
            answer =
                new File(outputDir,
                    inputFile.getName().substring(0, inputFile.getName().lastIndexOf(".")));
            try (FileInputStream fis = new FileInputStream(inputFile);
                CompressorInputStream in = new CompressorStreamFactory().createCompressorInputStream(GZIP_ARCHIVE_TYPE, fis);
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(answer))) {
                IOUtils.copy(in, bos);
            }

            return answer;
        }

        /**
         * Zip.
         * 
         * @param inputDirectory the input directory
         * @param outputDirectory the output directory
         * @return the file
         * @throws IOException Signals that an I/O exception has occurred.
         * @throws ArchiveException the archive exception
         */
        private static File zip(File inputDirectory, File outputDirectory)
                throws IOException, ArchiveException {           

            if (LOG.isDebugEnabled()) {
                LOG.debug("  Create Zip file {}.zip in dir {}.", inputDirectory.getName(), outputDirectory.getAbsolutePath());
            }
            
            return createArchiveFile(inputDirectory, outputDirectory, ZIP_ARCHIVE_TYPE);
        }        

        /**
         * UnZip.
         * 
         * @param inputFile the input file
         * @param outputDir the output dir
         * @return the file
         * @throws IOException Signals that an I/O exception has occurred.
         * @throws ArchiveException the archive exception
         */
        private static File unZip(File inputFile, File outputDir)
                throws IOException, ArchiveException {           

            if (LOG.isDebugEnabled()) {
                LOG.debug("  Extract Zip file {} to dir {}.", inputFile.getAbsolutePath(),
                    outputDir.getAbsolutePath());
            }
            
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(inputFile));
            // Extraction deletes the archive it reads. The zip is therefore copied into outputDir
            // first, under a name of its own so that neither the input zip nor another file is
            // overwritten, and the copy is extracted and deleted, leaving the input zip in place.
            File answer = File.createTempFile(inputFile.getName(), null, outputDir);
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(answer));
            
            IOUtils.copy(bis, bos);
            bis.close();
            bos.close();
            
            return extractArchiveFile(answer, outputDir, ZIP_ARCHIVE_TYPE);
        }     

        /**
         * Tar.
         * 
         * @param inputDirectory the input directory
         * @param outputDirectory the output directory
         * @return the file
         * @throws ArchiveException the archive exception
         * @throws IOException Signals that an I/O exception has occurred.
         */
        private static File tar(File inputDirectory, File outputDirectory)
            throws ArchiveException, IOException {

            if (LOG.isDebugEnabled()) {
                LOG.debug("  Create Tar file {}.tar in dir {}.", inputDirectory.getName(), outputDirectory.getAbsolutePath());
            }
            
            return createArchiveFile(inputDirectory, outputDirectory, TAR_ARCHIVE_TYPE);
        }

        /**
         * Untar.
         * 
         * @param inputFile the input file
         * @param outputDirectory the output directory
         * @return the file
         * @throws FileNotFoundException the file not found exception
         * @throws IOException Signals that an I/O exception has occurred.
         * @throws ArchiveException the archive exception
         */
        private static File unTar(File inputFile, File outputDirectory)
            throws FileNotFoundException, IOException, ArchiveException {

            if (LOG.isDebugEnabled()) {
                LOG.debug("  Extract Tar file {} to dir {}.", inputFile.getAbsolutePath(), outputDirectory.getAbsolutePath());
            }
            
            return extractArchiveFile(inputFile, outputDirectory, TAR_ARCHIVE_TYPE);
        }

        /**
         * Creates the archive file.
         * 
         * @param inputDir the input directory
         * @param outputDirectory the output directory
         * @param archiveType the archive type
         * @return the file
         * @throws ArchiveException the archive exception
         * @throws FileNotFoundException the file not found exception
         * @throws IOException Signals that an I/O exception has occurred.
         */
        private static File createArchiveFile(File inputDir, File outputDirectory, String archiveType)
            throws ArchiveException, FileNotFoundException, IOException {

            // The archive is named after the input directory, for example "app" becomes app.zip or
            // app.tar inside outputDirectory.
            String fileName = inputDir.getName() + "." + archiveType;
            outputDirectory.mkdirs();
            File answer = new File(outputDirectory, fileName);

            // Build the archive
            ArchiveStreamFactory factory = new ArchiveStreamFactory();
            // Only "zip" and "tar" reach here. Any other type would leave archiveEntry null below.
            ArchiveOutputStream aos = factory.createArchiveOutputStream(archiveType, new FileOutputStream(answer));
            // Get all the files to be added to the archive.

            try {
                List<File> fileList = fileGlob(inputDir);
                for (File file : fileList) {
                    // Directories get no entry of their own because fileGlob already lists the files
                    // inside them. Empty directories are therefore not stored.
                    if (!file.isDirectory()) {
                        ArchiveEntry archiveEntry = null;

                        String entryName = buildEntryName(inputDir, file);

                        if (LOG.isDebugEnabled()) {
                            LOG.debug("  Adding Entry : {} ", entryName);
                        }
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("    Entry file location : {}", file.getAbsolutePath());
                        }
                    
                        if (archiveType.equals(TAR_ARCHIVE_TYPE)) {
                            // This constructor records the file's current length as the entry size.
                            // The file must not change before its bytes are copied below.
                            archiveEntry = new TarArchiveEntry(file, entryName);

                            // Files whose parent dir is /bin are treated as executable
                            if (file.getParentFile().getPath().endsWith("/bin")) {
                                if (LOG.isTraceEnabled()) {
                                    LOG.trace("    Setting executable tar entry mode to 750 {}", archiveEntry.getName());
                                }
                                ((TarArchiveEntry)archiveEntry).setMode(0100750);
                            } else {
                                if (LOG.isTraceEnabled()) {
                                    LOG.trace("    Setting tar entry mode to 640 {}", archiveEntry.getName());
                                }
                                ((TarArchiveEntry)archiveEntry).setMode(TarArchiveEntry.DEFAULT_FILE_MODE);
                            }

                            // Use GNU long file mode so entry names longer than 100 characters are supported
                            ((TarArchiveOutputStream)aos).setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
                        } else if (archiveType.equals(ZIP_ARCHIVE_TYPE)) {
                            archiveEntry = new ZipArchiveEntry(file, entryName);
                        }
                        // Each entry must be put, filled and closed before the next one starts.
                        aos.putArchiveEntry(archiveEntry);
                        try (FileInputStream fis = new FileInputStream(file)) {
                            IOUtils.copy(fis, aos);
                        }
                        aos.closeArchiveEntry();
                    }
                }
                aos.flush();
                // finish() writes the archive trailer: the tar end blocks, or the zip central
                // directory. Without it the archive is incomplete.
                aos.finish();
            } finally {
                aos.close();
            }

            return answer;
        }
        
        /**
         * Builds the entry name and for all directories the input file is in.
         * 
         * @param archiveBaseDir the archive base dir
         * @param entryFile the entry file
         * @return the string
         */
        private static String buildEntryName(File archiveBaseDir, File entryFile) {
            // The entry file must lie under archiveBaseDir; otherwise the walk runs past the root
            // and parent becomes null. For example, base /w/app and file /w/app/lib/a.jar give
            // "app/lib/a.jar", joined with File.separator.
            String entryName = entryFile.getName();
            File parent = entryFile.getParentFile();
            while (!parent.equals(archiveBaseDir)) {
                entryName = parent.getName() + File.separator + entryName;
                parent = parent.getParentFile();
            }
            entryName = archiveBaseDir.getName() + File.separator + entryName;

            return entryName;
        }

        /**
         * Gets the files of a given directory. This will pull out the files and places them
         * in a a List of File and if a file is a directory will recurse adding those files to
         * that List.
         * 
         * @param parent the directory.
         * @return the list of files found
         */
        private static List<File> fileGlob(File parent) {
            // The list is depth-first, with each directory added before its contents, and ordered
            // as listFiles returns them, which is not guaranteed. A non-directory input yields an
            // empty list, so archiving a single file produces an archive with no entries.
            List<File> fileList = new ArrayList<File>();
            if (parent.isDirectory()) {
                File[] children = parent.listFiles();
                for (int i = 0; i < children.length; i++) {
                    fileList.add(children[i]);
                    if (children[i].isDirectory()) {
                        fileList.addAll(fileGlob(children[i]));
                    }
                }
            }
            return fileList;
        }        

        /**
         * Extract an archive file.
         * 
         * @param archiveFile the archive file
         * @param outputDirectory the directory where the extracted archive will be placed
         * @param archiveType May be Tar or Zip
         * @return the file
         * @throws ArchiveException the archive exception
         * @throws FileNotFoundException the file not found exception
         * @throws IOException Signals that an I/O exception has occurred.
         */
        private static File extractArchiveFile(File archiveFile, File outputDirectory, String archiveType)
            throws ArchiveException, FileNotFoundException, IOException {

            ArchiveInputStream ais =
                new ArchiveStreamFactory().createArchiveInputStream(archiveType, new FileInputStream(archiveFile));

            try {
                // The canonical form resolves ".." and symbolic links, so the containment check below
                // compares real locations.
                String outputDirectoryPath = outputDirectory.getCanonicalPath();

                ArchiveEntry entry = null;
                while ((entry = ais.getNextEntry()) != null) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("  Extracting Entry : {} ", entry.getName());
                    }
                    File outputFile = new File(outputDirectory, entry.getName());
                    // Refuse entries that would be written outside of the output directory
                    String outputFilePath = outputFile.getCanonicalPath();
                    // An entry such as "../x" resolves outside the output directory and is refused.
                    // Appending the separator stops a sibling such as /out2 from passing as inside
                    // /out. An entry that names the directory itself is allowed.
                    if (!outputFilePath.equals(outputDirectoryPath)
                        && !outputFilePath.startsWith(outputDirectoryPath + File.separator)) {
                        throw new IllegalStateException(String.format("Entry %s is outside of the target directory.",
                            entry.getName()));
                    }
                    if (entry.isDirectory()) {
                        if (!outputFile.exists()) {
                            if (LOG.isTraceEnabled()) {
                                LOG.trace("    Creating directory {}", outputFile.getAbsolutePath());
                            }
                            if (!outputFile.mkdirs()) {
                                throw new IllegalStateException(String.format("Couldn't create directory %s.",
                                    outputFile.getAbsolutePath()));
                            }
                        }
                    } else {
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("    Creating file {}.", outputFile.getAbsolutePath());
                        }
                        // Parent directories are created even when the archive has no directory entry
                        // for them.
                        if (!outputFile.getParentFile().exists()) {
                            if (!outputFile.getParentFile().mkdirs()) {
                                throw new IllegalStateException(String.format("Couldn't create directory %s.",
                                    outputFile.getAbsolutePath()));
                            }
                        }
                        // The archive stream yields only the current entry's bytes, ending at the
                        // entry boundary.
                        try (OutputStream outputFileStream = new FileOutputStream(outputFile)) {
                            IOUtils.copy(ais, outputFileStream);
                            outputFileStream.flush();
                        }
                    
                        // Files whose parent dir is /bin are made executable
                        if (outputFile.getParentFile().getPath().endsWith("/bin")) {
                            if (LOG.isTraceEnabled()) {
                                LOG.trace("    Set owner executable {}", outputFile.getName());
                            }
                            // The single-argument form sets the executable bit for the owner only.
                            outputFile.setExecutable(true);
                        }
                    }
                }
            } finally {
                ais.close();
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("  Deleting the local archive {} ", archiveFile.getName());
            }
            
            // The archive that was read is always deleted after a successful extraction.
            FileUtils.delete(archiveFile);
            
            // Now that we have extracted retrieve our bundle
            File[] extractedFiles = outputDirectory.listFiles();
            File extractedArchive = null;

            // Check to see if we have just one directory created from our
            // extracted archive.
            if (ObjectUtils.isArrayNotEmpty(extractedFiles) && extractedFiles.length == 1
                && extractedFiles[0].isDirectory()) {
                extractedArchive = extractedFiles[0];
            } else {
                extractedArchive = outputDirectory;
            }
            return extractedArchive;
        }
    }
