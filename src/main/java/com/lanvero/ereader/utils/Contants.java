/*
 * Holds the app-wide constants that other code reads directly as static fields. They cover service
 * endpoints built by adding action names to one base address, shared-preference key names, storage
 * folders, and status and result codes sent through handlers. They also cover network and buffer
 * sizes, file type strings and thread pool settings. The storage paths are non-final, but the
 * derived ones are computed once when the class loads, so later reassignment does not carry
 * through to them.
 */
package com.lanvero.ereader.utils;

public class Contants{
	/**终端与云服务通讯底层URL**/
	public static final String URL_STORE = "https://www.readerbox.example/";
	/**
	 * These are compile-time constants: each is the base URL with its action path appended, and
	 * code using them gets the joined value inlined when it is compiled.
	 */
	public static final String URL_LOGIN = URL_STORE+"deviceLogin.action"; //登录服务请求串
	public static final String URL_BUY = URL_STORE+"createListBook.action"; //购买服务请求串
	public static final String URL_UPDATE = URL_STORE+"deviceUpdate.action"; //更新服务请求串
	public static final String URL_DOWNOBJEC = URL_STORE+"deviceDownObject.action"; //文件下载服务请求串
	public static final String URL_SYNCHRO = URL_STORE+"deviceSynchro.action"; //终端与云端同步服务请求串
	/**
	 * This is a separate action from URL_SYNCHRO, although both carry the same description.
	 */
	public static final String URL_OBJECTSYNCHRO = URL_STORE+"deviceObjectSynchro.action"; //终端与云端同步服务请求串
	public static final String URL_BIND = URL_STORE+"deviceBinding.action"; //终端绑定服务请求串
	public static final String URL_UNBIND = URL_STORE+"deviceUnbinding.action"; //终端解绑服务请求串
	public static final String URL_GETBACKPWD = URL_STORE+"deviceGetbackPWD.action"; //获取密码服务请求串
	public static final String URL_LAND = URL_STORE+"deviceLand.action"; //登录标识服务请求串
	public static final String URL_STORE_PAD = URL_STORE+"pad/index.jsp"; //平板商城首页
	/**整个平台的标志**/
	public static final String USER_AGENT = "xhAndroid"; //云服务器与终端对接的代理
	/**
	 * SPK_PATH and BOOK_TEMP are fixed to this package's data directory, so they only resolve
	 * under the package name com.lanvero.ereader.
	 */
	public static final String SPK_PATH = "/data/data/com.lanvero.ereader/"; 
    /**SharedPreference键值*/
    public static final String APP_VERSION = "app_version"; //应用版本标识
    /**
     * These are key names inside the preferences file named by SP_NAME, not stored values; for
     * USER_STATE the values are the USER_STATE_* strings further down.
     */
    public static final String USER_STATE = "user_state"; //用户登录状态标识
    public static final String SYS_STATE = "sys_state"; //系统运行状态标识
    public static final String SYS_VERSION = "sys_version"; //云端系统版本号标识
    public static final String DRM_VERSION = "drm_version"; //云端应用版本号标识
    public static final String USER = "user"; //用户登录用户名  涉及终端用户隐私数据，不可丢失
    public static final String SYNC_TIME = "sync_time"; //系统同步时间
    public static final String AGREEMENT = "agreement"; //用户隐私协议标识
    public static final String BIND_USER = "bind_user"; //终端绑定用户标识
    public static final String SETUP = "setup";
    public static final String SEARCH_KEY = "search"; //为搜索判断标识
    public static final String DEVICES_ID = "devices_id"; //设备ID标识
    public static final String DEVICES_TYPE = "devices_type"; //设备类型标识
    /**
     * Imported books get keys that start with this string, so in the existing example, 10001 is
     * the prefix followed by 1.
     */
    public static final String EXTERNAL_BOOK_PREFIX = "1000"; //外部导入图书主键前缀(例：10001)
    
	/**私有文件夹宏定义*/
	public static String PATH = "/sdcard";
	/**
	 * PATH_PAPER, PATH_EBOOK, PATH_EBOOK_IMG, PATH_TEMP and USER_AES_BACKUP are built from this
	 * value once at class initialisation, so changing PATH_EREADER afterwards leaves them pointing
	 * under /Readerbox/.
	 */
	public static String PATH_EREADER = "/Readerbox/"; //文件储存主目录
	public static String PATH_PAPER = PATH_EREADER+"newspaper/"; //报纸目录
	public static String PATH_EBOOK = PATH_EREADER+"books/"; //图书目录
	public static String PATH_EBOOK_IMG = PATH_EREADER+"images/";//图书封面目录
	public static String PATH_TEMP = PATH_EREADER+"temp/";//临时文件目录
	public static String BOOK_TEMP = "/data/data/com.lanvero.ereader/.tmp"; //图书临时目录
	/**用户隐私信息备份文件**/
	public static String USER_AES_BACKUP = PATH_EREADER+".cfg";//用户隐私信息备份文件名
	
	/**用户状态定义*/
	public static final String USER_STATE_NORMAL = "normal"; //用户普通状态
    public static final String USER_STATE_LOGIN = "login"; //用户登陆状态
    public static final String USER_STATE_LOGOUT = "logout"; //用户登出状态
    
    /**系统状态定义***/
    public static final int SYS_STATE_NORMAL = 0; //系统处于普通状态标志值
    public static final int SYS_STATE_DOWNLOAD = 1;//系统处于下载状态标志值
    public static final int SYS_STATE_SYNC = 2; // 系统处于同步状态标志值
    
	/**应用Activity退出宏定义**/
	public static final int BACK_FLAG_SETTING = 0; //系统返回值
	public static final int BACK_FLAG_CONFIRM = 1; 
    
	/**应用解析设置宏定义**/
	public static final int SETTING_FLAG_LOGIN = 1; //登陆请求
	public static final int SETTING_FLAG_BIND = 2; //绑定请求
	public static final int SETTING_FLAG_UNBIND = 3; //解绑请求
	
	/**应用搜索回调标识宏定义**/
	public static final int SEARCH_NO = 0; //搜索handler回调值
	public static final int SEARCH_YES = 1; //搜索handler回调值
	
	/**应用返回值宏定义**/
    public static final int REQUEST_FAIL = -1; //服务端无连接
    public static final int SERVER_ERROR = -2; //服务端错误
    public static final int DATA_ERROR = -3; //数据错误
    public static final int REQUEST_TIMEOUT = -4; //数据请求时间超时错误
    
    /**
     * 102400 is 100 × 1024.
     */
    public static final int IMAGE_MAX_SIZE = 102400;
    
    /**应用Sys_Task回调标志值**/
    public static final int SYS_TASK_EXIT = -1;  //终端运行状态，退出标志值
    public static final int SYS_TASK_SYNCDEVICES = 1; //终端运行状态，同步信息标志值
    public static final int SYS_TASK_SYNCOBJECT = 2; //终端运行状态，同步对象服务标志值
    public static final int SYS_TASK_DOWN = 3; //终端运行状态，下载对象服务标志值
    public static final int SYS_TASK_LOGIN = 4; //终端运行状态，登陆服务标志值
    public static final int SYS_TASK_UPDATE = 5; //终端运行状态，更新服务标志值
    public static final int SYS_TASK_DRM = 6; //终端运行状态，DRM解析服务标志值
    public static final int SYS_TASK_DOWN_PRO = 7; //终端运行状态，下载进度更新标志值
    public static final int SYS_TASK_UNBIND = 8; //终端运行状态，解绑清空标志值
    
    /**应用登陆服务回调返回标志值**/
    public static final int LOGIN_SUCCESS = 30;
    public static final int LOGIN_ERROR_PASSWORD = 7;
    public static final int LOGIN_ERROR_NOTBIND = 8;
    
    /**应用注册服务回调返回标志值**/
    public static final int REG_SUCCESS = 50;
	public static final int REG_ERROR_EMAIL = 1;
	public static final int REG_ERROR_DEVICEID = 2;
    
    /**应用获取密码服务回调返回标志值**/
	public static final int GETPWD_ERROR = 1;
	public static final int GETPWD_SUCCESS = 2;
	
    /**应用绑定服务回调返回标志值**/
    public static final int BIND_SUCCESS = 40;
	public static final int BIND_ERROR_PASSWORD = 1;
	public static final int BIND_ERROR_LIMIT = 2;
	public static final int BIND_ERROR_BINDING = 3;
	
    /**应用解绑服务回调返回标志值**/
    public static final int UNBIND_SUCCESS = 20;
	public static final int UNBIND_ERROR_PASSWORD = 4;
	public static final int UNBIND_ERROR_BINDING = 5;
	public static final int UNBIND_ERROR_NOBIND = 6;
	
	/**常用配置标签**/
	public final static String TAG = "E-Reader"; //调试标签
	public final static String MAIN_ACTION = "ShelfActivity"; //应用默认启动Activity标识
	public final static String SP_NAME = "E-Reader"; //SharedPreference标识
	/**
	 * Both timeouts have the same value, 30000.
	 */
	public final static int SO_TIMEOUT = 30000;//获取数据超时宏
	public final static int CONNECTION_TIMEOUT = 30000; //获取连接超时
	public final static int BUFFER_SIZE = 1024;  //传输分段大小宏
	/**
	 * DOWN_BLOCK is four times BUFFER_SIZE: 4096 = 4 × 1024.
	 */
	public final static int DOWN_BLOCK = 4096; //下载传输分段大小宏
	public final static String SPECIAL_IMEI = "000000000000000"; //无效的IMEI值
	public final static String EBOOK_TYPE_PAPER = "paper"; //文件下载类型为报纸
	public final static String EBOOK_TYPE_BOOK = "book"; //文件下载类型为图书
	public final static String FILE_TYPE_EPUB = "epub"; //文件类型为EPUB
	public final static String FILE_TYPE_PDF = "pdf"; //文件类型为PDF
	public final static String FILE_TYPE_TEMP = "tmp"; //临时文件类型
	/**
	 * FILE_EXTENSION is FILE_TYPE_XHE with a leading dot, so use FILE_EXTENSION when building a
	 * file name and FILE_TYPE_XHE when comparing a bare type.
	 */
	public final static String FILE_EXTENSION = ".xhe"; //文件扩展名
	public final static String FILE_TYPE_TXT = "txt"; //文件类型为TXT
	public final static String FILE_TYPE_SPK = "spk"; //文件类型为客户端密钥文件
	public final static String FILE_TYPE_ZIP = "zip"; //文件类型为ZIP
	public final static String FILE_TYPE_XHE = "xhe"; //文件类型为xhe
	public final static String FILE_TYPE_IMG = "jpg";//图片文件  
	public final static String SPECIAL_ANDROID_ID = "9774d56d682e549c"; //无效的ANDROID_ID值
    /**
     * Usable states are positive (downloading 1, normal 2), while deleted (-1) and exception (-2)
     * are negative.
     */
    public final static int EBOOK_STATE_NORMAL = 2;  //电子书状态正常状态
    public final static int EBOOK_STATE_DOWN = 1;  //电子书状态下载中状态
    public final static int EBOOK_STATE_EXCEPTION = -2;  //电子书状态异常状态
    public final static int EBOOK_STATE_DELETE = -1;  //电子书状态已删除状态
    
    /**用户列表操作标志值***/
    public final static int LIST_OPT_DELETE = -1; //删除图书标志
    public final static int LIST_OPT_UPDATE = 1; //刷新图书标志
    public final static int LIST_OPT_OPEN = 2; //打开图书标志
    public final static int LIST_OPT_REFRESH = 3;//界面刷新标志
    
    /**阅读器标签宏定义**/
    public final static int OPEN_ARTICLE = 2; //进入阅读时的默认篇目
    /**
     * The previous and next markers are -1 and +1 for both papers and articles.
     */
    public final static int PREV_PAPER = -1; //上一期报纸
    public final static int NEXT_PAPER = 1; //下一期报纸
    public final static int PREV_ARTICLE = -1; //上一篇文章
    public final static int NEXT_ARTICLE = 1; //下一篇文章
	public static final int READ_ANIM_NO = 1;//翻页的0动画
	public static final int READ_F_INOUT = 2;//文件进出log 
	public static final int READ_BOOKPROGRESS = 99;//更新书阅读进度
	
    /**
     * These three list kinds are numbered 0, 1 and 2.
     */
    public final static int READ_BOOK_INTRODUCTION = 0; //阅读器列表添加简介标志
    public final static int READ_BOOK_DIRECTORY = 1; //阅读器列表添加目录标志
    public final static int READ_BOOK_BOOKMARK = 2; //阅读器列表添加书签标志
	
    /**图书分类宏定义**/
    public static final int BOOKSHELF_OPEN = 1; //书架没有点击更多时
    public static final int BOOKLIST_OPEN = 2; //列表没有点击更多时
    
    /**Intent请求图书宏定义*/
    public static final int DOC_TYPE_FAIL = -1; //用于查DB库输错BOOK_type
    public static final int DOC_TYPE_TXT = 0; //用于查DB库输入BOOK_type
    public static final int DOC_TYPE_PDF = 1; //用于查DB库输入BOOK_type
    public static final int DOC_TYPE_EPUB = 2; //用于查DB库输入BOOK_type
    public static final int DOC_TYPE_DOC = 3; //用于查DB库输入BOOK_type
    public static final int DOC_TYPE_XLS = 4; //用于查DB库输入BOOK_type
    public static final int DOC_TYPE_HTML = 5; //用于查DB库输入BOOK_type
    public static final int DOC_TYPE_XML = 6; //用于查DB库输入BOOK_type
    public static final int DOC_TYPE_OTHER = 255; //用于查DB库输入BOOK_type
	
    /**线程池宏定义**/
    public final static int SYNC_MAX_POOLSIZE = 5; //同步线程池最大线程数
	public final static int SYNC_WORK_QUEUE = 100; //同步线程池队列大小
	public final static int SYNC_CORE_POOLSIZE = 3; //同步线程池连接池基本大小
	public final static int SYNC_TAG = 1; //同步线程池标志，用于回调
	
    public final static int DOWN_MAX_POOLSIZE = 5; //下载线程池最大线程数
	public final static int DOWN_WORK_QUEUE = 100; //下载线程池队列大小
	public final static int DOWN_CORE_POOLSIZE = 3; //下载线程池连接池基本大小
	/**
	 * The add and reduce flags are +1 and -1.
	 */
	public final static int DOWN_ADD = 1; //通知增加下载进度标志值
	public final static int DOWN_REDUCE = -1; //通知减少下载进度标志值
}
