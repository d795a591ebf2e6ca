/*
 * Shows the drone's MJPEG video and turns the user's input into control bytes centred on 128, set
 * on a FlyController. That input comes from two on-screen rockers, a drawn flight track, the
 * gravity sensor and three trim bars. Frames arrive through onStreamListener from the shared
 * StreamClient and are drawn into one view, or two in split mode; the same callback saves a
 * pending photo and handles device codes. Photos and recordings go to phone storage once
 * permissionSuccess reports the write permission granted. The shared state currPower (4, 9 or 14)
 * sets both the stick range in getHalfLen and the trim multiplier. The lifecycle runs in order:
 * onCreateView builds views and models, onActivityCreated creates the controller and adapter, and
 * onResume restores saved state and attaches the stream listener. onPause, onStop and onDetach
 * undo that work in stages.
 */
package com.mitabex.skydrone.fragment;

import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.RelativeLayout;

import com.mitabex.skydrone.R;
import com.mitabex.skydrone.activity.BrowseFileActivity;
import com.mitabex.skydrone.adapter.TopListViewAdapter;
import com.mitabex.skydrone.base.BaseFragment;
import com.mitabex.skydrone.interfaces.OnStreamListener;
import com.mitabex.skydrone.libs.HorizontalListView;
import com.mitabex.skydrone.libs.MjpegView;
import com.mitabex.skydrone.libs.MyScaleView;
import com.mitabex.skydrone.libs.RockerView;
import com.mitabex.skydrone.libs.TrackView;
import com.mitabex.skydrone.models.GravityModel;
import com.mitabex.skydrone.models.VideoModel;
import com.mitabex.skydrone.thread.MyTimer;
import com.mitabex.skydrone.tools.AnimationsContainer;
import com.mitabex.skydrone.tools.BufChangeHex;
import com.mitabex.skydrone.tools.FlyController;
import com.mitabex.skydrone.tools.IConstants;
import com.mitabex.skydrone.tools.PreferencesHelper;
import com.mitabex.skydrone.tools.ScanFilesHelper;
import com.mitabex.skydrone.tools.TimeFormater;
import com.mitabex.skydrone.tools.TrackAnimationListener;
import com.mitabex.skydrone.utils.AppUtils;
import com.mitabex.skydrone.utils.Dbug;
import com.mitabex.skydrone.utils.SoundUtils;
import com.mitabex.skydrone.utils.StorageUtil;
import com.mitabex.skydrone.utils.StreamClient;
import com.mitabex.skydrone.utils.WifiIdUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * 摇操作行界面
 */
public class DeviceBLFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, RockerView.OnShakeListener,
        GravityModel.OnOperationListener, TrackView.OnTrackListener, TrackAnimationListener.AnimatorTrackListener {

    /**
     * Top-list adapter, which also holds the UI flags for track, gravity, recording, fixed height
     * and power; it stays null until initListView runs with an activity.
     */
    private TopListViewAdapter adapter;
    /**
     * Left rocker; its moves set the accelerator and turn bytes in onMove.
     */
    private RockerView rvVertical;
    /**
     * Right rocker; its moves set control bytes 1 and 2, and the gravity sensor also positions it
     * through onChange.
     */
    private RockerView rvHorizontal;
    /**
     * Main video view; it also saves photos and receives the recorder through setModel.
     */
    private MjpegView mjpegView;
    /**
     * Second video view, fed the same frame bytes but shown only while isVarMode is true.
     */
    private MjpegView mjpegView2;
    private HorizontalListView topListView;

    /**
     * Control overlay, shown by updateModeUI when control mode is entered and hidden while split
     * mode is on.
     */
    private RelativeLayout layoutControlMode;
    /**
     * Down-menu panel, shown and hidden by updateDownMenuUI.
     */
    private LinearLayout layoutViewMode;
    private ImageView btnControlOff;
    private ImageView btnControlOn;

    /**
     * In track mode this rocker area and the drawing area below swap visibility.
     */
    private RelativeLayout layoutControlRightRocker;
    private RelativeLayout layoutControlRightDraw;

    /**
     * Drawing surface for the flight path; it reports back through onTrackStart and onTrackStop.
     */
    private TrackView trackView;
    /**
     * Aircraft image made fresh for each track; it is added to the drawing area and moved by
     * animator.
     */
    private ImageView air;
    /**
     * Intrinsic size of the aircraft image, halved to centre the image on a track point.
     */
    private int airWidth, airHeight;

    /**
     * Trim bars; updateAdjustBar treats a bar value of 12 as the centre with no offset.
     */
    private MyScaleView horizontalBar;
    private MyScaleView horizontalCenterBar;
    private MyScaleView verticalBar;

    /**
     * Overlay that plays the frame animation while a photo is being taken.
     */
    private ImageView ivTakePhotoBg;
    private ImageView btBack;
    private ImageView btnSplitScreen;
    private ImageView btnTakeoff;
    private ImageView btnEmergencyStop;
    private ImageView btnLand;
    private ImageView btnTurn360;
    /**
     * Down-menu item view; it is stored only when that item is clicked, so every icon change on it
     * checks for null first.
     */
    private ImageView tabDownMenu;

    /**
     * Photo frame animation, built on the first photo and reused after that.
     */
    private AnimationsContainer.FramesSequenceAnimation animation;
    /**
     * Animator of the current aircraft image, cancelled on track stop, on pause, when leaving
     * track mode and when leaving control mode.
     */
    private ViewPropertyAnimator animator;
    /**
     * Media scan helper passed to savePicture; it is released and nulled in onDetach.
     */
    private ScanFilesHelper scanFilesHelper;

    /**
     * Non-null while the file browser is open, so toBrowseFile starts it only once until
     * onActivityResult clears it.
     */
    private Intent toBrowseFileIntent;

    // 已开启录制功能的最大录制时间
    private int noCardRecordMax = 30;
    // 已录制时间
    private int deviceVideoTime = 0;
    private Timer frameTimer;

    /**
     * Folder and file name of the requested photo, set in startNoCardTaking and used by the next
     * frame in onVideo.
     */
    private String savePhotoPath;
    private String savePhotoName;

    /**
     * Created in onActivityCreated with mHandler; onClick, onMove and cleanStatus call it without
     * a null check, so they rely on that having run.
     */
    private FlyController mFlyController;
    /**
     * Gravity model; it reports tilt to onChange only while its sensor listener is registered.
     */
    private GravityModel model;
    /**
     * Recording timer created with mHandler; the MSG_UPDATE_RECORDING_UI branch reads an int time
     * from msg.obj.
     */
    private MyTimer myTimer;
    private StreamClient mStreamClient;
    /**
     * Phone-side recorder; initRecordStreamer sizes it, then startRecorder and stopRecorder drive
     * it.
     */
    private VideoModel videoModel;

    /**
     * 30 MiB, or 31,457,280 bytes, counted per unit of noCardRecordMax in the free-space check.
     */
    private static final long DEFAULT_VIDEO_SIZE = 30 * 1024 * 1024;

    /**
     * Step directions for updateAdjustBar: DEL lowers a bar by one, ADD raises it by one.
     */
    private static final int OPERATION_DEL = 0;
    private static final int OPERATION_ADD = 1;

    /**
     * What values for mHandler; the photo and video codes are sent from onItemClick.
     */
    private static final int MSG_TAKE_VIDEO = 0xABC0;
    private static final int MSG_TAKE_PHOTO = 0xABC1;
    private static final int MSG_UPDATE_RECORDING_UI = 0xABC3;

    /**
     * Set by setResolution; while true, onVideo drops every frame, so the views stay hidden and
     * capture reports no connection.
     */
    private boolean isNoSupport;
    private boolean noCardRecording = false;
    /**
     * Set when a photo is requested and cleared by the next frame once it has been saved.
     */
    private boolean noCardTaking = false;
    /**
     * Split-screen state; it decides which item list the adapter shows and whether mjpegView2
     * draws frames.
     */
    private boolean isVarMode = false;
    /**
     * Read once in onCreateView to choose the layout; a change needs the view to be rebuilt.
     */
    private boolean isRightHandMode = false;

    // 水平微调偏移值
    private int horizontalCurrentValue = 0;
    // 水平转动微调偏移值
    private int horizontalCenterCurrentValue = 0;
    // 垂直微调偏移值
    private int verticalCurrentValue = 0;

    /**
     * Resolution type from WifiIdUtils or the saved preference; it sets mjpegView's fake
     * resolution and the recording size.
     */
    private int fakeResolutionType = 0;

    /**
     * Built with the looper of the thread that constructs the fragment; onVideo and onReceiver
     * post their view changes here.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Drops messages once the fragment has left its activity, because every branch uses
            // views, the adapter or getString.
            if (getActivity() == null || !isAdded() || msg == null) {
                return false;
            }

            switch (msg.what) {
                case MSG_UPDATE_RECORDING_UI:
                    // A tick that arrives after the timer has stopped is ignored, so a stale time
                    // is never shown.
                    if (myTimer != null && myTimer.isTimerRunning()) {
                        // msg.obj has to hold an Integer, since the cast unboxes it; the formatted
                        // text is pushed into the adapter.
                        int time = (int) msg.obj;

                        String chronoText = TimeFormater.showRecordingTimeFormat(time);
                        adapter.setTimer(chronoText);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                // The card flag comes from the video screen's link; this screen reaches no card,
                // so both are made on the phone, as without one.
                case MSG_TAKE_PHOTO:
                    // Checks in order: a photo already pending, then a recording in progress; only
                    // when neither holds is the permission requested.
                    if (noCardTaking) {
                        showLongToast(getString(R.string.taking_photo));
                    } else if (noCardRecording) {
                        showShortToast(R.string.no_card_taking_video_error);
                    } else {
                        // On grant, permissionSuccess calls startNoCardTaking.
                        requestPermission(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, IConstants.TAKE_PHOTO_REQUEST);
                    }
                    break;
                case MSG_TAKE_VIDEO:
                    // The same message both stops a running recording and starts a new one after
                    // the permission is granted.
                    if (noCardRecording) {
                        stopNoCardRecording();
                    } else {
                        requestPermission(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, IConstants.RECORD_VIDEO_REQUEST);
                    }
                    break;
                default:
                    break;
            }
            // Returning false passes the message on to Handler.handleMessage, which does nothing
            // in a plain Handler.
            return false;
        }
    });

    @Override
    public void onResume() {
        super.onResume();
        // Restores the flip and fixed-height state first, then attaches the listener;
        // mStreamClient already exists because onActivityCreated runs before onResume.
        initStatus();
        startServer();
    }

    /**
     * 重力传感器操作
     */
    @Override
    public void onChange(int x, int y) {
        // Tilt moves the right rocker only in control mode.
        if (rvHorizontal != null && mFlyController.isControlMode()) {
            rvHorizontal.setPosition(x, y);
        }
    }

    @Override
    public void direction(RockerView rocker, RockerView.Direction direction, double angle, int x, int y) {
    }

    @Override
    public void onMove(RockerView rocker, float yaw, float pitch, int reach) {
        // While isCircleTurnEnd reports true, every stick move is dropped, so the bytes that
        // turn360 set stay in place.
        if (mFlyController.isCircleTurnEnd()) {
            return;
        }
        if (rocker == rvVertical) {
            // Scales the left stick to ±127 around the 128 centre. For example, a yaw of half of
            // reach gives 63, so the turn byte is 128 + 63 = 191 before trim.
            int yaw_ = (int) ((yaw / reach) * 127f);
            // Pitch uses the same ±127 scale and becomes the accelerator byte with no trim, from 1
            // to 255.
            int pitch_ = (int) ((pitch / reach) * 127f);
            // 中心附近的偏移视为无转向
            if (yaw_ + 128 >= 128 - 24
                    && yaw_ + 128 <= 128 + 24) {
                yaw_ = 0;
            }
            // Trim is added after the dead zone, so it still acts with the stick at rest; a bar
            // value of 15 gives +3, so the turn byte is 128 + 6 = 134.
            yaw_ = yaw_ + horizontalCurrentValue * 2;
            mFlyController.setControlAccelerator(128 + pitch_);
            mFlyController.setControlTurn(128 + yaw_);

        }

        if (rocker == rvHorizontal) {
            // The stick span depends on power: 45, 60 or 127 units either side of centre.
            int max = getHalfLen();
            // For example, at power 4 a full push sends yaw_ = 45, so before trim the byte ranges
            // from 83 to 173.
            int yaw_ = (int) ((yaw / reach) * max);
            int pitch_ = (int) ((pitch / reach) * max);

            // currPower only ever takes 4, 9 or 14 here, so exactly one branch adds the trim at
            // ×2, ×3 or ×4 and shifts the value to centre 128. At power 9, half reach (30) plus a
            // centre trim of 2 (×3 = 6) gives 164.
            if (currPower == 4) {
                yaw_ += horizontalCenterCurrentValue * 2;
                yaw_ = 128 + yaw_;
                pitch_ += verticalCurrentValue * 2;
                pitch_ = 128 + pitch_;
            } else if (currPower == 9) {
                yaw_ += horizontalCenterCurrentValue * 3;
                yaw_ = 128 + yaw_;
                pitch_ += verticalCurrentValue * 3;
                pitch_ = 128 + pitch_;
            } else if (currPower == 14) {
                yaw_ += horizontalCenterCurrentValue * 4;
                yaw_ = 128 + yaw_;
                pitch_ += verticalCurrentValue * 4;
                pitch_ = 128 + pitch_;
            }

            mFlyController.setControlByte1(yaw_);
            mFlyController.setControlByte2(pitch_);

            // While circle turn is armed, a push past 70% of the rocker radius on one axis, with
            // the other raw axis within ±30, fires turn360 for that axis. With radius 200, yaw 150
            // and pitch 10, the ratio is 0.75, so axis 1 is used.
            if (mFlyController.isCircleTurn()) {
                if (Math.abs(yaw) / rocker.getRegionRadius() > 0.7 && (pitch > -30 && pitch < 30)) {
                    turn360(1, yaw);
                } else if (Math.abs(pitch) / rocker.getRegionRadius() > 0.7 && (yaw > -30 && yaw < 30)) {
                    turn360(2, pitch);
                }
            }
        }
    }

    @Override
    public void onFinish(RockerView rocker) {
    }

    // 在接收到返回过来的编号的时候（或是本地设置的时候），调用此方法
    private void setResolution(int number) {
        // The UUID is stored as the decimal form of the number; initRecordStreamer refuses to
        // record while it is empty.
        mApplication.setDeviceUUID(String.valueOf(number));
        isNoSupport = WifiIdUtils.isNoSupport(number);
        fakeResolutionType = WifiIdUtils.getFakeResolution(number);
        // mjpegView is checked because this can be called from the stream callback.
        if (mjpegView != null) {
            mjpegView.setFakeResolution(fakeResolutionType);
        }
    }

    /**
     * Item titles for normal mode and split mode, filled by initListView and swapped into the
     * adapter when the mode changes.
     */
    ArrayList<String> topList = new ArrayList<>();
    ArrayList<String> topListVarMode = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The right-hand preference picks one of two layouts; both must hold every view id looked
        // up below.
        isRightHandMode = PreferencesHelper.getSharedPreferences(getContext()).getBoolean("right_hand_mode", false);
        View view;
        if (isRightHandMode) {
            view = inflater.inflate(R.layout.fragment_device_right_hand, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_device, container, false);
        }
        layoutViewMode = view.findViewById(R.id.device_view_mode);
        layoutControlMode = view.findViewById(R.id.device_control_mode);
        layoutControlRightRocker = view.findViewById(R.id.view_control_right_rocker);
        layoutControlRightDraw = view.findViewById(R.id.view_control_right_draw);
        topListView = view.findViewById(R.id.bar_device_top_list_view);
        ivTakePhotoBg = view.findViewById(R.id.device_take_photo_bg_iv);
        mjpegView = view.findViewById(R.id.device_video_view);
        mjpegView2 = view.findViewById(R.id.device_video_view2);
        btnTakeoff = view.findViewById(R.id.view_control_device_take_off);
        btnTakeoff.setOnClickListener(this);
        btnLand = view.findViewById(R.id.view_control_device_land);
        btnLand.setOnClickListener(this);
        btBack = view.findViewById(R.id.bar_device_top_left_icon);
        btBack.setOnClickListener(this);

        // Down-menu buttons; only btnSplitScreen is kept in a field, because the turn-back item
        // clicks it through code.
        ImageView btnTurnScreen = view.findViewById(R.id.down_menu_btn_turn_screen);
        btnSplitScreen = view.findViewById(R.id.down_menu_btn_splitscreen);
        ImageView btnGyro = view.findViewById(R.id.down_menu_btn_gyro);
        ImageView btnRotate = view.findViewById(R.id.down_menu_btn_rotate);
        btnTurnScreen.setOnClickListener(this);
        btnSplitScreen.setOnClickListener(this);
        btnGyro.setOnClickListener(this);
        btnRotate.setOnClickListener(this);

        btnTurn360 = view.findViewById(R.id.view_control_device_turn360);
        btnTurn360.setOnClickListener(this);

        btnEmergencyStop = view.findViewById(R.id.view_control_device_emergency_stop);
        btnEmergencyStop.setOnClickListener(this);

        btnControlOn = view.findViewById(R.id.view_control_button_on);
        btnControlOn.setOnClickListener(this);
        btnControlOff = view.findViewById(R.id.view_control_button_off);
        btnControlOff.setOnClickListener(this);

        // 横向的微调
        horizontalBar = view.findViewById(R.id.view_control_device_horizontal_bar);
        View horizontalDel = view.findViewById(R.id.view_control_device_horizontal_del);
        View horizontalAdd = view.findViewById(R.id.view_control_device_horizontal_add);

        horizontalCenterBar = view.findViewById(R.id.view_control_device_horizontal_center_bar);
        View horizontalLeft = view.findViewById(R.id.view_control_device_horizontal_left);
        View horizontalRight = view.findViewById(R.id.view_control_device_horizontal_right);

        verticalBar = view.findViewById(R.id.view_control_device_vertical_bar);
        View verticalDel = view.findViewById(R.id.view_control_device_vertical_del);
        View verticalAdd = view.findViewById(R.id.view_control_device_vertical_add);

        rvVertical = view.findViewById(R.id.view_control_device_left_rocker);
        rvHorizontal = view.findViewById(R.id.view_control_device_right_rocker);
        trackView = view.findViewById(R.id.view_control_device_track_view);
        horizontalDel.setOnClickListener(this);
        horizontalAdd.setOnClickListener(this);
        horizontalLeft.setOnClickListener(this);
        horizontalRight.setOnClickListener(this);
        verticalDel.setOnClickListener(this);
        verticalAdd.setOnClickListener(this);

        topListView.setOnItemClickListener(this);

        // The left rocker starts without fixed height; the fixed-height item and initFixHeight
        // switch it.
        rvVertical.setFixHeight(false);
        rvVertical.setOnShakeListener(RockerView.DirectionMode.DIRECTION_4_ROTATE_45, this);
        rvVertical.setCallBackMode(RockerView.CallBackMode.CALL_BACK_MODE_STATE_DISTANCE_CHANGE);

        // The right rocker starts with fixed height on, and it is set back to that whenever the
        // gravity sensor is turned off.
        rvHorizontal.setFixHeight(true);
        rvHorizontal.setOnShakeListener(RockerView.DirectionMode.DIRECTION_4_ROTATE_45, this);
        rvHorizontal.setCallBackMode(RockerView.CallBackMode.CALL_BACK_MODE_STATE_DISTANCE_CHANGE);
        rvHorizontal.setIsJohnCustomMode(true);

        trackView.setOnTrackListener(this);

        // The gravity model reports to onChange through the listener, but only after
        // registerSensorListener is called from the gravity item.
        model = new GravityModel(this);
        model.setOnOperationListener(this);
        videoModel = new VideoModel(this);
        return view;
    }

    /**
     * <h2>初始化</h2>
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {

            // Zero means no number has come from the device yet; the saved preference is used
            // instead, and isNoSupport is left as it is.
            int num = mApplication.getFakeResolutionNumber();
            if (num == 0) {
                fakeResolutionType = PreferencesHelper.getSharedPreferences(getActivity().getApplicationContext()).getInt("fake_resolution_type", 0);
                mApplication.setDeviceUUID(String.valueOf(fakeResolutionType));
                mjpegView.setFakeResolution(fakeResolutionType);
            } else {
                setResolution(num);
            }

            initListView();

            // Both views stay hidden until the first frame arrives; startNoCardRecording and
            // startNoCardTaking read a hidden mjpegView as no connection.
            mjpegView.setVisibility(View.GONE);
            mjpegView2.setVisibility(View.GONE);

            mStreamClient = StreamClient.getInstance();
            // The controller is created here, after the views exist and before onResume calls
            // initFixHeight.
            mFlyController = new FlyController(mHandler, 1);
            mFlyController.setOpenLight(true);

            // Kept if it already exists and released in onDetach.
            if (scanFilesHelper == null) {
                scanFilesHelper = new ScanFilesHelper(getActivity().getApplicationContext());
            }
        }
    }

    /**
     * Receives frames and device codes from StreamClient; visibility changes are posted to
     * mHandler, while drawBitmap is called directly.
     */
    private final OnStreamListener onStreamListener = new OnStreamListener() {
        @Override
        public void onVideo(byte[] bytes) {

            // An unsupported device shows no video, so capture stays blocked too.
            if (isNoSupport) {
                return;
            }

            // The flag is cleared before the save, so each request saves once, and the save runs
            // before this frame is drawn.
            if (noCardTaking) {
                noCardTaking = false;
                if (!TextUtils.isEmpty(savePhotoPath) && !TextUtils.isEmpty(savePhotoName)) {
                    String filePath = savePhotoPath + File.separator + savePhotoName;
                    mjpegView.savePicture(filePath, scanFilesHelper);
                }
            }

            // Several posts can queue before the first one runs; setting VISIBLE again has no
            // further effect.
            if (mjpegView.getVisibility() != View.VISIBLE) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mjpegView.setVisibility(View.VISIBLE);
                    }
                });
            }

            // The second view is revealed and fed only in split mode.
            if (isVarMode && mjpegView2.getVisibility() != View.VISIBLE) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mjpegView2.setVisibility(View.VISIBLE);
                    }
                });
            }

            if (mjpegView != null) {
                mjpegView.drawBitmap(bytes);
            }
            if (isVarMode && mjpegView2 != null) {
                mjpegView2.drawBitmap(bytes);
            }
        }

        @Override
        public void onReceiver(int code) {
            // Code 0x4d clicks list position 0 and 0x58 position 1, in whichever list the adapter
            // holds; every other code is treated as a resolution number.
            if (code == 0x4d) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // performItemClick routes through the listener set in onCreateView to
                        // onItemClick, on the handler's thread.
                        View v = topListView.getChildAt(0);
                        topListView.performItemClick(v, 0, topListView.getItemIdAtPosition(0));
                    }
                });
            } else if (code == 0x58) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        View v = topListView.getChildAt(1);
                        topListView.performItemClick(v, 1, topListView.getItemIdAtPosition(1));
                    }
                });
            } else {
                // Stored on the application, so a rebuilt fragment picks it up in
                // onActivityCreated.
                mApplication.setFakeResolutionNumber(code);
                setResolution(code);
            }
        }
    };


    @Override
    public void onStop() {
        super.onStop();
        cleanStatus();
    }

    /**
     * Returns the screen to idle: both views hidden, recording stopped, pending photo dropped,
     * control mode left and gravity sensor off.
     */
    public void cleanStatus() {
        if (mjpegView.getVisibility() == View.VISIBLE) {
            mjpegView.setVisibility(View.GONE);
        }

        if (mjpegView2.getVisibility() == View.VISIBLE) {
            mjpegView2.setVisibility(View.GONE);
        }

        // The flag is cleared first; stopNoCardRecording still stops the recorder, because it
        // checks videoModel rather than the flag.
        if (noCardRecording) {
            noCardRecording = false;
            stopNoCardRecording();
            if (adapter != null) {
                adapter.setRecordVideo(false);
            }
        }

        if (noCardTaking) {
            noCardTaking = false;
        }

        // updateModeUI toggles, so calling it only when control mode is on turns it off.
        if (mFlyController.isControlMode()) {
            updateModeUI();
        }

        // Turns off the gravity sensor and resets the right rocker, as turning the gravity item
        // off does.
        if (mFlyController != null) {
            mFlyController.setGravitySensor(false);
            model.unRegisterListener();
            rvHorizontal.setFixHeight(true);
            rvHorizontal.setIsGravityMode(false);
            adapter.setGravityMode(false);
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Replaces whatever listener the shared client held, so frames now draw into this fragment's
     * views.
     */
    private void startServer() {
        mStreamClient.setOnStreamListener(onStreamListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // the shared client stops drawing into this fragment's views
        if (mStreamClient != null) {
            mStreamClient.setOnStreamListener(null);
        }
        // 重置录制时间
        deviceVideoTime = 0;
        // Stops the timer and drops it, so a later showRecordingUI starts a new one from zero.
        if (myTimer != null) {
            myTimer.stopTimer();
            myTimer = null;
        }

        if (mHandler != null) {
            // Clears every pending post, including toBrowseFile and the visibility runnables, so
            // none of them runs after detach.
            mHandler.removeCallbacksAndMessages(null);
        }

        // Both views are released only here, at the end of the fragment's attachment.
        if (mjpegView != null) {
            mjpegView.release();
        }
        if (mjpegView2 != null) {
            mjpegView2.release();
        }

        if (scanFilesHelper != null) {
            scanFilesHelper.release();
            scanFilesHelper = null;
        }

        if (model != null) {
            model.unRegisterListener();
        }

        // Stops the recorder if onPause left it running.
        if (videoModel.isRecording()) {
            videoModel.stopRecorder();
        }

        if (frameTimer != null) {
            frameTimer.cancel();
            frameTimer = null;
        }
    }


    /**
     * Power level, cycled 4 → 9 → 14 → 4 by the power item; it picks the stick span in getHalfLen
     * and the trim multiplier of 2, 3 or 4.
     */
    private int currPower = 4;

    /**
     * <h2>控件点击监听</h2>
     */
    @Override
    public void onClick(View v) {
        // A click that lands after the activity is gone is ignored, because several branches need
        // it.
        if (v == null || getActivity() == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.bar_device_top_left_icon:
                getActivity().onBackPressed();
                break;
            case R.id.view_control_device_take_off:
                // Take-off, land and emergency stop pass the clicked ImageView to the controller
                // to handle.
                mFlyController.setFastFly((ImageView) v);
                break;
            case R.id.view_control_device_land:
                mFlyController.setFastDrop((ImageView) v);
                break;
            case R.id.view_control_device_emergency_stop:
                mFlyController.setEmergencyStop((ImageView) v);
                break;
            case R.id.down_menu_btn_turn_screen:
                if (mjpegView != null) {

                    // The flip is toggled, mirrored into the initial flag and saved as
                    // has_turn_screen, so initScreen restores it; the second view copies it.
                    mjpegView.setTurnBitmap(!mjpegView.getTurnBitmap());
                    mjpegView.setInitTurnBitmap(mjpegView.getTurnBitmap());

                    PreferencesHelper.putBooleanValue(getActivity(), "has_turn_screen", mjpegView.getTurnBitmap());
                    if (mjpegView2 != null) {
                        mjpegView2.setInitTurnBitmap(mjpegView.getTurnBitmap());
                        mjpegView2.setTurnBitmap(mjpegView.getTurnBitmap());
                    }
                }
                break;
            case R.id.down_menu_btn_splitscreen:
                // Leaving split mode hides the second view, restores the normal list and brings
                // back the control overlay if control mode is on.
                if (isVarMode) {
                    isVarMode = false;
                    mjpegView2.setVisibility(View.GONE);
                    adapter.setItemList(topList);
                    adapter.notifyDataSetChanged();

                    if (mFlyController.isControlMode()) {
                        layoutControlMode.setVisibility(View.VISIBLE);
                    }

                } else {
                    // Entering split mode shows the split list, closes the down menu, hides the
                    // control overlay and turns the gravity sensor off.
                    adapter.setItemList(topListVarMode);
                    adapter.notifyDataSetChanged();

                    updateDownMenuUI(false);

                    isVarMode = true;
                    if (mFlyController != null) {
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
                }
                break;
            case R.id.down_menu_btn_gyro:
                // Gyro calibration is passed to the controller with the button view.
                mFlyController.setGyroCorrection((ImageView) v);
                break;
            case R.id.down_menu_btn_rotate:
                if (mjpegView != null) {
                    mjpegView.setRotate();
                }
                break;
            case R.id.view_control_button_off:
                // The off and on buttons act only when the mode differs, because updateModeUI
                // toggles rather than setting a mode.
                if (mFlyController.isControlMode()) {
                    updateModeUI();
                }
                break;
            case R.id.view_control_button_on:
                if (!mFlyController.isControlMode()) {
                    updateModeUI();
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
            case R.id.view_control_device_turn360:
                // Toggles circle-turn mode; onMove then watches for a strong push along one axis.
                mFlyController.setCircleTurn((ImageView) v);
                break;
        }
    }

    /**
     * List Item 点击事件
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter == null || getActivity() == null) {
            return;
        }
        // Items are told apart by their title compared with resource strings, so behaviour follows
        // the localized text; a title with no branch below shows the no-function tip.
        String title = (String) adapter.getItem(position);
        if (TextUtils.isEmpty(title)) {
            return;
        }

        if (title.equals(getString(R.string.tab_down_track))) {
            if (adapter != null) {
                // Track mode swaps the right rocker for the drawing area; leaving it cancels any
                // aircraft animation in progress.
                adapter.setTrackMode(!adapter.isTrackMode());
                if (adapter.isTrackMode()) {
                    layoutControlRightRocker.setVisibility(View.GONE);
                    layoutControlRightDraw.setVisibility(View.VISIBLE);
                } else {
                    layoutControlRightRocker.setVisibility(View.VISIBLE);
                    layoutControlRightDraw.setVisibility(View.GONE);
                    if (animator != null) {
                        animator.cancel();
                    }
                }

                adapter.notifyDataSetChanged();
            }
        } else if (title.equals(getString(R.string.tab_gravity_sensor))) {

            if (mFlyController != null) {
                // The clicked item view must be an ImageView for the icon swap to work.
                mFlyController.setGravitySensor(!mFlyController.isGravitySensor());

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

                    // On turning off, both bytes go back to 128, so the last tilt is not kept; no
                    // trim is added here.
                    mFlyController.setControlByte1(128);
                    mFlyController.setControlByte2(128);
                }
            }
        } else if (title.equals(getString(R.string.tab_take_photo))) {

            // Taps within 500 ms are ignored; with a card flagged, the same checks run through
            // MSG_TAKE_PHOTO instead of inline.
            if (!BufChangeHex.isFastDoubleClick(500)) { // 防抖
                if (mApplication.isSdcardExist()) {
                    // 当手机有SD卡的情况下，通知正常拍照
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(MSG_TAKE_PHOTO);
                    }
                } else {
                    // 当手机没有SD卡的情况下，本地方法，
                    if (noCardTaking) {
                        showLongToast(getString(R.string.taking_photo));
                    } else if (noCardRecording) {
                        showShortToast(R.string.no_card_taking_video_error);
                    } else {
                        // 请求读写权限
                        requestPermission(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, IConstants.TAKE_PHOTO_REQUEST);
                    }
                }
            }
        } else if (title.equals(getString(R.string.tab_record_video))) {

            // Taps within 1000 ms are ignored; one tap stops a running recording, otherwise it
            // asks for permission to start one.
            if (!BufChangeHex.isFastDoubleClick(1000)) { // 防抖
                if (mApplication.isSdcardExist()) {
                    // 当手机有SD卡的情况下，通知正常录制
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(MSG_TAKE_VIDEO);
                    }
                } else {
                    // 当手机没有SD卡的情况下，本地方法，
                    if (noCardRecording) {
                        Dbug.e(TAG, "停止录制视频");
                        stopNoCardRecording();
                    } else {
                        // 请求读写权限
                        requestPermission(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, IConstants.RECORD_VIDEO_REQUEST);
                    }
                }
            }
        } else if (title.equals(getString(R.string.tab_fixed_height))) {
            // 锁定高度控制开关
            if (mFlyController != null) {
                // Toggles fixed height, saves it as fix_height, shows or hides the take-off, land
                // and stop buttons, and sets the accelerator to 128 when fixed or 0 when not.
                mFlyController.setFixedHeightMode(!mFlyController.isFixedHeightMode());
                adapter.setFixHeight(mFlyController.isFixedHeightMode());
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
                    mFlyController.setControlAccelerator(0);
                }
            }
        } else if (title.equals(getString(R.string.tab_media_library))) {
            // The browser cannot open during a recording; past this check stopNoCardRecording only
            // resets views and the timer.
            if (noCardRecording) {
                return;
            }

            // 停止录制
            stopNoCardRecording();
            // Removing before posting means several taps within 200 ms start the browser once.
            if (mHandler != null) {
                mHandler.removeCallbacks(toBrowseFile);
                mHandler.postDelayed(toBrowseFile, 200);
            }

        } else if (title.equals(getString(R.string.tab_down_menu))) {
            // The item view is stored so that later icon changes reach it.
            tabDownMenu = (ImageView) view;
            updateDownMenuUI(null);
        } else if (title.equals(getString(R.string.tab_power))) {
            // Power cycles 4 → 9 → 14 → 4; the new value changes the stick span and trim scale
            // from the next input.
            switch (currPower) {
                case 4:
                    currPower = 9;
                    break;
                case 9:
                    currPower = 14;
                    break;
                case 14:
                    currPower = 4;
                    break;
            }
            adapter.setCurrPower(currPower);
            adapter.notifyDataSetChanged();
        } else if (title.equals(getString(R.string.tab_turn_back))) {
            // Reuses the split-screen button's click handling, which toggles isVarMode.
            btnSplitScreen.callOnClick();
        } else {
            // Titles such as tab_turn_180 and tab_VR_mode get icons in initListView but have no
            // branch here, so they land in this tip.
            showShortToast(R.string.no_function_tip);
        }
    }

    /**
     * Does what a tap on the 360 button does, drives one byte to its limit (255 if v is positive,
     * 1 otherwise) and then marks the turn as ended. For key 2 with v = -150, byte 2 becomes 1.
     */
    private void turn360(int key, float v) {
        mFlyController.setCircleTurn(btnTurn360);
        if (key == 1) {
            mFlyController.setControlByte1(v > 0 ? 255 : 1);
        } else {
            mFlyController.setControlByte2(v > 0 ? 255 : 1);
        }
        mFlyController.setCircleTurnEnd();
    }

    /**
     * 高度锁定开关UI，显示TakeOff，Landing，EmergencyStop三个按钮
     */
    private void updateFixHeightUI(boolean isFixMode) {
        if (isFixMode) {
            btnTakeoff.setVisibility(View.VISIBLE);
            btnEmergencyStop.setVisibility(View.VISIBLE);
            btnLand.setVisibility(View.VISIBLE);
        } else {
            btnTakeoff.setVisibility(View.INVISIBLE);
            btnEmergencyStop.setVisibility(View.INVISIBLE);
            btnLand.setVisibility(View.INVISIBLE);
        }
    }

    private void updateAdjustBar(MyScaleView adjustBar, int operateType) {

        // When fine_tunE_params is true, every trim button does nothing; the key must be spelled
        // exactly as written.
        boolean isFineTuneFlyParams = PreferencesHelper.getSharedPreferences(getContext()).getBoolean("fine_tunE_params", false);
        if (adjustBar == null || isFineTuneFlyParams) {
            return;
        }

        // The value moves one step at a time and stays within 0 and the bar's maximum.
        int currValue = adjustBar.getCurrentValue();
        int maxValue = adjustBar.getMaxValue();

        switch (operateType) {
            case OPERATION_DEL:
                if (currValue > 0) {
                    --currValue;
                }
                break;
            case OPERATION_ADD:
                if (currValue < maxValue) {
                    ++currValue;
                }
                break;
        }

        // Passes true at 0, 12 and 24 and false otherwise, so those values sound differently.
        SoundUtils.didiSound(currValue == 12 || currValue == 0 || currValue == 24, getActivity());

        adjustBar.setCurrentValue(currValue);

        // The offset is currValue - 12 and is sent at once as the turn byte; a value of 9 gives
        // -3, so the byte is 128 - 6 = 122.
        if (adjustBar == horizontalBar) {
            if (currValue < 12) {
                horizontalCurrentValue = -(12 - currValue);
            } else if (currValue > 12) {
                horizontalCurrentValue = currValue - 12;
            } else {
                horizontalCurrentValue = 0;
            }

            mFlyController.setControlTurn(128 + horizontalCurrentValue * 2);
        } else if (adjustBar == horizontalCenterBar) {
            if (currValue < 12) {
                horizontalCenterCurrentValue = -(12 - currValue);
            } else if (currValue > 12) {
                horizontalCenterCurrentValue = currValue - 12;
            } else {
                horizontalCenterCurrentValue = 0;
            }

            int value = 0;
            if (currPower == 4) {
                value = horizontalCenterCurrentValue * 2;
                value = 128 + value;
            } else if (currPower == 9) {
                value = horizontalCenterCurrentValue * 3;
                value = 128 + value;
            } else if (currPower == 14) {
                value = horizontalCenterCurrentValue * 4;
                value = 128 + value;
            }
            mFlyController.setControlByte1(value);
        } else if (adjustBar == verticalBar) {
            if (currValue < 12) {
                verticalCurrentValue = 12 - currValue;
            } else if (currValue > 12) {
                verticalCurrentValue = -(currValue - 12);
            } else {
                verticalCurrentValue = 0;
            }

            int value = 0;
            if (currPower == 4) {
                value = verticalCurrentValue * 2;
                value = 128 + value;
            } else if (currPower == 9) {
                value = verticalCurrentValue * 3;
                value = 128 + value;
            } else if (currPower == 14) {
                value = verticalCurrentValue * 4;
                value = 128 + value;
            }
            mFlyController.setControlByte2(value);
        }
    }


    /**
     * Fills both title lists, builds the title-to-icon map from topList and creates the adapter
     * with the normal list. The split list is filled even when the activity check then fails.
     */
    private void initListView() {

        String[] topItems = getResources().getStringArray(R.array.device_top_list_var_mode);
        topListVarMode.clear();
        Collections.addAll(topListVarMode, topItems);

        if (getActivity() != null) {
            topItems = getResources().getStringArray(R.array.device_top_list);
            topList.clear();
            Collections.addAll(topList, topItems);

            Map<String, Integer> map = new HashMap<>();
            for (String title : topList) {
                if (!TextUtils.isEmpty(title)) {
                    int res = -1;
                    if (title.equals(getString(R.string.tab_take_photo))) {
                        res = R.drawable.drawable_take_photo;
                    } else if (title.equals(getString(R.string.tab_record_video))) {
                        res = R.drawable.drawable_video;
                    } else if (title.equals(getString(R.string.tab_power))) {
                        res = R.mipmap.icon_power_30;
                    } else if (title.equals(getString(R.string.tab_gravity_sensor))) {
                        res = R.drawable.drawable_gravity_icon;
                    } else if (title.equals(getString(R.string.tab_down_track))) {
                        res = R.drawable.drawable_track_icon;
                    } else if (title.equals(getString(R.string.tab_fixed_height))) {
                        res = R.drawable.drawable_fixed_height;
                    } else if (title.equals(getString(R.string.tab_turn_180))) {
                        res = R.mipmap.icon_turn_screen;
                    } else if (title.equals(getString(R.string.tab_media_library))) {
                        res = R.drawable.drawable_icon_media;
                    } else if (title.equals(getString(R.string.tab_VR_mode))) {
                        res = R.mipmap.icon_splitscreen_on;
                    } else if (title.equals(getString(R.string.tab_down_menu))) {
                        res = R.drawable.drawable_icon_menu;
                    } else if (title.equals(getString(R.string.tab_turn_back))) {
                        res = R.mipmap.icon_splitscreen_off;
                    }
                    // -1 marks a title with no icon, and such a title gets no map entry.
                    if (res != -1) {
                        map.put(title, res);
                    }
                    // The turn-back icon is mapped whether or not topList contains that title, so
                    // the split list's back item still has one.
                    map.put(getString(R.string.tab_turn_back), R.mipmap.icon_splitscreen_off);
                }
            }
            adapter = new TopListViewAdapter(getContext(), topList, map);
            topListView.setAdapter(adapter);
        }
    }

    /**
     * <h2>权限申请结果处理方法</h2>
     */
    @Override
    public void permissionSuccess(int requestCode) {
        // Routes a granted write permission to the pending photo or recording.
        super.permissionSuccess(requestCode);
        switch (requestCode) {

            case IConstants.TAKE_PHOTO_REQUEST:
                startNoCardTaking();
                break;
            case IConstants.RECORD_VIDEO_REQUEST:
                startNoCardRecording();
                break;
        }
    }

    /**
     * 下拉菜单显示/隐藏UI，isShow为null时切换显示状态
     */
    private void updateDownMenuUI(Boolean isShow) {
        // Null toggles the panel, true shows it and false hides it; the menu icon turns yellow
        // while the panel is shown.
        if (isShow == null) {
            if (layoutViewMode.getVisibility() != View.GONE) {
                layoutViewMode.setVisibility(View.GONE);
                if (tabDownMenu != null) {
                    tabDownMenu.setImageResource(R.drawable.drawable_icon_menu);
                }
            } else {
                layoutViewMode.setVisibility(View.VISIBLE);
                if (tabDownMenu != null) {
                    tabDownMenu.setImageResource(R.drawable.drawable_icon_menu_yellow);
                }
            }
        } else if (isShow) {
            layoutViewMode.setVisibility(View.VISIBLE);
            if (tabDownMenu != null) {
                tabDownMenu.setImageResource(R.drawable.drawable_icon_menu_yellow);
            }
        } else {
            layoutViewMode.setVisibility(View.GONE);
            if (tabDownMenu != null) {
                tabDownMenu.setImageResource(R.drawable.drawable_icon_menu);
            }
        }
    }

    /**
     * 控制模式UI
     */
    private void updateModeUI() {
        // Toggles control mode: entering fades the overlay in and sets the accelerator to 0, or
        // 128 with fixed height; leaving fades it out and cancels track animation.
        boolean isControlMode = mFlyController.isControlMode();
        Dbug.e(TAG, "isControlMode=" + isControlMode);
        if (!isControlMode) {
            if (layoutControlMode.getVisibility() != View.VISIBLE) {
                layoutControlMode.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                layoutControlMode.setVisibility(View.VISIBLE);
            }

            if (!mFlyController.isFixedHeightMode()) {
                rvVertical.setFixHeight(false);
                mFlyController.setControlAccelerator(0);
            } else {
                mFlyController.setControlAccelerator(128);
            }

            if (tabDownMenu != null) {
                tabDownMenu.setImageResource(R.drawable.drawable_icon_menu);
            }

            if (isRightHandMode) {
                showCenterToast(getString(R.string.right_hand_mode));
            }

            mFlyController.setController(true);
        } else {
            if (layoutControlMode.getVisibility() != View.GONE) {
                layoutControlMode.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
                layoutControlMode.setVisibility(View.GONE);
            }

            if (animator != null) {
                animator.cancel();
            }

            mFlyController.setController(false);
        }
    }

    /**
     * 开始计时，显示录制时间UI
     */
    private void showRecordingUI() {
        // Creates the timer only when none exists, starting from deviceVideoTime, so a repeated
        // start does not run two timers.
        if (getActivity() == null) {
            return;
        }

        if (myTimer == null) {
            myTimer = new MyTimer(mHandler);
            myTimer.setTimer(deviceVideoTime);
            myTimer.start();
        }

    }

    /**
     * 停止计时，隐藏录制时间UI
     */
    private void hideRecordingUI() {
        if (getActivity() == null) {
            return;
        }
        // Stopping also resets the recorded time to zero and drops the timer.
        if (myTimer != null) {
            myTimer.stopTimer();
            // 重置录制时间
            deviceVideoTime = 0;
            myTimer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A recording never continues while the fragment is paused; track animation is cancelled
        // too.
        if (noCardRecording) {
            stopNoCardRecording();
        }

        if (animator != null) {
            animator.cancel();
        }
    }

    /**
     * <h3>开始本地录制视频</h3>
     */
    private void startNoCardRecording() {
        // A hidden main view means no frames have arrived yet, so there is nothing to record.
        if (mjpegView.getVisibility() != View.VISIBLE) {
            showShortToast(R.string.connect_device_tip);
            return;
        }

        // 刚开始录制的时候，初始化视频录制的参数
        initRecordStreamer(20, mjpegView.getContrastCompressWidth(),
                mjpegView.getContrastCompressHeight());

        // 开始视频录制
        if (videoModel == null || videoModel.isRecording()) {
            return;
        }

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            showLongToast(R.string.not_found_phone_sdcard);
            return;
        }

        // 判断存储空间
        long freeSize = StorageUtil.getSdCardFreeBytes();
        if (freeSize <= IConstants.MIN_STORAGE_SPACE) {
            // 手机剩余空间不足50M，不能拍照和录制视频
            showLongToast(R.string.phone_space_inefficient);
            return;
        }

        // With a limit of 30 the check needs 900 MiB free; with 600 MiB free, 600 / 5 × 4 = 480
        // MiB, and 480 / 30 = 16. The limit only ever goes down.
        if (freeSize < noCardRecordMax * DEFAULT_VIDEO_SIZE) {
            // 手机存储空间不够录制最大时长，按剩余空间的五分之四重新计算
            noCardRecordMax = (int) (freeSize / 5 * 4 / DEFAULT_VIDEO_SIZE);
        }

        // 开始计时
        showRecordingUI();

        Dbug.e(TAG, "startNoCardRecording startRecording=");

        // The recorder is started before it is attached to mjpegView.
        videoModel.startRecorder();
        mjpegView.setModel(videoModel);

        // The flag and the adapter's record state are set last, only after every check above has
        // passed.
        noCardRecording = true;
        adapter.setRecordVideo(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns early with an empty UUID, a missing folder or a failed mkdir, leaving videoModel
     * uninitialised. Otherwise it sets fps on both views and sizes the recorder.
     */
    private void initRecordStreamer(final int fps, int width, int height) {

        if (TextUtils.isEmpty(mApplication.getDeviceUUID())) {

            Dbug.e(TAG, "initRecordStreamer UUID is null");
            return;
        }

        String dirPath = AppUtils.getAppStoragePath(mApplication, "record", false);
        if (TextUtils.isEmpty(dirPath)) {
            Dbug.e(TAG, "Record dir is null");
            return;
        }

        File file = new File(dirPath);
        if (!file.exists()) {
            // mkdir creates only the last level, so the parent folder must already exist.
            boolean result = file.mkdir();
            if (!result) {
                Dbug.e(TAG, "mkdir Record dir failed!");
                return;
            }
        }
        Dbug.i(TAG, "initRecordStreamer dirPath = " + dirPath);

        if (videoModel != null) {

            mjpegView.setFps(fps);
            mjpegView2.setFps(fps);

            // The resolution type overrides the passed size; for example FAKE_RESOLUTION_720_1080
            // records at 1280×720 and FAKE_RESOLUTION_4K at 2048×1080.
            switch (fakeResolutionType) {
                case IConstants.FAKE_RESOLUTION_480:
                    width = 640;
                    height = 480;
                    break;
                case IConstants.FAKE_RESOLUTION_720:
                    width = 1280;
                    height = 720;
                    break;
                case IConstants.FAKE_RESOLUTION_1080:
                    width = 1920;
                    height = 1080;
                    break;
                case IConstants.FAKE_RESOLUTION_4K:
                    width = 2048;
                    height = 1080;
                    break;
                case IConstants.FAKE_RESOLUTION_720_1080:
                    width = 1280;
                    height = 720;
                    break;
                default:
                    break;
            }
            videoModel.init(width, height, fps, 0);
            Dbug.i(TAG, "video model init : width = " + width + ", height = " + height);
        }
    }

    /**
     * <h3>停止本地录制视频</h3>
     */
    private void stopNoCardRecording() {

        // Can be called when nothing is recording: it resets the adapter, stops the recorder only
        // if it is running, clears the flag and stops the timer.
        if (videoModel != null) {
            if (adapter != null) {
                adapter.setRecordVideo(false);
                adapter.notifyDataSetChanged();
            }

            if (videoModel != null && videoModel.isRecording()) {
                videoModel.stopRecorder();
            }
            noCardRecording = false;
        }

        // 恢复
        mjpegView.setSetResolution(false);
        mjpegView2.setSetResolution(false);
        hideRecordingUI();
    }

    /**
     * Only prepares the photo: it picks the path and name, plays the sound and animation and sets
     * noCardTaking, and the next frame in onVideo saves the picture.
     */
    private void startNoCardTaking() {
        if (mjpegView.getVisibility() != View.VISIBLE) {
            showShortToast(R.string.connect_device_tip);
            return;
        }

        // 记录文件路径和名称
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // 判断存储空间
            long freeSize = StorageUtil.getSdCardFreeBytes();
            if (freeSize <= IConstants.MIN_STORAGE_SPACE) {
                showLongToast(R.string.phone_space_inefficient);
                return;
            }
            String dirPath = AppUtils.getAppStoragePath(mApplication, "record", false);
            if (TextUtils.isEmpty(dirPath)) {
                Dbug.e(TAG, "Record dir is null");
                return;
            }
            File file = new File(dirPath);
            if (!file.exists()) {
                boolean result = file.mkdir();
                if (!result) {
                    // Unlike the recording path, a failed mkdir here throws instead of only
                    // logging.
                    throw new IllegalAccessError("Create " + dirPath + " failure.");
                }
            }
            savePhotoPath = dirPath;
            savePhotoName = "JPG_" + TimeFormater.formatYMD_HMS(System.currentTimeMillis()) + ".jpg";

            SoundUtils.shootSound(getActivity());

            // The animation is built once with a stop listener that hides the overlay; later
            // photos restart the same object.
            if (animation == null) {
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
            noCardTaking = true;

        } else {
            showLongToast(R.string.not_found_phone_sdcard);
        }
    }

    /**
     * Applies the saved fix_height as the item toggle does, but without changing the icon; adapter
     * must already exist.
     */
    public void initFixHeight() {
        boolean isFixed = PreferencesHelper.getSharedPreferences(getActivity()).getBoolean("fix_height", false);
        if (mFlyController != null) {
            mFlyController.setFixedHeightMode(isFixed);

            if (isFixed) {
                rvVertical.setFixHeight(true);
                updateFixHeightUI(true);
                mFlyController.setControlAccelerator(128);
            } else {
                rvVertical.setFixHeight(false);
                updateFixHeightUI(false);
                mFlyController.setControlAccelerator(0);
            }
            adapter.setFixHeight(isFixed);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Restores the saved flip on both views and reloads the item list for the current split state.
     */
    public void initScreen() {
        boolean hasTurnScreen = PreferencesHelper.getSharedPreferences(getActivity()).getBoolean("has_turn_screen", false);
        if (mjpegView != null) {
            mjpegView.setInitTurnBitmap(hasTurnScreen);
            mjpegView.setTurnBitmap(hasTurnScreen);
            if (mjpegView2 != null) {
                mjpegView2.setInitTurnBitmap(hasTurnScreen);
                mjpegView2.setTurnBitmap(hasTurnScreen);
            }
        }
        if (isVarMode) {
            adapter.setItemList(topListVarMode);
            adapter.notifyDataSetChanged();

            updateDownMenuUI(false);
        } else {
            mjpegView2.setVisibility(View.GONE);
            adapter.setItemList(topList);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Called from onResume, so the saved state is applied again each time the screen returns.
     */
    public void initStatus() {
        // 设置旋转镜像
        initScreen();
        // 锁定高度开关
        initFixHeight();
    }

    @Override
    public void onTrackStart(List<Point> points, List<Point> trailPoints) {
        // The previous aircraft image is hidden and dropped but stays in the layout.
        if (air != null) {
            air.setVisibility(View.GONE);
            air = null;
        }
        // A track needs more than two points; the image is centred on the first point before it is
        // animated.
        if (points.size() > 2) {
            air = new ImageView(getActivity());
            air.setImageResource(R.mipmap.aircraft);
            airWidth = air.getDrawable().getIntrinsicWidth();
            airHeight = air.getDrawable().getIntrinsicHeight();
            air.setX(points.get(0).x - airWidth / 2);
            air.setY(points.get(0).y - airHeight / 2);
            layoutControlRightDraw.addView(air);
            animator = air.animate();
            startTrackAnimation(points, trailPoints);
        }
    }

    @Override
    public void onTrackStop() {
        if (animator != null) {
            animator.cancel();
        }
    }

    private void startTrackAnimation(List<Point> points, List<Point> trailPoints) {
        // Moves the image to the first point over 500 ms, linear; the listener gets the points and
        // this fragment as its AnimatorTrackListener.
        animator.translationX(points.get(0).x - airWidth / 2).translationY(points.get(0).y - airHeight / 2).setInterpolator(new LinearInterpolator())
                .setDuration(500).setListener(new TrackAnimationListener(points, trailPoints, air, trackView, airWidth, airHeight, this));
    }

    @Override
    public void trackFly(float yaw, float pitch) {
        int max = getHalfLen();
        // Same mapping as the right rocker, but with a fixed divisor of 214 in place of the
        // rocker's reach.
        int yaw_ = (int) ((yaw / 214f) * max);
        // At power 14, yaw 107 gives 107 / 214 × 127 = 63.5, cut to 63, so byte 1 is 191 with zero
        // trim.
        int pitch_ = (int) ((pitch / 214f) * max);

        if (currPower == 4) {
            yaw_ += horizontalCenterCurrentValue * 2;
            yaw_ = 128 + yaw_;
            pitch_ += verticalCurrentValue * 2;
            pitch_ = 128 + pitch_;
        } else if (currPower == 9) {
            yaw_ += horizontalCenterCurrentValue * 3;
            yaw_ = 128 + yaw_;
            pitch_ += verticalCurrentValue * 3;
            pitch_ = 128 + pitch_;
        } else if (currPower == 14) {
            yaw_ += horizontalCenterCurrentValue * 4;
            yaw_ = 128 + yaw_;
            pitch_ += verticalCurrentValue * 4;
            pitch_ = 128 + pitch_;
        }

        mFlyController.setControlByte1(yaw_);
        mFlyController.setControlByte2(pitch_);
    }

    /**
     * Half the stick span for each power: at power 9 a span of 60 puts the bytes between 68 and
     * 188 before trim.
     */
    private int getHalfLen() {
        int max;
        switch (currPower) {
            case 4:
                max = 45;
                break;
            case 9:
                max = 60;
                break;
            case 14:
                max = 127;
                break;
            default:
                max = 40;
        }
        return max;
    }

    /**
     * <h2>文件管理界面跳转</h2>
     */
    private Runnable toBrowseFile = new Runnable() {
        @Override
        public void run() {
            if (toBrowseFileIntent == null) {
                toBrowseFileIntent = new Intent(getActivity(), BrowseFileActivity.class);
                toBrowseFileIntent.putExtra("key_dir_type", "front_view");
                ActivityOptions options = ActivityOptions.makeCustomAnimation(getActivity(),
                        R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                startActivityForResult(toBrowseFileIntent, IConstants.BROWSER_REQUEST_CODE, options.toBundle());
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the browser result clears the pending intent, which lets the media item open the
        // browser again.
        switch (requestCode) {
            case IConstants.BROWSER_REQUEST_CODE:
                if (toBrowseFileIntent != null) {
                    toBrowseFileIntent = null;
                }
                break;
        }
    }
}
