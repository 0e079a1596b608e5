/*
 * Fetches resources from a configured server over HTTP and returns the response body as a stream.
 * The constructor reads scheme, host and port from app resources and builds one Apache HttpClient:
 * pooled with 40-second timeouts in thread-safe mode, or a default client otherwise. Interceptors
 * on that client ask for gzip and unwrap gzip replies. The GET and POST calls first check
 * connectivity through NetworkChecker and resolve relative paths against the configured server.
 * They accept only status 200 and turn every failure into a ServiceException, and the caller owns
 * the returned stream.
 */
package org.belrenex.android.service.http;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.belrenex.android.bookshelf.R;
import org.belrenex.android.service.ServiceException;
import org.belrenex.android.util.Logger;

public class DataLoader {

	/**
	 * Shared by all calls on this loader and built once in the constructor, together with the
	 * interceptors below.
	 */
	private AbstractHttpClient httpClient;
	/**
	 * Tracks only the most recent GET; POSTs use the separate field below, so a GET never aborts a
	 * POST and a POST never aborts a GET.
	 */
	private HttpUriRequest currentRequest;
	private HttpPost currentPostRequest;
	/**
	 * Configured defaults from resources, used to build the URI whenever a relative path is given.
	 */
	private String scheme;
	private String host;
	private int port;
	
	/**
	 * Chooses the client setup in the constructor; when false, each new call aborts the previous
	 * one of the same method.
	 */
	private boolean threadSafe;
	
	private static BasicHeader defaultHeader = null;
	/**
	 * One immutable header instance, shared by all loaders and added to GETs that ask for JSON.
	 */
	private static BasicHeader acceptJsonHeader = new BasicHeader("Accept",
			"application/json");

	public DataLoader(Context context) {
		// Defaults to the pooled, thread-safe client.
		this(true, context);
	}

	public DataLoader(boolean threadSafe, Context context) {
		this.threadSafe = threadSafe;
		
		// Runs before the client is built, so a bad port resource makes the constructor fail.
		loadConfig(context);
		
		if(threadSafe) {
			HttpParams params = new BasicHttpParams();
			
			// All three limits are 40000 ms: connecting, waiting for data on the socket, and
			// waiting for a connection from the pool.
			HttpConnectionParams.setConnectionTimeout(params, 40000);
                        HttpConnectionParams.setSoTimeout(params, 40000);
                        ConnManagerParams.setTimeout(params, 40000L);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			// Plain HTTP on port 80, and HTTPS on 443 with the default SSL socket factory.
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		    
			httpClient = new DefaultHttpClient(cm, params);
		} else {
			// Uses the client's own default connection manager; no timeouts are set explicitly
			// here.
			httpClient = new DefaultHttpClient();
		}
		
		httpClient.addRequestInterceptor(new HttpRequestInterceptor()
                {
            public void process(
                    final HttpRequest request,
                    final HttpContext context) throws HttpException, IOException
            {
                // Leaves an Accept-Encoding set by the caller alone; otherwise asks the server for
                // gzip.
                if  (!request.containsHeader("Accept-Encoding"))
                {
                    request.addHeader("Accept-Encoding", "gzip");
                }
            }

                });

		httpClient.addResponseInterceptor(new HttpResponseInterceptor()
                {
                    public void process(
                            final HttpResponse response,
                            final HttpContext context) throws HttpException, IOException
                    {
                        HttpEntity entity = response.getEntity();
                        Header ceheader = entity.getContentEncoding();
                        if (ceheader != null)
                        {
                            // A header such as "gzip, deflate" yields several elements; the first
                            // one named gzip, in any letter case, triggers the wrap and ends the
                            // loop.
                            HeaderElement[] codecs = ceheader.getElements();
                            for (int i = 0; i < codecs.length; i++) {
                                if (codecs[i].getName().equalsIgnoreCase("gzip")) {
                                    // The wrapper decompresses only when its content is read, so
                                    // callers of get and post see decompressed bytes.
                                    response.setEntity(new GzipResponseEntity(response.getEntity()));
                                    return;
                                }
                            }
                        }
                    }

        });
	}
	
	private void loadConfig(Context context) {
		scheme = context.getResources().getString(R.string.http_scheme);
		host = context.getResources().getString(R.string.http_host);
		// The port resource must be a decimal integer; otherwise a NumberFormatException escapes
		// the constructor.
		port = Integer.valueOf(context.getResources().getString(R.string.http_port));
	}
	
	public InputStream get(String url, Context context) throws ServiceException {
		// Always sends Accept: application/json to the configured host.
		return getFromHost(url, context, host, true);
	}
	
	public InputStream getWithJson(String url, Context context, boolean json) throws ServiceException {
		return getFromHost(url, context, host, json);
	}
	
	/**
	 * The host argument is used only for relative paths, with the scheme and port still taken from
	 * resources; absolute urls are used as given.
	 */
	public InputStream getFromHost(String url, Context context, String host, boolean json) throws ServiceException {
		
		if(!NetworkChecker.isNetworkAvailable(context)) {
			throw new ServiceException(R.string.service_na);
		}
		
		// In non-thread-safe mode, a call aborts whatever GET the previous call left open, so only
		// one GET is active at a time.
		if(currentRequest != null && !threadSafe) currentRequest.abort();
		
		InputStream is = null;
		// Each call keeps its own request; the field only lets a later call abort it.
		HttpUriRequest request;
		try {
			if(url.startsWith("http")) {
				Logger.debug("GET "+url);
				currentRequest = request = new HttpGet(url);				
			} else {			
				URI uri = new URI(scheme, null, host, port, url, null, null);
				Logger.debug("GET "+uri.toString());
				currentRequest = request = new HttpGet(uri);					
			}
			
			if(json) {
				request.addHeader(acceptJsonHeader);
			}
				
			HttpResponse response = httpClient.execute(request);
			// Only status 200 counts as success. Any other body is read to its end, so that its
			// pooled connection is released.
			if (response.getStatusLine() == null || (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)) 
			{
				EntityUtils.consume(response.getEntity());
				throw new HttpException("Server returned error: "+(response.getStatusLine() != null ? response.getStatusLine().getStatusCode() : "unknown"));
			}
	
			HttpEntity entity = response.getEntity();
			// The body stream is returned unread, and the caller must read and close it so that
			// the connection is freed.
			return is = entity.getContent();
		} catch(Exception ex) {
			// Failure details are logged only at verbose level; the caller always gets the same
			// generic ServiceException.
			if (Logger.isVerboseEnabled())
				Logger.errorWithThrowable("Problem loading resource at url "+url, ex);
			closeQuietly(is);
		}
		
		// Reached only through the catch block, so network errors, bad URIs and non-200 statuses
		// all map to service_na.
		throw new ServiceException(R.string.service_na);
	}

	/**
	 * Sends json as the body and returns the response body stream. It follows the same
	 * connectivity, abort, URI and status rules as getFromHost, but relative paths always resolve
	 * against the configured host.
	 */
	public InputStream post(String url, String json, Context context) throws ServiceException {
		if(!NetworkChecker.isNetworkAvailable(context)) {
			throw new ServiceException(R.string.service_na);
		}
		
		// The abort is logged at error level, unlike the GET path, which aborts silently.
		if(currentPostRequest != null && !threadSafe) {
			Logger.error("Aborting post request: "+currentPostRequest+", "+threadSafe);
			currentPostRequest.abort();
		}
		// Each call keeps its own request; the field only lets a later call abort it.
		HttpPost request;
		try {
			if(url.startsWith("http")) {
				Logger.debug("POST "+url+"\n"+json);
				currentPostRequest = request = new HttpPost(url);				
			} else {			
				URI uri = new URI(scheme, null, host, port, url, null, null);
				Logger.debug("POST "+uri.toString()+"\n"+json);
				currentPostRequest = request = new HttpPost(uri.toString());					
			}
			// Giving the charset explicitly encodes the body as UTF-8.
			request.setEntity(new StringEntity(json, "UTF-8"));
			// setHeader replaces any earlier value, so each of these two headers is present
			// exactly once.
			request.setHeader("Accept", "application/json");
			request.setHeader("Content-type", "application/json");
			HttpResponse response = httpClient.execute(request);
			if (response.getStatusLine() == null || (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)) 
			{
				EntityUtils.consume(response.getEntity());
				throw new HttpException("Server returned error: "+(response.getStatusLine() != null ? response.getStatusLine().getStatusCode() : "unknown"));
			}
			return response.getEntity().getContent();
		} catch (Exception e) {
			// Unlike the GET path, failures here are logged at every log level.
			Logger.errorWithThrowable("Problem posting resource at url "+url, e);
			throw new ServiceException(R.string.service_na);
		}		
	}

	
	/**
	 * Entity wrapper that decompresses gzip-encoded response content.
	 */
	private static final class GzipResponseEntity extends HttpEntityWrapper
    	{
	        public GzipResponseEntity(final HttpEntity entity)
	        {
	                super(entity);
	        }

	        /**
	         * Each call opens a new GZIPInputStream, which reads the gzip header at once, so a
	         * body that is not gzip fails here with an IOException.
	         */
	        @Override
	        public InputStream getContent() throws IOException, IllegalStateException
	        {
	            return new GZIPInputStream(wrappedEntity.getContent());
	        }

	        /**
	         * The decompressed size is not known in advance, so -1 reports an unknown length
	         * instead of passing on the compressed length.
	         */
	        @Override
	        public long getContentLength()
	        {
	            return -1;
	        }
    	}
	
    	/**
    	 * Closes a stream while tolerating null and swallowing any Throwable; the failure is
    	 * logged only when trace is enabled.
    	 */
    	private static final void closeQuietly(Closeable closeable) {
    		if(closeable != null) {
    			try {
	    			closeable.close();
	    		}catch (Throwable t) {
	    			if(Logger.isTraceEnabled())
	    				Logger.infoWithThrowable("Problem trying to close some object.", t);
	    		}
	    	}    		
    	}    	
}
