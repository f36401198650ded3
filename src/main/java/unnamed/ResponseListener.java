/*
 * Callback RequestQueue invokes on its worker thread after each request finishes, whether it
 * succeeded or failed.
 */
package unnamed;

public interface ResponseListener {
	void onResponse(Request request);
}
