/*
 * Runs HTTP GET and POST requests for native code and hands the response back through native
 * callbacks. JNI_DAL_RunHTTPRequest starts an HttpThread that builds the request and retries
 * connection failures, up to five attempts in all. On success it posts a ResponseHeadCallbackEvent
 * and then a BodyGetCallbackEvent to SIHome.dispatcher, and those events call the native head and
 * body callbacks. JNI_DAL_CancelHTTPRequest reads the httpthread field, sets the running thread's
 * canceled flag and aborts its request, so that thread posts no callbacks. When all attempts fail,
 * or an error is not retried, both callbacks still fire with a zero response code and zero
 * lengths.
 */
package com.ixnotec.nmc.sihome;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Implementation of the interface from the Native Code to access 
 * the methods from the Data Access Layer responsible for 
 * interaction with HTTP network. The HTTP POST functionality.
 */
public class DalHttp {
	/**
	 * Holds only the most recently started request thread, so a cancel reaches only the latest
	 * request.
	 */
	HttpThread httpthread;
	SIHome m_sihome;

	DalHttp(SIHome sihome)
	{
		CPPinit();
		m_sihome = sihome;
	}
	
	// called from the constructor
	// in order to handle all callbacks from the C++ level
    public native boolean CPPinit();   
    public native void CPPSendCallback (long context, int HttpRetCode);
    public native void CPPResponseHeadCallback (long context, int responseCode, byte[] HttpHead, int headerLength);
    public native void CPPBodyGetCallback (long context, byte[] HttpBody, int Length);  

    public void JNI_DAL_CancelHTTPRequest (long context)
	{
        // The thread checks this flag after the request returns, after the body is read and when
        // an attempt fails, then resets it and exits without posting callbacks; aborting the
        // request ends a connect or read that is still blocked.
        if(httpthread != null) {
            httpthread.canceled = true;
            if (httpthread.m_request != null) {
                httpthread.m_request.abort();
            }
        }
	}

	private void dispatchBodyGetCallback(long context, byte[] Body, int BodyLength)
	{
		SIHome.dispatcher.execute(new BodyGetCallbackEvent(context, Body, BodyLength));
	}

	private void dispatchResponseHeadCallback(long context, int responseCode, byte[] Header, int HeaderLength)
	{
		SIHome.dispatcher.execute(new ResponseHeadCallbackEvent(context, responseCode, Header, HeaderLength));
	}

	/**
	 * Thread to execute the HTTP request.
	 */
	class HttpThread extends Thread {
        public volatile boolean canceled = false;
		/** The request of the current attempt, which a cancel aborts. */
		volatile AbortableHttpRequest m_request;
		public long m_context;
		public String m_header;
		public String m_username;
		public String m_password;
		public String m_verb;
		public String m_target;
		public byte[] m_buffer;
		public int m_length;

		/**
		 * Timeouts in milliseconds: 10 s to connect, 50 s without data while reading, and 5 s to
		 * wait between attempts.
		 */
		private final int SOCKET_TIMEOUT = 50000;
		private final int CONNECTION_TIMEOUT = 10000;
		private final int RETRY_TIMEOUT = 5000;
		private final int retries = 5;

		/**
		 * Each catch block sets this to choose between waiting and trying again or giving up; it
		 * is cleared before the next attempt.
		 */
		private boolean doRetry = false;

		public HttpThread(long context, String Header, String Username, String Password, String Verb, String Target, byte[] Buffer, int length)
		{
			m_context = context;
			m_header = Header;
			m_username = Username;
			m_password = Password;
			m_verb = Verb;
			m_target = Target;
			m_buffer = Buffer;
			m_length = length;
		}

		@Override
		public void run() {
			// Each pass builds a fresh client and request. A successful or cancelled pass returns
			// from inside the try, so only failures reach the retry logic below.
			for (int counter = 0; counter < retries && !canceled; counter++) {
				// This attempt's own client, shut down when the attempt ends.
				DefaultHttpClient client = null;
				try {
					client = new DefaultHttpClient();

					if(client == null) {
                        return ;
                    }

					
					// Credentials are set only with a username, which may be null
					if (m_username != null)
						client.getCredentialsProvider().setCredentials(
							new AuthScope(AuthScope.ANY_HOST,
									AuthScope.ANY_PORT,
									AuthScope.ANY_REALM,
									AuthScope.ANY_SCHEME),
									new UsernamePasswordCredentials(m_username, m_password));

					// The connect and socket timeouts travel with the request through these
					// parameters, not with the client.
					HttpParams httpParameters = new BasicHttpParams();
					// Set the timeout in milliseconds until a connection is established.
					HttpConnectionParams.setConnectionTimeout(httpParameters,CONNECTION_TIMEOUT);
					// Set the default socket timeout (SO_TIMEOUT) 
					// in milliseconds which is the timeout for waiting for data.
					HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);

					// Hold wakelock to make sure device will not go to sleep
					SiLog.i("Http process acquire wakelock");
					// A wakelock is taken on every attempt and released in the finally block,
					// which also runs when the pass returns early after success or cancellation.
					DalSystem.acquireWakelock(m_sihome);

					HttpResponse response=null;

					// Check if get or post used
					if (m_verb.compareTo("GET") == 0) {


						// Only the exact, case-sensitive verb "GET" selects a GET; any other verb,
						// such as "get" or "PUT", is sent as a POST.
						HttpGet httpget = new HttpGet(m_target);
						// Header is split into lines on CR and LF, and each line is split at its
						// first ':' into a name and a value, so "Content-Type:text/xml\r\nX-Id:7\r\n"
						// yields two headers. Any space after the colon, and any later ':', stays
						// in the value. A line with no ':' makes nextToken throw, which lands in
						// the generic catch and stops without retrying.
						StringTokenizer st = new StringTokenizer(m_header,"\r\n");

						while (st.hasMoreTokens()) {
							StringTokenizer st2 = new StringTokenizer(st.nextToken(), ":");
							httpget.addHeader(st2.nextToken(), st2.nextToken("").substring(1));
						}

						// addHeader appends rather than replaces, so an Accept header supplied by
						// the caller is sent alongside this one.
						httpget.addHeader("Accept", "*/*");
						httpget.setParams(httpParameters);		
						m_request = httpget;
						// Do the actual HttpRequest
						response = client.execute(httpget);

					} else {

						HttpPost httppost = new HttpPost(m_target);
						StringTokenizer st = new StringTokenizer(m_header,"\r\n");

						while (st.hasMoreElements()) {
							StringTokenizer st2 = new StringTokenizer(st.nextToken(), ":");
							httppost.addHeader(st2.nextToken(), st2.nextToken("").substring(1));
						}

						httppost.addHeader("Accept", "*/*");
						httppost.setParams(httpParameters);
						// The entity carries the whole m_buffer array and m_length is not applied,
						// so the array must be exactly the body to send.
						httppost.setEntity(new ByteArrayEntity(m_buffer));
						m_request = httppost;
						// Do the actual HttpRequest
						response = client.execute(httppost);
					}

                    if(canceled) {
                        canceled = false;
                        return;
                    }
					// Decompose the answer in body and header to be returned; a response without
					// an entity, such as 204 No Content, has an empty body
					InputStream content = response.getEntity() == null ? new ByteArrayInputStream(new byte[0])
							: response.getEntity().getContent();


					int responseCode = response.getStatusLine().getStatusCode();

					// Get the header
					String str_header = "";
					// Headers are rebuilt as "Name:Value\r\n" lines, with no space after the
					// colon, in the order the response lists them.
					Header[] headers = response.getAllHeaders();
					if (headers != null)
					{
						int Length = headers.length;
						if (Length > 0)
						{
							for (int i=0; i<Length; i++) 
							{
								Header header = headers[i];
								str_header = str_header + header.getName() +":"+header.getValue()+"\r\n";
							}
						}
					}

					// Transfer the content into a local byte array
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					byte[] tmp = new byte[1024];
					int n ;

					int final_count = 0;
					// The body is read in 1024-byte chunks until end of stream, so final_count
					// ends up equal to the number of bytes buffered.
					while (-1 != (n = content.read(tmp))){
						output.write(tmp,0,n);
						final_count += n;
					}

					if(canceled) {
                        canceled = false;
						return;
					}

					// call the appropriate callbacks to finish the request
					byte[] head = str_header.getBytes();
					dispatchResponseHeadCallback(m_context, responseCode, head, head.length);
					dispatchBodyGetCallback(m_context, output.toByteArray(), final_count);
					
					return;

				} catch (UnsupportedEncodingException e) {
					SiLog.e("DalHttp >>> Unsupported encoding exception: " + e.getMessage());
					doRetry = true;
				} catch (ConnectTimeoutException e)	{
					// ConnectTimeoutException is caught ahead of the generic IOException, so a
					// connect timeout is retried. The SocketTimeoutException further down, a read
					// timeout, ends the attempts.
					SiLog.e("DalHttp >>> Connect Timeout exception: " + e.getMessage());
					doRetry = true;	
				} catch (HttpHostConnectException e) 	{
					SiLog.e("DalHttp >>> Http Host Connect exception: " + e.getMessage());
					doRetry = true;
				} catch (BindException e) 	{
					SiLog.e("DalHttp >>> Bind exception: " + e.getMessage());
					doRetry = true;
				} catch (NoRouteToHostException e) 	{
					SiLog.e("DalHttp >>> No Route To Host exception: " + e.getMessage());
					doRetry = true;
				} catch (PortUnreachableException e) 	{
					SiLog.e("DalHttp >>> Port Unreachable exception: " + e.getMessage());
					doRetry = true;
				} catch (ConnectException e) 	{
					SiLog.e("DalHttp >>> Connect exception: " + e.getMessage());
					doRetry = true;
				} catch (SocketException e) {
					SiLog.e("DalHttp >>> Socket exception: " + e.getMessage());
					doRetry = true;
				} catch (UnknownHostException e) {
					SiLog.e("DalHttp >>> Unknown host exception: " + e.getMessage());
					doRetry = true;
				} catch (ClientProtocolException e) {
					SiLog.e("DalHttp >>> Client protocol exception: " + e.getMessage());
					doRetry = true;
				} catch (SocketTimeoutException e) {
					SiLog.e("DalHttp >>> Socket timeout exception: " + e.getMessage());
					doRetry	= false;
				} catch (IOException e) {
					SiLog.e("DalHttp >>> IO exception: " + e.getMessage());
					doRetry = false;
				} catch (Exception e) {
					SiLog.e("DalHttp >>> Unknown exception: " + e.getMessage());
					doRetry = false;
				} finally {
					// We finished the HTTP part so release the wakelock to enable device to go to sleep
					SiLog.i("Http process release wakelock");
					DalSystem.releaseWakelock(m_sihome);
					// closes the attempt's connection and with it the content stream
					if (client != null) {
						client.getConnectionManager().shutdown();
					}
				}

				// A failed pass that can be retried sleeps five seconds first, unless the request
				// was cancelled. If that sleep is interrupted, the stack trace is printed and the
				// next attempt starts at once.
				if (doRetry && !canceled) {
					doRetry = false; // reeset
					try {// just wait for a while till next retry
						Thread.sleep(RETRY_TIMEOUT);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					break; // break the loop retries
				}
			} // loop for retries. will jump out if success or not retriable error occured

			// a cancelled request posts no callbacks
			if (canceled) {
				canceled = false;
				return;
			}

			// get here if a not retriable error occured or all retries failed
			SiLog.e("ERROR! FAILED TO FINISH REQUEST!!!");
			// A one-byte array is used because the callback events clone their arrays and cannot
			// take null. The lengths of 0 and response code 0 tell native code that nothing was
			// received.
			byte[] v = {0};
			dispatchResponseHeadCallback(m_context, 0, v, 0);
			dispatchBodyGetCallback(m_context, v, 0);
		} // run
	}; // class HttpThread

	/**
	 * Event with Response Head.
	 */
	class ResponseHeadCallbackEvent implements Runnable
	{
		long m_context;

		byte[] m_header;
		int m_responseCode;
		int m_headerLength;

		ResponseHeadCallbackEvent(long context, int responseCode, byte[] Header, int HeaderLength)
		{
			m_context= context;
			m_responseCode = responseCode;
			m_headerLength = HeaderLength;
			// Cloning gives the queued event its own copy, so later changes to the caller's array
			// do not reach the native callback.
			m_header = Header.clone();
		}

		public void run()
		{
			CPPResponseHeadCallback(m_context, m_responseCode, m_header, m_headerLength);
		}
	};

	/**
	 * Event with Body Get.
	 */
	class BodyGetCallbackEvent implements Runnable
	{
		long m_context;
		byte[] m_body;
		int m_bodyLength;

		BodyGetCallbackEvent(long context, byte[] Body, int BodyLength)
		{
			m_context = context;
			m_bodyLength = BodyLength;
			m_body = Body.clone();
			// Hold wakelock to make sure device will not go to sleep
			SiLog.i("BodyGetCallbackEvent acquire wakelock");
			// The wakelock is taken on the HTTP thread when the event is created and released only
			// after the native body callback finishes on the dispatcher, which keeps the device
			// awake across the hand-off.
			DalSystem.acquireWakelock(m_sihome);
		}

		public void run()
		{
			CPPBodyGetCallback(m_context, m_body, m_bodyLength);
			SiLog.i("BodyGetCallbackEvent release wakelock");
			DalSystem.releaseWakelock(m_sihome);
		}
	};

	/*
	 * Starts the HTTP request on a separate thread. The application has to set the Header and Username and Password.
	 * Callbacks:
	 * - CallbackResponseHead --- header of the response
	 * - CallbackBodyGet --- body of the response
	 *
	 * @param[in]  Context: application defined Context
	 * @param[in]  Header: string containing HTTP Headers appended with \r\n
	 * @param[in]  Username: Username to use for the request. maybe NULL
	 * @param[in]  Password: Password to use for the request. maybe NULL
	 * @param[in]  Verb: POST or GET 
	 * @param[in]  Target: URL of the Target
	 * @param[in]  Buffer: body of the request
	 * @param[in]  Length: length of the body
	 * returns true if HTTP data dispatch from C++ was ok (but not necessary the HTTP request succeeded)
	 */
	public boolean JNI_DAL_RunHTTPRequest (long Context, String Header, String Username, String Password, String Verb, String Target, byte[] Buffer, int Length)
	{
		// Returns true as soon as the thread starts; the outcome of the request arrives only
		// through the callbacks. The password is masked in the log, but the header and username
		// are logged in full.
		SiLog.enter("JNI_DAL_RunHTTPRequest ");
		SiLog.i("Values of the parameters:");
		SiLog.i("context: " + Context);
		SiLog.i("Header:" + Header);
		SiLog.i("Username:" + Username);
		SiLog.i("Password:" + (Password == null ? "null" : "***"));
		SiLog.i("Verb:" + Verb);
		SiLog.i("Target:" + Target);
		httpthread = new HttpThread(Context, Header, Username, Password, Verb, Target, Buffer, Length);
		httpthread.start();

		return true;
	}

        public boolean JNI_DAL_HttpIsFile(String path) {
        // True only for an existing regular file; directories and missing paths give false.
        File f = new File(path);
        return f.isFile();
    }

}
