package app.credentials;

import android.os.IInterface;

/**
 * The credentials service interface that CredentialsClient connects to.
 */
public interface CredentialsService extends IInterface {
}
