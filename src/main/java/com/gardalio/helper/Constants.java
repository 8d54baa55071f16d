package com.gardalio.helper;

import com.gardalio.webtic2.BuildConfig;

/**
 * Build flags of this flavour: a multi-cinema group with provinces, Ticketo coupons and the
 * content tab; no banner and no promo tab.
 */
public class Constants {

	/**
	 * Compile-time flags. SingleCinema true makes API calls send idcinema 0 instead of the current
	 * cinema's id.
	 */
	public static final boolean SingleCinema = false;
	public static final boolean HaveProvinces = true;
	public static final boolean HaveTicketo = true;
	public static final boolean HaveYorCode = true;
	public static final boolean HavePromo = false;
	public static final boolean HaveBanner = false;
	public static final boolean ActionBarLight = false;
	/**
	 * Follows the build type; it gates the request-URL logging.
	 */
	public static final boolean DEBUG = BuildConfig.DEBUG;
}
