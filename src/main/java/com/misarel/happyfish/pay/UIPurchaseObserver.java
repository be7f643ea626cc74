package com.misarel.happyfish.pay;

/**
 * Receives purchase responses while registered with ResponseHandler.
 */
public abstract class UIPurchaseObserver {
}
