package com.syveno.tooling.fuse.cdc.api;

import com.syveno.tooling.fuse.cdc.api.archive.ArtifactArchiveUtil;
import com.syveno.tooling.fuse.cdc.api.resolver.Resolver;
import com.syveno.tooling.fuse.cdc.api.resolver.ResolverUtils;
import com.syveno.tooling.fuse.cdc.api.utils.FileUtils;
import com.syveno.tooling.fuse.cdc.api.utils.ObjectUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.karaf.features.BundleInfo;
import org.apache.karaf.features.Feature;
import org.apache.karaf.features.Repository;
import org.apache.karaf.features.internal.FeatureImpl;
import org.apache.karaf.features.internal.RepositoryImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.aether.artifact.Artifact;
import org.sonatype.aether.resolution.ArtifactResult;
import org.sonatype.aether.util.artifact.DefaultArtifact;
import org.sonatype.aether.util.version.GenericVersionScheme;
import org.sonatype.aether.version.InvalidVersionSpecificationException;
import org.sonatype.aether.version.VersionScheme;

/**
 * Builds a customized Karaf distribution. It extracts the resolved distribution artifact, copies
 * the requested features' descriptors and bundles into its system repository, rewrites the
 * features cfg and optionally repackages the result.
 */
public class CustomDistributionCreator {
    
    private static final Logger LOG = LoggerFactory.getLogger(CustomDistributionCreator.class);

    public static final String FEATURE_CONFIG_LOCATION = "etc/org.apache.karaf.features.cfg";
    public static final String FEATURES_REPOSITORIES_KEY = "featuresRepositories";
    public static final String FEATURES_BOOT_KEY = "featuresBoot";
    private static final VersionScheme VERSION_SCHEME = new GenericVersionScheme();
    private final Configuration configuration;
    private Resolver resolver;
    /**
     * Keys are "name/version" and values the feature, filled by resolveDescriptors. The map is
     * never cleared, so a second execute on one instance starts with the entries of the first.
     */
    private Map<String, Feature> featureCache = new HashMap<>();
    /**
     * Keys are bundle locations and values the name of the first feature that listed them. The map
     * is never cleared between execute calls.
     */
    private Map<String, String> bundleLocationCache = new HashMap<>();
    /**
     * Keys are "name/version" of the features whose dependencies and bundles were walked, each
     * added before its dependencies, so that a dependency cycle ends.
     */
    private Set<String> walkedFeatures = new HashSet<>();

    public CustomDistributionCreator(Configuration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("The configuration argument man not be null");
        }
        this.configuration = configuration;
        this.resolver = new Resolver(configuration);
    }
    
    
    private void printConfig() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Distribution Configuration: ");
            LOG.debug(" Distribution Artifact  : {}", this.configuration.getDistributionArtifact().toString());
            LOG.debug(" Output Directory       :" + configuration.getBuildDirectory().getAbsolutePath());
            LOG.debug(" Feature Descriptors    :" + configuration.getDescriptors());
            LOG.debug(" Feature Names          :" + configuration.getFeatures());
            LOG.debug(" Repackage              :" + configuration.isRepackage());
            LOG.debug(" Repackage Directory    :" + (configuration.getDistributionDirectory() == null ? null
                    : configuration.getDistributionDirectory().getAbsolutePath()));
            LOG.debug(" Repackage Name         :" + configuration.getRepackagedFileName());
        }
    }

    /**
     * Steps run in a fixed order. The build directory is wiped first, so anything left there is
     * lost. Descriptors must be resolved before features, because feature lookup reads the cache
     * they fill.
     */
    public void execute() throws Exception {
        LOG.info("Execute Customization");
        // Delete everything under the build directory before we start
        FileUtils.delete(configuration.getBuildDirectory());

        printConfig();

        Artifact distroArtifact = resolveDistribution();

        File distro = extractDistributionArtifact(distroArtifact);

        File repository = new File(distro, "system");
        if (!repository.exists()) {
            // The system directory is the Maven-layout repository that all descriptors and bundles
            // are copied into.
            throw new FileNotFoundException("The system directory does not exist for distribution "
                    + distro.getAbsolutePath());
        }
        /*****************
         *****************
         * Here we are adding the defaults that will be used if feature descriptors are either not set at all 
         * or that the default ones will no disabled in the user's cfg file if needed.
         ****************
         ****************/
        
        Map<String, String> featureCfgMap = getFeatureCfgMap(distro);

        List<String> distroFeatureDescriptorLocations = retrieveDistributionFeatureDescriptors(distro, featureCfgMap);

        for (String featureDescriptor : distroFeatureDescriptorLocations) {
            // The list is replaced only while it is empty, so the loop appends to a fresh
            // ArrayList rather than a null list.
            if (ObjectUtils.isListEmpty(configuration.getDescriptors())) {
                configuration.setDescriptors(new ArrayList<String>());
            }
            
            if (!configuration.getDescriptors().contains(featureDescriptor.trim())) {
                // Entries are trimmed because they come from a comma split of the cfg value and
                // may carry spaces around the commas.
                configuration.getDescriptors().add(featureDescriptor.trim());
            }
        }
        /*****************
         *****************
         * Here we use our final feature descriptor list which is a combination of user's provided descriptors and any of the defaults
         * that were provided in the base distro and not commented out in the respective cfg file.
         ****************
         ****************/
        for (String uri : configuration.getDescriptors()) {
            resolveDescriptors(repository, uri);
        }
        
        if (configuration.getFeatures() == null || configuration.getFeatures().isEmpty()) {
            // This runs only when the caller gave no features. The distribution's featuresBoot
            // value then becomes the feature list, with entries trimmed as the descriptors are.
            String[] bootFeatures = featureCfgMap.get(FEATURES_BOOT_KEY).split(",");
            if (ObjectUtils.isArrayNotEmpty(bootFeatures)) {
                List<String> defaultFeatures = new ArrayList<>();
                for (String bootFeature : bootFeatures) {
                    defaultFeatures.add(bootFeature.trim());
                }
                configuration.setFeatures(defaultFeatures);
            }
        }

        /*****************
         *****************
         * Here we have exhausted all checks for our feature list and have built a set of bundles from the feature list in 
         * the distro or in the user's list of features that will be added to the custom distribution
         ****************
         ****************/
        resolveBundleLocations(configuration.getFeatures());
        
        LOG.info("Adding Artifacts to the distribution system repository");
        // Iteration follows HashMap order, so the copy order is unspecified. Files already present
        // in the system repository are left as they are.
        for (String bundle : bundleLocationCache.keySet()) {
            
            // Only the location prefix is checked. Everything other than blueprint and file
            // locations is treated as Maven coordinates by resolveBundle.
            if (bundle.startsWith("blueprint")) {
                LOG.warn("  Artifact URI type blueprint is unsupported.  Skipping bundle {}.", bundle);
                continue;
            } else if (bundle.startsWith("file")) {
                LOG.warn("  Artifact URI type file is unsupported. Skipping bundle {}.", bundle);
                continue;
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("  Adding : " + bundle);
                }
            }

            resolveBundle(bundle, repository);
        }
        
        /******
         * Here we have constructed our final distribution we are now going to modify the feature location properties 
         *  with the final list of repositories and features the user wishes to boot with.
         *******/
        
        featureConfigWriter(distro);
        
        if (configuration.isRepackage()) {
            /*********
             * In this block we're attempting to organize them all into a tar or zip archive given the original distro filetype.
             **********/
            File finalOutputDir = null;
            
            // The archive goes to the build directory unless a distribution directory is set.
            if (configuration.getDistributionDirectory() == null) {
                finalOutputDir = configuration.getBuildDirectory();
            } else {
                finalOutputDir = configuration.getDistributionDirectory();
            }

            // The archive format follows the distribution artifact's extension, so a zip
            // distribution is repackaged as a zip.
            File archive = ArtifactArchiveUtil.archive(
                    distro,
                    finalOutputDir,
                    configuration.getDistributionArtifact().getExtension());
            /*********
             * Once it's cleanly archived to its final destination we remove the distribution extraction directory
             **********/
            FileUtils.delete(distro);
            /******
             * If the user provides a name for the final packaged file we attempt to rename it.
             ***********/
            
            if (ObjectUtils.isStringNotEmpty(configuration.getRepackagedFileName())) {
                // For example, repackaged name "custom" and extension "zip" give "custom.zip" in
                // the output directory. The archive is copied there and the original is deleted.
                String newFileName = configuration.getRepackagedFileName() + "." + configuration.getDistributionArtifact().getExtension();
                LOG.info("Moving file to {}", newFileName);
                FileInputStream fis = new FileInputStream(archive);
                FileOutputStream fos = new FileOutputStream(new File(finalOutputDir, newFileName));
                IOUtils.copy(fis, fos);
                fis.close();
                fos.flush();
                fos.close();
                FileUtils.delete(archive);
            }
        }
    }

    private List<String> retrieveDistributionFeatureDescriptors(File distro, Map<String, String> featuresCfgMap) throws FileNotFoundException,
            IOException {
        List<String> descriptorList = null;
        String defaultDescriptorProp = featuresCfgMap.get(FEATURES_REPOSITORIES_KEY);
        // Entries keep their surrounding spaces here. Trimming happens when they are merged into
        // the configuration.
        String[] defaultDescriptors = defaultDescriptorProp.split(",");
        //We do a trace logging of the base values without trimming
        if (LOG.isTraceEnabled()) {
            for (String descriptor : defaultDescriptors) {
                LOG.trace("    {}", descriptor);
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("  Loading the return array");
        }
        // String.split drops trailing empty strings, so this branch is taken only when the value
        // consists of commas alone. An empty value yields one empty entry.
        if (ObjectUtils.isArrayEmpty(defaultDescriptors)) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("    No default descriptors found.  Returning empty List.");
            }
            descriptorList = Collections.emptyList();
        } else {
            if (LOG.isTraceEnabled()) {
                LOG.trace("    Descriptors found.");
            }
            //We use java.util.Arrays to have a fixed size array converted to a List we can append to
            descriptorList = new ArrayList<String>(Arrays.asList(defaultDescriptors));
            //And print out for trace logging.
            if (LOG.isTraceEnabled()) {
                for (String descriptor : defaultDescriptors) {
                    LOG.trace("    {}", descriptor);
                }
            }
        }
        return descriptorList;
    }

    private Map<String, String> getFeatureCfgMap(File distro) throws IOException {
        Map<String, String> featureCfgMap = new HashMap<String, String>();
        LOG.info("Loading distribution feature configuration");
        if (LOG.isDebugEnabled()) {
            LOG.debug("  Load properties from {}", FEATURE_CONFIG_LOCATION);
        }
        Properties defaultFeatureProperties = new Properties();
        // The file is read relative to the extracted distribution root.
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(new File(distro, FEATURE_CONFIG_LOCATION)));
        defaultFeatureProperties.load(bis);
        bis.close();

        if (LOG.isTraceEnabled()) {
            Set<Object> keys = defaultFeatureProperties.keySet();
            LOG.trace("  Feature Configuration Properties");
            for (Object key : keys) {
                LOG.trace("    Property Pair : {}={}", key, defaultFeatureProperties.getProperty((String) key));
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("  Splitting the featureRepositories property");
        }
        // Only these two keys are carried over. A key missing from the cfg maps to null.
        featureCfgMap.put(FEATURES_REPOSITORIES_KEY, defaultFeatureProperties.getProperty(FEATURES_REPOSITORIES_KEY));
        featureCfgMap.put(FEATURES_BOOT_KEY, defaultFeatureProperties.getProperty(FEATURES_BOOT_KEY));
        return featureCfgMap;
    }

    private File extractDistributionArtifact(Artifact distroArtifact) throws FileNotFoundException, IOException, ArchiveException, CompressorException {
        LOG.info("Extracting...");
        // The returned directory is treated as the distribution root: system/ and etc/ are looked
        // up under it.
        File distro = ArtifactArchiveUtil.unarchive(distroArtifact.getFile(), configuration.getBuildDirectory());
        if (LOG.isDebugEnabled()) {
            LOG.debug("Extracted Distribution Location : {}", distro.getAbsolutePath());
        }
        return distro;
    }

    private Artifact resolveDistribution() throws NoSuchDistributionException {
        Artifact dist = configuration.getDistributionArtifact();
        Object[] args = { dist.getGroupId(), dist.getArtifactId(), dist.getVersion(), dist.getExtension(), };
        LOG.info("Resolving Distribution: {}:{}:{}:{}", args);
        List<ArtifactResult> results = resolver.resolveArtifact(configuration.getDistributionArtifact());

        if (ObjectUtils.isListEmpty(results)) {
            throw new NoSuchDistributionException("No distribution was found for the target artifact: "
                    + configuration.getDistributionArtifact().toString());
        }
        // The first result is used when the resolver returns several.
        return results.get(0).getArtifact();
    }

    private void resolveDescriptors(File repository, String uri) throws Exception {
        Artifact descriptor = null;
        if (uri != null) {
            // Resolving also copies the descriptor file itself into the system repository.
            descriptor = resolveBundle(uri, repository);
        }
        if (descriptor == null) {
            throw new IllegalArgumentException("Unable to resolve the feature descriptor '" + uri + "'");
        }
        // Index the features of the descriptor by name/version
        Repository repo = new RepositoryImpl(descriptor.getFile().toURI());
        for (Feature f : repo.getFeatures()) {
            // Features are keyed "name/version", the same form resolveBundleLocations looks up. A
            // later descriptor defining the same name and version replaces the earlier entry.
            featureCache.put(f.getName() + "/" + f.getVersion(), f);
        }
        // If the repository has repositories, we need to add the artifacts as well
        URI[] definedRepos = repo.getRepositories();
        if (ObjectUtils.isArrayNotEmpty(definedRepos)) {
            for (URI r : definedRepos) {
                // Nested repositories are resolved depth first into the same system repository,
                // and their features go into the same cache.
                resolveDescriptors(repository, r.toString());
            }
        }
    }

    private Artifact resolveBundle(String uri, File repository) throws IOException {
        Artifact descriptor = null;
        DefaultArtifact da = new DefaultArtifact(ResolverUtils.toArtifactCoords(uri));
        Object[] args = { da.getExtension().toUpperCase(), da.getGroupId(), da.getArtifactId(), da.getVersion(), };
        LOG.info("Fetching {}: {}:{}:{}", args);
        String dedicatedRepository = null;
        // mvn:<repository url>!<coordinates> names a dedicated repository
        if (uri.startsWith("mvn:http://")) {
            int repoDelimIndex = uri.indexOf('!');
            dedicatedRepository = uri.substring(4, repoDelimIndex);
            uri = "mvn:" + uri.substring(repoDelimIndex + 1);
        }
        List<ArtifactResult> results = null;
        if (ObjectUtils.isStringNotEmpty(dedicatedRepository)) {
            results = resolver.resolveArtifact(da, dedicatedRepository);
        } else {
            results = resolver.resolveArtifact(da);
        }
        if (ObjectUtils.isListNotEmpty(results)) {
            if (results.size() > 1) {
                LOG.warn("The resolver returned more than one result: " + results);
            }
            descriptor = results.get(0).getArtifact();
            // copy to installed, unfortunately we have to guess file name here
            String dir = descriptor.getGroupId().replace('.', '/') + "/" + descriptor.getArtifactId() + "/" + descriptor.getBaseVersion()
                    + "/";
            String name = descriptor.getArtifactId() + "-" + descriptor.getBaseVersion()
                    + (ObjectUtils.isStringNotEmpty(descriptor.getClassifier()) ? "-" + descriptor.getClassifier() : "") + "."
                    + descriptor.getExtension();
            LOG.info("Copying {} to the System Repository.", name);
            try (FileInputStream fis = new FileInputStream(results.get(0).getArtifact().getFile())) {
                copy(fis, repository, name, dir, new byte[8192]);
            }
        }
        // This is null when the resolver returned nothing, and nothing is copied then.
        return descriptor;
    }

    /**
     * Copies the stream into dir/destDir/destName, and a null destDir copies directly under dir.
     * The caller supplies the buffer. The stream is read until read returns 0 or -1 and is not
     * closed here.
     */
    public static void copy(InputStream is, File dir, String destName, String destDir, byte[] buffer) throws IOException {
        if (destDir == null) {
            destDir = "";
        }

        File targetDir = new File(dir, destDir);
        if (!targetDir.exists()) {
            if (!targetDir.mkdirs()) {
                throw new IOException("Unable to create target directory: " + targetDir);
            }
        } else if (!targetDir.isDirectory()) {
            throw new IOException("Target is not a directory: " + targetDir);
        }

        File destinationFile = new File(targetDir, destName);
        // an existing file is left untouched
        if (!destinationFile.exists()) {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destinationFile));
            int count = 0;
            while ((count = is.read(buffer)) > 0) {
                bos.write(buffer, 0, count);
            }
            bos.close();
        }
    }

    private void resolveBundleLocations(List<String> features) throws InvalidVersionSpecificationException {
        for (String feature : features) {
            LOG.info("Adding Artifacts for feature: {}", feature);
            Feature f = null;
            /**
             * If the user has provided a version on the feature it is looked up directly,
             * otherwise the highest version with that name is taken.
             */
            int delimIndex = feature.indexOf('/');
            // A feature given as name/version, e.g. camel/2.10.0, is looked up as that exact key.
            // A leading '/' gives index 0 and is treated as part of a plain name.
            if (delimIndex > 0) {
                f = featureCache.get(feature);
            } else {
                for (String key : featureCache.keySet()) {
                    String[] nameVersion = key.split("/");
                    if (feature.equals(nameVersion[0])) {
                        // Versions are compared as Maven versions, so "1.10.0" ranks above "1.9.0".
                        if (f == null || VERSION_SCHEME.parseVersion(f.getVersion())
                                .compareTo(VERSION_SCHEME.parseVersion(featureCache.get(key).getVersion())) < 0) {
                            f = featureCache.get(key);
                        }
                    }
                }
            }
            
            if (f == null) {
                // An unknown name or name/version aborts the whole run, after the descriptors have
                // already been copied.
                throw new IllegalArgumentException("Unable to find the feature '" + feature + "'");
            }
            // A feature already walked, as a shared dependency or in a cycle, is not walked again
            if (!walkedFeatures.add(f.getName() + "/" + f.getVersion())) {
                continue;
            }
            // recursion instead of hierarchy (dependencies)
            if (ObjectUtils.isListNotEmpty(f.getDependencies())) {
                for (Feature transitiveFeature : f.getDependencies()) {
                    String value = transitiveFeature.getName();
                    // A dependency that names a version is looked up as name/version, otherwise
                    // the highest cached version is taken.
                    if (!FeatureImpl.DEFAULT_VERSION.equals(transitiveFeature.getVersion())) {
                        value = value + "/" + transitiveFeature.getVersion();
                    }
                    List<String> transitiveFeaturesNames = new ArrayList<>();
                    transitiveFeaturesNames.add(value);
                    resolveBundleLocations(transitiveFeaturesNames);
                }
            }
            for (BundleInfo bundleInfo : f.getBundles()) {
                String key = bundleInfo.getLocation();
                String value = f.getName();
                // we keep the first feature that provided the bundle's location
                if (!bundleLocationCache.containsKey(key)) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("  Adding BundleInfo for Feature   : {} : {}", f.getName() + "/" + f.getVersion(), bundleInfo.getLocation());
                    }
                    bundleLocationCache.put(key, value);
                } else {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("  Skipping BundleInfo for Feature : {} : {}", f.getName() + "/" + f.getVersion(), bundleInfo.getLocation());
                    }
                }
            }
        }
    }

    /**
     * 
     *   Here we have constructed a new properties file based `etc/org.apache.karaf.features.cfg` 
     * with the features and repos that the user provided.
     * 
     * 
     * @param distroDir 
     * @throws FileNotFoundException
     * @throws IOException
     */
    private void featureConfigWriter(File distroDir) throws FileNotFoundException, IOException {
        /*
         * First we simply backup the existing properties file
         */
        FileUtils.move(new File(distroDir, FEATURE_CONFIG_LOCATION), new File(distroDir, "etc/org.apache.karaf.features.bak"));
        /*
         * Load template file and overwrite
         */
        File newCfg = new File(distroDir, FEATURE_CONFIG_LOCATION);
        /* the template is loaded from this class's classloader */
        ClassLoader cl = CustomDistributionCreator.class.getClassLoader();
        
        // The template comes from the classpath root of this class's loader, not from the
        // distribution's own cfg, which is kept as the .bak file.
        BufferedReader br = new BufferedReader(new InputStreamReader(cl.getResourceAsStream("org.apache.karaf.features.cfg")));
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newCfg)));
        
        for (String line = br.readLine(); line!= null; line = br.readLine()) {
            // Any template line containing the key followed by '=' is replaced whole by the
            // configured list.
            if (line.contains(FEATURES_REPOSITORIES_KEY + "=")) {
                StringBuilder descriptorsLine = new StringBuilder(FEATURES_REPOSITORIES_KEY + "=");
                for (String featureDescriptor :  configuration.getDescriptors()) {
                    descriptorsLine.append(featureDescriptor + ",");
                }
                // Drops the trailing comma, e.g. descriptors a and b give
                // "featuresRepositories=a,b".
                String descriptors = descriptorsLine.substring(0, descriptorsLine.length() -1);
                bw.write(descriptors + "\n");
            } else if (line.contains(FEATURES_BOOT_KEY + "=")) {
                StringBuilder featuresLine = new StringBuilder(FEATURES_BOOT_KEY + "=");
                for (String feature :  configuration.getFeatures()) {
                    featuresLine.append(feature + ",");
                }
                String features = featuresLine.substring(0, featuresLine.length() -1);
                bw.write(features + "\n");
            } else {
                bw.write(line + "\n");
            }
        }
        br.close();
        bw.flush();
        bw.close();
    }
}
