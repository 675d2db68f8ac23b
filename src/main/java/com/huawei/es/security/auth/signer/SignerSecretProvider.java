package com.huawei.es.security.auth.signer;

/**
 * Holds the secrets a {@link Signer} signs and verifies with: the current secret, which signs,
 * and the secrets that still verify, current and previous.
 */
public abstract class SignerSecretProvider {

    /**
     * Makes the first secret available and starts any rollover.
     *
     * @param validity token validity in milliseconds; 0 means the secret never rolls over
     */
    public abstract void init(long validity);

    /**
     * Returns the secret new signatures are made with.
     *
     * @return the current secret
     */
    public abstract byte[] getCurrentSecret();

    /**
     * Returns every secret a signature is still accepted under, the current one first.
     *
     * @return the current and the previous secret
     */
    public abstract byte[][] getAllSecrets();
}
