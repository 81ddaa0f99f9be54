package com.renvelix.game.bean;

import java.io.Serializable;

/**
 * getDownloadBean returns one shared, lazily created instance whose public fields are changed in
 * place.
 */
public class SaoDownloadBean implements Serializable{


    private static final long serialVersionUID = 1L;

    private static SaoDownloadBean bean = null;

    /**
     * state holds one of these constants; its default of 0 equals STATE_LOADING.
     */
    public static final int STATE_LOADING = 0;

    public static final int STATE_SUSPEND = 1;

    public static final int STATE_COMPLETE = 2;

    public static final int STATE_DOWNLOAD_ERROR = 3;

    /** 文件总大小 */
    public int totalSize = 0;

    /** 已下载大小 */
    public int downloadSize = 0;

    /** 下载路径 */
    public String downloadUrl = "";

    /** 本地路径 */
    public String path = "";

    /** 文件名字 */
    public String fileName = "";

    /** 下载进度 */
    public int rate = 0;

    public String md5Str;

    /** 状态 */
    public int state;

    public static SaoDownloadBean getDownloadBean(){
        if(bean == null){
            bean = new SaoDownloadBean();
        }
        return bean;
    }

}
