/*
 * Observer base that turns RxJava events into three callbacks. Each item goes to onSuccess, and an
 * error becomes a short message for onFailure. Both an error and a normal completion end with
 * onFinish. HTTP errors are classed by status code and connectivity, and a 401 also posts a
 * MessageEvent with code 21 on the default EventBus.
 */
package com.renrolio.library.api;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.renrolio.library.common.Constants;
import com.renrolio.library.util.MessageEvent;

import io.reactivex.observers.DisposableObserver;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.greenrobot.eventbus.EventBus;

import retrofit2.HttpException;

/**
 * 网络请求回调抽象类
 */
public abstract class LibraryApiCallback<M> extends DisposableObserver<M> {

    private boolean mUseCache = true;

    /**
     * 成功回调
     *
     * @param data 返回的数据
     */
    public abstract void onSuccess(M data);

    /**
     * @param msg 错误信息
     */
    public abstract void onFailure(String msg);

    /**
     * 完成回调
     */
    public abstract void onFinish();

    @Override
    public void onError(Throwable throwable) {
        String msg = "";
        if (throwable instanceof HttpException) {
            HttpException httpException = (HttpException) throwable;
            int code = httpException.code();
            msg = httpException.getMessage();
            LogUtils.i("code=" + code + ",msg=" + msg);
            // With no connection, every status code gets the message "network disconnect".
            if (!NetworkUtils.isConnected()) {
                msg = "network disconnect";
            } else {
                // Later branches can override this text. A 404 first becomes "get data from net
                // failure" and then "service error retry". A 500 keeps the first text, while a 200
                // keeps the exception's own message.
                if (code > 200) {
                    msg = "get data from net failure";
                }
                if (code == 504) {
                    msg = "network unavailable";
                } else if (code == 502 || code == 503 || code == 404) {
                    msg = "service error retry";
                } else if (code == 401) {
                    EventBus.getDefault().post(new MessageEvent(21));
                    msg = "token_rz_faild";
                }
            }
            onFailure(msg);
            LogUtils.e(msg);
        } else if (throwable instanceof SocketTimeoutException) {
            msg = "connect service failure";
            onFailure(msg);
        } else if (throwable instanceof ConnectException) {
            onFailure("connect service failure");
        } else {
            LogUtils.i("tag", throwable.toString());
            // Any other throwable passes its own message, which may be null.
            onFailure(throwable.getMessage());
        }
        onFinish();
    }

    @Override
    public void onNext(M o) {
        // Set to 97 on every item, before onSuccess runs.
        Constants.NETWORK_STATUS = 97;
        onSuccess(o);
    }

    @Override
    public void onComplete() {
        onFinish();
    }
}
