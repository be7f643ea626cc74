package com.ixtefen.pay.android.data;

import java.util.Locale;

/**
 * Stand-in for the Garena payment SDK's payment request and its builder.
 */
public class GGPayment {
	private String appId, buyerId, token, virtualCurrencyName;
	private Integer platform, roleId, serverId;
	private Locale locale;

	public String getAppId() { return appId; }
	public String getBuyerId() { return buyerId; }
	public String getToken() { return token; }
	public String getVirtualCurrencyName() { return virtualCurrencyName; }
	public Integer getPlatform() { return platform; }
	public Integer getRoleId() { return roleId; }
	public Integer getServerId() { return serverId; }
	public Locale getLocale() { return locale; }

	public static class GGPaymentBuilder {
		private final GGPayment p = new GGPayment();

		public GGPaymentBuilder setAppId(String v) { p.appId = v; return this; }
		public GGPaymentBuilder setBuyerId(String v) { p.buyerId = v; return this; }
		public GGPaymentBuilder setToken(String v) { p.token = v; return this; }
		public GGPaymentBuilder setVirtualCurrencyName(String v) { p.virtualCurrencyName = v; return this; }
		public GGPaymentBuilder setPlatform(Integer v) { p.platform = v; return this; }
		public GGPaymentBuilder setRoleId(Integer v) { p.roleId = v; return this; }
		public GGPaymentBuilder setServerId(Integer v) { p.serverId = v; return this; }
		public GGPaymentBuilder setLocale(Locale v) { p.locale = v; return this; }

		public GGPayment build() {
			return p;
		}
	}
}
