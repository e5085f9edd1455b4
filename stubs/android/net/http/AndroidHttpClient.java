/*
 * Stand-in for Android's legacy android.net.http.AndroidHttpClient, which android-all 15 no longer
 * holds. It hands on to Apache httpclient 4.0.3 and behaves as Android's did: the given user agent,
 * no automatic redirects, no transparent gzip decoding, and the JVM's proxy settings honoured.
 */
package android.net.http;

import java.io.IOException;
import java.net.ProxySelector;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public final class AndroidHttpClient {
    private final DefaultHttpClient delegate;

    private AndroidHttpClient(DefaultHttpClient delegate) {
        this.delegate = delegate;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        HttpParams params = new BasicHttpParams();
        HttpClientParams.setRedirecting(params, false);
        HttpProtocolParams.setUserAgent(params, userAgent);
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        DefaultHttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
        client.setRoutePlanner(new ProxySelectorRoutePlanner(registry, ProxySelector.getDefault()));
        return new AndroidHttpClient(client);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return execute(request, null);
    }

    /** Reads each answer whole, so that its connection goes back to the pool however little the caller reads. */
    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
        HttpResponse response = delegate.execute(request, context);
        if (response.getEntity() != null) {
            response.setEntity(new BufferedHttpEntity(response.getEntity()));
        }
        return response;
    }
}
