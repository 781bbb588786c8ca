/*
 * CountDownTimer that carries the request id, command and payload of one pending local request, so
 * an overriding onFinish can find and log its entry. The base onTick and onFinish do nothing.
 */
package com.norrevik.fabipda.service.localserver.api;

import android.os.CountDownTimer;

public class RequestTimer extends CountDownTimer {
    private String requestId;

    private String action;

    private String payload;


    public String getAction() {
        return action;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getPayload() {
        return payload;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    /**
     * The id is fixed at construction; action and payload are set afterwards.
     */
    public RequestTimer(long millisInFuture, long countDownInterval, String requestId) {
        super(millisInFuture, countDownInterval);
        this.requestId = requestId;
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {

    }
}
