/*
 * Builds a custom distribution from a properties profile read off the classpath. main parses the
 * -h/-p options and hands the profile name to execute. execute copies maven.wagon.* entries into
 * JVM system properties and fills a Configuration with the distribution artifact, feature
 * descriptors, features, build and packaging settings, a repository system and session, and the
 * numbered remote repositories. It then runs a CustomDistributionCreator with that Configuration.
 * The process exits with 0 after help, 100 on an option parse error and 200 on any exception from
 * execute.
 */
package com.syveno.tooling.fuse.cdc;

import com.syveno.tooling.fuse.cdc.api.Configuration;
import com.syveno.tooling.fuse.cdc.api.CustomDistributionCreator;
import com.syveno.tooling.fuse.cdc.api.aether.RepositorySystemFactory;
import com.syveno.tooling.fuse.cdc.api.aether.RepositorySystemSessionFactory;
import com.syveno.tooling.fuse.cdc.api.resolver.RepositoryConfiguration;
import com.syveno.tooling.fuse.cdc.api.resolver.ResolverUtils;
import com.syveno.tooling.fuse.cdc.api.utils.ObjectUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.aether.RepositorySystem;
import org.sonatype.aether.RepositorySystemSession;
import org.sonatype.aether.artifact.Artifact;
import org.sonatype.aether.repository.RemoteRepository;
import org.sonatype.aether.util.artifact.DefaultArtifact;

/**
 * Main class responsible for reading the profile properties file and using
 * the factories to create an instance of the CustomDistributionCreator with
 * the proper values.
 *  
 *
 */
public class FuseCDCCLI {
	
	/**
	 * Profile keys read by execute; the original distribution value is converted to artifact
	 * coordinates by ResolverUtils.
	 */
	public static final String ORIG_DISTRO_KEY = "original.distribution.artifact";
	public static final String FEATURE_DESCRIPTOR_KEY = "feature.descriptors";
	public static final String FEATURE_NAMES_KEY = "features.names";
	
	private static final Logger LOGGER = LoggerFactory.getLogger(FuseCDCCLI.class);

	private static final String USAGE = "[-p]";

	private static final String HEADER = "FuseCDC - Fuse Custom Distribution Creator, Copyright 2012 Acme Tools Inc. All rights reserved.";

	private static final String FOOTER = "For more details, see our website at: http://vendor.example";
	
	/**
	 * Used as the build directory only when the profile leaves build.output.directory empty, so
	 * setOutputDirectory has an effect only if called before execute.
	 */
	private String outputDirectory = "build"; 
	
	/**
	 * Filled with seven names by the instance initializer below; they are put ahead of the
	 * profile's own features unless the profile defines an "all" key.
	 */
	private final List<String> defaultFeatures = new ArrayList<String>();
	{
		defaultFeatures.add("karaf-framework");
		defaultFeatures.add("jasypt-encryption");
		defaultFeatures.add("config");
		defaultFeatures.add("management");
		defaultFeatures.add("fabric-boot-commands");
		defaultFeatures.add("fabric-bundle");
		defaultFeatures.add("patch");
	}

	/**
	 * CLI entry point method
	 * 
	 * @param args arguments
	 */
    public static void main( String[] args )
    {
		CommandLineParser parser = new PosixParser();
		Options options = new Options();
		options.addOption("h", "help", false, "Print usage information");
		options.addOption("p", "profile", true, "The name of a file that containing property overrides for the default.profile. The file must be located under the etc directory.");
		
		String propertyFileName = null;
		try {
			CommandLine line = parser.parse(options, args);

			// Help is checked before the profile option, so -h prints usage and exits 0 even when
			// -p is also given.
			if (line.hasOption('h')) {
				printUsage(options);
				System.exit(0);
			}
			if (line.hasOption("profile")) {
				propertyFileName = line.getOptionValue("profile");
			} else {
				// With no -p, the profile is loaded from the classpath resource named
				// default.profile.
				propertyFileName = "default.profile";
			}
		} catch (ParseException e) {
			System.out.println(e.getLocalizedMessage());
			printUsage(options);
			// An unparsable command line prints the parser's message and the usage, then exits
			// with status 100 before any profile is loaded.
			System.exit(100);
		}
		FuseCDCCLI cdc = new FuseCDCCLI();
		try {
			cdc.execute(propertyFileName);
		} catch (Exception e) {
			// Any exception from loading, configuring or building is logged with its stack trace,
			// and the process exits with status 200.
			LOGGER.error("Error creating distribution: {}", e.getLocalizedMessage(), e);
			System.exit(200);
		}
    }
    
	/**
	 * Method for printing usage to the console
	 * @param options 
	 */
	private static void printUsage(Options options) {
		HelpFormatter helpFormatter = new HelpFormatter();
		helpFormatter.setWidth(80);
		helpFormatter.printHelp(USAGE, HEADER, options, FOOTER);
	}
	
	/**
	 * Executes the building of the Custom Distribution
	 * @throws Exception 
	 */
	public void execute(String propertyFileName) throws Exception {
		Properties props = loadProperties(propertyFileName);
		
		// Set any wagon properties
		for (Object objKey : props.keySet()) {
			// Keys loaded from a properties file are Strings, so the cast holds for profiles read
			// by loadProperties.
			String key = (String) objKey;
			if (key.startsWith("maven.wagon")) {
				String value = props.getProperty(key);
				// These are JVM-wide system properties, set before the repository system and
				// session are created further down.
				System.setProperty(key, value);
			}
		}
		
		// The default is applied only when neither the profile nor the JVM launch already set
		// maven.wagon.rto.
		if (System.getProperty("maven.wagon.rto") == null) {
			// set the default rto
			System.setProperty("maven.wagon.rto", "30000");
		}
		
		Configuration c = new Configuration();
		
		// First set the original Distribution Artifact
		Artifact distro = new DefaultArtifact(ResolverUtils.toArtifactCoords(props.getProperty(ORIG_DISTRO_KEY)));
	
		c.setDistributionArtifact(distro);
		
		// Now set the Feature Descriptors
		if (props.containsKey(FEATURE_DESCRIPTOR_KEY)) {
			List<String> featureDescriptors = new ArrayList<String>();
			// Entries are split on commas without trimming; descriptors are set only when the key
			// is present.
			String[] descriptors = props.getProperty(FEATURE_DESCRIPTOR_KEY).split(",");
			for (String descriptor : descriptors) {
				featureDescriptors.add(descriptor);
			}
			c.setDescriptors(featureDescriptors);
		}
		
		// Now set the features to add
		List<String> featureNames = new ArrayList<String>();
		if (props.containsKey(FEATURE_NAMES_KEY)) {
			// An empty features.names yields the single feature "default" and skips the default
			// list entirely.
			if (ObjectUtils.isStringEmpty(props.getProperty(FEATURE_NAMES_KEY))) {
				// The default profile for creating a distribution
				featureNames.add("default");
			} else {
				// This tests for a property key named "all", not a feature value; when it exists
				// the list stays empty. Example: features.names=camel,config gives the seven
				// defaults plus camel, since config is already listed. Names are not trimmed, so "
				// config" would be added separately.
				if (!props.containsKey("all")) {
					featureNames.addAll(defaultFeatures);
					String[] features = props.getProperty(FEATURE_NAMES_KEY).split(",");
					for (String feature : features) {
						if (!featureNames.contains(feature)) {
							featureNames.add(feature);
						}
					}
				} 
			}
		} 
		
		// With no features.names key, an empty list is set.
		c.setFeatures(featureNames);
		
		if (ObjectUtils.isStringNotEmpty(props.getProperty("build.output.directory"))) {
			c.setBuildDirectory(new File(props.getProperty("build.output.directory")));
		} else {
			c.setBuildDirectory(new File(getOutputDirectory()));
		}
			
		
		/**
		 * Now do the final packaging for distribution
		 */
		
		// Did the user request a repackaging?
		if (ObjectUtils.isStringNotEmpty(props.getProperty("distribution.create"))) {
			c.setRepackage(Boolean.parseBoolean(props.getProperty("distribution.create")));
			// Yes - Now lets get the properties
			if (ObjectUtils.isStringNotEmpty(props.getProperty("distribution.output.directory"))) {
				c.setDistributionDirectory(new File(props.getProperty("distribution.output.directory")));
			} else {
				c.setDistributionDirectory(new File("dist"));
			}
			
			// get the final name of the distribution output
			if (ObjectUtils.isStringNotEmpty(props.getProperty("distribution.output.final.name"))) {
				c.setRepackagedFileName(props.getProperty("distribution.output.final.name"));
			} else {
				// Derives the archive name from the profile name: "default.profile" gives
				// "default", and "my.custom.profile" gives "my-custom". A name without a dot is
				// taken whole.
				int extensionIndex = propertyFileName.lastIndexOf(".");
				String newOutputFileName = extensionIndex < 0 ? propertyFileName : propertyFileName.substring(0, extensionIndex);
				newOutputFileName = newOutputFileName.replace('.', '-');
				
				c.setRepackagedFileName(newOutputFileName);
			}
		
		} else {
			// No
			c.setRepackage(false);
		}
		
		RepositorySystem system = RepositorySystemFactory.newRepositorySystem();	
		c.setRepositorySystem(system);
		
		RepositorySystemSession session = null;
		// When local.repository is empty, the session uses a directory named repository, relative
		// to the working directory.
		String localRepo = props.getProperty("local.repository");
		if (ObjectUtils.isStringNotEmpty(localRepo)) {
			File localRepoDirectory = new File(localRepo);
			if (!localRepoDirectory.exists()) {
				localRepoDirectory.mkdirs();
			}			
			
			// The mkdirs result is not checked itself; existence and write access are checked
			// afterwards instead.
			if (!localRepoDirectory.exists() || !localRepoDirectory.canWrite() ) {
				throw new Exception("Unable to create the local repository defined by property local.repository: " + localRepo);
			}
			session = RepositorySystemSessionFactory.newRepositorySystemSession( system, localRepo);
		} else {
			session = RepositorySystemSessionFactory.newRepositorySystemSession( system, "repository" );
		}
			
		
		c.setRepositorySystemSession(session);
		
		List<RemoteRepository> remoteRepositories = new ArrayList<RemoteRepository>();
		// Repositories are numbered from 1 and must be consecutive: with repository.1 and
		// repository.3, scanning stops at the missing repository.2, so only repository.1 is used.
		// The key must exist even if empty, since its value is only the id.
		int repositoryKeyNumber = 1;
		String repositoryKey = "repository." + repositoryKeyNumber;
		while (props.containsKey(repositoryKey)) {
			// For each repository we need to create the remote repo
			RepositoryConfiguration rc = createRepositoryConfiguration(props, repositoryKeyNumber);
			remoteRepositories.add(ResolverUtils.createRepository(rc));
			// Move on to the next repository key
			repositoryKey = "repository." + (++repositoryKeyNumber);
		}
		
		c.setRemoteRepositories(remoteRepositories);
		
		CustomDistributionCreator dc = new CustomDistributionCreator(c);
		
		// Failures while building reach main like those during setup, so it exits with 200.
		// Now lets build the distribution
		dc.execute();
	}
	
	/**
	 * Turns the repository.N.* keys into a RepositoryConfiguration, throwing on an empty or
	 * malformed url or an unknown layout, and logging a warning for unknown policies, which are
	 * then left unset.
	 */
	private RepositoryConfiguration createRepositoryConfiguration(Properties props, int repositoryKeyNumber) throws Exception  {
		
		RepositoryConfiguration rc = new RepositoryConfiguration();
		// grab the url of the remote repository

		String url = props.getProperty("repository." + repositoryKeyNumber + ".url");
		if (ObjectUtils.isStringNotEmpty(url)) {
			// Try to parse the url
			try {
				// Constructed only to validate the syntax; a MalformedURLException is rewrapped,
				// keeping its message and cause.
				new URL(url);
			} catch (Exception e) {
				throw new Exception(e.getLocalizedMessage(), e);
			}
			rc.setUrl(url);
		} else {
			throw new Exception("The repository." + repositoryKeyNumber + ".url property is empty");
		}
		
		String id = props.getProperty("repository." + repositoryKeyNumber);
		if (ObjectUtils.isStringNotEmpty(id)) {
			rc.setId(id);
		} else {
			// An empty repository.N value falls back to the key itself as the id, for example
			// "repository.2".
			rc.setId("repository." + repositoryKeyNumber);
		}
						
		
		// Now get the layout
		String layout = props.getProperty("repository." + repositoryKeyNumber + ".layout");
		if (ObjectUtils.isStringNotEmpty(layout)) {
			// Accepted case-insensitively and stored as written, so "Default" is passed on
			// unchanged.
			if (!layout.equalsIgnoreCase("default") && !layout.equalsIgnoreCase("legacy")) {
				throw new Exception(String.format("Repository layout type %s is not supported", layout));
			}
			rc.setLayout(layout);
		} 
		
		// Now set the username and password
		String username = props.getProperty("repository." + repositoryKeyNumber + ".username", null);
		rc.setUsername(username);
		
		String password = props.getProperty("repository." + repositoryKeyNumber + ".password", null);
		rc.setPassword(password);
				
		// Releases default to enabled; any other non-empty value, such as "yes", disables them. An
		// explicitly empty value leaves the release setting untouched.
		String release = props.getProperty("repository." + repositoryKeyNumber + ".release.enabled", "true");
		if (ObjectUtils.isStringNotEmpty(release)) {
			if (release.equalsIgnoreCase("true")) {
				rc.setReleaseEnabled(true);

				String releaseUpdatePolicy = props.getProperty("repository." + repositoryKeyNumber + ".release.policy.update", "daily");
				if (ObjectUtils.isStringNotEmpty(releaseUpdatePolicy)) {
					// Recognised values are stored in lower case; the default is daily.
					if (releaseUpdatePolicy.equalsIgnoreCase("daily")) {
						rc.setReleaseUpdatePolicy("daily");
					} else if (releaseUpdatePolicy.equalsIgnoreCase("always")) {
						rc.setReleaseUpdatePolicy("always");
					} else if (releaseUpdatePolicy.equalsIgnoreCase("never")) {
						rc.setReleaseUpdatePolicy("never");
					} else {
						LOGGER.warn("{} is not a supported repository update policy.  Please use always, daily or never.", releaseUpdatePolicy);
					}
				}

				String releaseChecksumPolicy = props.getProperty("repository." + repositoryKeyNumber + ".release.policy.checksum", "warn");
				if (ObjectUtils.isStringNotEmpty(releaseChecksumPolicy)) {
					// Recognised values are stored in lower case; the default is warn.
					if (releaseChecksumPolicy.equalsIgnoreCase("fail")) {
						rc.setReleaseChecksumPolicy("fail");
					} else if (releaseChecksumPolicy.equalsIgnoreCase("ignore")) {
						rc.setReleaseChecksumPolicy("ignore");
					} else if (releaseChecksumPolicy.equalsIgnoreCase("warn")) {
						rc.setReleaseChecksumPolicy("warn");
					} else {
						LOGGER.warn("{} is not a supported repository checksum policy.  Please use fail, warn, ignore.", releaseChecksumPolicy);
					}
				}

			} else {
				rc.setReleaseEnabled(false);
			}
		}

		// Snapshots default to disabled and are enabled only by "true". Their policy keys use the
		// singular "snapshot." while this key uses "snapshots.".
		String snapshots = props.getProperty("repository." + repositoryKeyNumber + ".snapshots.enabled", "false");			
		if (ObjectUtils.isStringNotEmpty(snapshots)) {
			if (snapshots.equalsIgnoreCase("true")) {
				rc.setSnapshotEnabled(true);
				String snapshotUpdatePolicy = props.getProperty("repository." + repositoryKeyNumber + ".snapshot.policy.update", "daily");
				if (ObjectUtils.isStringNotEmpty(snapshotUpdatePolicy)) {
					if (snapshotUpdatePolicy.equalsIgnoreCase("daily")) {
						rc.setSnapshotUpdatePolicy("daily");
					} else if (snapshotUpdatePolicy.equalsIgnoreCase("always")) {
						rc.setSnapshotUpdatePolicy("always");
					} else if (snapshotUpdatePolicy.equalsIgnoreCase("never")) {
						rc.setSnapshotUpdatePolicy("never");
					} else {
						LOGGER.warn("{} is not a supported repository update policy.  Please use always, daily or never.", snapshotUpdatePolicy);
					}
				}
				String snapshotChecksumPolicy = props.getProperty("repository." + repositoryKeyNumber + ".snapshot.policy.checksum", "warn");
				if (ObjectUtils.isStringNotEmpty(snapshotChecksumPolicy)) {
					if (snapshotChecksumPolicy.equalsIgnoreCase("fail")) {
						rc.setSnapshotChecksumPolicy("fail");
					} else if (snapshotChecksumPolicy.equalsIgnoreCase("ignore")) {
						rc.setSnapshotChecksumPolicy("ignore");
					} else if (snapshotChecksumPolicy.equalsIgnoreCase("warn")) {
						rc.setSnapshotChecksumPolicy("warn");
					} else {
						LOGGER.warn("{} is not a supported repository checksum policy.  Please use fail, warn, ignore.", snapshotChecksumPolicy);
					}
				}
			} else {
				rc.setSnapshotEnabled(false);
			}
		}
		
		// Now we close with proxy
		String proxyKey = "http.proxy";
		// http.proxy is a single profile-wide key, so every repository gets the same proxy. A
		// value that is not a valid URI throws URISyntaxException out of execute.
		if (props.containsKey(proxyKey)) {
			URI proxyUri = new URI(props.getProperty(proxyKey));
			rc.setProxyUri(proxyUri);
		}
		
		return rc;
	}

	private Properties loadProperties(String propertyFileName) throws IOException {
		Properties props = null;
		ClassLoader cl = FuseCDCCLI.class.getClassLoader();
		// The profile is looked up on the classpath, not the file system. If it is missing,
		// load(null) throws inside the try, and the failure is logged and rethrown.
		try (InputStream cdcConfigStream = cl.getResourceAsStream(propertyFileName)) {
			props = new Properties();
			props.load(cdcConfigStream);
		} catch (Exception e) {
			LOGGER.error("Unable to load profile: " + propertyFileName );
			LOGGER.debug("  Cause: " + e.getLocalizedMessage(), e);
			// The failure is rethrown as an IOException with the original cause, which main turns
			// into exit status 200.
			throw new IOException("Unable to load profile: " + propertyFileName, e);
		}
		
		return props;
	}

	/**
	 * Applies only if called before execute and only when the profile has no
	 * build.output.directory.
	 */
	public void setOutputDirectory(String outputDirectory) {
		this.outputDirectory = outputDirectory;
	}

	public String getOutputDirectory() {
		return outputDirectory;
	}
}
