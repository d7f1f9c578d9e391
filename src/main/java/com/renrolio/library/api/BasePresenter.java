package com.renrolio.library.api;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

/**
 * Base of the API presenters: holds the view that receives the results and runs each request
 * off the main thread, delivering its callbacks on the main thread.
 */
public class BasePresenter<V> {
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final Scheduler MAIN_THREAD = Schedulers.from(MAIN_HANDLER::post);

    /**
     * Set by attachView; the presenters' callbacks report to it.
     */
    protected V mvpView;

    public void attachView(V mvpView) {
        this.mvpView = mvpView;
    }

    /**
     * The request runs on the io scheduler; onNext, onError and onComplete of the observer run on
     * the main thread.
     */
    protected <M> void addSubscription(Observable<M> observable, DisposableObserver<M> observer) {
        observable.subscribeOn(Schedulers.io())
                .observeOn(MAIN_THREAD)
                .subscribeWith(observer);
    }
}
