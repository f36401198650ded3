/*
 * Runs one worker thread that takes requests in FIFO order. For each it opens an HttpConnection,
 * sends a GET or an empty-body POST, requires status 200 and passes the body to readResponse.
 * Every failure is passed to setError. After each request, successful or not, every registered
 * listener is notified on the worker thread while it holds the queue lock; exceptions thrown by
 * listeners are swallowed. The queue also registers itself as a listener, with an empty
 * onResponse.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RequestQueue implements Runnable, ResponseListener {	
	private Vector queue = new Vector();
	private Vector listeners = new Vector();

	public RequestQueue() {
		addListener(this);
	}
	
	public final synchronized void enqueue(Request request) {
		queue.addElement(request);
		// Wakes the worker blocked in takeNext.
		notify();
	}
	
	/**
	 * Each call starts one more worker thread on the same queue.
	 */
	public final synchronized void start() {
		new Thread(this).start();		
	}
	
	public final synchronized void addListener(ResponseListener listener) {
		listeners.addElement(listener);
	}
	
	public final synchronized void removeListener(ResponseListener listener) {
		listeners.removeElement(listener);
	}
	
	public final void onResponse(Request req) {}
	
	public final void run() {
		for (;;) {
			// Blocks until a request is queued; a null return ends the worker.
			Request request = takeNext();
			
			if (null == request)
				break;
			
			try {
				HttpConnection connection = openConnection(request);
							
				try {
					configure(connection, request);
					
					// For a 404, error is first "HTTP response code: 404", then both catches
					// overwrite it, so it ends as "Error: Http-Response-Code:404".
					if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
						request.setError("HTTP response code: " + connection.getResponseCode());
						throw new IOException("Http-Response-Code:" + String.valueOf(connection.getResponseCode()));
					}
					
					readBody(connection, request);
					connection.close();
				} catch (Exception exception) {
					// store error message in request
					request.setError("Error: " + exception.getMessage());
					
					// close the connection and rethrow
					connection.close();
				
					// The rethrow sends every failure through the outer catch, so listeners are
					// still notified below.
					throw exception;
				}
			} catch (Exception exception) {
				request.setError("Error: " + exception.getMessage());
			}
			
			// The lock keeps addListener and removeListener from other threads out during the
			// loop; Java locks are reentrant, so a listener calling this queue from onResponse
			// does not block.
			synchronized (this) {
				for (int i = 0; i < listeners.size(); ++i) {
					try {						
						((ResponseListener) listeners.elementAt(i)).onResponse(request);
					} catch (Exception e) { }
				}
			}
		}
	}
	
	private synchronized Request takeNext() {
		Request request = null;
		
		if (null != queue) {
			// The size is checked again after each wake, because wait can return early through an
			// interrupt or a spurious wakeup.
			while (0 == queue.size())
				try {
					wait();
				} catch (InterruptedException ignored) { }
			
			if (null != queue && queue.size() > 0) {
				request = (Request) queue.firstElement();
				queue.removeElementAt(0);
			}
		}
		
		return request;
	}
	
	private static HttpConnection openConnection(Request request) throws Exception {
		// POST needs READ_WRITE to open an output stream; the last argument asks the platform for
		// timeout exceptions.
		HttpConnection connection = (HttpConnection) Connector.open(request.getUrl(), request.isPost() ? Connector.READ_WRITE : Connector.READ, true);
		
		try {
			// If the header cannot be set, the connection is closed before the rethrow, because
			// the caller never gets it.
			connection.setRequestProperty("connection", "close");
		} catch (Exception e) {
			connection.close();
			throw e;
		}

		return connection;
	}
	
	private static void configure(HttpConnection connection, Request request) throws IOException {
		if (request.isPost()) {
			connection.setRequestMethod(HttpConnection.POST);
			// Opens and closes the output stream without writing, which sends a POST with an empty
			// body.
			DataOutputStream out = connection.openDataOutputStream();
			out.close();
		} else {
			connection.setRequestMethod(HttpConnection.GET);
		}
	}
	
	private static void readBody(HttpConnection connection, Request request) throws IOException {
		DataInputStream in = connection.openDataInputStream();
		// The finally closes the stream even when readResponse throws.
		try {
			request.readResponse(in);
		} finally {
			in.close();
		}
	}
}
