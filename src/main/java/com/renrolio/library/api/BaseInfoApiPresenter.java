/*
 * Presenter that binds to an IBaseInfoView when it is created and turns device authorisation and
 * device login into calls through LibraryRequestService. Each call hands the observable and a
 * LibraryApiCallback to addSubscription. Successful results go straight to the matching view
 * method, and only login failures reach the view, through onError.
 */
package com.renrolio.library.api;

import com.google.gson.JsonObject;
import com.renrolio.library.api.iview.IBaseInfoView;

public class BaseInfoApiPresenter extends BasePresenter<IBaseInfoView> {


    public BaseInfoApiPresenter(IBaseInfoView view) {
        attachView(view);
    }


    /**
     * Arguments pass in the same order to LibraryRequestService.deviceAuth. The failure and finish
     * callbacks are empty, so a failed authorisation produces no view call.
     */
    public void deviceAuth(int companyCode, String imei, String sn, String androidid, String model, String soft, String packageName) {
        addSubscription(LibraryRequestService.deviceAuth(companyCode, imei, sn, androidid, model, soft, packageName), new LibraryApiCallback<LibraryApiResult<JsonObject>>() {
            @Override
            public void onSuccess(LibraryApiResult<JsonObject> result) {
                mvpView.deviceAuth(result);
            }

            @Override
            public void onFailure(String msg) {
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * 设备登录
     */
    public void deviceLogin(String sImei, String sModel, String sSn, String sAndroidId, String sCompanyCode) {
        addSubscription(LibraryRequestService.deviceLogin(sImei, sModel, sSn, sAndroidId, sCompanyCode)
                , new LibraryApiCallback<LibraryApiResult<JsonObject>>() {
                    @Override
                    public void onSuccess(LibraryApiResult<JsonObject> result) {
                        mvpView.deviceLogin(result);
                    }

                    @Override
                    public void onFailure(String msg) {
                        // The message is the short text built by LibraryApiCallback.onError, such
                        // as "service error retry" for a 503.
                        mvpView.onError(msg);
                    }

                    @Override
                    public void onFinish() {

                    }
                });
    }

}
