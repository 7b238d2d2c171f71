package com.hm.floatmenu.api.base;

import com.fzq.hmhttp.hmretrofit2.Retrofit;

public interface IRetroFit {

    Retrofit getRetrofit(String host);
}
