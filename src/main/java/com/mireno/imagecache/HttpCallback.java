/*
 * Hooks around each request HttpClient.execute sends: before can edit the request, and the
 * response after returns replaces the received one.
 */
package com.mireno.imagecache;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public interface HttpCallback
{
    /**
     * 在请求前做一些设置{@link HttpGet}(例如设置Header).
     *
     * @param request
     */
    public void before(HttpUriRequest request);

    /**
     * 在请求后做一些操作.
     *
     * @param response
     */
    public HttpResponse after(HttpResponse response);
}
