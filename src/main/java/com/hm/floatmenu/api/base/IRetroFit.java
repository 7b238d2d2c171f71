/*
 * Contract for supplying a Retrofit instance for a given host.
 */
package com.hm.floatmenu.api.base;

import retrofit2.Retrofit;

public interface IRetroFit {

    Retrofit getRetrofit(String host);
}
