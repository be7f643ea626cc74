package com.misarel.happyfish.pay;

/**
 * The market billing service handle kept by the game activity.
 */
public class BillingService {
}
