package com.hm.floatmenu.update;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide cache over the "Root" preferences file; fields are loaded once and every setter
 * writes to disk before updating its field.
 */
public class HMSharedPrefs {
    public static final String KEY_WEBURL = "WEBADDR";
    public static final String DEF_WEB = "http://192.168.1.102:80/Order_Vetor/Lock.php";
    public static final String KEY_IP = "IP";
    public static final String DEF_IP = "10.0.0.1";

    public static final String KEY_COMUSR_ONE = "com.user.account";    //普通用户1
    public static final String KEY_COMMUSR_ONE ="user_one";
    public static final String COMMUSR_ONE_PWD ="PASSWORD_PLACEHOLDER";

    public static final String KEY_SCREEN_PIC = "SCREENPIC";
    public static final int DEF_SCREEN = 1;
    public static final String KEY_ROOT = "Root";
    public static final String ROOT_PWD ="PASSWORD_PLACEHOLDER";

    public static final String KEY_RESOURCE_VERSION = "resource_version";
    public static final String KEY_RESOURCE_MD5 = "resource_md5";

    public static final String UPDATE_VERSION_TYPE = "update_version";
    public static  final int VERSION_TYPE_NORMAL=0;
    public static  final int VERSION_TYPE_TEST=1;


    public static  final byte COMM_USER_TYPE=2;
    public static  final byte ROOT_USER_TYPE=1;

    private static HMSharedPrefs mInstance = null;
    private SharedPreferences mSharedPrefs = null;
    private String weburl,ip,usr_one_pwd;
    private int version_type=VERSION_TYPE_NORMAL;
    private int screen_pic=DEF_SCREEN;
    private String resource_md5;
    private int resource_version;
    private Context context;

    private HMSharedPrefs(Context context) {
        this.context=context;
        // Always true for a new instance, so all values are read from storage exactly once per
        // process.
        if (mSharedPrefs == null) {
            mSharedPrefs = context.getSharedPreferences(KEY_ROOT, Context.MODE_PRIVATE);
            weburl = mSharedPrefs.getString(KEY_WEBURL, DEF_WEB);
            ip = mSharedPrefs.getString(KEY_IP, DEF_IP);
            // The stored common-user password uses KEY_COMUSR_ONE, not KEY_COMMUSR_ONE.
            usr_one_pwd=mSharedPrefs.getString(KEY_COMUSR_ONE,COMMUSR_ONE_PWD);
            version_type=mSharedPrefs.getInt(UPDATE_VERSION_TYPE,VERSION_TYPE_NORMAL);
            screen_pic=mSharedPrefs.getInt(KEY_SCREEN_PIC,DEF_SCREEN);
            // An empty md5 and version 0 mean no resource record has been saved yet.
            resource_md5=mSharedPrefs.getString(KEY_RESOURCE_MD5, "");
            resource_version=mSharedPrefs.getInt(KEY_RESOURCE_VERSION, 0);
        }
    }

    public void UpdateWebUrl(String url,String ipt) {

        SharedPreferences.Editor editor = mSharedPrefs.edit();
        if(!url.startsWith("http://"))
            url="http://"+url;
        editor.putString(KEY_WEBURL,url);
        editor.putString(KEY_IP,ipt);
        // commit() writes synchronously, so the field change below follows a completed write.
        editor.commit();
        weburl=url;
        ip=ipt;
    }

    public void UpdateCommUsrPwd(String passwd) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(KEY_COMUSR_ONE,passwd);
        editor.commit();
        usr_one_pwd=passwd;
    }
    public void UpdateVersionType(int type) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putInt(UPDATE_VERSION_TYPE,type);
        editor.commit();
        version_type=type;
    }
    public void UpdateScreenPic(int screen) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putInt(KEY_SCREEN_PIC,screen);
        editor.commit();
        screen_pic=screen;
    }
    public void UpdateResourceMD5(String md5) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(KEY_RESOURCE_MD5,md5);
        editor.commit();
        resource_md5=md5;
    }
    public void UpdateResourceVersion(int version) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putInt(KEY_RESOURCE_VERSION,version);
        editor.commit();
        resource_version=version;
    }
    /**
     * 获得实例对象
     */
    public static HMSharedPrefs get(Context context) {
        // Not synchronized; two first calls racing could build two instances.
        if (mInstance == null) {
            // The application context is kept so the singleton does not hold an Activity.
            mInstance = new HMSharedPrefs(context.getApplicationContext());
        }
        return mInstance;
    }

    public String getWeburl() {
        return weburl;
    }



    public String getCommUsrPwd() {
        return usr_one_pwd;
    }

    public int getVersionType() { return version_type;}

    public String getIP() {
        return ip;
    }

    public int getScreenPic() {
        return screen_pic;
    }

    public String getresource_md5() {
        return resource_md5;
    }

    public int  getResource_version() {
        return resource_version;
    }
}
