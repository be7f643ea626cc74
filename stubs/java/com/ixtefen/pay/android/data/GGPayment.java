package com.ixtefen.pay.android.data;

import java.util.Locale;

/**
 * Stand-in for the Garena payment SDK's payment request and its builder.
 */
public class GGPayment {
	private String buyerId, virtualCurrencyName;

	public String getBuyerId() { return buyerId; }
	public String getVirtualCurrencyName() { return virtualCurrencyName; }

	public static class GGPaymentBuilder {
		private final GGPayment p = new GGPayment();

		public GGPaymentBuilder setAppId(String v) { return this; }
		public GGPaymentBuilder setBuyerId(String v) { p.buyerId = v; return this; }
		public GGPaymentBuilder setToken(String v) { return this; }
		public GGPaymentBuilder setVirtualCurrencyName(String v) { p.virtualCurrencyName = v; return this; }
		public GGPaymentBuilder setPlatform(Integer v) { return this; }
		public GGPaymentBuilder setRoleId(Integer v) { return this; }
		public GGPaymentBuilder setServerId(Integer v) { return this; }
		public GGPaymentBuilder setLocale(Locale v) { return this; }

		public GGPayment build() {
			return p;
		}
	}
}
