// Stand-in for Cling's org.fourthline.cling.transport.impl.apache.StreamClientImpl, which jUPnP 2.7.1
// does not have (its own stream client needs Jetty 9): the UPnP stream client on Apache HttpClient 4.5.
package org.jupnp.transport.impl.apache;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.message.UpnpMessage;
import org.jupnp.model.message.UpnpRequest;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.header.UpnpHeader;
import org.jupnp.transport.spi.AbstractStreamClient;
import org.jupnp.transport.spi.InitializationException;

public class StreamClientImpl extends AbstractStreamClient<StreamClientConfigurationImpl, HttpRequestBase> {
    private static final Logger log = Logger.getLogger(StreamClientImpl.class.getName());

    protected final StreamClientConfigurationImpl configuration;
    protected final PoolingHttpClientConnectionManager clientConnectionManager;
    protected final CloseableHttpClient httpClient;

    public StreamClientImpl(StreamClientConfigurationImpl configuration) throws InitializationException {
        this.configuration = configuration;

        clientConnectionManager = new PoolingHttpClientConnectionManager();
        clientConnectionManager.setMaxTotal(configuration.getMaxTotalConnections());
        clientConnectionManager.setDefaultMaxPerRoute(configuration.getMaxTotalPerRoute());

        int timeoutMs = configuration.getTimeoutSeconds() * 1000;
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(timeoutMs)
                .setSocketTimeout(timeoutMs)
                .setConnectionRequestTimeout(timeoutMs)
                .setExpectContinueEnabled(false)
                .setRedirectsEnabled(false)
                .build();

        httpClient = HttpClients.custom()
                .setConnectionManager(clientConnectionManager)
                .setDefaultRequestConfig(requestConfig)
                .disableAutomaticRetries()
                .disableContentCompression()
                .build();
    }

    @Override
    public StreamClientConfigurationImpl getConfiguration() {
        return configuration;
    }

    // a request of any method (GET, POST, NOTIFY, SUBSCRIBE, UNSUBSCRIBE...) with the message's headers and body
    @Override
    protected HttpRequestBase createRequest(StreamRequestMessage requestMessage) {
        UpnpRequest requestOperation = requestMessage.getOperation();
        final String method = requestOperation.getHttpMethodName();

        HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase() {
            @Override
            public String getMethod() {
                return method;
            }
        };
        request.setURI(requestOperation.getURI());

        UpnpHeaders headers = requestMessage.getHeaders();
        if (!headers.containsKey(UpnpHeader.Type.USER_AGENT)) {
            request.setHeader("User-Agent", getConfiguration().getUserAgentValue(requestMessage.getUdaMajorVersion(), requestMessage.getUdaMinorVersion()));
        }
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            for (String value : entry.getValue()) {
                // the HTTP client computes these itself
                if (entry.getKey().equalsIgnoreCase("Content-Length") || entry.getKey().equalsIgnoreCase("Transfer-Encoding")) {
                    continue;
                }
                request.addHeader(entry.getKey(), value);
            }
        }

        if (requestMessage.hasBody()) {
            HttpEntity entity;
            if (requestMessage.getBodyType() == UpnpMessage.BodyType.STRING) {
                String charset = requestMessage.getContentTypeCharset();
                ContentType contentType = requestMessage.getContentTypeHeader() != null
                        ? ContentType.create(requestMessage.getContentTypeHeader().getValue().toStringNoParameters(), charset != null ? charset : "UTF-8")
                        : ContentType.create("text/plain", charset != null ? charset : "UTF-8");
                entity = new StringEntity(requestMessage.getBodyString(), contentType);
            } else {
                entity = new ByteArrayEntity(requestMessage.getBodyBytes());
            }
            request.setEntity(entity);
        }
        return request;
    }

    @Override
    protected Callable<StreamResponseMessage> createCallable(final StreamRequestMessage requestMessage, final HttpRequestBase request) {
        return new Callable<StreamResponseMessage>() {
            @Override
            public StreamResponseMessage call() throws Exception {
                log.fine("sending HTTP request: " + requestMessage);
                return httpClient.execute(request, createResponseHandler());
            }
        };
    }

    @Override
    protected void abort(HttpRequestBase request) {
        request.abort();
    }

    @Override
    protected boolean logExecutionException(Throwable t) {
        if (t instanceof IllegalStateException) {
            log.fine("illegal state: " + t);
            return true;
        }
        return false;
    }

    @Override
    public void stop() {
        try {
            httpClient.close();
        } catch (IOException e) {
            log.fine("closing the HTTP client: " + e);
        }
        clientConnectionManager.shutdown();
    }

    protected ResponseHandler<StreamResponseMessage> createResponseHandler() {
        return new ResponseHandler<StreamResponseMessage>() {
            @Override
            public StreamResponseMessage handleResponse(HttpResponse httpResponse) throws IOException {
                StatusLine statusLine = httpResponse.getStatusLine();
                UpnpResponse responseOperation = new UpnpResponse(statusLine.getStatusCode(), statusLine.getReasonPhrase());
                StreamResponseMessage responseMessage = new StreamResponseMessage(responseOperation);

                UpnpHeaders headers = new UpnpHeaders();
                for (Header header : httpResponse.getAllHeaders()) {
                    headers.add(header.getName(), header.getValue());
                }
                responseMessage.setHeaders(headers);

                HttpEntity entity = httpResponse.getEntity();
                if (entity == null || entity.getContentLength() == 0) {
                    return responseMessage;
                }
                byte[] data = EntityUtils.toByteArray(entity);
                if (data != null && data.length > 0) {
                    if (responseMessage.isContentTypeMissingOrText()) {
                        responseMessage.setBodyCharacters(data);
                    } else {
                        responseMessage.setBody(UpnpMessage.BodyType.BYTES, data);
                    }
                }
                return responseMessage;
            }
        };
    }
}
