/*
 * Gathers the app's shared constants in one static class with no methods or state: server and map
 * API URL pieces, query fragments naming remote services and their methods, intent action and
 * extra strings, file paths, storage keys, and integer codes for results, events and dialogs. The
 * URL pieces are shaped for concatenation: a base URL first, then one fragment starting with
 * '?serviceName=', then fragments starting with '&method=', so the order of joining decides
 * whether the query string parses. Each field is a compile-time constant, so classes compiled
 * against it copy the value in and must be rebuilt when one changes.
 */
package com.eldatro.util;

public class Globals {

	// application

	public static final String SERVICE_CALL = "4000000000";
	
	public static final String collectPosition="COLLECTPOSITION";
	
	// action定义
	public static final String ACTION_CONTACT_FRESH = "com.weizhiquan.intent.action.CONTACT_FRESH";
	/**
	 * Intent actions match only as exact text, so whatever sends this action and whatever filters
	 * for it must use the identical string, including the shared prefix.
	 */
	public static final String ACTION_BIND_EQU = "com.weizhiquan.intent.action.BIND_EQU";

	// 地图选择导航ACTION定义
	public static final String BAIDU_NAVI = "com.baidu.navi";

	/**
	 * Fully qualified activity class inside the package named by BAIDU_NAVI; the pair together
	 * names one explicit component, so a change to either must keep them consistent.
	 */
	public static final String BAIDU_NAVI_CLASS = "com.baidu.navi.ui.MainActivity";

	// 网络请求URL
	public static final String HTTP_REQUEST_URL_BAIDU = "http://api.map.baidu.com/ag/coord/convert";
	/**
	 * Joined in this order: the convert URL, this fragment, a source coordinate type, then
	 * HTTP_ZBXX_BAIDU; the '?' here opens the query, so it must come first.
	 */
	public static final String HTTP_SERVICE_NAME_BAIDU ="?from=";
	/**
	 * Starts with '&', so it only works after the '?from=' fragment and its value, never straight
	 * after the base URL.
	 */
	public static final String HTTP_ZBXX_BAIDU="&to=4";
	/**
	 * HTTP_REQUEST_URL and userWSDL spell this host out as literals rather than building on this
	 * field, so moving the server means editing each string.
	 */
	public static final String DACHEBAO_WEBSERVICE_IP = "service.example";
	
	// dachebao

	public static final String HTTP_REQUEST_URL = "http://service.example:8080/wzqserver/wzqservice";
	/**
	 * The '?' opens the query string, so one service fragment goes straight after HTTP_REQUEST_URL
	 * and the '&method=' fragment follows; putting a method fragment first would fold its text
	 * into the path.
	 */
	public static final String HTTP_SERVICE_NAME = "?serviceName=UserService";
	public static final String HTTP_SERVICE_INDEX = "?serviceName=IndexService";
	// UserService
	public static final String HTTP_VERIFY_REGISTER = "&method=checkBuinessWZT";// 验证验证码
	public static final String HTTP_VERIFY_METHOD = "&method=sendVerifyCodeWZT";// 发送验证码
	public static final String HTTP_REGISTER_METHOD = "&method=register_wzt";// 注册
	/**
	 * Differs from HTTP_REGISTER_METHOD only in the method name sent, so picking one or the other
	 * decides which server method handles the registration.
	 */
	public static final String HTTP_REGISTER_METHOD2 = "&method=register_wztNotCode";// 注册
	
	public static final String HTTP_FIND_PWD_METHOD = "&method=getNewPasswordWZT";// 发送短信
	public static final String HTTP_MODIFY_PWD_METHOD = "&method=modifyPasswordWZT"; // 修改密码
	public static final String HTTP_FIND_NAME_METHOD = "&method=getUserInfoByMobileWZT";// 根据账号获取用户信息,主要是名字
	public static final String HTTP_LOGIN_METHOD = "&method=login_wzt";
	public static final String HTTP_CHANGE_NAME_METHOD = "&method=modifyUserinfoWZT";
	public static final String HTTP_CHANGE_REMARK = "&method=addRemark";
	public static final String HTTP_CHANGE_CELL_METHOD = "&method=modifyMobile";
	public static final String HTTP_CHANGE_GENDER = "&method=modifySex";
	public static final String HTTP_CHANGE_SIGNATURE = "&method=autograph";
	/**
	 * Holds the same text as HTTP_FIND_NAME_METHOD, so both fields send the identical method
	 * parameter.
	 */
	public static final String HTTP_FIND_INFO_METHOD = "&method=getUserInfoByMobileWZT";// 根据账号获取用户信息,主要是名字
	public static final String HTTP_FIND_INFO_WITHOUT_EQU = "&method=getUserInfoByMobile_WZQ";// 根据账号获取用户信息,主要是名字
	public static final String HTTP_UPLOAD_PORTRAIT = "&method=addPhotoUrl";
	public static final String HTTP_GET_PORTRAIT = "&method=getPhotoUrl";

	
	// dachebao mappush
	
	
	public static final String HTTP_SERVICE_NAME_BIND_BAIDU = "?serviceName=MessageService";
	/**
	 * HTTP_SERVICE_NAME_BIND_BAIDU and HTTP_SERVICE_MESSAGE hold the same
	 * '?serviceName=MessageService' text, so either can sit in front of this method fragment.
	 */
	public static final String HTTP_CHANNEL_BIND_METHOD = "&method=bindBaiduAccount";
	
	
	public static final String IF_EMPTY="ifEmpty";
	

	// targetNameSpace
	public static final String targetNameSpace = "http://api.map.baidu.com/";
	// 坐标解析
	public static final String conVertPos = "ag/coord/convert";
	
	
	
	public static final String ACTION_MESSAGE_NUM = "com.weizhiquan.intent.action.MESSAGE_NUM";

	// globals
	public static final int MESSAGE_INVITE = 1;
	/**
	 * Invite kinds 1 and 2 reuse small numbers that also appear among the status codes
	 * (CODE_SUCCESS is 2), so compare an invite value only against this pair.
	 */
	public static final int WZQ_INVITE = 2;

	/**
	 * Values 500, 1001 and 444 are clear of every event code and dialog id in this class, so one
	 * handler can switch on them together without a clash.
	 */
	public static final int NETWORK_ERROR = 500;
	public static final int BAD_CONNECTION = 1001;
	public static final int CONNECTION_ERROR = 444;
	
	// 文件
	public static final String APP_PATH = "/sdcard/weizhiquan";

	/**
	 * Ends in '/', so a file name can be appended directly; WRITE_LOG_PIC_LOCALPATH equals this
	 * folder plus 'temp.jpg', while APP_PATH has no trailing slash and needs one added before a
	 * name.
	 */
	public static final String READ_PIC_LOCATION = "/sdcard/weizhitong/";
	public static final String TAKEPHOTO_PATH = "dachebao/";
	/**
	 * Written out in full rather than built from READ_PIC_LOCATION, so moving that folder means
	 * changing both strings.
	 */
	public static final String WRITE_LOG_PIC_LOCALPATH = "/sdcard/weizhitong/temp.jpg"; // 图片临时存储
	//网络URL
	public static final String HTTP_ACTION_PARAM = "&parmJson=";
	/**
	 * HTTP_ACTION_PARAM ends in '=', so text appended after it becomes that parameter's value and
	 * must be URL-encoded when it holds '&', '=' or spaces; this field has no prefix at all, so it
	 * cannot be appended to a URL the way the fragments can.
	 */
	public static final String HTTP_ACTION_SEARCHTAXI = "SearchTaxi";
	public static final String FTP_URL = "files.example";
	public static final String FTP_USERNAME = "photos";
	public static final String FTP_PASSWORD = "FTP_PASSWORD_PLACEHOLDER";
	/**
	 * 21 is the standard FTP control port, used together with FTP_URL and the login pair above.
	 */
	public static final int FTP_PORT = 21;
	
	
	
	
	
	/**
	 * A stored value is found again only through the identical key text, so editing any of these
	 * keys leaves data already saved under the old text out of reach.
	 */
	public static final String SHARED_USER_KEY = "www.weizhitong.com";
	public static final String SHARED_POSITION_KEY="writeposition";
	public static final String SHARED_POSITIONPARAM_KEY="setpositionparam";
	public static final String SHARED_ADDRSS_KEY="writeaddress";
	
	
	
	//接口类
	public static final String HTTP_SERVICE_NAME_PUSH = "?serviceName=PushService";
	public static final String HTTP_PUSH_MESSAGE = "&method=messagePush";
	
	public static final String HTTP_ZBXX_METHOD = "&method=roundInfo";
	public static final String searchCalledContact_taxi = "SEARCHCALLED";
	public static final String SearchTaxi = "SEARCHTAXI";
	
	public static final String userWSDL = "http://service.example:/services/CFBService/SystemService";
	
	
	
	public static final String HTTP_GET_POSITION = "&method=getPosition";
	
	public static final String HTTP_REQ_OBD_DATA2 = "&method=getCarFuelByTime";
	public static final String HTTP_REQ_SERVER_TIME = "&method=getDatetime";		//获取服务器时间
	public static final String HTTP_REQ_SYNC_OBD_DATA = "&method=addCarFuel";
	
	
	public static final String HTTP_REQ_SHARE_SERVICE = "?serviceName=OBDShareService";
	public static final String HTTP_REQ_DEL_OBD_AND_GPS = "&method=delOBDAndGPS";
	public static final String HTTP_REQ_ADD_OBD_AND_GPS = "&method=addOBDAndGPS";
	public static final String HTTP_RECEIVE_OBD_SHARE = "&method=receiveOBDShareAll";
	public static final String HTTP_RECEIVE_OBD_SHARE_SEARCH = "&method=receiveOBDShareSeek";
	public static final String HTTP_REQ_MY_SHARE = "&method=getShare";		//获取分享
	public static final String HTTP_REQ_MY_SHARE_SEARCH = "&method=getOBDSeek";	//获取分享后的搜索
	public static final String HTTP_REQ_ADD_MY_SHARE = "&method=addShare";
	public static final String HTTP_DEL_MY_SHARE = "&method=deleteShare";
	
	public static final String HTTP_REQ_OBD_EQU_LSIT = "&method=getOBDList";
	public static final String HTTP_REQ_ADD_OBD_EQU = "&method=addOBDUseDevice";
	public static final String HTTP_REQ_DEL_OBD_EQU = "&method=delOBDDevice";
	public static final String HTTP_REQ_SAVE_SETTING = "&method=setOBDDevice";
	public static final String HTTP_REQ_OBD_DATA = "&method=getCarFuel";
	public static final String HTTP_GET_TRACKDATA = "&method=getUserTrack";
	
	
	public static final String HTTP_REQ_SET_DEFAULT = "&method=setUseOBD";
	public static final String HTTP_SERVICE_NAME_SETTINT = "?serviceName=SettingService";
	
	public static final String HTTP_GET_OBD_POSITION = "&method=getOBDPosition";
	
	/**
	 * The text uses the '.extra.' form shared with EXTRA_IS_FORCE_UPDATE and the other extras
	 * below, so it reads as a key for data carried in an intent; sender and receiver must use the
	 * same string.
	 */
	public static final String ACTION_ARRAY_APP ="com.weizhiquan.intent.extra.ARRAY_APP";
	
	
	public static final String ACTION_DIS_ALL = "com.weizhiquan.intent.action.DIS_ALL";

	public static final String DACHEBAO_WEBSERVICE_PORT = "";
	public static final String EXTRA_IS_FORCE_UPDATE = "com.weizhiquan.intent.extra.EXTRA_IS_FORCE_UPDATE"; // 是否强制更新
	public static final String EXTRA_UPDATE_URL = "com.weizhiquan.intent.extra.EXTRA_UPDATE_URL"; // 升级地址
	public static final String EXTRA_UPDATE_VERSION = "com.weizhiquan.intent.extra.EXTRA_UPDATE_VERSION"; // 升级版本
	public static final String ACTION_CONFIRM_APP = "com.weizhiquan.intent.action.CONFIRM_APP";
	
	
	
	
	
	
	
	public static final String HTTP_SERVICE_NAME_REPAIR_RECORD = "?serviceName=OBDRepairRecordService";
	public static final String HTTP_REQ_WRITE_RECORD = "&method=addRepairRecord";
	public static final String HTTP_REQ_DISPLAY_RECORD = "&method=getRepairRecord";
	public static final String HTTP_REQ_DEL_RECORD = "&method=deleteRepairRecord";
	
	public static final String HTTP_REQ_SYNC_CURRENT = "&method=addActualtimeCarFuel";
	
	public final static String WEIXIN_NAME = "com.tencent.mm";
	
	public final static String WHAT_APP = "what_app";
	
	
	
	//查询故障代码：
	public final static String HTTP_REQ_FAULT_DETAILS = "&method=getObdFaultdetails";
	public final static String HTTP_REQ_SYNC_OBD_FAULT_CODE ="&method=addObdRealFault";
	public final static String HTTP_SERVICE_NAME_OBD = "?serviceName=OBDService";
	
	
	
	public final static String HTTP_REQ_FEEDBACK = "&method=opinionFeedback";
	public final static String HTTP_SERVICE_NAME_OBD_FEEDBACK = "?serviceName=OBDOpinionService";
	
	
	
	
	
	public final static String SHARED_LOG_KEY = "writelog";
	
	// 短信
	public final static String SMS_URI_INBOX = "content://sms/inbox";
	/**
	 * The platform's broadcast action for an incoming SMS; SMS_URI_INBOX just above is the content
	 * URI of the SMS inbox, queried through a content resolver.
	 */
	public final static String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	public static final String UNREAD_MESSAGE = "unread_message";
	
	//地址接口
	public static final String HTTP_GET_MY_ADDRESS="&method=getOwnerAddress";
	public static final String HTTP_GET_WHOSE_ADDRESS="&method=getOwnerInfoByMobile";
	public static final String HTTP_GET_BIND_EQU_ADDRESS="&method=getMyselfAddress";
	
	
	
	
	
	//log接口类
	public final static String HTTP_SERVICE_NAME_LOG = "?serviceName=DailyService";
	public final static String HTTP_LOG_SENDLOG = "&method=saveDaily";
	public final static String HTTP_LOG_DELLOG = "&method=deleteDaily";
	public final static String HTTP_LOG_GETLOG = "&method=listMyDaily";
	public final static String HTTP_LOG_GETOTHER = "&method=newestDaily";
	public final static String HTTP_LOG_GETRIGHTSETTING="&method=getRights_p2m";
	
	public final static String HTTP_LOG_DELRIGHTSETTING="&method=deleteRight";
	public final static String HTTP_LOG_BINDEQUSETTING="&method=BindingEquipment";
	public final static String HTTP_LOG_ADDEQUSETTING="&method=addEquipment";
	public final static String HTTP_LOG_MANAGERIGHTSETTING="&method=manageRight";
	/**
	 * Differs from HTTP_LOG_GETRIGHTSETTING only in the suffix 'm2p' versus 'p2m', so a mix-up
	 * between the two fields sends the other method name.
	 */
	public final static String HTTP_LOG_GETRIGHTMSETTING="&method=getRights_m2p";	
	
	
	//首页
	
	public static final String HTTP_MANAGER_APP = "&method=manageApp";
	public final static String HTTP_HOMEPAGE_SEARCH ="&method=getIndexDimList";//首页应用查询
	public final static String HTTP_HOMEPAGE_FUNCTIONLIST = "&method=getAppList";//首页功能管理刷新
	public final static String HTTP_HOMEPAGE_GETINDEX="&method=getIndexList";//首页应用显示
	public final static String HTTP_CONTACT_HOMEPAGE="&method=addToIndex";//通讯录添加首页应用
	public final static String HTTP_HOMEPAGE_DISALL = "&method=renewIndex";//恢复默认应用
	public final static String HTTP_HOMEPAGE_SETTOP="&method=setTop";//置顶应用
	
	public static final String HTTP_HOMEPAGE_MESSAGENUM="&method=getUnreadMessageCount";
	
	
	public static final String HTTP_HOMEPAGE_DELETE="&method=delFromIndex";//首页删除
	
	
	//首页消息中心
	public static final String HTTP_HOMEPAGE_GETMESSAGE="&method=getMessage";
	
	//通讯录
	public static final String HTTP_CONTACT_ADDPHONE="&method=addAddress";
	/**
	 * A bare method name with no '&method=' prefix, unlike the rest of this group, so it cannot be
	 * appended after a service fragment as they are; HTTP_SERVICE_CONTACT_CHECKPHONE below
	 * likewise lacks '?serviceName='.
	 */
	public static final String HTTP_CONTACT_CHECKPHONE="checkAddress";
	public static final String HTTP_CONTACT_INVITEHONE="&method=invite";
	public static final String HTTP_CONTACT_GETPHONE="&method=getAddressList";
	public static final String HTTP_CONTACT_DELETE="&method=deleteAddress";
	
	public static final String HTTP_CONTACT_JOINCIRCLE="&method=joinCircle";
	
	public static final String HTTP_CONTACT_EXITCIRCLE="&method=withdrawn";
	public static final String HTTP_CONTACT_GETCIRCLE="&method=ListCircleByID";
	
	//通讯录接口类
	public static final String HTTP_SERVICE_CONTACT_CIRCLE = "?serviceName=CircleService";
	public static final String HTTP_SERVICE_CONTACT_CHECKPHONE = "AddressService";
	public static final String HTTP_SERVICE_CONTACT_ADDPHONE = "?serviceName=AddressService";
	
	
	//推送百度
	public static final String HTTP_SERVICE_MESSAGE = "?serviceName=MessageService";
	
	//搜索
	public static final String HTTP_SERVICE_NAME_SEARCH="?serviceName=SearchService";
	
	public static final String HTTP_SEARCH_GROUND="&method=ListCircleDimByID";
	

	/**
	 * Holds the same text as HTTP_SERVICE_NAME_SEARCH, so either field produces the same URL.
	 */
	public static final String HTTP_SERVICE_NAME_ZBXX="?serviceName=SearchService";
	public static final String HTTP_GET_SHAREINFO = "&method=getShareStauts";
	
	public static final String HTTP_GET_EQUDETAIL = "&method=getDeviceDetails";
	public static final String HTTP_GET_SHAREEQULIST = "&method=getEquipmentShare";
	
	public static final String HTTP_GET_SHAREANDPOSITION = "&method=getWZTRights";
	public static final String HTTP_MANAGE_RIGHTS = "&method=manageRight2";
	
	//设置列表接口
	public static final String HTTP_LIST_EQUMENT = "&method=getListAddEquipment";
	public static final String HTTP_LIST_DELEQU = "&method=delAddEquipment";
	public static final String HTTP_LIST_BINDEQU = "&method=listBindingEquipment";
	public static final String HTTP_LIST_ADDEQU = "&method=listAddEquipment";
	public static final String HTTP_LIST_UNBINDEQU = "&method=delBindingEquipment";
	public static final String HTTP_LIST_MODIFYEQU = "&method=updateAddEquipment";
	
	
	// APP状态
	public static final int CODE_SUCCESS = 2; // 成功
	/**
	 * Only 2 and 4 are defined, so a check against CODE_SUCCESS alone treats any other status
	 * value as not successful.
	 */
	public static final int CODE_FAILURE = 4; // 失败

	// event
	public static final int SET_NETWORK = 222;

	/**
	 * Event codes must stay distinct from one another; the ones here span 11–14, 110–118, 222 and
	 * 1320–1337 with no repeats, and none equals a dialog id below.
	 */
	public static final int ADD_CONTRACTS = 113;
	public static final int FEFRESH_CONTRACTS = 114;
	public static final int ADD_CONTRACTS_BYPHONE = 115;
	public static final int CHANGE_REMARK =116;
	public static final int DISPLAY_CONTRACTS=117;
	public static final int OPEN_CONTRACTS=118;
	public static final int REFRESH_MY_LOG = 111;
	public static final int UPLOAD_MY_LOG = 112;
	public static final int WRITE_LOG = 110;
	
	public static final int REFRESH = 11;
	public static final int REFRESHING = 12;
	public static final int REFRESH_EQULIST = 13;
	public static final int START_REFRESH_EQU = 14;
	
	public static final int EQU_LONG_CLICK = 1325;
	
	public static final int SELECT_EQU = 1320;
	public static final int SELECT_EQU_FINISH = 1321;
	public static final int SET_TIME = 1322;	
	public static final int SET_TIME_FINISH = 1323;
	public static final int SET_METHOD = 1324;
	
	public static final int REFRESH_EQU_LIST = 1330;
	public static final int REFRESH_EQU_LIST_FINISH = 1331;
	
	
	public static final int ADD_EQU = 1326;
	public static final int ADD_EQU_FINISH = 1327;
	
	
	public static final int CHANGE_SIGNATURE = 1328;
	public static final int CHANGE_SIGNATURE_FINISH = 1329;
	
	public static final int BIND_EQU = 1332;
	public static final int BIND_EQU_FINISH = 1333;
	
	public static final int UNBIND_FINISH = 1334;
	
	public static final int SHARE_TO = 1335;
	public static final int SHARE_TO_FINISH = 1336;
	
	public static final int OPEN_TRACK = 1337;
	
	public static final  String FIRST_INSTALL = "first_install";
	// Dailog
	// 登陆
	public static final int dlg_login = 1003;
	/**
	 * Dialog ids 1003, 1010–1023 and 1030 are each unique and clear of the event and error codes
	 * above, so a new dialog needs a value not yet in that set, such as 1024.
	 */
	public static final int DIALOG_AMBITTUSLIST_LONGCLICK = 1010;
	public static final int DIALOG_AMBITTUSLIST_DELPOSSHARE = 1011;
	public static final int DIALOG_AMBITTUSLIST_DELTRACKSHARE = 1012;
	
	public static final int DIALOG_TEMPLATE_LONGCLICK = 1013;
	public static final int DIALOG_TEMPLATE_EDIT = 1014;
	public static final int DIALOG_LOGIN_FORCE_UPDATE = 1015;
	public static final int DIALOG_LOGIN_CONFIRM_UPDATE = 1016;
	public static final int DIALOG_AMBITTUSLIST_NOTRACKRIGHT =1017;
	public static final int DIALOG_DISPLAY_TRACK =1018;
	public static final int DIALOG_SEND_UPLOG =1019;
	public static final int DIALOG_CONTACTLIST_LONGCLICK =1020;
	public static final int DIALOG_HOMEPAGELIST_LONGCLICK =1021;
	public static final int DIALOG_MESSAGELIST_LONGCLICK =1022;
	public static final int DIALOG_GROUP_JOIN=1023;
	public static final int DIALOG_EXIT=1030;

}
