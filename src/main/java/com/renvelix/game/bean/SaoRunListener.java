package com.renvelix.game.bean;

import java.io.Serializable;

/**
 * 请求监听
 */
public interface SaoRunListener extends Serializable  {

    boolean onGetRunTimeState();

    /** 成功 */
    void onComplete(int id, String data);

    /** 失败  */
    void onError(int errorCode, String msg);

}
