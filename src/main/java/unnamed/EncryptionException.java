/*
 * Unchecked wrapper carrying a cryptographic or encoding failure as its cause.
 */
package unnamed;

public class EncryptionException extends RuntimeException
{

    public EncryptionException(Throwable throwable)
    {
        super(throwable);
    }
}
