/*
 * Unchecked exceptions for arguments the library can't use: one for a public key and one for a
 * sku. Each only passes its message on to RuntimeException.
 */
package com.dalrenex.billing.errors;

/**
 * errors thrown when the library is called with invalid arguments
 */
public class BillingErrors {
    /**
     * the base64 encoded public key is not valid
     */
    public static class InvalidKeyException extends RuntimeException {
        public InvalidKeyException(String message) {
            super(message);
        }
    }

    /**
     * the sku id is not valid
     */
    public static class InvalidSkuException extends RuntimeException {
        public InvalidSkuException(String message) {
            super(message);
        }
    }
}
