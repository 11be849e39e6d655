package com.velnoren;

/**
 * 应用构建配置
 */
public final class BuildConfig {
	public static final String ADDON_SYSTEM = "no";
	public static final String APPLICATION_ID = "app.lokke.main";
	public static final String APP_ID = "app.lokke.main";
	public static final String APP_NAME = "Lokke";
	public static final String APP_PRODUCT_NAME = "Lokke";
	public static final String APP_PROTOCOL = "lokke:";
	public static final String BINARY_VARIANT_ID = "com.velnoren";
	public static final String BINARY_VARIANT_NAME = "VelnoRen";
	public static final String BUILD_TYPE = "release";
	public static final String CDN_ENDPOINT = "https://cdn.vendor.example";
	public static final String CONNECT_ENDPOINT = "https://www.vendor.example/connect?code={code}";
	public static final boolean DEBUG = Boolean.parseBoolean("false");
	public static final String DOMAIN = "vendor.example";
	public static final String ENV = "production";
	public static final String FLAVOR = "lokke";
	public static final String GEOIP_ENDPOINT = "https://ip.vendor.example/geoip";
	public static final String IAP_SYSTEM = "yes";
	public static final String IMAGE_CACHE_ENDPOINT = "https://cache.vendor.example";
	public static final boolean IS_NEW_ARCHITECTURE_ENABLED = Boolean.parseBoolean("false");
	public static final String OPENVPN_PROVIDER_BUNDLE_ID = "app.lokke.browser.LokkeVpn";
	public static final String PAY_ENDPOINT = "https://www.vendor.example/pay?code={code}";
	public static final String PROXY_FIRST = "no";
	public static final String PROXY_OPENVPN = "yes";
	public static final String PROXY_SYSTEM = "yes";
	public static final String PUBLIC_DOMAIN = "www.vendor.example";
	public static final String REF_ENDPOINT = "https://www.vendor.example/start?r={refKey}";
	public static final String SHARE_SYSTEM = "no";
	public static final String SHORT_URL_DOMAIN = "www.vendor.example";
	public static final String SHORT_URL_ENDPOINT = "https://www.vendor.example";
	public static final String SHORT_URL_PATH = "/does-not-exists";
	public static final String UPDATE_ENDPOINT = "https://www.vendor.example/update";
	public static final String VARIANT = "lokke";
	public static final String VERSION_APPLE = "4.3.10";
	public static final String VERSION_CHANNEL = "stable";
	public static final String VERSION_CODE = "387765000";
	public static final String VERSION_NAME = "4.3.10";
	public static final String WEB_ENDPOINT = "https://www.vendor.example";
}
