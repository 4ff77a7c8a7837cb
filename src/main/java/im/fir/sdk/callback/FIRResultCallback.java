package im.fir.sdk.callback;

/**
 * The server's answer to one request: onSuccess with the body for a 2xx status, onFailure with
 * the body and status otherwise. A request that reaches no server calls neither.
 */
public abstract class FIRResultCallback {
    public abstract void onSuccess(String content);

    public abstract void onFailure(String message, int statusCode);

    public abstract void start();

    public abstract void finish();
}
