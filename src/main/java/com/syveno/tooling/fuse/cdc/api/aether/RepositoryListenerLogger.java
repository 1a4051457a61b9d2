/*
 * Writes one debug line for each repository event Aether reports, covering artifact and metadata
 * deploys, installs and resolves, artifact downloads, and invalid or missing artifact descriptors.
 * Each callback first checks that debug logging is on. It then logs the artifact or metadata
 * together with the repository involved, or with the exception message for an invalid descriptor.
 * The class holds no state besides the static logger, so the callbacks don't depend on each other
 * or on their call order. Events without an override here keep AbstractRepositoryListener's own
 * handling.
 */
package com.syveno.tooling.fuse.cdc.api.aether;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.aether.AbstractRepositoryListener;
import org.sonatype.aether.RepositoryEvent;

/**
 * A simple listener that logs the various actions that occur during the use of the aether repository system.
 * 
 */
public class RepositoryListenerLogger
    extends AbstractRepositoryListener
{
    /** The logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger( RepositoryListenerLogger.class );

    /**
     * {@inheritDoc}
     * 
     * @see org.sonatype.aether.AbstractRepositoryListener#artifactDeployed(org.sonatype.aether.RepositoryEvent)
     */
    @Override
    public void artifactDeployed( RepositoryEvent event )
    {
        // When debug is off, the guard skips the log call and the argument lookups; every callback
        // below follows the same pattern.
        if ( LOGGER.isDebugEnabled() )
        {
            // The text is the same as in metadataDeployed, so only the printed object tells an
            // artifact line from a metadata line.
            LOGGER.debug(  "  Deployed {} to {}", event.getArtifact(), event.getRepository() );
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.sonatype.aether.AbstractRepositoryListener#artifactDeploying(org.sonatype.aether.RepositoryEvent)
     */
    @Override
    public void artifactDeploying( RepositoryEvent event )
    {
        if ( LOGGER.isDebugEnabled() )
        {
            // The -ing form marks the start of a deploy, and artifactDeployed logs its end.
            LOGGER.debug(  "  Deploying {} to {}", event.getArtifact(), event.getRepository() );
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.sonatype.aether.AbstractRepositoryListener#artifactDescriptorInvalid(org.sonatype.aether.RepositoryEvent)
     */
    @Override
    public void artifactDescriptorInvalid( RepositoryEvent event )
    {
        // Here the guard also stops getException().getMessage() from being evaluated when debug is
        // off, since Java evaluates arguments before debug() can drop the line.
        if ( LOGGER.isDebugEnabled() )
        {
            // Only the exception message is logged, not its stack trace, so the cause chain
            // doesn't show at this level.
            LOGGER.debug(  "  Invalid artifact descriptor for {}: {}", event.getArtifact(), event.getException().getMessage() );
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.sonatype.aether.AbstractRepositoryListener#artifactDescriptorMissing(org.sonatype.aether.RepositoryEvent)
     */
    @Override
    public void artifactDescriptorMissing( RepositoryEvent event )
    {
        if ( LOGGER.isDebugEnabled() )
        {
            // No repository is printed, only the artifact whose descriptor was missing.
            LOGGER.debug(  "  Missing artifact descriptor for {}", event.getArtifact() );
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.sonatype.aether.AbstractRepositoryListener#artifactInstalled(org.sonatype.aether.RepositoryEvent)
     */
    @Override
    public void artifactInstalled( RepositoryEvent event )
    {
        if ( LOGGER.isDebugEnabled() )
        {
            // The event's repository is printed as the install target.
            LOGGER.debug(  "  Installed {} to {}", event.getArtifact(), event.getRepository() );
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.sonatype.aether.AbstractRepositoryListener#artifactInstalling(org.sonatype.aether.RepositoryEvent)
     */
    @Override
    public void artifactInstalling( RepositoryEvent event )
    {
        if ( LOGGER.isDebugEnabled() )
        {
            // This is the install counterpart of artifactDeploying and is logged before
            // artifactInstalled.
            LOGGER.debug(  "  Installing {} to {}", event.getArtifact(), event.getRepository() );
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.sonatype.aether.AbstractRepositoryListener#artifactResolved(org.sonatype.aether.RepositoryEvent)
     */
    @Override
    public void artifactResolved( RepositoryEvent event )
    {
        if ( LOGGER.isDebugEnabled() )
        {
            // Resolve and download lines say "from" because the repository is the source, while
            // deploy and install lines say "to".
            LOGGER.debug(  "  Resolved artifact {} from {}", event.getArtifact(), event.getRepository() );
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.sonatype.aether.AbstractRepositoryListener#artifactDownloading(org.sonatype.aether.RepositoryEvent)
     */
    @Override
    public void artifactDownloading( RepositoryEvent event )
    {
        if ( LOGGER.isDebugEnabled() )
        {
            // Byte-level progress isn't part of this event; only the artifact and the repository
            // are logged.
            LOGGER.debug(  "  Downloading artifact {} from {}", event.getArtifact(), event.getRepository() );
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.sonatype.aether.AbstractRepositoryListener#artifactDownloaded(org.sonatype.aether.RepositoryEvent)
     */
    @Override
    public void artifactDownloaded( RepositoryEvent event )
    {
        if ( LOGGER.isDebugEnabled() )
        {
            // This closes the download begun in artifactDownloading and names the same repository.
            LOGGER.debug(  "  Downloaded artifact {} from {}", event.getArtifact(), event.getRepository() );
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.sonatype.aether.AbstractRepositoryListener#artifactResolving(org.sonatype.aether.RepositoryEvent)
     */
    @Override
    public void artifactResolving( RepositoryEvent event )
    {
        if ( LOGGER.isDebugEnabled() )
        {
            // Unlike the other callbacks, this one builds its message by concatenation and omits
            // the repository, so the guard is what keeps the string from being built when debug is
            // off.
            LOGGER.debug( "  Resolving artifact " + event.getArtifact() );
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.sonatype.aether.AbstractRepositoryListener#metadataDeployed(org.sonatype.aether.RepositoryEvent)
     */
    @Override
    public void metadataDeployed( RepositoryEvent event )
    {
        if ( LOGGER.isDebugEnabled() )
        {
            // Metadata callbacks print getMetadata() instead of getArtifact(); otherwise the
            // wording matches the artifact callbacks.
            LOGGER.debug(  "  Deployed {} to {}", event.getMetadata(), event.getRepository() );
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.sonatype.aether.AbstractRepositoryListener#metadataDeploying(org.sonatype.aether.RepositoryEvent)
     */
    @Override
    public void metadataDeploying( RepositoryEvent event )
    {
        if ( LOGGER.isDebugEnabled() )
        {
            // This marks the start of a metadata deploy, paired with metadataDeployed.
            LOGGER.debug(  "  Deploying {} to {}", event.getMetadata(), event.getRepository() );
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.sonatype.aether.AbstractRepositoryListener#metadataInstalled(org.sonatype.aether.RepositoryEvent)
     */
    @Override
    public void metadataInstalled( RepositoryEvent event )
    {
        if ( LOGGER.isDebugEnabled() )
        {
            // The event's repository is printed as the target of the metadata install.
            LOGGER.debug(  "  Installed {} to {}", event.getMetadata(), event.getRepository() );
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.sonatype.aether.AbstractRepositoryListener#metadataInstalling(org.sonatype.aether.RepositoryEvent)
     */
    @Override
    public void metadataInstalling( RepositoryEvent event )
    {
        if ( LOGGER.isDebugEnabled() )
        {
            // This is logged before metadataInstalled for the same metadata.
            LOGGER.debug(  "  Installing {} to {}", event.getMetadata(), event.getRepository() );
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.sonatype.aether.AbstractRepositoryListener#metadataInvalid(org.sonatype.aether.RepositoryEvent)
     */
    @Override
    public void metadataInvalid( RepositoryEvent event )
    {
        if ( LOGGER.isDebugEnabled() )
        {
            // Unlike the other metadata callbacks, this one logs the metadata without a
            // repository.
            LOGGER.debug(  "  Invalid metadata {}", event.getMetadata() );
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.sonatype.aether.AbstractRepositoryListener#metadataResolved(org.sonatype.aether.RepositoryEvent)
     */
    @Override
    public void metadataResolved( RepositoryEvent event )
    {
        if ( LOGGER.isDebugEnabled() )
        {
            // Resolved metadata is logged with the repository it came from.
            LOGGER.debug(  "  Resolved metadata {} from {}", event.getMetadata(), event.getRepository() );
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.sonatype.aether.AbstractRepositoryListener#metadataResolving(org.sonatype.aether.RepositoryEvent)
     */
    @Override
    public void metadataResolving( RepositoryEvent event )
    {
        if ( LOGGER.isDebugEnabled() )
        {
            // This pairs with metadataResolved, and the two lines bracket one metadata resolution.
            LOGGER.debug(  "  Resolving metadata {} from {}", event.getMetadata(), event.getRepository() );
        }
    }
}
