/*
 * Resolves Maven artifacts through an Aether repository system, optionally together with their
 * compile-classpath transitive dependencies. Every public resolveArtifact overload delegates to
 * the three-argument form. That form first fetches the artifact's POM, unless the artifact already
 * is one, and then fetches the artifact itself through fetchArtifact. fetchArtifact queries either
 * a single dedicated repository built from a URL or the configured remotes, and when asked it
 * appends the transitive results. Resolution failures are logged, and the caller gets a partial or
 * empty list instead of an exception.
 */
package com.syveno.tooling.fuse.cdc.api.resolver;

import com.syveno.tooling.fuse.cdc.api.Configuration;
import com.syveno.tooling.fuse.cdc.api.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.aether.RepositorySystem;
import org.sonatype.aether.RepositorySystemSession;
import org.sonatype.aether.artifact.Artifact;
import org.sonatype.aether.collection.CollectRequest;
import org.sonatype.aether.collection.DependencyCollectionException;
import org.sonatype.aether.graph.Dependency;
import org.sonatype.aether.graph.DependencyFilter;
import org.sonatype.aether.repository.RemoteRepository;
import org.sonatype.aether.resolution.ArtifactRequest;
import org.sonatype.aether.resolution.ArtifactResolutionException;
import org.sonatype.aether.resolution.ArtifactResult;
import org.sonatype.aether.util.artifact.DefaultArtifact;
import org.sonatype.aether.util.artifact.JavaScopes;
import org.sonatype.aether.util.filter.DependencyFilterUtils;

public class Resolver {
    
    private static final Logger LOG = LoggerFactory.getLogger(Resolver.class);
    
    /**
     * Supplies the repository system, session and remote repositories, read afresh on each call;
     * it is non-null for any constructed instance.
     */
    private Configuration configuration;

    /**
     * Creates a Resolver backed by the given configuration
     * @param configuration - Configuration supplying the repository system, session and remote repositories
     */
    public Resolver( Configuration configuration ) {
        this.configuration = configuration;
        
        // The check runs after the assignment, but a null argument still throws here, so no
        // instance ever holds a null configuration.
        if(configuration == null){
            throw new IllegalArgumentException("Configuration must not be null");
        }
    }

    /**
     * Resolves a requested artifact
     * @param artifact - Artifact to resolve
     * @return List<ArtifactResult>
     */
    public List<ArtifactResult> resolveArtifact(Artifact artifact){
        // Uses the configured remotes without transitive resolution, so the result holds one entry
        // on success and is empty on failure.
        return resolveArtifact(artifact, null, false);
    }

    /**
     * Resolves a requested artifact and it's dependencies (transitive dependencies)
     * @param artifact - Artifact to resolve
     * @return List<ArtifactResult>
     */
    public List<ArtifactResult> resolveArtifact(Artifact artifact, boolean transitive){
        return resolveArtifact(artifact, null, transitive);
    }

    /**
     * Resolves a requested artifact using the specified remote repository (also referred to as the dedicated repository)
     * @param artifact - Artifact to resolve
     * @return List<ArtifactResult>
     */
    public List<ArtifactResult> resolveArtifact(Artifact artifact, String dedicatedRepository){
        return resolveArtifact(artifact, dedicatedRepository, false);
    }

    /**
     * Resolves a requested artifact using the specified remote repository (also referred to as the dedicated repository)
     * @param artifact - Artifact to resolve
     * @param dedicatedRepository - String URL Respository to use for resolution
     * @param transitive - Whether to resolve transitive dependencies of the source artifact
     * @return List<ArtifactResult>
     */
    public List<ArtifactResult> resolveArtifact(Artifact artifact, String dedicatedRepository, boolean transitive){

        // The artifact must be non-null, because its coordinates are read here and below without a
        // check.
        if(LOG.isDebugEnabled()) {
            LOG.debug("Fetching Artifact:");
            LOG.debug("  Artifact Details:");
            LOG.debug("  Group ID        : {}", artifact.getGroupId());
            LOG.debug("  Artifcat ID     : {}", artifact.getArtifactId());
            LOG.debug("  Version         : {}", artifact.getVersion());
        }
        // For a jar g:a:1.0, g:a:pom:1.0 is fetched first and its result list is discarded, so a
        // POM failure is only logged and does not stop the main fetch. With transitive true,
        // dependency collection also runs rooted at the POM.
        if(!artifact.getExtension().equals("pom")) {
            // we need the POM
            Artifact pom = new DefaultArtifact(artifact.getGroupId(), artifact.getArtifactId(), "pom", artifact.getVersion());
            fetchArtifact( pom, dedicatedRepository, transitive );
        }

        // The returned list starts with the resolved artifact itself, followed by any dependencies
        // that differ from it.
        return fetchArtifact( artifact, dedicatedRepository, transitive );
    }

    /**
     * Builds one ArtifactRequest, resolves it, and, if transitive is set, collects dependencies
     * rooted at the resolved artifact.
     */
    private List<ArtifactResult> fetchArtifact(Artifact artifact, String dedicatedRepository, boolean transitive){

        LOG.debug("Fetching {}", artifact.getExtension().toUpperCase());

        ArtifactResult artifactResult;
        List<ArtifactResult> artifactResults = new ArrayList<>();
        ArtifactRequest artifactRequest = new ArtifactRequest();
        artifactRequest.setArtifact( artifact );

        //Check if we definately want to try a dedicated repo
        if(ObjectUtils.isStringNotEmpty( dedicatedRepository )) {
            LOG.warn("Remote Repository Override! Attempting to connect to {}", dedicatedRepository);

            // A single repository with a fixed id and the default layout replaces the configured
            // remotes, but only for this artifact request; transitive collection below still uses
            // the configured remotes.
            List<RemoteRepository> dedicatedRemoteRepositories = new ArrayList<>();
            RepositoryConfiguration rc = new RepositoryConfiguration();
            rc.setId( "dedicated.repo" );
            rc.setLayout( "default" );
            rc.setUrl( dedicatedRepository );
            dedicatedRemoteRepositories.add( ResolverUtils.createRepository( rc ) );
            artifactRequest.setRepositories( dedicatedRemoteRepositories );
        } else {
            artifactRequest.setRepositories( getRemoteRepositories() );
        }


        try {
            artifactResult = getRepositorySystem().resolveArtifact( getRepositorySystemSession(), artifactRequest );
            artifactResults.add( artifactResult );
            
            // Switches to the resolved artifact, which carries the local file, so the log line and
            // the dependency root use what resolution actually returned.
            artifact = artifactResult.getArtifact();
            if(LOG.isDebugEnabled()) {
                LOG.debug("  Artifact location: {}", artifact.getFile());
            }

            if(transitive){
                List<ArtifactResult> transitiveResults = resolveTransitiveDependencies(artifact);
                if(transitiveResults != null){

                    for(ArtifactResult result : transitiveResults){
                        // Drops any entry whose coordinates match the root, so the artifact
                        // appears only once, at index 0.
                        if(!artifactsAreEqual(artifact, result.getArtifact())){
                            artifactResults.add(result);
                        }
                    }
                }
            }
        } catch (ArtifactResolutionException e) {
            // Both catch blocks return the list as built so far; if the artifact resolves but
            // collection fails, the caller gets just that one entry.
            LOG.error( "ArtifactResolutionException: " + e.getLocalizedMessage());
        } catch (DependencyCollectionException e) {
            LOG.error( "DependencyResolutionException: " + e.getLocalizedMessage());
        }
        return artifactResults;
    }

    private List<ArtifactResult> resolveTransitiveDependencies(Artifact artifact) throws DependencyCollectionException, ArtifactResolutionException {
        LOG.debug("Fetching Transitive Dependencies:");
        
        List<ArtifactResult> artifactResults;
        // Keeps only graph nodes whose scope belongs to the compile classpath.
        DependencyFilter classpathFilter = DependencyFilterUtils.classpathFilter( JavaScopes.COMPILE );

        CollectRequest collectRequest = new CollectRequest();
        // The root is wrapped as a compile-scope dependency so that the collected graph starts
        // from it.
        collectRequest.setRoot( new Dependency( artifact, JavaScopes.COMPILE ) );
        collectRequest.setRepositories( getRemoteRepositories() );

        artifactResults = getRepositorySystem().resolveDependencies( getRepositorySystemSession(), collectRequest, classpathFilter );

        if(LOG.isDebugEnabled()) {
            for ( ArtifactResult artifactResult : artifactResults )
            {
                LOG.debug( artifactResult.getArtifact() + " resolved to " + artifactResult.getArtifact().getFile() );
            }
        }
        
        return artifactResults;
    }

    private RepositorySystem getRepositorySystem(){
        return configuration.getRepositorySystem();
    }

    private RepositorySystemSession getRepositorySystemSession(){
        return configuration.getRepositorySystemSession();
    }

    private List<RemoteRepository> getRemoteRepositories() { return configuration.getRemoteRepositories(); }

    /**
     * Compares group, artifact id, version, extension and classifier only, so files and properties
     * are ignored. Either argument being null gives false. For example, g:a:jar:1.0 with
     * classifier "sources" is not equal to the same coordinates with an empty classifier.
     */
    private boolean artifactsAreEqual(Artifact first, Artifact second){
        if(first == null){
            return false;
        }
        if(second == null){
            return false;
        }

        if( first.getGroupId().equals(second.getGroupId())
                && first.getArtifactId().equals(second.getArtifactId())
                && first.getVersion().equals( second.getVersion())
                && first.getExtension().equals( second.getExtension() )
                && first.getClassifier().equals( second.getClassifier())){
            return true;
        }
        return false;
    }

}
