/*
 * Drives a live camera view and on-screen flight controls for a connected device. openRTS asks the
 * device for a stream through ClientManager, and the device's OPEN_RT_STREAM notification, handled
 * in onNotifyResponse, supplies size and format. That handler creates the RealtimeStream, chooses
 * the JPEG views or the IJK view and starts playback, and the frames then reach
 * realtimePlayerListener for drawing, local recording or capture. Rockers, trim bars, the drawn
 * track and the gravity sensor all write control bytes into FlyController, scaled by the static
 * currPower. onResume registers the notify listener and opens the stream; onPause, onStop and
 * onDestroy tear down, except while the file browser is open.
 */
package com.mitabex.skydrone.fragment;

import android.Manifest;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.mitabex.skydrone.R;
import com.mitabex.skydrone.activity.BrowseFileActivity;
import com.mitabex.skydrone.adapter.TopListViewAdapter;
import com.mitabex.skydrone.base.BaseFragment;
import com.mitabex.skydrone.base.MainApplication;
import com.mitabex.skydrone.beans.DeviceSettingInfo;
import com.mitabex.skydrone.interfaces.OnRecordStateListener;
import com.mitabex.skydrone.interfaces.OnVideoCaptureListener;
import com.mitabex.skydrone.libs.H264View;
import com.mitabex.skydrone.libs.HorizontalListView;
import com.mitabex.skydrone.libs.MjpegView;
import com.mitabex.skydrone.libs.MyScaleView;
import com.mitabex.skydrone.libs.RockerView;
import com.mitabex.skydrone.libs.TrackView;
import com.mitabex.skydrone.libs.VideoCapture;
import com.mitabex.skydrone.libs.VideoRecord;
import com.mitabex.skydrone.libs.media.IjkVideoView;
import com.mitabex.skydrone.models.GravityModel;
import com.mitabex.skydrone.models.VideoModel;
import com.mitabex.skydrone.thread.MyTimer;
import com.mitabex.skydrone.tools.AnimationsContainer;
import com.mitabex.skydrone.tools.BufChangeHex;
import com.mitabex.skydrone.tools.ClientManager;
import com.mitabex.skydrone.tools.FlyController;
import com.mitabex.skydrone.tools.IConstants;
import com.mitabex.skydrone.tools.PreferencesHelper;
import com.mitabex.skydrone.tools.ScanFilesHelper;
import com.mitabex.skydrone.tools.TimeFormater;
import com.mitabex.skydrone.tools.TrackAnimationListener;
import com.mitabex.skydrone.utils.AppUtils;
import com.mitabex.skydrone.utils.Dbug;
import com.mitabex.skydrone.utils.FlyCommandUtils;
import com.mitabex.skydrone.utils.SoundUtils;
import com.mitabex.skydrone.utils.WifiIdUtils;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.player.OnRealTimeListener;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.jieli.lib.dv.control.utils.Code;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The fragment is its own listener for clicks, top-list items, both rockers, the gravity model and
 * the track view, so every control path ends in a method of this class.
 */
@SuppressWarnings("unused")
public class DeviceVideoFragment extends BaseFragment implements View.OnClickListener
,AdapterView.OnItemClickListener, RockerView.OnShakeListener, GravityModel.OnOperationListener, TrackView.OnTrackListener, TrackAnimationListener.AnimatorTrackListener{
    private String tag = getClass().getSimpleName();

    /**
     * Static, so it is shared by every instance and kept across fragment recreation. The power tab
     * cycles it 4 → 9 → 14 → 4. It sets the trim multiplier (2, 3 or 4) in onMove, updateAdjustBar
     * and trackFly, and the rocker half-length (45, 60 or 127) in getHalfLen.
     */
    public static int currPower = 4;

    /**顶部工具栏相关*/
    private ImageView btBack;
    private HorizontalListView topListView;
    private ImageView tabDownMenu;
    /**
     * Labels of the top bar in normal mode. The adapter is built on this list and swapped to
     * topListVarMode in split screen, then back again.
     */
    ArrayList<String> topList = new ArrayList<String>();
    ArrayList<String> topListVarMode = new ArrayList<>();
    private TopListViewAdapter adapter;

    /**Menu栏相关*/
    private LinearLayout layoutDeviceVideoView;
    /**
     * Holds the two MjpegViews shown when the stream's video type is 0. layoutDeviceVideoView
     * holds the IJK views used for every other type.
     */
    private LinearLayout layoutDeviceVideoView2;
    private LinearLayout layoutViewMode;

    private ImageView btnTakeoff;
    private ImageView btnLand;
    private ImageView btnEmergencyStop;
    private ImageView btnSplitScreen;
    private ImageView btnTurn360;
    private ImageView ivTakePhotoBg;
    private ImageView btnControlOn;
    private ImageView btnControlOff;


    /**控制模式相关*/
    private RelativeLayout layoutControlMode;
    /**
     * The left rocker drives throttle and turn in onMove; the right rocker (rvHorizontal) drives
     * control bytes 1 and 2.
     */
    private RockerView rvVertical;
    private RockerView rvHorizontal;
    /**
     * The trim bars are centred on 12. updateAdjustBar turns their position into the signed
     * offsets horizontalCurrentValue, horizontalCenterCurrentValue and verticalCurrentValue.
     */
    private MyScaleView horizontalBar;
    private MyScaleView horizontalCenterBar;
    private MyScaleView verticalBar;

    /**播放相关*/
    private IjkVideoView mVideoView;
    /**
     * Second half of the split screen for the IJK stream. VarModeThread fills it with bitmaps
     * copied from mVideoView rather than decoding the stream a second time.
     */
    private H264View mVideoView2;
    private MjpegView mJpegView;
    private MjpegView mJpegView2;
    private ProgressBar progressBar;
    private AnimationsContainer.FramesSequenceAnimation animation;

    /**
     * Created by showVideoUI and dropped by hideVideoUI. While it runs, it delivers
     * MSG_UPDATE_RECORDING_UI messages carrying the elapsed time to mHandler.
     */
    private MyTimer myTimer;
    private TrackView trackView;
    private FlyController mFlyController;

    /**
     * Created in createStream, closed and nulled by closeRTS. When RTSP is off, isPlaying reports
     * this object's receiving state.
     */
    private RealtimeStream mRealtimeStream;

    private RelativeLayout layoutControlRightRocker;
    private RelativeLayout layoutControlRightDraw;
    private ImageView air;
    /**
     * Animator of the aircraft icon along a drawn track. It is cancelled on pause, when control
     * mode is left and when track mode is switched off.
     */
    private ViewPropertyAnimator animator;

    private GravityModel model;

    private VideoModel videoModel;
    private ScanFilesHelper scanFilesHelper;

    /**
     * Signed trim offsets from the bar centre 12: a bar at 9 gives -3 and a bar at 15 gives +3.
     * verticalCurrentValue is stored with the opposite sign.
     */
    private int horizontalCurrentValue = 0;
    private int horizontalCenterCurrentValue = 0;
    private  int verticalCurrentValue = 0;

    /**
     * Photo and video clicks are posted under these codes with DELAY_TIME (100 ms). A pending
     * message of the same code is removed first, so a burst of clicks produces a single action.
     */
    private static final int MSG_TAKE_VIDEO = 0x0A00;
    private static final int MSG_TAKE_PHOTO = 0x0A01;
    private static final int MSG_UPDATE_RECORDING_UI = 0xABC3;
    private static final int DELAY_TIME = 100;

    private static final int OPERATION_DEL = 0;
    private static final int OPERATION_ADD = 1;

    /**
     * Last camera type copied from the device settings by syncDeviceState. The value 2 selects
     * rear-camera handling in PULL_VIDEO_STATUS.
     */
    private int mCameraType = 1;
    /**
     * Interpolation type passed to MjpegView, VideoCapture and VideoRecord. It is set from
     * preferences or from setResolution.
     */
    private int fakeResolutionType;
    /**
     * Size of each split-screen bitmap, computed in onActivityCreated and used by VarModeThread.
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * Device-side recording state, one of the IConstants STATUS_* values. It changes only through
     * notifications (VIDEO_CTRL, VIDEO_FINISH, errors) and syncDeviceState; MSG_TAKE_VIDEO reads
     * it to decide between start and stop.
     */
    private int recordStatus;
    private boolean isProjection;

    /**
     * Set when initPlayer calls native_profileBegin, so deinitPlayer calls native_profileEnd only
     * after a matching begin.
     */
    private boolean isIJKPlayerOpen = false;
    /**
     * True only between the recorder's onPrepared callback and stopLocalRecording. Frame and audio
     * writes are gated on it, so nothing is written before the recorder is ready.
     */
    public boolean isRecordPrepared = false;
    /**
     * One-shot capture request: startLocalTaking sets it and the frame path consumes it. For JPEG
     * streams, onVideo clears it before saving; for other streams, the VideoCapture callbacks
     * clear it.
     */
    private boolean isCapturePrepared = false;
    /**
     * Split-screen flag. It is also the loop condition of VarModeThread, so clearing it ends that
     * thread.
     */
    private boolean isVarMode = false;
    /**
     * Read once in onActivityCreated from the "rtsp_state" preference. When true, playback runs
     * through the IJK view from an RTSP URL and local photo/video is refused; when false, the
     * device's RTS stream is used.
     */
    private boolean isRtspEnable;
    private boolean isTurnVideoView = false;
    /**
     * Set only after an open request is sent successfully, and cleared by the first OPEN_RT_STREAM
     * result. Any repeated result for the same request is therefore ignored.
     */
    private boolean isSentOpenRtsCmd = false;
    /**
     * Set by setResolution. While true, JPEG frames are dropped in onVideo before capture or
     * drawing.
     */
    private boolean isNoSupport;

    /**
     * Flipped on each SWITCH_CAMERA notification; it picks camera type 2 (true) or 1 for the
     * reopened stream.
     */
    private boolean isRearCamera = false;
    private boolean isAdjustResolution;
    /**
     * True from a SWITCH_CAMERA notification until the new stream opens or reports state 1 or 2.
     * While it is set, closeRTS keeps local recording and capture alive and a stream error does
     * not trigger a reopen.
     */
    private boolean isSwitchCamera;
    /**
     * Read from "right_hand_mode" in onCreateView to pick the layout. Both layouts are bound
     * through the same view ids.
     */
    private boolean isRightHandMode;

    private boolean isMp4Record = true;
    /**
     * Set first thing in onPause and cleared in onResume. Every delayed reopen path checks it, so
     * no stream is reopened while the fragment is paused.
     */
    private boolean isPause = false;
    /**
     * Stream size parsed from the latest OPEN_RT_STREAM result, 0 when a value is missing or not
     * all digits.
     */
    private int width,height;
    private MyBroadcastReceiver mReceiver;
    /**
     * Set just before the file browser starts. onPause, onStart and cleanStatus then skip teardown
     * and re-registration, so the stream and listeners survive the trip. onResume clears it
     * afterwards.
     */
    private boolean isToBrowseFile = false;
    /**
     * Non-null while a browse request is pending or the browser is open; this blocks a second
     * launch. onActivityResult clears it.
     */
    private Intent toBrowseFileIntent;
    /**
     * The handler is built at field initialisation and runs on that thread's looper.
     * FlyController, MyTimer and VideoCapture are also given this handler. Returning false lets
     * Handler.handleMessage see each message too.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A message can still arrive after the fragment has detached, and the toasts and
            // resources used below need an activity.
            if(getActivity()==null) return false;
            if(msg==null) return false;
            switch (msg.what){
                case MSG_TAKE_VIDEO:
                    // With a card present, recording happens on the device and this only sends
                    // start or stop. The new state comes back later as a VIDEO_CTRL notification,
                    // which updates recordStatus and the timer.
                    if(MainApplication.getInstance().isSdcardExist()){
                        switch (recordStatus){
                            case IConstants.STATUS_PREPARE:
                                showShortToast(R.string.open_video_tip);
                                break;
                            case IConstants.STATUS_RECORDING:
                                ClientManager.getClient().tryToRecordVideo(false, new SendResponse() {
                                    @Override
                                    public void onResponse(Integer code) {
                                        if(code != 1) Dbug.e(tag, "Send failed");
                                    }
                                });
                                break;
                            case IConstants.STATUS_NOT_RECORD:
                                ClientManager.getClient().tryToRecordVideo(true, new SendResponse() {
                                    @Override
                                    public void onResponse(Integer code) {
                                        if(code != 1) Dbug.e(tag, "Send failed");
                                    }
                                });
                                break;
                        }
                    }else{
                        // Without a card, the video is recorded locally from the incoming stream,
                        // so a live non-RTSP stream is required. A prepared recorder means this
                        // click stops it.
                        if(!isPlaying()){
                            showShortToast(R.string.open_rts_tip);
                            break;
                        }
                        if(isRtspEnable){
                            showLongToast(R.string.not_supported_in_rtsp_mode);
                            break;
                        }
                        if(isRecordPrepared){
                            stopLocalRecording();
                        }else{
                            // Recording starts only after permissionSuccess receives
                            // RECORD_VIDEO_REQUEST and calls startLocalRecording.
                            requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, IConstants.RECORD_VIDEO_REQUEST);
                        }
                    }
                    break;
                case MSG_TAKE_PHOTO:
                    // With a card, the device takes the photo. Otherwise a frame from the stream
                    // is captured locally through TAKE_PHOTO_REQUEST and startLocalTaking.
                    if(MainApplication.getInstance().isSdcardExist()){
                        ClientManager.getClient().tryToTakePhoto(new SendResponse() {
                            @Override
                            public void onResponse(Integer code) {
                                if(code != 1) Dbug.e(tag, "Send failed");
                            }
                        });
                    } else {
                        if(isPlaying()){
                            if(isRtspEnable){
                                showLongToast(R.string.not_supported_in_rtsp_mode);
                            }else{
                                requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, IConstants.TAKE_PHOTO_REQUEST);
                            }
                        }else{
                            // During a resolution change or a camera switch the stream is briefly
                            // down, so the "open stream" hint is suppressed.
                            if(!isAdjustResolution && !isSwitchCamera){
                                showShortToast(R.string.open_rts_tip);
                            }
                        }
                    }
                    break;
                case MSG_UPDATE_RECORDING_UI:
                    // Messages that arrive after hideVideoUI stopped the timer are ignored, so the
                    // timer label is not written back.
                    if(myTimer!=null && myTimer.isTimerRunning()){
                        int time = (int)(msg.obj);
                        String timeFormat = TimeFormater.showRecordingTimeFormat(time);
                        if (!TextUtils.isEmpty(timeFormat)) {
                            adapter.setTimer(timeFormat);
                            adapter.notifyDataSetChanged();
                        }
                        // A duration of -1 means no automatic stop. Otherwise recording stops at
                        // duration × 60 − 60: for a duration of 3 that is 120, so recording stops
                        // once the timer value reaches 120.
                        if(mRecordVideo!=null){
                            if(mRecordVideo.getDuration()!=-1){
                                if(time>=mRecordVideo.getDuration()*60 -60){
                                    stopLocalRecording();
                                }
                            }
                        }

                    }
                    break;
            }
            return false;
        }
    });

    /**
     * Handles every device notification in two passes. The first switch covers commands pushed by
     * the device, whatever their error type. The second switch handles results by error type: 0
     * for success, a few specific codes, and a default branch for the rest.
     */
    private final OnNotifyListener onNotifyResponse = new OnNotifyListener() {
        @Override
        public void onNotify(NotifyInfo data) {
            if(data==null) return;
            String topic = data.getTopic();
            // Keep-alive notifications arrive often and carry nothing for this screen.
            if(TextUtils.isEmpty(topic) || topic.equals("CTP_KEEP_ALIVE")) return;
            Dbug.e(tag, "Topic="+data.getTopic());

            // Any failed result abandons a pending record start and a pending resolution change,
            // so these flags never stay stuck.
            if(data.getErrorType()!=0){
                if(recordStatus==IConstants.STATUS_PREPARE){
                    recordStatus=IConstants.STATUS_NOT_RECORD;
                }
                if(isAdjustResolution){
                    isAdjustResolution=false;
                }
            }

            switch (topic){
                case "APP_PHOTO":
                    // The device asked for a photo. It is taken locally from the stream after the
                    // permission check, without the playing check that the tab click path makes.
                    requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, IConstants.TAKE_PHOTO_REQUEST);
                    break;
                // Same decision as the local branch of MSG_TAKE_VIDEO, but started by the device:
                // toggle local recording if a non-RTSP stream is playing.
                case "APP_VIDEO_CTRL":
                    if(isPlaying()){
                        if(isRtspEnable){
                            showLongToast(R.string.not_supported_in_rtsp_mode);
                        }else{
                            if(isRecordPrepared){
                                stopLocalRecording();
                            }else {
                                requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, IConstants.RECORD_VIDEO_REQUEST);
                            }
                        }
                    }else{
                        showShortToast(R.string.open_rts_tip);
                    }
                    break;
                case "SWITCH_CAMERA":
                    // Toggled on every SWITCH_CAMERA notification. The stream is closed only once
                    // per switch, then the camera type is set, and the reopen follows from the
                    // CLOSE_RT_STREAM result.
                    isRearCamera=!isRearCamera;
                    if(!isSwitchCamera) {
                        if (isAdjustResolution) {
                            isAdjustResolution = false;
                        }
                        isSwitchCamera=true;
                        closeRTS();
                        // The type is set after closeRTS, so the close request still names the
                        // camera that is streaming; the openRTS triggered by the CLOSE_RT_STREAM
                        // result then reads the new type.
                        mApplication.getDeviceSettingInfo().setCameraType(isRearCamera ? 2 : 1);
                    }
                    break;
            }
            switch (data.getErrorType()) {
                case 0:
                    switch (topic) {
                        case "VIDEO_CTRL":
                            if (data.getParams() == null) {
                                Dbug.e(tag, "VIDEO_CTRL: param is null");
                                return;
                            }
                            // A status of "1" means recording; any other value means not
                            // recording. handlerVideoUI then starts or stops the timer to match.
                            String flag = data.getParams().get("status");
                            if (TextUtils.isEmpty(flag)) {
                                Dbug.e(tag, "state is empty");
                                return;
                            }
                            if ("1".equals(flag)) {
                                recordStatus=IConstants.STATUS_RECORDING;
                            }else{
                                recordStatus=IConstants.STATUS_NOT_RECORD;
                            }
                            handlerVideoUI();
                            Dbug.w(tag, "state=" + flag
                                    + ", dir=" + data.getParams().get("path"));
                            break;
                        case "VIDEO_FINISH":
                            if (data.getParams() == null) {
                                return;
                            }
                            String flag2 = data.getParams().get("status");
                            // Updates only the state field; the timer and adapter are left as they
                            // are until the next VIDEO_CTRL or syncDeviceState.
                            if ("1".equals(flag2)){
                                recordStatus=IConstants.STATUS_RECORDING;
                            }else{
                                recordStatus=IConstants.STATUS_NOT_RECORD;
                            }
                            break;
                        case "PHOTO_CTRL":
                            if (data.getParams() == null) {
                                return;
                            }
                            String photoDesc = data.getParams().get("desc");
                            if (TextUtils.isEmpty(photoDesc)) {
                                return;
                            }
                            // The regex "\\\\" matches one backslash, so this removes every
                            // backslash from the description.
                            photoDesc = photoDesc.replaceAll("\\\\", "");
                            Dbug.w(tag, "-PHOTO_CTRL- photoDesc = " + photoDesc);
                            break;
                        case "BEHIND_MEDIA_FILES_LIST":
                        case "FORWARD_MEDIA_FILES_LIST":
                            if (data.getParams() == null) {
                                return;
                            }
                            String type = data.getParams().get("type");
                            // A type of "0" in the file-list result is shown as "no media files on
                            // the device".
                            if ("0".equals(type)) {
                                showShortToast(R.string.device_no_media_files);
                            }
                            break;
                        case "FILES_DELETE":
                            if (data.getParams() == null) {
                                return;
                            }
                            break;
                        case "MULTI_COVER_FIGURE":
                            if (data.getParams() == null) {
                                return;
                            }
                            Dbug.w(tag, "-MULTI_VIDEO_COVER- result=" + data.getParams());
                            break;
                        case "OPEN_RT_STREAM":
                        case "OPEN_PULL_RT_STREAM":
                            int port ;
                            // The topic picks the port: front stream on RTS_UDP_PORT, pulled
                            // (rear) stream on RTS_UDP_REAR_PORT. Opening the rear stream also
                            // clears this device's auto-rear-camera preference.
                            if(topic.equals("OPEN_RT_STREAM")){
                                port = IConstants.RTS_UDP_PORT;
                            }else{
                                port = IConstants.RTS_UDP_REAR_PORT;
                                SharedPreferences sp = PreferencesHelper.getSharedPreferences(mApplication);
                                boolean isAutoRearCamera = sp.getBoolean(AppUtils.getAutoRearCameraKey(mApplication.getDeviceUUID()), false);
                                if(isAutoRearCamera){
                                    PreferencesHelper.putBooleanValue(mApplication, AppUtils.getAutoRearCameraKey(mApplication.getDeviceUUID()), false);
                                }
                            }

                            Dbug.i(tag, "port : " + port + ", Open result:" + data);
                            // Only the first result after a successful send is processed. A result
                            // with no params still uses up the request.
                            if (!isSentOpenRtsCmd) {
                                Dbug.w(tag, "Please don't do it again.");
                                break;
                            }
                            isSentOpenRtsCmd = false;
                            if (data.getParams() == null) {
                                break;
                            }
                            boolean frontCamera= port== IConstants.RTS_UDP_PORT;
                            int videoType = -1;
                            // Width, height and type keep their defaults (0, 0 and -1) unless the
                            // field is present and all digits; TextUtils.isDigitsOnly rejects
                            // signs such as "-1".
                            width = height =0;
                            String strWidth = data.getParams().get("w");
                            String strHeight = data.getParams().get("h");
                            String strVideoType = data.getParams().get("format");
                            if (!TextUtils.isEmpty(strWidth) && TextUtils.isDigitsOnly(strWidth)) {
                                width = Integer.valueOf(strWidth);
                            }
                            if (!TextUtils.isEmpty(strHeight) && TextUtils.isDigitsOnly(strHeight)) {
                                height = Integer.valueOf(strHeight);
                            }
                            if (!TextUtils.isEmpty(strVideoType) && TextUtils.isDigitsOnly(strVideoType)) {
                                videoType = Integer.valueOf(strVideoType);
                                // The stored type is read again later by deinitPlayer, onVideo,
                                // setResolution and the split-screen code.
                                mApplication.getDeviceDesc().setVideoType(videoType);
                            }
                            int netMode = mApplication.getDeviceDesc().getNetMode();
                            // In net mode 1 the stream is created here on the chosen port. In mode
                            // 0, openRTS has already created it, and this runs only if that stream
                            // is missing.
                            if (netMode == 1
                                    || mRealtimeStream == null) {
                                createStream(1, port);
                            }
                            // Type 0 is shown in the JPEG views, which need the size for decoding.
                            // Every other type, including -1 when absent, uses the IJK layout. In
                            // split screen the matching second view is made visible.
                            if (videoType == 0) {
                                mRealtimeStream.setResolution(width, height);
                                layoutDeviceVideoView.setVisibility(View.GONE);
                                layoutDeviceVideoView2.setVisibility(View.VISIBLE);
                                if (isVarMode) mJpegView2.setVisibility(View.VISIBLE);
                            } else {
                                layoutDeviceVideoView.setVisibility(View.VISIBLE);
                                layoutDeviceVideoView2.setVisibility(View.GONE);
                                if (isVarMode) mVideoView2.setVisibility(View.VISIBLE);
                            }
                            // Frame and sample rates come from the per-camera device settings,
                            // front or rear depending on the port.
                            if(frontCamera){
                                mRealtimeStream.setFrameRate(mApplication.getDeviceSettingInfo().getFrontRate());
                                mRealtimeStream.setSampleRate(mApplication.getDeviceSettingInfo().getFrontSampleRate());
                            }else{
                                mRealtimeStream.setFrameRate(mApplication.getDeviceSettingInfo().getRearRate());
                                mRealtimeStream.setSampleRate(mApplication.getDeviceSettingInfo().getRearSampleRate());
                            }

                            // initPlayer acts only for type 1. For type 0, onVideo draws frames
                            // directly and no player is started.
                            initPlayer("tcp://127.0.0.1:6789", videoType);
                            if(isAdjustResolution){
                                // The level derived from the actual stream size is stored for the
                                // current camera only when it differs from the recorded level.
                                int level = AppUtils.adjustRtsResolution(width,height);
                                if(level!=getCameraLevel(mApplication.getDeviceSettingInfo().getCameraType())){
                                   if(port==IConstants.RTS_UDP_REAR_PORT){
                                       mApplication.getDeviceSettingInfo().setRearLevel(level);
                                   }else{
                                       mApplication.getDeviceSettingInfo().setFrontLevel(level);
                                   }
                                }
                                isAdjustResolution = false;
                            }
                            // A successful open ends the reOpenRTS retry loop started by a stream
                            // error.
                            mHandler.removeCallbacks(reOpenRTS);
                            if(isSwitchCamera) {
                                isSwitchCamera = false;
                            }
                            break;
                        case "CLOSE_RT_STREAM":
                        case "CLOSE_PULL_RT_STREAM":
                            if(data.getParams()!=null){
                                boolean isClose = "1".equals(data.getParams().get("status"));
                                Dbug.w(tag, "close rt stream result : " + isClose
                                        + ", receiving=" + isPlaying() + ", playing=" + mVideoView.isPlaying());
                                // A confirmed close reopens the stream only when a camera switch
                                // or resolution change is pending. openRTS then uses the camera
                                // type already updated in the settings.
                                if(isClose){
                                    if(isAdjustResolution || isSwitchCamera) {
                                        if(isAdjustResolution) {
                                            isAdjustResolution = false;
                                        }
                                        openRTS();
                                    }
                                }
                            }
                            break;
                        case "SD_STATUS":
                            if(data.getParams()==null) {
                                Dbug.e(tag,"No param");
                                break;
                            }
                            Dbug.e(tag,"TF state:"+data);
                                String flag3 = data.getParams().get("online");
                                // "1" means a card is now in the device, which takes over
                                // recording, so local recording is stopped. Without a card, if the
                                // device was recording, the recording UI is hidden.
                                if("1".equals(flag3)){
                                    Dbug.e(tag,"TF state online ");
                                    stopLocalRecording();
                                }else {
                                    if(recordStatus==IConstants.STATUS_RECORDING){
                                        hideVideoUI();
                                    }
                                }

                            break;
                        case "VIDEO_CYC_SAVEFILE":
                            if(data.getParams()!=null){
                                boolean isCycSave = "1".equals(data.getParams().get("status"));
                                Dbug.w(tag, "cyc save video : " + isCycSave);
                                if(!isCycSave){
                                    showShortToast(R.string.cyc_save_video_failed);
                                }
                            }
                            break;
                        case "PULL_VIDEO_STATUS":
                            if(data.getParams()==null)return;
                            Dbug.w(tag, "PULL_VIDEO_STATUS >>>>>>>>>>>>>>>>>>>>>>>");
                            if (mHandler != null) {
                                // Runs after 100 ms. If there is no rear view but the last synced
                                // camera type is 2 and a stream plays, the stream is closed and
                                // reopened 250 ms later. The device state is synced afterwards, so
                                // the mCameraType check uses the previous value.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(!mApplication.getDeviceSettingInfo().isExistRearView()){
                                            Dbug.w(tag, "is playing " + isPlaying() + ", mCameraType=" + mCameraType);
                                            if(isPlaying() && (mCameraType==2)){
                                                closeRTS();
                                                if(mHandler!=null){
                                                    mHandler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            openRTS();
                                                        }
                                                    },250);
                                                }
                                            }
                                        }
                                        syncDeviceState();
                                    }
                                }, 100);
                            }
                            break;
                    }
                    break;

                case 17:
                    // Error type 17 closes the stream.
                    closeRTS();
                    break;
                case 16:
                    // Error type 16 resets the stored camera type to 1, so the next openRTS
                    // requests camera 1.
                    MainApplication.getInstance().getDeviceSettingInfo().setCameraType(1);
                    Dbug.w(tag, "The device does not support rear camera");
                    break;

                case 15:
                    showShortToast(getString(R.string.rear_camera_offline));
                    break;

                default:
                    switch (topic) {
                        case "MULTI_COVER_FIGURE":
                            Dbug.e(tag, "data : " + data.toString());
                            break;
                        case "FORWARD_MEDIA_FILES_LIST":
                        case "BEHIND_MEDIA_FILES_LIST":
                            // A failed file-list request also abandons a pending resolution
                            // change.
                            if (isAdjustResolution) {
                                isAdjustResolution = false;
                            }
                            break;
                        case "VIDEO_CYC_SAVEFILE":
                            Dbug.w(tag, "CYC SAVE VIDEO failed, reason : "
                                    + Code.getCodeDescription(data.getErrorType()));
                            showShortToast(R.string.cyc_save_video_failed);
                            break;
                        default:
                            Dbug.e(tag, "Topic="
                                    + data.getTopic()
                                    + ", "
                                    + Code.getCodeDescription(data.getErrorType()));
                            break;
                    }
                    break;
            }
        }
    };


    /**
     * Inflates one of two layouts and binds the same ids in both. This method wires every control
     * to this fragment; the gravity sensor is registered only later from the top bar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isRightHandMode =PreferencesHelper.getSharedPreferences(getContext()).getBoolean("right_hand_mode", false);
        View view;
        if (isRightHandMode)
            view = inflater.inflate(R.layout.fragment_device_video_right_hand, container, false);
        else
            view = inflater.inflate(R.layout.fragment_device_video, container, false);
        btBack = view.findViewById(R.id.bar_device_top_left_icon);

        layoutViewMode = view.findViewById(R.id.device_view_mode);
        topListView = view.findViewById(R.id.bar_device_top_list_view);

        layoutControlMode = view.findViewById(R.id.device_control_mode);
        rvVertical = view.findViewById(R.id.view_control_device_left_rocker);
        rvHorizontal = view.findViewById(R.id.view_control_device_right_rocker);
        horizontalBar = view.findViewById(R.id.view_control_device_horizontal_bar);
        View horizontalDel = view.findViewById(R.id.view_control_device_horizontal_del);
        View horizontalAdd = view.findViewById(R.id.view_control_device_horizontal_add);
        horizontalCenterBar = view.findViewById(R.id.view_control_device_horizontal_center_bar);
        View horizontalLeft = view.findViewById(R.id.view_control_device_horizontal_left);
        View horizontalRight = view.findViewById(R.id.view_control_device_horizontal_right);
        verticalBar = view.findViewById(R.id.view_control_device_vertical_bar);
        View verticalDel = view.findViewById(R.id.view_control_device_vertical_del);
        View verticalAdd = view.findViewById(R.id.view_control_device_vertical_add);
        btnTakeoff = view.findViewById(R.id.view_control_device_take_off);
        btnLand = view.findViewById(R.id.view_control_device_land);
        btnEmergencyStop = view.findViewById(R.id.view_control_device_emergency_stop);
        btnSplitScreen = view.findViewById(R.id.down_menu_btn_splitscreen);
        ImageView btnTurnScreen = view.findViewById(R.id.down_menu_btn_turn_screen);
        ImageView btnGyro = view.findViewById(R.id.down_menu_btn_gyro);
        ImageView btnRotate = view.findViewById(R.id.down_menu_btn_rotate);
        btnTurn360 = view.findViewById(R.id.view_control_device_turn360);
        btnControlOn = view.findViewById(R.id.view_control_button_on);
        btnControlOff = view.findViewById(R.id.view_control_button_off);

        layoutDeviceVideoView = view.findViewById(R.id.video_view_layout);
        layoutDeviceVideoView2 = view.findViewById(R.id.video_view_layout2);
        progressBar = view.findViewById(R.id.rts_loading);
        ivTakePhotoBg = view.findViewById(R.id.device_take_photo_bg_iv);

        trackView = view.findViewById(R.id.view_control_device_track_view);
        layoutControlRightRocker = view.findViewById(R.id.view_control_right_rocker);
        layoutControlRightDraw = view.findViewById(R.id.view_control_right_draw);

        mVideoView = view.findViewById(R.id.video_view);
        mVideoView2 = view.findViewById(R.id.video_view2);
        // Aspect ratio 3 is the normal view; split screen switches to 2 and leaving it restores 3.
        mVideoView.setAspectRatio(3);
        mVideoView.setOnPreparedListener(onPreparedListener);
        mVideoView.setOnErrorListener(mOnErrorListener);
        mVideoView.setOnCompletionListener(onCompletionListener);
        mJpegView = view.findViewById(R.id.device_video_view);
        mJpegView2 = view.findViewById(R.id.device_video_view2);

        topListView.setOnItemClickListener(this);
        model = new GravityModel(this);

        rvVertical.setFixHeight(false);
        // Both rockers report position changes through onMove, which turns them into control
        // bytes.
        rvVertical.setOnShakeListener(RockerView.DirectionMode.DIRECTION_4_ROTATE_45, this);
        rvVertical.setCallBackMode(RockerView.CallBackMode.CALL_BACK_MODE_STATE_DISTANCE_CHANGE);

        // The right rocker starts in fixed-height mode and is returned to it whenever the gravity
        // sensor is switched off.
        rvHorizontal.setFixHeight(true);
        rvHorizontal.setOnShakeListener(RockerView.DirectionMode.DIRECTION_4_ROTATE_45, this);
        rvHorizontal.setCallBackMode(RockerView.CallBackMode.CALL_BACK_MODE_STATE_DISTANCE_CHANGE);
        rvHorizontal.setIsJohnCustomMode(true);

        model.setOnOperationListener(this);
        btBack.setOnClickListener(this);
        btnTakeoff.setOnClickListener(this);
        btnLand.setOnClickListener(this);
        btnEmergencyStop.setOnClickListener(this);
        btnSplitScreen.setOnClickListener(this);
        btnTurnScreen.setOnClickListener(this);
        btnGyro.setOnClickListener(this);
        btnRotate.setOnClickListener(this);
        btnTurn360.setOnClickListener(this);
        btnControlOn.setOnClickListener(this);
        btnControlOff.setOnClickListener(this);
        horizontalDel.setOnClickListener(this);
        horizontalAdd.setOnClickListener(this);
        horizontalLeft.setOnClickListener(this);
        horizontalRight.setOnClickListener(this);
        verticalDel.setOnClickListener(this);
        verticalAdd.setOnClickListener(this);

        trackView.setOnTrackListener(this);
        return view;
    }

    /**
     * Must run before onResume, because initStatus uses the adapter built by initListView and the
     * FlyController made here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getActivity()==null) return;
        int resolution = mApplication.getFakeResolutionNumber();
        // An application resolution number of 0 means the interpolation type comes from the
        // "fake_resolution_type" preference. Otherwise setResolution derives it, together with
        // isNoSupport.
        if(resolution==0){
            fakeResolutionType = PreferencesHelper.getSharedPreferences(getActivity().getApplicationContext())
                    .getInt("fake_resolution_type", 0);
            mJpegView.setFakeResolution(fakeResolutionType);
        }else{
            setResolution(resolution);
        }
        isRtspEnable = PreferencesHelper.getSharedPreferences(mApplication).getBoolean("rtsp_state", false);
        // The screen width minus five 2dp gaps, divided by four, with height at 16:9. For example,
        // on a 1080 px screen where 2dp is 4 px: (1080 − 20) / 4 = 265, and 265 × 9 / 16 = 149.
        viewWidth = (AppUtils.getScreenWidth(getContext()) - AppUtils.dip2px(getContext(), 2.0F) * 5) / 4;
        viewHeight = viewWidth * 9 / 16;
        // The controller gets mHandler, so anything it posts runs on the same thread as this
        // fragment's callbacks.
        mFlyController = new FlyController(mHandler, 2);
        mFlyController.setOpenLight(true);

        initListView();
        if(scanFilesHelper==null){
            scanFilesHelper = new ScanFilesHelper(getActivity().getApplicationContext());
        }
        videoModel = new VideoModel(this);
    }
    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in cleanStatus, called from onStop, which skips it for the
        // file browser; so does this. The same receiver object is reused.
        if(!isToBrowseFile){
            registerBroadcast();
        }
    }

    /**
     * 重力传感器操作
     */
    @Override
    public void onChange(int x, int y) {
        if (rvHorizontal != null && mFlyController.isControlMode()) {
            rvHorizontal.setPosition(x, y);
        }
    }

    @Override
    public void onMove(RockerView view, float fx, float fy, int reach) {
        // Once a 360° turn has been issued, rocker input is ignored until the controller ends that
        // state.
        if(mFlyController.isCircleTurnEnd()) return;
        if(view == rvVertical){
            // The axes are crossed: vertical travel sets throttle and horizontal travel sets turn,
            // each scaled to ±127. For example, fy at half of reach gives x = 63, and the
            // accelerator is 63 + 128 = 191.
            int x = (int) ((fy / reach) * 127);
            int y = (int) ((fx / reach) * 127);

            // dead zone around the centre for the turn axis
            if((y + 128) >= 104 && (y + 128) <= 152){
                y = 0;
            }
            // The turn trim is added after the dead zone. For example, a turn of 20 is zeroed by
            // the dead zone, and a trim offset of 3 then gives a turn of 6, sent as 134.
            y = y + horizontalCurrentValue * 2;

            mFlyController.setControlAccelerator(x + 128);
            mFlyController.setControlTurn(y + 128);
        }
        if(view == rvHorizontal){
            // Rocker travel is scaled to the power's half-length and then trimmed. For example, at
            // power 9 with fx = reach and no trim, x = 60 + 128 = 188. currPower only ever holds
            // 4, 9 or 14, so one case always applies and adds the 128 centre.
            int halfLen = getHalfLen();
            int x = (int) ((fx / reach) * halfLen);
            int y = (int) ((fy / reach) * halfLen);
            switch (DeviceVideoFragment.currPower){
                case 4:
                    x = x + horizontalCenterCurrentValue * 2;
                    x += 128;
                    y = y + verticalCurrentValue * 2;
                    y += 128;
                    break;
                case 9:
                    x = x + horizontalCenterCurrentValue * 3;
                    x += 128;
                    y = y + verticalCurrentValue * 3;
                    y += 128;
                    break;
                case 14:
                    x = x + horizontalCenterCurrentValue * 4;
                    x += 128;
                    y = y + verticalCurrentValue * 4;
                    y += 128;
                    break;
            }
            mFlyController.setControlByte1(x);
            mFlyController.setControlByte2(y);
            // In circle-turn mode, a push past 70% of the rocker radius along one axis while the
            // other axis stays within ±30 sends a full-scale turn on that axis. For example, fx =
            // 0.8 × radius and fy = 10 turns on byte 1.
            if(mFlyController.isCircleTurn()){
                if(Math.abs(fx)/view.getRegionRadius()>0.7
                        && (fy>-30 && fy<30)){
                    turn360(1, fx);
                }else if(Math.abs(fy)/view.getRegionRadius()>0.7
                        && (fx>-30 && fx<30)){
                    turn360(2, fy);
                }
            }
        }
    }
    /**
     * Sets the chosen byte to 0xFF for a positive push or 0x01 for a negative one, then marks the
     * turn as ended so onMove stops overwriting the bytes.
     */
    private void turn360(int byteflag, float region){
        mFlyController.setCircleTurn(btnTurn360);
        if(byteflag==1){
            mFlyController.setControlByte1((region)>0?0xFF:0x01);
        }else{
            mFlyController.setControlByte2((region)>0?0xFF:0x01);
        }
        mFlyController.setCircleTurnEnd();
    }
    @Override
    public void direction(RockerView rocker, RockerView.Direction currentDirection, double angle, int x, int y){
    }

    @Override
    public void onFinish(RockerView rocker) {

    }

    /**
     * The receiver object is reused, and it is registered on the application context. It must be
     * unregistered through the same context, which cleanStatus does.
     */
    private void registerBroadcast() {
        if (mReceiver == null) {
            mReceiver = new MyBroadcastReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mitabex.s4300_connect_device");
        filter.addAction("com.mitabex.s4300_fake_resolution");

        MainApplication.getInstance().registerReceiver(mReceiver, filter);
    }
    /**
     * In RTSP mode this starts the IJK player directly. Otherwise it only sends an open request;
     * playback starts when the OPEN_RT_STREAM result arrives. While a stream plays it returns at
     * once, so repeated calls from the retry loops do nothing.
     */
    private void openRTS() {
        if(isPlaying()){
            Dbug.e(tag, "It is playing, please stop it first.");
            return;
        }
        if(isRtspEnable){
            initPlayer(AppUtils.getRtspUrl(), mApplication.getDeviceDesc().getVideoType());
            isSwitchCamera = false;
            return;
        }
        int format = AppUtils.getRtsFormat();
        int cameraType = mApplication.getDeviceSettingInfo().getCameraType();
        int levelId = AppUtils.getStreamResolutionLevel();
        // Width and height come from the stored stream level as elements 0 and 1. The frame rate
        // comes from the settings for the same camera type.
        int[] sizes = AppUtils.getRtsResolution(levelId);
        Dbug.e(tag,"open rts........... front="+(cameraType== 1)+", h264 "+(format==1));
        ClientManager.getClient().tryToOpenRTStream(cameraType,format, sizes[0], sizes[1]
                , getVideoRate(cameraType), new SendResponse() {
                    @Override
                    public void onResponse(Integer code) {
                        if (code != 1){
                            Dbug.e(tag, "Send failed!!!");
                        }else{
                            // The flag is set only for a successfully sent request. In net mode 0
                            // the stream is created now, connecting to the device; mode 1 waits
                            // for the result's port.
                            isSentOpenRtsCmd = true;
                            int mode = mApplication.getDeviceDesc().getNetMode();
                            Dbug.e(tag, "open rts mode " + mode);
                            if (mode == 0){
                                createStream(mode, IConstants.VIDEO_SERVER_PORT);
                            }
                        }
                    }
                });
    }
    /**
     * Stops the player, asks the device to close its stream, and closes the local RealtimeStream,
     * in that order. The close request is sent while mRealtimeStream still exists, so isPlaying
     * still reports the receiving state.
     */
    private void closeRTS(){
        Dbug.e(tag,"close rts................");
        deinitPlayer();

        if(!isRtspEnable){
            // A close request is sent only while a stream is received or during a camera switch;
            // the CLOSE_RT_STREAM result then triggers the reopen.
            if (isPlaying() || isSwitchCamera){
                int cameraType = mApplication.getDeviceSettingInfo().getCameraType();
                Dbug.i(tag, "cameraType = " + cameraType);
                ClientManager.getClient().tryToCloseRTStream(cameraType,new SendResponse() {
                    @Override
                    public void onResponse(Integer code) {
                        if (code != 1){
                            Dbug.e(tag, "Send failed!!!");
                        }
                    }
                });
            }
        }
        // During a camera switch, local recording and the capture helper are kept, so a recording
        // can continue into the new stream.
        if(!isSwitchCamera){
            stopLocalRecording();

            if (mVideoCapture != null) {
                mVideoCapture.destroy();
                mVideoCapture = null;
            }
        }

        if (mRealtimeStream != null) {
            mRealtimeStream.close();
            mRealtimeStream = null;
        }
    }
    /**
     * Picks the playback source to ask: the IJK view in RTSP mode, otherwise whether the
     * RealtimeStream is receiving.
     */
    private boolean isPlaying(){
        if(isRtspEnable){
            return mVideoView != null && mVideoView.isPlaying();
        }else{
            return mRealtimeStream != null && mRealtimeStream.isReceiving();
        }
    }
    /**
     * Only type 1 plays through IJK. For type 0 or -1, or with an empty URL, nothing is started
     * and isIJKPlayerOpen stays false.
     */
    private void initPlayer(String url, int videoType) {
        if(videoType==1){
            if (mVideoView != null && !TextUtils.isEmpty(url)) {
                Dbug.i(tag, "Init Player. url="+url);
                Uri uri = Uri.parse(url);
                IjkMediaPlayer.loadLibrariesOnce(null);
                IjkMediaPlayer.native_profileBegin("libijkplayer.so");
                isIJKPlayerOpen = true;

                mVideoView.setRealtime(true);
                mVideoView.setVideoURI(uri);
                mVideoView.start();
            } else {
                Dbug.e(tag, "init player failed");
            }
        }
    }


    private void deinitPlayer() {
        // Type 0 never starts the IJK player, so there is nothing to stop.
        if(mApplication.getDeviceDesc().getVideoType() == 0) return;
        Dbug.w(tag, "deinit Player");
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
        }

        if (isIJKPlayerOpen) {
            IjkMediaPlayer.native_profileEnd();
        }
        isIJKPlayerOpen = false;
    }


    /**
     * Runs on every return to the screen. It asks the connected device for its record state and
     * turns off the time watermark, restores rotation and fixed-height settings, and then posts a
     * state sync at 100 ms and an openRTS at 200 ms.
     */
    @Override
    public void onResume() {
        super.onResume();
        isPause = false;

        if (ClientManager.getClient().isConnected()) {
            ClientManager.getClient().tryToRequestRecordState(new SendResponse() {
                @Override
                public void onResponse(Integer code) {
                    if(code != 1) Dbug.e(tag, "Send failed!!!");
                }
            });
            ClientManager.getClient().tryToSetTimeWatermark(false, new SendResponse() {
                @Override
                public void onResponse(Integer code) {
                    if(code != 1) Dbug.e(tag, "Send failed!!!");
                }
            });
        }
        initStatus();

        // While returning from the file browser, cleanStatus skipped the unregister. Registering
        // again here would add the listener twice; so would a pause without a stop, hence the
        // unregister first.
        if(!isToBrowseFile){
            ClientManager.getClient().unregisterNotifyListener(onNotifyResponse);
            ClientManager.getClient().registerNotifyListener(onNotifyResponse);
        }
        Dbug.w(TAG, "--->>> registerNotifyListener <<< is playing " + mVideoView.isPlaying());
        if(mHandler != null && ClientManager.getClient().isConnected()){
            mHandler.postDelayed(updateUIFromDev, 100);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openRTS();
                }
            }, 200);
        }
        // Cleared last, so a later pause or stop does the full teardown again.
        isToBrowseFile = false;
    }
    public void initStatus() {
        initScreen();
        initFixHeight();
    }

    /**
     * Reads the "has_turn_screen" preference into the JPEG views and into the IJK rotation. It
     * also hides both split-screen views and puts back the normal top list.
     */
    public void initScreen() {
        isTurnVideoView = PreferencesHelper.getSharedPreferences(getActivity())
                .getBoolean("has_turn_screen", false);
        if (isTurnVideoView) {
            if (mJpegView != null) {
                mJpegView.setInitTurnBitmap(isTurnVideoView);
                mJpegView.setTurnBitmap(isTurnVideoView);
                if (mJpegView2 != null) {
                    mJpegView2.setInitTurnBitmap(isTurnVideoView);
                    mJpegView2.setTurnBitmap(isTurnVideoView);
                }
            }
        }
        mVideoView2.setVisibility(View.GONE);
        mJpegView2.setVisibility(View.GONE);
        adapter.setItemList(topList);
        adapter.notifyDataSetChanged();
        if (isTurnVideoView) {
            // A turned view also tells the device through RT_PIC_POSITION_CTL "1" and adds 180° to
            // the IJK rotation.
            FlyCommandUtils.tryToSendFlyCommand("RT_PIC_POSITION_CTL", "1");
            mVideoView.setVideoRotation(mVideoView.getVideoRotationDegree() + 180);
        }
    }

    /**
     * In fixed-height mode the accelerator rests at the centre value 128; otherwise it rests at 0.
     * The takeoff, land and stop buttons show only in fixed-height mode.
     */
    public void initFixHeight() {
        boolean isChecked = PreferencesHelper
                .getSharedPreferences(getActivity()).getBoolean("fix_height", false);
        if(mFlyController!=null ){
            mFlyController.setFixedHeightMode(isChecked);
            if (isChecked) {
                rvVertical.setFixHeight(true);
                updateFixHeightUI(true);
                mFlyController.setControlAccelerator(128);
            } else {
                rvVertical.setFixHeight(false);
                updateFixHeightUI(false);
                mFlyController.setControlAccelerator(0);
            }
            adapter.setFixHeight(isChecked);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only modes 0 and 1 are accepted. The stream object is created once with the listener
     * attached. It is configured only while not receiving, so a second call for a live stream
     * changes nothing.
     */
    private void createStream(int mode, int port) {
        if (mode == 0 || mode == 1) {
            if(mRealtimeStream == null){
                Dbug.w(tag, "createStream==========mode=" + mode);
                mRealtimeStream = new RealtimeStream(mode);
                mRealtimeStream.registerStreamListener(realtimePlayerListener);
            }
            Dbug.i(tag, "Net mode="+mode+", is receiving "+mRealtimeStream.isReceiving());
            if(!mRealtimeStream.isReceiving()){
                if(mode==0){
                    // Mode 0 connects to the device's address on the given port; mode 1 only binds
                    // the port and waits for data.
                    mRealtimeStream.create(port, ClientManager.getClient().getAddress());
                }else{
                    mRealtimeStream.create(port);
                }
                // A 5000 ms socket timeout, and playback timed by device timestamps instead of
                // arrival times.
                mRealtimeStream.setSoTimeout(5000);
                mRealtimeStream.useDeviceTimestamp(true);
                mRealtimeStream.configure(IConstants.RTP_VIDEO_PORT1, IConstants.RTP_AUDIO_PORT1);
            }else{
                Dbug.w(tag, "stream not receiving");
            }
        }else{
            Dbug.e(tag, "Create stream failed!!!");
        }
    }

    /**
     * Realtime player listener
     */
    private OnRealTimeListener realtimePlayerListener = new OnRealTimeListener() {
        @Override
        public void onVideo(int channel, int key, byte[] data, long pts, long dts) {
            // Type 0 frames are single JPEG images, drawn directly into the visible views; other
            // types go to the recorder and the capture helper.
            if (mApplication.getDeviceDesc().getVideoType() == 0) {
                if(isNoSupport) return;
                if(mJpegView!=null && isCapturePrepared) {
                    // Cleared before saving, so only one picture is taken per request. The file
                    // goes into the app's "record" directory under a generated photo name.
                    isCapturePrepared = false;
                    String fileName = AppUtils.getAppStoragePath(MainApplication.getInstance(), "record", false)
                            + File.separator + AppUtils.getLocalPhotoName();
                    mJpegView.savePicture(fileName, scanFilesHelper);
                }
                if(mJpegView!=null && mJpegView.getVisibility() == View.VISIBLE){
                    mJpegView.drawBitmap(data);
                }
                if (isVarMode && mJpegView2!=null && mJpegView2.getVisibility() == View.VISIBLE) {
                    mJpegView2.drawBitmap(data);
                }
            } else {
                // A failed write is only logged; the recorder stays open.
                if (mRecordVideo != null && isRecordPrepared && !mRecordVideo.write(channel, data)) {
                    Dbug.e(tag, "Write video failed");
                }
                if (mVideoCapture != null && isCapturePrepared) {
                    // Rotation and interpolation are applied per frame, because both can change
                    // between a request and the frame that fulfils it.
                    mVideoCapture.setTurnVideo(isTurnVideoView);
                    mVideoCapture.setPhotoInterpolation(fakeResolutionType);
                    mVideoCapture.capture(data);
                }
            }
        }
        @Override
        public void onAudio(int channel, int channels, byte[] data, long pts, long dts) {
            if (mRecordVideo != null && isRecordPrepared && !mRecordVideo.write(channel, data)) {
                Dbug.e(tag, "Write audio failed");
            }
        }
        @Override
        public void onStateChanged(int state) {
            Dbug.e(tag, "onStateChanged:state=" + state);
            switch (state) {
                // States 1 and 2 end a pending camera switch. State 5 reopens the stream unless
                // the fragment is paused.
                case 1:
                case 2:
                    if (isSwitchCamera) {
                        isSwitchCamera = false;
                    }
                    break;
                case 5:
                    if(isPause) break;
                    openRTS();
                    break;
            }
        }

        // Unless a camera switch is in progress, a stream error closes everything. If the fragment
        // is not paused then either, it reopens after 1000 ms and starts the reOpenRTS loop. That
        // loop stops when an OPEN_RT_STREAM result arrives, the fragment pauses or onDestroy
        // clears the handler.
        @Override
        public void onError(int code, String str) {
            Dbug.e(tag,"code="+code+", message="+str);
            if(!isSwitchCamera){
                closeRTS();

                if(isPause) return;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(isPause) return;
                        openRTS();
                        mHandler.removeCallbacks(reOpenRTS);
                        mHandler.postDelayed(reOpenRTS,2000);
                    }
                }, 1000);
            }
        }
    };
    /**
     * Reposts itself every 2000 ms until a pause. Each pass calls openRTS, which returns at once
     * while a stream is already playing.
     */
    Runnable reOpenRTS = new Runnable() {
        @Override
        public void run() {
            if(isPause) return;
            openRTS();
            mHandler.postDelayed(this, 2000);
        }
    };
    @Override
    public void onPause() {
        super.onPause();
        // Set before anything else, so delayed reopen runnables and the retry loop see it and
        // stop.
        isPause = true;
        if(animator!=null){
            animator.cancel();
        }
        // While the file browser is open the stream is left running, so it is available on return.
        if(!isToBrowseFile){
            closeRTS();
            if(mRealtimeStream!=null){
                mRealtimeStream.unregisterStreamListener(realtimePlayerListener);
                mRealtimeStream.release();
                mRealtimeStream=null;
            }
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        cleanStatus();
    }

    /**
     * Skipped for the file browser, so the receiver and notify listener stay registered. Leaving
     * control mode here flips it off and sends CONTROL_MODE "0". The receiver is nulled so
     * registerBroadcast creates a new one.
     */
    public void cleanStatus() {
        if(!isToBrowseFile){

            if(mFlyController != null && mFlyController.isControlMode()){
                updateModeUI();
            }
            if (mReceiver != null) {
                MainApplication.getInstance().unregisterReceiver(mReceiver);
                mReceiver = null;
            }
            ClientManager.getClient().unregisterNotifyListener(onNotifyResponse);
        }
        if(isAdjustResolution){
            isAdjustResolution = false;
        }

    }
    /**
     * Removing every callback and message also ends the reOpenRTS loop and any pending delayed
     * open, photo or video message.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(scanFilesHelper != null){
            scanFilesHelper.release();
            scanFilesHelper = null;
        }
        closeRTS();
        if (mJpegView != null) {
            mJpegView.release();
        }
        if (mJpegView2 != null) {
            mJpegView2.release();
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        System.gc();
    }

    @Override
    public void onClick(View v) {
        if(v==null) return;
        if(getActivity()==null) return;
        switch (v.getId()){
            case R.id.bar_device_top_left_icon:
                getActivity().onBackPressed();
                break;
            case R.id.down_menu_btn_splitscreen:
                // Leaving split screen hides both second views, restores the list, the back button
                // and aspect 3, and shows the control panel again in control mode. Dropping the
                // thread reference lets a new thread start next time; the old one ends once
                // isVarMode is false.
                if (isVarMode) {
                    isVarMode = false;
                    mVideoView2.setVisibility(View.GONE);
                    mJpegView2.setVisibility(View.GONE);
                    btBack.setVisibility(View.VISIBLE);
                    adapter.setItemList(topList);
                    adapter.notifyDataSetChanged();
                    mVideoView.setAspectRatio(3);
                    if (varModeThread != null) {
                        varModeThread = null;
                    }
                    if(mFlyController.isControlMode()){
                        layoutControlMode.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (ClientManager.getClient().isConnected()) {
                        // Only the second view matching the active layout is shown: IJK beside
                        // IJK, JPEG beside JPEG. Neither is shown while disconnected.
                        if (layoutDeviceVideoView.getVisibility() == View.VISIBLE) {
                            mVideoView2.setVisibility(View.VISIBLE);
                        } else if (layoutDeviceVideoView2.getVisibility() == View.VISIBLE) {
                            mJpegView2.setVisibility(View.VISIBLE);
                        }
                    }
                    btBack.setVisibility(View.GONE);
                    adapter.setItemList(topListVarMode);
                    adapter.notifyDataSetChanged();
                    updateDownMenuUI(false);
                    isVarMode = true;
                    // Split screen hides the control panel and turns the gravity sensor off,
                    // restoring the right rocker to fixed-height touch control.
                    if(mFlyController!=null){
                        if (mFlyController.isControlMode()) {
                            layoutControlMode.setVisibility(View.GONE);
                        }
                        if (mFlyController.isGravitySensor()) {
                            mFlyController.setGravitySensor(false);
                            model.unRegisterListener();
                            rvHorizontal.setIsGravityMode(false);
                            rvHorizontal.setFixHeight(true);
                        }
                    }
                    if (mApplication.getDeviceDesc().getVideoType() == 0) {
                        mJpegView2.setInitTurnBitmap(isTurnVideoView);
                    } else {
                        // isVarMode is already true, so the new thread's loop runs. It starts only
                        // if the IJK second view was made visible above.
                        mVideoView.setAspectRatio(2);
                        mVideoView2.setTurnBitmap(isTurnVideoView);
                        mVideoView2.setInitTurnBitmap(isTurnVideoView);
                        if (mVideoView2.getVisibility() == View.VISIBLE) {
                            if (varModeThread == null) {
                                varModeThread = new VarModeThread();
                                varModeThread.start();
                            }
                        }
                    }
                }
                break;
            case R.id.down_menu_btn_turn_screen:
                // The choice is saved and sent to the device, then applied to the IJK rotation,
                // both JPEG views and an active local recording.
                isTurnVideoView = !isTurnVideoView;
                PreferencesHelper.putBooleanValue(getActivity(), "has_turn_screen", isTurnVideoView);
                if (isTurnVideoView) {
                    FlyCommandUtils.tryToSendFlyCommand("RT_PIC_POSITION_CTL", "1");
                    if(mVideoView!=null){
                        mVideoView.setVideoRotation(mVideoView.getVideoRotationDegree() + 180);
                    }
                } else {
                    FlyCommandUtils.tryToSendFlyCommand("RT_PIC_POSITION_CTL", "0");
                    if(mVideoView!=null){
                        mVideoView.setVideoRotation(mVideoView.getVideoRotationDegree());
                    }
                }
                if(mJpegView != null){
                    mJpegView.setInitTurnBitmap(isTurnVideoView);
                    mJpegView.setTurnBitmap(isTurnVideoView);
                }
                if (mJpegView2 != null) {
                    mJpegView2.setInitTurnBitmap(isTurnVideoView);
                    mJpegView2.setTurnBitmap(isTurnVideoView);
                }
                if (mRecordVideo != null && isRecordPrepared) {
                    mRecordVideo.setRotate(isTurnVideoView);
                }
                break;
            case R.id.down_menu_btn_gyro:
                if(mFlyController != null){
                    mFlyController.setGyroCorrection((ImageView) v);
                }
                break;
            case R.id.down_menu_btn_rotate:
                if (mJpegView != null) {
                    mJpegView.setRotate();
                }
                break;
            case R.id.view_control_button_on:
                // updateModeUI flips the current mode, so each button acts only when the mode
                // differs from what it asks for.
                if(!mFlyController.isControlMode()){
                    updateModeUI();
                }
                break;
            case R.id.view_control_button_off:
                if(mFlyController.isControlMode()){
                    updateModeUI();
                }
                break;
            case R.id.view_control_device_turn360:
                if(mFlyController != null){
                    mFlyController.setCircleTurn((ImageView) v);
                }
                break;

            case R.id.view_control_device_emergency_stop:
                // Each flight action gets its own button so the controller can update that
                // button's image.
                if(mFlyController != null){
                    mFlyController.setEmergencyStop((ImageView) v);
                }
                break;
            case R.id.view_control_device_take_off:
                if(mFlyController != null){
                    mFlyController.setFastFly((ImageView) v);
                }
                break;
            case R.id.view_control_device_land:
                if(mFlyController != null){
                    mFlyController.setFastDrop((ImageView) v);
                }
                break;
            case R.id.view_control_device_horizontal_del:
                // Each pair of buttons steps one trim bar down or up by one.
                updateAdjustBar(horizontalBar, OPERATION_DEL);
                break;
            case R.id.view_control_device_horizontal_add:
                updateAdjustBar(horizontalBar, OPERATION_ADD);
                break;
            case R.id.view_control_device_horizontal_left:
                updateAdjustBar(horizontalCenterBar, OPERATION_DEL);
                break;
            case R.id.view_control_device_horizontal_right:
                updateAdjustBar(horizontalCenterBar, OPERATION_ADD);
                break;
            case R.id.view_control_device_vertical_del:
                updateAdjustBar(verticalBar, OPERATION_DEL);
                break;
            case R.id.view_control_device_vertical_add:
                updateAdjustBar(verticalBar, OPERATION_ADD);
                break;
        }
    }

    @Override
    public void permissionSuccess(int requestCode) {
        super.permissionSuccess(requestCode);
        switch (requestCode) {
            case IConstants.TAKE_PHOTO_REQUEST:
                startLocalTaking();
                break;
            case IConstants.RECORD_VIDEO_REQUEST:
                startLocalRecording();
                break;
            default:
                break;
        }
    }
    /**
     * For type 1, a VideoCapture is created once and reused, and it clears the request flag when
     * it completes or fails. For type 0, onVideo saves the picture from the JPEG view. Either way
     * the capture happens on the next frame after the flag is set.
     */
    private void startLocalTaking() {
        if(mApplication.getDeviceDesc().getVideoType() == 1){
            if (mVideoCapture == null) {
                mVideoCapture = new VideoCapture(mHandler);
                mVideoCapture.setOnCaptureListener(new OnVideoCaptureListener() {
                    @Override
                    public void onCompleted() {
                        isCapturePrepared = false;
                    }
                    @Override
                    public void onFailed() {
                        isCapturePrepared = false;
                        showShortToast(R.string.failure_photo);
                    }
                    @Override
                    public void onFinished() {
                        if (mVideoCapture != null) {
                            scanFilesHelper.scanFiles(mVideoCapture.getCurrentFilePath());
                        }
                    }
                });
            }
        }
        isCapturePrepared = true;
        // 播放拍照声音
        SoundUtils.shootSound(getActivity());
        //拍照屏幕变暗
        if(animation == null){
            // The flash animation is built once. When it stops, it hides the overlay image again.
            animation = AnimationsContainer.getInstance(R.array.loading_anim, 10)
                    .createProgressDialogAnim(ivTakePhotoBg);
            animation.setOnAnimStopListener(new AnimationsContainer.OnAnimationStoppedListener() {
                @Override
                public void AnimationStopped() {
                    animation.stop();
                    ivTakePhotoBg.setVisibility(View.GONE);
                }
            });
        }
        ivTakePhotoBg.setVisibility(View.VISIBLE);
        animation.start();
    }


    private void initListView() {
        // The split-screen list is loaded before the activity check, so it is filled even when the
        // rest is skipped.
        String[] vars = getResources().getStringArray(R.array.device_top_list_var_mode);
        topListVarMode.clear();
        Collections.addAll(topListVarMode, vars);

        if(getActivity() == null) return;
        String[] tabStr = getResources().getStringArray(R.array.device_top_list);
        topList.clear();
        Collections.addAll(topList, tabStr);
        Map<String, Integer> maps = new HashMap<>();
        // Icons are matched by comparing each label with localized strings. A label that matches
        // none gets no entry and is drawn without an icon.
        for (String tab : topList) {
            if(TextUtils.isEmpty(tab)) continue;
            int id = -1;
            if (tab.equals(getString(R.string.tab_take_photo))) {
                id = R.drawable.drawable_take_photo;
            } else if (tab.equals(getString(R.string.tab_record_video))) {
                id = R.drawable.drawable_video;
            } else if (tab.equals(getString(R.string.tab_power))) {
                id = R.mipmap.icon_power_30;
            } else if (tab.equals(getString(R.string.tab_gravity_sensor))) {
                id = R.drawable.drawable_gravity_icon;
            } else if (tab.equals(getString(R.string.tab_down_track))) {
                id = R.drawable.drawable_track_icon;
            } else if (tab.equals(getString(R.string.tab_fixed_height))) {
                id = R.drawable.drawable_fixed_height;
            } else if (tab.equals(getString(R.string.tab_turn_180))) {
                id = R.mipmap.icon_turn_screen;
            } else if (tab.equals(getString(R.string.tab_media_library))) {
                id = R.drawable.drawable_icon_media;
            } else if (tab.equals(getString(R.string.tab_VR_mode))) {
                id = R.mipmap.icon_splitscreen_on;
            } else if (tab.equals(getString(R.string.tab_down_menu))) {
                id = R.drawable.drawable_icon_menu;
            } else if (tab.equals(getString(R.string.tab_turn_back))) {
                id = R.mipmap.icon_splitscreen_off;
            }
            if (id != -1) {
                maps.put(tab, id);
            }
            maps.put(getString(R.string.tab_turn_back), R.mipmap.icon_splitscreen_off);
        }
        adapter = new TopListViewAdapter(getContext(), topList, maps);
        adapter.setCurrPower(currPower);
        topListView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(adapter==null) return;
        if(getActivity()==null) return;
        // Actions are chosen by the item's label, so the same handler serves the normal and
        // split-screen lists.
        String tabStr = (String) adapter.getItem(position);
        if(TextUtils.isEmpty(tabStr)) return;


        if (tabStr.equals(getString(R.string.tab_down_track))) {
            if (adapter != null) {
                adapter.setTrackMode(!adapter.isTrackMode());
                adapter.notifyDataSetChanged();
                // Track mode swaps the right rocker for the drawing panel. Turning it off cancels
                // any track animation still flying.
                if (adapter.isTrackMode()) {
                    ((ImageView) view).setImageResource(R.drawable.drawable_track_yellow);
                    layoutControlRightRocker.setVisibility(View.GONE);
                    layoutControlRightDraw.setVisibility(View.VISIBLE);
                } else {
                    ((ImageView) view).setImageResource(R.drawable.drawable_track_icon);
                    layoutControlRightRocker.setVisibility(View.VISIBLE);
                    layoutControlRightDraw.setVisibility(View.GONE);
                    if (animator != null) {
                        animator.cancel();
                    }
                }
            }

        } else if (tabStr.equals(getString(R.string.tab_gravity_sensor))) {
            if(mFlyController!=null){
                mFlyController.setGravitySensor(!mFlyController.isGravitySensor());
                // The sensor listener is registered only while gravity mode is on. Turning it off
                // also returns the right rocker to fixed-height touch control.
                if (mFlyController.isGravitySensor()) {
                    ((ImageView) view).setImageResource(R.drawable.drawable_gravity_yellow);
                    model.registerSensorListener();
                    rvHorizontal.setIsGravityMode(true);
                    adapter.setGravityMode(true);
                } else {
                    ((ImageView) view).setImageResource(R.drawable.drawable_gravity_icon);
                    model.unRegisterListener();
                    rvHorizontal.setIsGravityMode(false);
                    rvHorizontal.setFixHeight(true);
                    adapter.setGravityMode(false);
                }
            }

        } else if (tabStr.equals(getString(R.string.tab_take_photo))) {
            if(!ClientManager.getClient().isConnected()){
                showShortToast(R.string.connect_device_tip);
                return;
            }
            // A photo is refused while local recording is prepared. The 500 ms double-click guard
            // and the delayed message keep a burst of taps to one action.
            if (isRecordPrepared) {
                showShortToast(R.string.taking_video_error);
                return;
            }
            if(BufChangeHex.isFastDoubleClick(500)) return;
            if(mHandler!=null){
                mHandler.removeMessages(MSG_TAKE_PHOTO);
                mHandler.sendEmptyMessageDelayed(MSG_TAKE_PHOTO, DELAY_TIME);
            }

        } else if (tabStr.equals(getString(R.string.tab_record_video))) {
            if(!ClientManager.getClient().isConnected()){
                showShortToast(R.string.connect_device_tip);
                return;
            }
            if(BufChangeHex.isFastDoubleClick(1000)) return;
            if(mHandler!=null){
                mHandler.removeMessages(MSG_TAKE_VIDEO);
                mHandler.sendEmptyMessageDelayed(MSG_TAKE_VIDEO, DELAY_TIME);
            }

        } else if (tabStr.equals(getString(R.string.tab_fixed_height))) {
            if(mFlyController != null){
                mFlyController.setFixedHeightMode(!mFlyController.isFixedHeightMode());
                adapter.setFixHeight(mFlyController.isFixedHeightMode());
                // The choice is saved to "fix_height", which initFixHeight reads again on resume.
                // The accelerator is moved to its resting value for the new mode.
                if (mFlyController.isFixedHeightMode()) {
                    rvVertical.setFixHeight(true);
                    ((ImageView) view).setImageResource(R.drawable.drawable_fixed_height_yellow);
                    updateFixHeightUI(true);
                    PreferencesHelper.putBooleanValue(getActivity(), "fix_height", true);
                    mFlyController.setControlAccelerator(128);
                } else {
                    rvVertical.setFixHeight(false);
                    ((ImageView) view).setImageResource(R.drawable.drawable_fixed_height);
                    updateFixHeightUI(false);
                    PreferencesHelper.putBooleanValue(getActivity(), "fix_height", false);
                    // 返还刚才控制的值
                    mFlyController.setControlAccelerator(0);

                }
            }
        } else if (tabStr.equals(getString(R.string.tab_media_library))) {
            // Blocked while local recording is prepared. The browser opens 200 ms later, and any
            // earlier pending open is removed first.
            if(isRecordPrepared) return;
            stopLocalRecording();
            if(mHandler!=null){
                mHandler.removeCallbacks(toBrowseFile);
                mHandler.postDelayed(toBrowseFile, 200);
            }

        } else if (tabStr.equals(getString(R.string.tab_down_menu))) {
            // The tab view is kept so updateDownMenuUI can change its icon later, including when
            // split screen closes the menu.
            tabDownMenu = (ImageView) view;
            updateDownMenuUI(null);

        } else if (tabStr.equals(getString(R.string.tab_power))) {
            // Cycles 4 → 9 → 14 → 4 and updates the icon and the adapter. Rocker scaling and trims
            // read the new value on the next input.
            switch (DeviceVideoFragment.currPower) {
                case 4:
                    ((ImageView) view).setImageResource(R.mipmap.icon_power_60);
                    adapter.setCurrPower(9);
                    currPower = 9;
                    break;
                case 9:
                    ((ImageView) view).setImageResource(R.mipmap.icon_power_100);
                    adapter.setCurrPower(14);
                    currPower = 14;
                    break;
                case 14:
                    ((ImageView) view).setImageResource(R.mipmap.icon_power_30);
                    adapter.setCurrPower(4);
                    currPower = 4;
                    break;
            }

        } else if (tabStr.equals(getString(R.string.tab_turn_back))) {
            // Reuses the split-screen button's handler; isVarMode is set here, so the click leaves
            // split screen.
            btnSplitScreen.callOnClick();

        } else {
            showShortToast(R.string.no_function_tip);
        }
    }


    /**
     * Nothing changes while the "fine_tunE_params" preference is true. Otherwise the bar moves by
     * one within 0 and its maximum, a beep marks 0, 12 and 24, and the new offset is sent at once.
     * The offsets are also added as trims in onMove and trackFly.
     */
    private void updateAdjustBar(final MyScaleView bar, int operation) {
        boolean isSimpleMode = PreferencesHelper.getSharedPreferences(getContext()).getBoolean("fine_tunE_params", false);
        if(bar==null)return;
        if(isSimpleMode) return;
        int currValue = bar.getCurrentValue();
        int maxValue = bar.getMaxValue();
        switch (operation) {
            case OPERATION_ADD:
                if(currValue < maxValue) currValue++;
                break;
            case OPERATION_DEL:
                if(currValue > 0) currValue--;
                break;
        }
        SoundUtils.didiSound(currValue == 12 || currValue == 0 || currValue == 24, getActivity());
        bar.setCurrentValue(currValue);
        if (bar == horizontalBar) {
            if(currValue < 12)horizontalCurrentValue =-(12-currValue);
            else if(currValue > 12)horizontalCurrentValue = currValue - 12;
            else horizontalCurrentValue = 0;

            // Turn trim is offset × 2 + 128, whatever the power: a bar at 15 gives offset 3 and a
            // turn of 134.
            mFlyController.setControlTurn(horizontalCurrentValue * 2 + 128);
        } else if (bar == horizontalCenterBar) {
            if(currValue < 12)horizontalCenterCurrentValue =-(12-currValue);
            else  if(currValue > 12)horizontalCenterCurrentValue = currValue - 12;
            else horizontalCenterCurrentValue = 0;

            // Scaled by power like rocker input. For example, a bar at 10 gives offset −2, which
            // at power 14 gives −8 + 128 = 120.
            int value = 0;
            switch (DeviceVideoFragment.currPower){
                case 4:
                    value = horizontalCenterCurrentValue * 2;
                    value += 128;
                    break;
                case 9:
                    value = horizontalCenterCurrentValue * 3;
                    value += 128;
                    break;
                case 14:
                    value = horizontalCenterCurrentValue * 4;
                    value += 128;
                    break;
            }
            mFlyController.setControlByte1(value);
        } else if (bar == verticalBar) {
            // Stored with inverted sign: a bar at 10 gives +2, which at power 9 gives 6 + 128 =
            // 134.
            if(currValue < 12)verticalCurrentValue = 12-currValue;
            else if(currValue > 12)verticalCurrentValue = -(currValue - 12);
            else verticalCurrentValue = 0;

            int value = 0;
            switch (DeviceVideoFragment.currPower){
                case 4:
                    value = verticalCurrentValue * 2;
                    value += 128;
                    break;
                case 9:
                    value = verticalCurrentValue * 3;
                    value += 128;
                    break;
                case 14:
                    value = verticalCurrentValue * 4;
                    value += 128;
                    break;
            }
            mFlyController.setControlByte2(value);
        }
    }

    /**
     * With null the menu toggles; with true or false it is shown or hidden. The remembered tab
     * icon always follows the result.
     */
    private void updateDownMenuUI(Boolean hasShow){
        if(hasShow==null){
            if(layoutViewMode.getVisibility() != View.GONE){
                layoutViewMode.setVisibility(View.GONE);
                if(tabDownMenu!=null)
                    tabDownMenu.setImageResource(R.drawable.drawable_icon_menu);
            }else{
                layoutViewMode.setVisibility(View.VISIBLE);
                if(tabDownMenu!=null)
                    tabDownMenu.setImageResource(R.drawable.drawable_icon_menu_yellow);
            }
        }else{
            if(hasShow){ // true显示，false隐藏
                layoutViewMode.setVisibility(View.VISIBLE);
                if(tabDownMenu!=null)
                    tabDownMenu.setImageResource(R.drawable.drawable_icon_menu_yellow);
            }else{
                layoutViewMode.setVisibility(View.GONE);
                if(tabDownMenu!=null)
                    tabDownMenu.setImageResource(R.drawable.drawable_icon_menu);
            }
        }
    }
    /**
     * INVISIBLE keeps the buttons' space in the layout, so the other controls do not shift.
     */
    private void updateFixHeightUI(boolean isFixedHeightMode) {
        if (isFixedHeightMode) {
            btnTakeoff.setVisibility(View.VISIBLE);
            btnEmergencyStop.setVisibility(View.VISIBLE);
            btnLand.setVisibility(View.VISIBLE);
        } else {
            btnTakeoff.setVisibility(View.INVISIBLE);
            btnEmergencyStop.setVisibility(View.INVISIBLE);
            btnLand.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Flips control mode: shows or hides the panel with a fade and sends CONTROL_MODE "1" or "0".
     * When leaving, it also cancels a running track animation.
     */
    private void updateModeUI() {
        boolean isControlMode = mFlyController.isControlMode();
        Dbug.e(TAG, "isControlMode=" + isControlMode);
        if(!isControlMode){
            if(layoutControlMode.getVisibility() != View.VISIBLE){
                layoutControlMode.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                layoutControlMode.setVisibility(View.VISIBLE);
            }
            FlyCommandUtils.tryToSendFlyCommand("CONTROL_MODE", "1");
            mFlyController.setController(true);
        }else{
            if(layoutControlMode.getVisibility() != View.GONE){
                layoutControlMode.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
                layoutControlMode.setVisibility(View.GONE);
            }
            FlyCommandUtils.tryToSendFlyCommand("CONTROL_MODE", "0");
            if(animator!=null){
                animator.cancel();
            }
            mFlyController.setController(false);
        }
    }

    private void handlerVideoUI() {
        if(recordStatus == IConstants.STATUS_RECORDING){
            showVideoUI();
        }else{
            hideVideoUI();
        }
    }
    /**
     * The timer is created only once per recording, starting at 0, so repeated calls do not
     * restart the count.
     */
    private void showVideoUI() {
        if(myTimer==null){
            myTimer = new MyTimer(mHandler);
            myTimer.setTimer(0);
            myTimer.start();
        }
        adapter.setRecordVideo(true);
        adapter.notifyDataSetChanged();
    }
    /**
     * The timer is stopped and dropped, so the next showVideoUI starts again from 0.
     */
    private void hideVideoUI() {
        if(myTimer!=null){
            myTimer.stopTimer();
            myTimer = null;
        }
        adapter.setRecordVideo(false);
        adapter.notifyDataSetChanged();
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can arrive after detach; the handlers below need the application state
            // and toasts.
            if (context == null || getActivity() == null) return;
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                switch (action) {
                    case "com.mitabex.s4300_fake_resolution":
                        // Re-applies the application's resolution number to the interpolation type
                        // and the isNoSupport flag.
                        int resolution = mApplication.getFakeResolutionNumber();
                        setResolution(resolution);
                        break;
                    case "com.mitabex.s4300_connect_device":
                        // After a new connection the record state is requested, the watermark is
                        // turned off and a stream is requested, as onResume does.
                        ClientManager.getClient().tryToRequestRecordState(new SendResponse() {
                            @Override
                            public void onResponse(Integer code) {
                                if (code != 1) Dbug.e(tag, "Send failed!!!");

                            }
                        });
                        ClientManager.getClient().tryToSetTimeWatermark(false, new SendResponse() {
                            @Override
                            public void onResponse(Integer code) {
                                if (code != 1) Dbug.e(tag, "Send failed!!!");
                            }
                        });

                        openRTS();
                        break;
                }
            }
        }
    }

    private Runnable updateUIFromDev = new Runnable() {
        @Override
        public void run() {
            syncDeviceState();
        }
    };

    /**
     * 同步设备状态
     */
    private void syncDeviceState(){
        DeviceSettingInfo info = mApplication.getDeviceSettingInfo();
        if(info != null){
            // The timer UI is updated only when the record state actually changes.
            if(recordStatus != info.getRecordState()){
                recordStatus = info.getRecordState();
                handlerVideoUI();
            }
            if(isProjection != info.isOpenProjection()){
                isProjection = info.isOpenProjection();
            }
            if(mCameraType != info.getCameraType()){
                mCameraType = info.getCameraType();
            }
        }
    }

    /**
     * Type 2 reads the rear level and any other type the front level; 1 is returned when no
     * settings exist.
     */
    private int getCameraLevel(int cameraType) {
        DeviceSettingInfo info = MainApplication.getInstance().getDeviceSettingInfo();
        if (info != null) {
            return (cameraType == 2) ? info.getRearLevel() : info.getFrontLevel();
        }
        return 1;
    }

    /**
     * 获取rts流的帧率
     */
    private int getVideoRate(int cameraType){
        DeviceSettingInfo info = MainApplication.getInstance().getDeviceSettingInfo();
        if(info != null){
            return (cameraType == 2) ? info.getRearRate() : info.getFrontRate();
        }
        return IConstants.VIDEO_FRAME_RATE_DEFAULT;
    }

    @Override
    public void onTrackStart(List<Point> list, List<Point> trailPoints) {
        // A new track replaces the previous aircraft icon.
        if(air!=null){
            air.setVisibility(View.GONE);
            air = null;
        }
        // A track needs more than two points. The icon is centred on the first point, and
        // TrackAnimationListener carries the 500 ms linear animation along the rest of the points.
        if(list.size()>2){
            air = new ImageView(getActivity());
            air.setImageResource(R.mipmap.aircraft);
            final int width = air.getDrawable().getIntrinsicWidth();
            final int height =  air.getDrawable().getIntrinsicHeight();
            air.setX(list.get(0).x - width / 2.0F);
            air.setY(list.get(0).y - height / 2.0F);
            layoutControlRightDraw.addView(air);
            animator = air.animate();
            animator.translationX(list.get(0).x - width / 2.0F)
                    .translationY(list.get(0).y - height / 2.0F)
                    .setInterpolator(new LinearInterpolator())
                    .setDuration(500)
                    .setListener(new TrackAnimationListener(list, trailPoints, air, trackView, width, height, this));
        }
    }
    @Override
    public void onTrackStop() {
        if(animator!=null){
            animator.cancel();
        }
    }

    /**
     * Same scaling and trims as the right rocker, with 214 as the full-scale track value. For
     * example, x = 107 at power 4 gives 107 / 214 × 45 = 22, so byte 1 is 22 + 128 = 150 with no
     * trim.
     */
    @Override
    public void trackFly(float x, float y) {
        int maxRadius = getHalfLen();
        int x1 = (int) (x / 214 * maxRadius);
        int y1 = (int) (y / 214 * maxRadius);
        switch (DeviceVideoFragment.currPower){
            case 4:
                x1 = x1 + horizontalCenterCurrentValue * 2;
                x1 += 128;
                y1 = y1 + verticalCurrentValue * 2;
                y1 += 128;
                break;
            case 9:
                x1 = x1 + horizontalCenterCurrentValue * 3;
                x1 += 128;
                y1 = y1 + verticalCurrentValue * 3;
                y1 += 128;
                break;
            case 14:
                x1 = x1 + horizontalCenterCurrentValue * 4;
                x1 += 128;
                y1 = y1 + verticalCurrentValue * 4;
                y1 += 128;
                break;
        }
        mFlyController.setControlByte1(x1);
        mFlyController.setControlByte2(y1);
    }
    private VideoRecord mRecordVideo;
    private VideoCapture mVideoCapture;
    private VarModeThread varModeThread;

    /**
     * Runs off the main thread, copying a viewWidth × viewHeight bitmap from the main IJK view
     * into the second view for as long as isVarMode holds and a stream plays.
     */
    private class VarModeThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (isVarMode) {
                if (isPlaying()) {
                    if(mVideoView2!=null){
                        mVideoView2.drawBitmap(mVideoView.getBitmap(viewWidth, viewHeight));
                    }
                }
            }
        }
    }



    /**
     * Any player error closes the stream. Returning true marks the error as handled in the IJK
     * player's listener contract.
     */
    private IMediaPlayer.OnErrorListener mOnErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer iMediaPlayer, int framework_err, int impl_err) {
            Dbug.e(tag, "Error: framework_err="+framework_err+",impl_err="+impl_err);
            closeRTS();
            return true;
        }
    };

    private final IMediaPlayer.OnCompletionListener onCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            // When the stream ends, a new one is requested at once.
            openRTS();
        }
    };

    private final IMediaPlayer.OnPreparedListener onPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            // The first decoded stream hides the loading bar. After 100 ms the turned rotation is
            // applied, since the view resets rotation on prepare.
            if(progressBar.getVisibility() == View.VISIBLE){
                progressBar.setVisibility(View.GONE);
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(isTurnVideoView) {
                        mVideoView.setVideoRotation(mVideoView.getVideoRotationDegree() + 180);
                    }
                }
            }, 100);
        }
    };


    /**
     * Does nothing while a recorder exists. Recording is marked ready only in onPrepared, and an
     * error or stop tears the recorder down through stopLocalRecording.
     */
    private void startLocalRecording() {
        if (mRecordVideo == null) {
            mRecordVideo = new VideoRecord();
            mRecordVideo.setVideoModel(videoModel);
            mRecordVideo.setMp4Record(mJpegView, isMp4Record, fakeResolutionType, this);
            mRecordVideo.prepare(new OnRecordStateListener() {
                @Override
                public void onPrepared() {
                    isRecordPrepared = true;
                    showVideoUI();
                }

                @Override
                public void onCompletion(String filePath) {
                }

                @Override
                public void onError(String err) {
                    Dbug.e(tag, "Record error:" + err);
                    hideVideoUI();
                    stopLocalRecording();
                }
                @Override
                public void onStop() {
                    hideVideoUI();
                    stopLocalRecording();
                }
            });
        }
    }


    /**
     * Can be called with no recorder. The adapter, the ready flag and the JPEG view's resolution
     * flag are reset in either case, which is why so many paths call it.
     */
    private void stopLocalRecording() {
        if (mRecordVideo != null) {
            mRecordVideo.close();
            mRecordVideo = null;
            hideVideoUI();
        }
        adapter.setRecordVideo(false);
        adapter.notifyDataSetChanged();
        isRecordPrepared = false;
        mJpegView.setSetResolution(false);
    }
    /**
     * Rocker half-length for each power, used to scale rocker and track input; 40 is returned for
     * any other value.
     */
    private int getHalfLen(){
        switch (DeviceVideoFragment.currPower){
            case 4:
                return 45;
            case 9:
                return 60;
            case 14:
                return 127;
        }
        return 40;
    }
    /**
     * The JPEG view is updated only for type 0; other types read fakeResolutionType when capturing
     * or recording.
     */
    private void setResolution(int resolution) {
        isNoSupport = WifiIdUtils.isNoSupport(resolution);
        fakeResolutionType = WifiIdUtils.getFakeResolution(resolution);
        if (mJpegView != null && mApplication.getDeviceDesc().getVideoType() == 0) {
            mJpegView.setFakeResolution(fakeResolutionType);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case IConstants.BROWSER_REQUEST_CODE:
                // Clearing the intent allows the next media-library tap to open the browser again.
                if(toBrowseFileIntent!=null){
                    toBrowseFileIntent = null;
                }
                break;
        }

    }

    private Runnable toBrowseFile = new Runnable() {
        @Override
        public void run() {
            // The browse flag is set before the launch, so the onPause and onStop that follow
            // leave the stream and listeners in place.
            if(toBrowseFileIntent==null){
                isToBrowseFile = true;
                toBrowseFileIntent = new Intent(getActivity(), BrowseFileActivity.class);
                toBrowseFileIntent.putExtra("key_dir_type", "front_view");
                ActivityOptions options = ActivityOptions.makeCustomAnimation(getActivity(),
                        R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                startActivityForResult(toBrowseFileIntent, IConstants.BROWSER_REQUEST_CODE, options.toBundle());
            }
        }
    };

}
