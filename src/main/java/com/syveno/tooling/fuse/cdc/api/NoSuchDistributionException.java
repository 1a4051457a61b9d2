package com.syveno.tooling.fuse.cdc.api;

/**
 * Thrown when the distribution artifact cannot be resolved from any repository.
 */
public class NoSuchDistributionException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoSuchDistributionException(String message) {
        super(message);
    }
}
