/*
 * Supplies transports to the Aether wagon connector: HTTP and HTTPS role hints get a fresh
 * HttpWagon on each call, and any other hint gets null.
 */
package com.syveno.tooling.fuse.cdc.api.aether;

import org.apache.maven.wagon.Wagon;
import org.apache.maven.wagon.providers.http.HttpWagon;
import org.sonatype.aether.connector.wagon.WagonProvider;

public class AetherWagonProvider implements WagonProvider
{

    @Override
    public Wagon lookup( String roleHint ) throws Exception
    {
        if ( "http".equals( roleHint ) || "https".equals( roleHint ) )
        {
            return new HttpWagon();
        }
        return null;
    }

    /**
     * Nothing is pooled, so there is nothing to release.
     */
    @Override
    public void release( Wagon wagon )
    {
        
    }

}
