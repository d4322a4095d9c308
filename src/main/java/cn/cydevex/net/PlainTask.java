/*
 * Runs a plain HTTP request through the engine, passing the cached and verbose flags and storing
 * the engine's answer in result.
 */
package cn.cydevex.net;

public class PlainTask  extends HttpTask {

    private boolean cached;
    private boolean verbose;

    public PlainTask(String url, boolean cached, NetworkClient client, boolean verbose, OnTaskFinishListener listener) {
        super(url, client, listener);
        this.cached = cached;
        this.verbose = verbose;
    }

    @Override
    public void setCached(boolean cached) {
        this.cached = cached;
    }

    @Override
    protected void execute() {
        result = httpEngine.request(url, cached, requestParams, verbose);
    }
}
