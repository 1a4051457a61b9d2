package com.syveno.tooling.fuse.cdc.api.aether;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.aether.transfer.AbstractTransferListener;
import org.sonatype.aether.transfer.TransferEvent;
import org.sonatype.aether.transfer.TransferResource;

/**
 * A simple listener that listens to and logs the file transfers that are performed by the various actions that occur
 * during the use of the aether repository system.
 * 
 */
public class TransferListenerLogger
    extends AbstractTransferListener
{
    
    /** The logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(TransferListenerLogger.class);

    /** The downloads. */
    private Map<TransferResource, Long> downloads = new ConcurrentHashMap<TransferResource, Long>();

    /**
     * {@inheritDoc}
     * 
     * @see org.sonatype.aether.transfer.AbstractTransferListener#transferInitiated(org.sonatype.aether.transfer.TransferEvent)
     */
    @Override
    public void transferInitiated( TransferEvent event )
    {
        TransferResource resource = event.getResource();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Transfer initiated of {}", event.getResource().getResourceName());
            LOGGER.debug("  {} : {}", getRequestType( event ), event.getResource().getRepositoryUrl());
        }
        // A count of zero means "started, nothing printed yet". The first progress event then
        // prints the header for this resource.
        downloads.put( resource, 0L );
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.sonatype.aether.transfer.AbstractTransferListener#transferProgressed(org.sonatype.aether.transfer.TransferEvent)
     */
    @Override
    public void transferProgressed( TransferEvent event )
    {
        TransferResource resource = event.getResource();
        // The header prints when the resource has no entry or its recorded count is still zero. A
        // progress event that reports 0 bytes therefore prints it again.
        if ( !downloads.containsKey( resource ) || downloads.get( resource ) == 0 )
        {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Transfer Started");
                LOGGER.debug("  Artifact      : {}", event.getResource().getResourceName());
            }
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("  Rsrc Location : {}", event.getResource().getRepositoryUrl());
                LOGGER.trace("  Transfer Type : {}", getRequestType( event ));
            }
            if (LOGGER.isInfoEnabled()) {
                // At info level the resource name goes straight to stdout, not to the logger, and
                // starts the console progress line.
                System.out.println(event.getResource().getResourceName());
            }
        }

        long transferred = event.getTransferredBytes();
        downloads.put( resource, transferred );
        if (LOGGER.isInfoEnabled()) {
            long total = resource.getContentLength();
            // The leading "\r" returns the cursor, so each update overwrites the previous status
            // on the same console line.
            System.out.print( "\r" + getStatus( transferred, total ) );
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.sonatype.aether.transfer.AbstractTransferListener#transferSucceeded(org.sonatype.aether.transfer.TransferEvent)
     */
    @Override
    public void transferSucceeded( TransferEvent event )
    {
        // Entries are removed on success, failure and corruption. A later transfer of the same
        // resource then starts fresh and prints its header again.
        downloads.remove( event.getResource() );


        TransferResource resource = event.getResource();
        // If we don't know the length of the data being transfered then it will be -1 so we use the amount of data being 
        // transfered instead. This may show differences and confusion when the total data transfered is more than we think
        // the resource contains but at least it will be somewhat informative.
        long contentLength = event.getTransferredBytes();
        // A transfer that moved zero bytes prints nothing, not even the newline that ends the
        // progress line.
        if ( contentLength > 0 )
        {
            // toKB rounds up, so 1500 bytes shows as "2 KB". Anything under 1024 is shown in
            // bytes.
            String len = contentLength >= 1024 ? toKB( contentLength ) + " KB" : contentLength + " B";

            String throughput = "";
            long duration = System.currentTimeMillis() - resource.getTransferStartTime();
            // The duration is in milliseconds. The guard avoids dividing by zero when the transfer
            // finished within the same millisecond.
            if ( duration > 0 )
            {
                // Locale.ENGLISH keeps "." as the decimal separator whatever the default locale
                // is. For example, 2048 bytes in 500 ms gives 2 KB / 0.5 s = "4.0 KB/sec".
                DecimalFormat format = new DecimalFormat( "0.0", new DecimalFormatSymbols( Locale.ENGLISH ) );
                double kbPerSec = ( contentLength / 1024.0 ) / ( duration / 1000.0 );
                throughput = " at " + format.format( kbPerSec ) + " KB/sec";
            }

            // Ends the console line that the "\r" progress updates kept rewriting.
            System.out.println();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Transfer Completed");
                LOGGER.debug("  Throughput    : {}", len + throughput);
            }
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.sonatype.aether.transfer.AbstractTransferListener#transferFailed(org.sonatype.aether.transfer.TransferEvent)
     */
    @Override
    public void transferFailed( TransferEvent event )
    {
        downloads.remove( event.getResource() );
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Transfer Failed");
            LOGGER.debug("  Artifact         : {}", event.getResource().getResourceName());
            LOGGER.debug("  RequestType      : {} ", getRequestType(event));
            // Relies on failed events carrying their exception, because getLocalizedMessage() is
            // called on it directly.
            LOGGER.debug("  Error Message    : {} ", event.getException().getLocalizedMessage());
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.sonatype.aether.transfer.AbstractTransferListener#transferCorrupted(org.sonatype.aether.transfer.TransferEvent)
     */
    @Override
    public void transferCorrupted( TransferEvent event )
    {
        downloads.remove( event.getResource() );
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Transfer Corrupted");
            LOGGER.debug("  Artifact         : {}", event.getResource().getResourceName() );
            LOGGER.debug("  RequestType      : {} ", getRequestType(event));
            LOGGER.debug("  Error Message    : {} ", event.getException().getLocalizedMessage());
        }
    }

    /**
     * Generate a string from a complete and total file size.
     * 
     * @param complete the complete
     * @param total the total
     * @return a String
     */
    private String getStatus( long complete, long total )
    {
        // A negative total means the content length is unknown, so only the completed amount is
        // shown. For example, 3000 of 5000 bytes gives "3/5 KB ", and 3000 bytes of unknown length
        // gives "3 KB ".
        if ( total >= 1024 )
        {
            return toKB( complete ) + "/" + toKB( total ) + " KB ";
        }
        else if ( total >= 0 )
        {
            return complete + "/" + total + " B ";
        }
        else if ( complete >= 1024 )
        {
            return toKB( complete ) + " KB ";
        }
        else
        {
            return complete + " B ";
        }
    }

    /**
     * To kb.
     * 
     * @param bytes the bytes
     * @return the long
     */
    protected long toKB( long bytes )
    {
        // Ceiling division: 0 gives 0, 1 and 1024 give 1, and 1025 gives 2.
        return ( bytes + 1023 ) / 1024;
    }

    /**
     * Generate a string that describes the type of request that was made. Anything that isn't a PUT is treated as a
     * download.
     * 
     * @param event the event to extract the request type from.
     * @return a String
     */
    protected String getRequestType( TransferEvent event )
    {
        return event.getRequestType() == TransferEvent.RequestType.PUT ? "Uploading" : "Downloading";
    }
}
