/*
 * Holds shared string constants: server host and port values, preference keys for settings, and
 * Intent extra names for passing data between activities. The CONFIG_ values equal the literal
 * keys IMConfig passes to Utils, so changing one side without the other makes settings read and
 * write different entries.
 */
package com.baidu.android.imbclient.common;

/**
 * 常量类
 * 
 */
public class IMBClientConstants {

    // 局域网UI服务器
    public static final String LIGHTAPPIP = "10.46.189.39";
    // 外网UI服务器
    public static final String FILE_UI_URL = "203.0.113.160";
    /**
     * Ports are kept as strings, so a caller that needs a number must parse them.
     */
    public static final String FILE_UI_PORT = "8007";
    public static final String PORT = "8080";

	/**
	 * 设置界面配置信息
	 */
	public static final String CONFIG_VIBRATE = "config_vibrate";
	public static final String CONFIG_RING = "config_ring";
	public static final String CONFIG_NOTIFICATIONBAR = "config_notificationbar";
	public static final String CONFIG_FIRSTLOGIN = "config_firstlogin";
	public static final String CONFIG_PASS_LAPPS = "config_passLapps";
	public static final String CONFIG_CURLOGINLAPP = "config_curLoginLapp";
	/**
	 * Activity跳转所需的Extra
	 */
	public static final String EXTRA_TYPE = "type";
	/**
	 * The sender and the reader of an Intent must use the same constant, or the extra is not
	 * found.
	 */
	public static final String EXTRA_UID = "uid";
	public static final String EXTRA_UIDS = "uids";
	public static final String EXTRA_DURATION = "duration";
	public static final String EXTRA_USER_NAME = "user_name";
    public static final String EXTRA_USER = "user";
	public static final String EXTRA_FGROUPID = "fgroup_id";
	public static final String EXTRA_GROUP_ID = "group_id";
	public static final String EXTRA_GROUP = "group_all_infomation";
	public static final String EXTRA_GROUP_INFO = "group_info";
	public static final String EXTRA_CREATE_GROUP = "create_group";
	public static final String EXTRA_ADD_MEMBER = "add_member";
	/**
	 * 选择联系人界面的选择模式
	 */
	public static final String EXTRA_SELECTION_MODE = "selection_mode";

}
