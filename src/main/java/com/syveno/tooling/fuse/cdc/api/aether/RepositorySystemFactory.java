/*
 * Builds Aether RepositorySystem instances from one shared DefaultServiceLocator, created on first
 * use with a file connector, a wagon connector, and AetherWagonProvider for HTTP and HTTPS.
 */
package com.syveno.tooling.fuse.cdc.api.aether;

import org.apache.maven.repository.internal.DefaultServiceLocator;
import org.sonatype.aether.RepositorySystem;
import org.sonatype.aether.connector.file.FileRepositoryConnectorFactory;
import org.sonatype.aether.connector.wagon.WagonProvider;
import org.sonatype.aether.connector.wagon.WagonRepositoryConnectorFactory;
import org.sonatype.aether.spi.connector.RepositoryConnectorFactory;

public class RepositorySystemFactory
{
    /**
     * This locator is shared by all callers and written only inside the synchronized method, so it
     * is built once.
     */
    private static DefaultServiceLocator locator;
    
    private RepositorySystemFactory()
    {
        
    }

    public synchronized static RepositorySystem newRepositorySystem()
    {
        if (locator == null) {
            locator = new DefaultServiceLocator();
            locator.addService( RepositoryConnectorFactory.class, FileRepositoryConnectorFactory.class );
            locator.addService( RepositoryConnectorFactory.class, WagonRepositoryConnectorFactory.class );
            // The connectors are registered as classes, while the wagon provider is handed over as
            // a ready instance.
            locator.setServices( WagonProvider.class, new AetherWagonProvider() );
        }
        return locator.getService( RepositorySystem.class );
    }

}
