package com.syveno.tooling.fuse.cdc.api.aether;

import org.apache.maven.repository.internal.MavenRepositorySystemSession;
import org.sonatype.aether.RepositorySystem;
import org.sonatype.aether.RepositorySystemSession;
import org.sonatype.aether.repository.LocalRepository;

/**
 * Static factory only; the private constructor prevents instances.
 */
public class RepositorySystemSessionFactory
{

    private RepositorySystemSessionFactory()
    {

    }

    /**
     * Creates a Maven session on the local repository at the given path. Its transfers are shown
     * by a TransferListenerLogger and its repository events by a RepositoryListenerLogger.
     */
    public static RepositorySystemSession newRepositorySystemSession( RepositorySystem system, String localRepositoryPath )
    {
        MavenRepositorySystemSession session = new MavenRepositorySystemSession();

        LocalRepository localRepository = new LocalRepository( localRepositoryPath );
        session.setLocalRepositoryManager( system.newLocalRepositoryManager( localRepository ) );

        session.setTransferListener( new TransferListenerLogger() );
        session.setRepositoryListener( new RepositoryListenerLogger() );

        return session;
    }

}
