/*
 * Shared constants for the app: preference, intent and device-info keys, network ports, RTSP
 * address templates, handler message codes, status and type codes, and file and folder names.
 * Primitive and String fields set from literals are compile-time constants, so Java copies their
 * values into each class that reads them, and changing one means recompiling those classes.
 * ROOT_PATH and ROOT_PATH2 are the exceptions: they are computed once, when the interface is first
 * initialized.
 */
package com.mitabex.skydrone.tools;

import android.os.Environment;

import com.mitabex.skydrone.base.MainApplication;

/**
 * 公共字段
 **/
public interface IConstants {

    /**
     * dialog显示参数
     */
    int ARGS_SHOW_DIALOG = 0;
    /**
     * Paired with ARGS_SHOW_DIALOG, so 0 means show and 1 means dismiss.
     */
    int ARGS_DISMISS_DIALOG = 1;

    /**
     * 当前wifi ssid
     */
    String CURRENT_WIFI_SSID = "current_wifi_ssid";


    /**
     * 飞机默认IP
     */

    String DEFAULT_DEV_IP = "192.168.8.15";


    /**
     * sp 定制key
     */
    String CUSTOMIZED_SHARE_KEY = "custom_made_key";
    /**
     * sp 假分辨率 key
     */
    String FAKE_RESOLUTION_SHARE_KEY = "fake_resolution_type";

    /**
     * sp 修复高度 key
     */
    String FIX_HEIGHT_SHARE_KEY = "fix_height";

    /**
     * sp 用户手动切换过方向 key
     */
    String SCREEN_DIRECTION_SHARE_KEY = "has_turn_screen";

    /**
     * wifi 连接
     */
    int ERROR_WIFI_IS_CONNECTED = 0xEEF5;
    /**
     * wifi 密码错误
     */
    int ERROR_WIFI_PWD_ERROR = 0xEEE0;


    /**
     * 默认的tcp端口号
     */
    int RTS_TCP_PORT = 2223;
    /**
     * udp 端口号(前)
     */
    int RTS_UDP_PORT = 2224;
    /**
     * udp 端口号(后)
     */
    int RTS_UDP_REAR_PORT = 2225;
    /**
     * 默认的thumbnail tcp端口号
     */
    int THUMBNAIL_TCP_PORT = 2226;

    /**
     * ctp tcp 端口号
     */
    int CTP_TCP_PORT = 3333;
    /**
     * AP模式下的udp端口号
     */
    int AP_MODE_UDP_PORT = 2228;
    /**
     * 应急码流端口(前)
     */
    int FRONT_EMERGENCY_VIDEO_PORT = 0x2710;
    /**
     * 应急码流端口(后)
     */
    int REAR_EMERGENCY_VIDEO_PORT = 0x2711;

    /**
     * 默认端口号
     */
    int DEFAULT_HTTP_PORT = 8080;

    /**
     * 计时器 刷新事件
     */
    int TIME_INTERVAL = 2000;

    /**
     * 页面每页展示的最多item数目
     */
    int PAGE_ITEM_MAX = 15;

    /**
     * 缓存文件夹默认大小
     */
    int DEFAULT_CACHE_SIZE = 200 * (1024 * 1024);

    /**
     * 虚拟分辨率级别
     */
    int FAKE_RESOLUTION_ORIGIN = 0; // 真实分辨率真实码流
    /**
     * Resolution levels run from 0 (real resolution and real stream) to 6; the trailing comments
     * give each level's width by height.
     */
    int FAKE_RESOLUTION_480 = 1; // 640*480
    int FAKE_RESOLUTION_640_720 = 2; // 640*720
    int FAKE_RESOLUTION_720 = 3; // 1280*720
    int FAKE_RESOLUTION_1080 = 4; // 1920*1080
    int FAKE_RESOLUTION_4K = 5; // 3840*2160
    int FAKE_RESOLUTION_720_1080 = 6; // 1280*1080

    /**
     * 语言
     * 0为中文
     * 1为英文
     */
    int FLAG_CHINESE = 0;
    int FLAG_ENGLISH = 1;

    /**
     * 码率级别
     */
    int RTS_LEVEL_SD = 0; // 普清
    /**
     * Bit-rate levels rise from 0 (SD) through 1 (HD) to 2 (full HD).
     */
    int RTS_LEVEL_HD = 1; // 高清
    int RTS_LEVEL_FHD = 2; // 全高清

    /**
     * 码流类型
     */
    String RTS_TYPE_JPEG = "0";
    /**
     * Stream types are strings, so a stored value must be compared with equals against "0" for
     * JPEG or "1" for H.264.
     */
    String RTS_TYPE_H264 = "1";

    String SUB_THUMB = "Thumb";
    /**
     * This is the four-letter text "null", not a null reference, so a check for it must compare
     * strings.
     */
    String DEFAULT_PATH = "null";


    /**
     * 传输协议类型
     */
    String RTS_NET_TYPE_TCP = "0";
    /**
     * Transport types are strings as well: "0" for TCP and "1" for UDP.
     */
    String RTS_NET_TYPE_UDP = "1";

    /**
     * 语言存储key
     */
    String KEY_APP_LANGUAGE_INDEX = "language_index";
    String DEV_SUPPORT_BUMPING = "support_bumping";
    /**
     * Value stored under DEV_SUPPORT_BUMPING when the feature is supported.
     */
    String SUPPORT_BUMPING = "1";

    /**
     * 投屏是否开启
     * 0 不支持
     * 1 支持
     */
    String DEV_SUPPORT_PROJECTION = "support_projection";
    /**
     * Value stored under DEV_SUPPORT_PROJECTION when projection is on; "0" means it is not
     * supported.
     */
    String SUPPORT_PROJECTION = "1";

    /**
     * 跳转到相册模式的key
     */
    int COME_FORM_DEV = 0; // 其他
    int COME_FORM_LOCAL = 1; // 本地


    /**
     * dev type
     */
    String DEV_RTS_TYPE = "rts_type";
    String DEV_RTS_NET_TYPE = "net_type";
    /**
     * DEV_PRODUCT and PRODUCT_TYPE hold the same key text, "product_type", so both name one entry.
     */
    String DEV_PRODUCT = "product_type"; // 设备型号
    String DEV_UUID = "uuid"; // 设备uuid
    String DEV_WORKSPACE_FRONT = "/DCIM/1";
    String DEV_WORKSPACE_REAR = "/DCIM/2";

    String PRODUCT_TYPE = "product_type"; // 设备类型

    /**
     * 前后录制
     */
    String DEV_REC_FRONT_SUPPORT = "forward_record_support";
    String DEV_REC_REAR_SUPPORT = "behind_record_support";

    /**
     * 前后摄像头支持
     */
    String DEV_FRONT_SUPPORT = "forward_support";
    String DEV_REAR_SUPPORT = "behind_support";
    /**
     * Value that marks dual front and rear support under the recording and camera support keys.
     */
    String DEV_REC_DUAL = "1";

    /**
     * 前后RTSP 支持
     */
    String DEV_RTSP_FRONT_SUPPORT = "rtsp_forward_support";
    String DEV_RTSP_REAR_SUPPORT = "rtsp_behind_support";

    int TAKE_PHOTO_REQUEST = 0;
    int RECORD_VIDEO_REQUEST = 1;
    int BROWSER_REQUEST_CODE = 2001;

    /**
     * browse mode
     */
    int BROWSE_DEV_MODE = 23131;
    int BROWSE_LOCAL_MODE = 23132;
    int BROWSE_RECORD_MODE = 23133;

    /**
     * 升级部分
     */
    int UPGRADE_SDK_TYPE = 2;

    String RTSP_URL = "rtsp://%s:554/264_rt/XXX.sd";
    String RTSP_FRONT_JPEG_URL = "rtsp://%s:554/avi_rt/front.sd";
    String RTSP_REAR_JPEG_URL = "rtsp://%s:554/avi_rt/rear.sd";
    String RTSP_URL_REAR = "rtsp://%s:554/264_rt/rear.sd";

    String GESTURE = "gesture";
    String IMAGE = "image";

    /**
     * Agreement保存到sp中的key
     */
    String KEY_HAS_AGREED = "has_agreed_with_agreement";


    String GESTRUE_FILE_NAME = "gesture.jpg";

    /**
     * 音视频默认参数
     */
    int VIDEO_FRAME_RATE_DEFAULT = 30;
    /**
     * Default audio is 8000 Hz on one channel; video defaults to 30 frames per second.
     */
    int AUDIO_SAMPLE_RATE_DEFAULT = 8000;
    int AUDIO_FORMAT = 16;
    int AUDIO_CHANNEL = 1;
    int COMPRESSION_RATIO = 8;

    String KEY_HARD_CODEC = "hard_codec";
    String KEY_CONNECT_IP = "connect_ip";


    String KEY_FRONT_RES_LEVEL = "rt_front_res_level";
    String KEY_REAR_RES_LEVEL = "rt_rear_res_level";

    String KEY_RTSP_FRONT_RES_LEVEL = "rtsp_front_res_level";
    String KEY_RTSP_REAR_RES_LEVEL = "rtsp_rear_res_level";

    String KEY_RTSP = "rtsp_state";


    /**
     * 连接服务器消息
     */
    int MSG_CONNECT_SERVER = 0x0099;

    /**
     * Service中的command
     */
    String KEY_SERVICE_CMD = "service_command";
    int SERVICE_CMD_CONNECT_CTP = 0x4;

    // 最小可用存储空间
    long MIN_STORAGE_SPACE = 50 * 1024 * 1024l; // 50MB

    /**
     * 设备录像状态
     */
    int STATUS_PREPARE = 0x0; // 准备工作
    /**
     * Recording states run from 0 (preparing) through 1 (recording) to 2 (not recording).
     */
    int STATUS_RECORDING = 0x1; // 正在录像
    int STATUS_NOT_RECORD = 0x2; // 不录像


    /**
     * fine_tunE_params文件保存key
     */
    String FINE_TUNE_PARAMS = "fine_tunE_params";

    String FTP_LOGIN_INFO = "login_info";

    /**
     * intent fileName key
     */
    String KEY_FILE_NAME = "key_file_name";
    /**
     * intent dir type key
     */
    String KEY_DIR_TYPE = "key_dir_type";

    String VERSION_JSON = "version.json";

    String VERSION = "Version";

    String REC_PREFIX = "REC";
    String SOS_PREFIX = "SOS";
    String JPG_PREFIX = "JPG";

    String THUMB = "thumb";
    String VIDEO = "video";
    String VIEW_FRONT = "front_view";
    String VIEW_REAR = "rear_view";


    String FIRMWARE_DIR = "firmware";
    String LIST_FTP_OPERATION = "list_ftp_operation";
    String DIR_REAR = "RMedia";
    String DIR_FRONT = "FMedia";
    String DIR_DOWNLOAD = "Download";
    /**
     * The leading dot makes a hidden folder on Unix-style file systems, Android included.
     */
    String DIR_THUMB = ".thumbnail";
    String DIR_RECORD = "Record";


    /**
     * 底部导航栏字段
     */
    String FRAGMENT_TAG_MENU = "menu_fragment";
    String FRAGMENT_TAG_SETTINGS = "settings_fragment";
    String FRAGMENT_TAG_INSTRUCTIONS = "instructions_fragment";

    String FRAGMENT_VIDEO_TAG_DEVICE = "device_video_fragment";
    String FRAGMENT_BL_TAG_DEVICE = "device_bl_fragment";
    String FRAGMENT_TAG_BROWSE_SELECT = "browse_select_fragment";
    String FRAGMENT_TAG_BROWSE_FILE = "browse_file_fragment";

    /**
     * fragment tag
     */
    String KEY_FRAGMENT_TAG = "key_fragment_tag";
    String KEY_STEP_NUMBER = "key_step_number";
    String KEY_DATA = "key_data";
    String KEY_RES_ID = "key_res_id";
    String KEY_ROOT_PATH_NAME = "key_root_path_name";
    String KEY_LANGUAGE_FLAG = "key_language_flag";

    /**
     * Not a compile-time constant: it is read from shared external storage once, when the
     * interface is initialized, and stays fixed after that.
     */
    String ROOT_PATH = Environment.getExternalStorageDirectory().getPath();

    /**
     * Reads the app-specific external files directory through the application context, so the
     * application instance must be reachable when the interface is first initialized.
     */
    String ROOT_PATH2 = MainApplication.getInstance().getApplicationContext().getExternalFilesDir(null).getPath();

    String RIGHT_HAND_MODE = "right_hand_mode";

    /**
     * SD卡插拔状态
     */
    String KEY_SDCARD_STATE = "sdcard_state";

    String STR_RTSP = "RTSP";

    /**
     * Camera types are strings: "0" for front and "1" for rear.
     */
    String CAMERA_TYPE_FRONT = "0"; // front
    String CAMERA_TYPE_REAR = "1"; // rear

    /**
     * 通信key
     */
    String RECORD = "record";
    String UPGRADE = "upgrade";
    String DOWNLOAD = "download";

    /**
     * 硬件部分
     */
    String DEV_MATCH_ANDROID_VER = "match_android_ver";
    String DEV_FIRMWARE_VERSION = "firmware_version";
    String DEV_MATCH_APP = "match_app_type";
    String DEV_DEVICE_TYPE = "device_type";
    String DEV_APP_LIST = "app_list";

    /**
     * 返回本app版本号
     */
    String ANDROID_VERSION = "android_version";
    /**
     * 返回设别端版本
     */
    String DEVICE_VERSION_MSG = "device_version_msg";
    /**
     * 设备描述文件
     */
    String DEVICE_DESCRIPTION = "dev_desc.txt";

    /**
     * 文件类型 图片，视频，未知
     */
    int FILE_TYPE_UNKNOWN = 0;
    /**
     * FILE_IS_* below reuses the same values 0 to 2 for unknown, picture and video.
     */
    int FILE_TYPE_PIC = 1;
    int FILE_TYPE_VIDEO = 2;

    /**
     * 消息类型
     */
    int MSG_CHANGE_TO_SUBDIR = 0X100;
    /**
     * Message codes in this group are all distinct and run from 0x100 to 0x10D; 0x108 is taken by
     * no code in the group, and MSG_VIDEO_MESSAGE is 0x10B, so a new code must avoid every value
     * already in use.
     */
    int MSG_CHANGE_TO_PARENT_DIR = 0X101;
    int MSG_UPDATE_UI = 0X102;
    int MSG_DELETE_SUCCESS = 0X103;
    int MSG_SHOW_MESSAGES = 0X104;
    int MSG_DOWNLOAD = 0X105;
    int MSG_UPLOAD = 0X106;
    int MSG_DELETE = 0X107;
    int MSG_RENAME = 0X109;
    int MSG_FTP_LOGOUT = 0X10A;
    int MSG_CANCEL_THREAD_POOL = 0X10C;
    int CURRENT_DOWNLOAD_PROGRESS = 0X10D;
    int MSG_VIDEO_MESSAGE = 0x10B;


    /**
     * 网络状态
     */
    int NETWORK_STATE_WIFI = 0x1;
    /**
     * Network states run from 1 (Wi-Fi) through 2 (mobile) to 3 (none), so 0 is no state.
     */
    int NETWORK_STATE_MOBILE = 0x2;
    int NETWORK_STATE_NONE = 0x3;


    /**
     * wifi匹配字段
     */
    String WIFI_PREFIX = "HD-720P-|HD-FPV-|HD720-|FHD-";

    /**
     * 标记正在操作状态
     */
    int FILE_IS_UNKNOWN = 0;
    int FILE_IS_PIC = 1;
    int FILE_IS_VIDEO = 2;

    /**
     * 帧类型
     */
    int FRAME_TYPE_UNKNOWN = 0;
    /**
     * Frame markers are 16-bit patterns; FRAME_TYPE_UNKNOWN is 0, which matches none of them.
     */
    int FRAME_TYPE_I = 0xA1A1;
    int FRAME_TYPE_P = 0xC2C2;
    int FRAME_TYPE_B = 0xB3B3;

    /**
     * 硬解码视频端口
     */

    int RTP_VIDEO_PORT1 = 6666;
    int RTP_VIDEO_PORT2 = 6668;
    int RTP_AUDIO_PORT1 = 1234;
    int RTP_AUDIO_PORT2 = 1236;
    int SDP_PORT = 6789;
    int SDP_PORT2 = 6880;
    /**
     * The ports in these loopback addresses repeat SDP_PORT and SDP_PORT2, so changing a port
     * means changing its URL too.
     */
    String SDP_URL = "tcp://127.0.0.1:6789";
    String SDP_URL2 = "tcp://127.0.0.1:6880";
    /**
     * VIDEO_SERVER_PORT continues the block of device ports that runs from 2223 to 2228.
     */
    int VIDEO_SERVER_PORT = 2229;

}
