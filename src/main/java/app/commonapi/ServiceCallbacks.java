/*
 * Empty base that callback implementations such as ResetPasswordCallback extend.
 */
package app.commonapi;

public abstract class ServiceCallbacks extends CommonCallbacksStub {
}
