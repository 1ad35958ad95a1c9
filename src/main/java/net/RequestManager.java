/*
 * Gives the SDK one lazily created request queue. getInstance builds it under the class lock on
 * first use, enqueue forwards each request with its handler, and the response handlers check
 * isIdle before dismissing the shared progress dialog.
 */
package net;

import b0.c_2;
import b0.g_2;

import network.HttpRequest;

import v.m_2;

public class RequestManager {

    private static RequestManager instance;

    private g_2 queue;

    private RequestManager() {
        queue = m_2.a(3);
    }

    public static RequestManager getInstance() {
        synchronized (RequestManager.class) {
            if (instance == null)
                instance = new RequestManager();
            return instance;
        }

    }

    public boolean isIdle() {
        return queue.d() == 0 && queue.e() == 0;
    }

    public <T> void enqueue(int id, HttpRequest<T> request, c_2 callback) {
        queue.a(id, request, callback);
    }

}
