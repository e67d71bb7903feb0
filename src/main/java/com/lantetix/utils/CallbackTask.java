/*
 * Carries one request result from a worker thread to the owning PointsManager's listener and is
 * meant to run as a Handler post. The request code picks the spend or the query callback; any
 * other code does nothing.
 */
package com.lantetix.utils;

final class CallbackTask implements Runnable {

    private PointsManager owner;
    private int requestCode;
    private boolean success;
    private String message;
    private long amount;

    CallbackTask(PointsManager instance, int requestCode, boolean result, String msg, long pointNum) {
        this.owner = instance;
        this.requestCode = requestCode;
        this.success = result;
        this.message = msg;
        this.amount = pointNum;
    }

    public final void run() {
        if (requestCode == PointsManager.CONSUME_ACTION) {
            owner.listener.RGSpendCallback(success, message);
        } else if (requestCode == PointsManager.QUERY_ACTION) {
            owner.listener.RGQueryCallback(success, amount, message);
        }
    }
}
