/*
 * Full-screen video player that plays one entry of a path list passed in the intent extras. When
 * the "from" extra is 0, the entry names a file in LockBoxStorage's videos folder: it is renamed
 * from .fnkc to .play and passed through ShareUtil.toggleEncryption before playback, and
 * restoreFileName reverses both steps later. MediaPlayer is prepared asynchronously; onPrepared
 * sizes the surface, starts playback and begins a 500 ms ProgressRunnable loop that moves the seek
 * bar. Touches go through a GestureDetector whose first scroll in each gesture picks seek, volume
 * or brightness mode, and ACTION_UP applies or hides it and resets the mode. Handler message 1
 * hides the controls; exitPlayer releases the player, restores the file name and finishes the
 * activity.
 */
package com.fc.share.ui.activity.box;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.common.event.EventBus;
import com.common.event.EventListener;
import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppState;
import com.fc.share.ui.activity.transfermoment.ForegroundChecker;
import com.fc.share.util.ActivityUtil;
import com.fc.share.util.Logger;
import com.fc.share.util.ShareUtil;
import com.fc.share.util.ToastUtil;
import com.feiniaokc.fc.R;

import java.io.File;
import java.util.ArrayList;

public class BoxPlayer extends BaseActivity implements Handler.Callback,
        SurfaceHolder.Callback, View.OnClickListener,
        android.widget.SeekBar.OnSeekBarChangeListener, EventListener {

    /**
     * Last orientation requested through the rotate button; it is toggled there and forced back to
     * portrait by onBackPressed.
     */
    private int orientationMode = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    /**
     * 0:保险箱来源，加密文件
     * 其他:检索来源，直接播放视频
     */
    private int sourceType;

    private LinearLayout title;
    private ImageView back;
    private TextView name;

    private LinearLayout volumeLL;
    private LinearLayout brightnessLL;
    private ProgressBar volumePro;
    private ProgressBar brightnessPro;

    private LinearLayout bootom;
    private ImageView pre;
    private ImageView next;
    private ImageView state;
    private ImageView rotate;
    private SeekBar playSBar;
    private TextView playTimes;
    private TextView videoTimes;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    private Handler handler;
    private MediaPlayer mediaPlayer;
    /**
     * Length of the current video in milliseconds as read in onPrepared; it is also the seek bar's
     * maximum, so bar progress is in milliseconds.
     */
    private int duration;

    private int currentIndex;
    private ArrayList<String> pathList;
    private ArrayList<String> nameList;
    private ProgressRunnable progressTask;

    /**
     * Path handed to the MediaPlayer: the .play name for source 0, otherwise the list entry
     * itself. restoreFileName reads it together with hiddenPath.
     */
    private String playPath;
    private String hiddenPath;

    /**
     * Position in milliseconds that onPrepared seeks to after starting; 0 means no pending seek,
     * and it is cleared once applied.
     */
    private int pendingSeek;
    /**
     * True while the user drags the seek bar or scrolls horizontally; ProgressRunnable skips its
     * UI update while it is set, so the drag is not overwritten.
     */
    private boolean seeking;
    private GestureDetector gestureDetector;

    private float downX;
    private float downY;
    private long downTime;
    /**
     * 0 means no gesture mode chosen (a tap is possible), 1 volume, 2 brightness, 3 seek; onScroll
     * sets it and ACTION_UP in onTouchEvent resets it to 0.
     */
    private int touchMode;
    /**
     * Set by onDown and cleared at the end of every onScroll, so only the first scroll event of a
     * gesture chooses touchMode.
     */
    private boolean gestureStarted;

    private AudioManager am;
    private int maxVolume;
    private int maxBrightness;

    /**
     * Shows the name at index which, then opens the matching file and starts asynchronous
     * preparation.
     */
    public void onStateChanged(int which) {

        name.setText(nameList.get(which));

        if (sourceType == 0) {
            String hidden = pathList.get(which);
            // The list entry is a bare name; the stored file carries the .fnkc suffix and is
            // played under the .play suffix.
            this.hiddenPath = LockBoxStorage.getVideosDir() + "/" + hidden + ".fnkc";

            this.playPath = LockBoxStorage.getVideosDir() + "/" + hidden + ".play";
            File currentFile = new File(hiddenPath);
            File playFile = new File(playPath);

            boolean isRenameSuccess = currentFile.renameTo(playFile);

            // Playback starts only when the rename and the toggleEncryption call both report
            // success; otherwise the player is left reset with no source.
            if (isRenameSuccess && ShareUtil.toggleEncryption(playPath)) {
                startPlayback(playPath);
            }

        } else {
            String playPath = pathList.get(which);
            this.playPath = playPath;
            startPlayback(playPath);
        }
    }

    /**
     * Reset is needed before setDataSource because the same MediaPlayer is reused for every file.
     * Failures are only printed, so a bad path simply never reaches onPrepared.
     */
    private void startPlayback(String path) {
        mediaPlayer.reset();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置当前屏幕亮度值 0--255，并使之生效
     */
    private void setBrightness(int brightness) {

        Window mWindow = getWindow();
        WindowManager.LayoutParams mParams = mWindow.getAttributes();
        float f = brightness / 255.0f;
        mParams.screenBrightness = f;
        Logger.logError("tag", "setBrightness f==" + f);
        mWindow.setAttributes(mParams);
    }

    /**
     * Hides the title, bottom bar and rotate button if the title is visible. Otherwise it shows
     * them, cancels any pending hide message 1 and schedules a new one 3 s later, so the controls
     * stay for a full 3 s after each show.
     */
    private void toggleControls() {

        if (title.getVisibility()==View.VISIBLE) {
            title.setVisibility(View.INVISIBLE);
            bootom.setVisibility(View.INVISIBLE);
            rotate.setVisibility(View.INVISIBLE);
        } else {
            handler.removeMessages(1);
            title.setVisibility(View.VISIBLE);
            bootom.setVisibility(View.VISIBLE);
            rotate.setVisibility(View.VISIBLE);
            handler.sendEmptyMessageDelayed(1, 3000);
        }
    }

    private void initViews9() {

        // Registers for EventBus events so that onEvent can close the player; exitPlayer
        // unregisters again.
        EventBus.getInstance().register(this);

        title = (LinearLayout) findViewById(R.id.title);
        back = (ImageView) findViewById(R.id.back);
        name = (TextView) findViewById(R.id.name);

        volumeLL = (LinearLayout) findViewById(R.id.volumeLL);
        volumePro = (ProgressBar) findViewById(R.id.volumePro);
        brightnessLL = (LinearLayout) findViewById(R.id.brightnessLL);
        brightnessPro = (ProgressBar) findViewById(R.id.brightnessPro);

        rotate = (ImageView) findViewById(R.id.rotate);
        bootom = (LinearLayout) findViewById(R.id.bottom);
        pre = (ImageView) findViewById(R.id.play_pre);
        next = (ImageView) findViewById(R.id.play_next);
        state = (ImageView) findViewById(R.id.play_state);

        playTimes = (TextView) findViewById(R.id.playTimes);
        videoTimes = (TextView) findViewById(R.id.videoTimes);
        playSBar = (SeekBar) findViewById(R.id.seekBar);
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);

        //添加监听者
        pre.setOnClickListener(this);
        next.setOnClickListener(this);
        state.setOnClickListener(this);
        back.setOnClickListener(this);
        rotate.setOnClickListener(this);
        playSBar.setOnSeekBarChangeListener(this);

        // The volume and brightness panels start hidden and appear only while a vertical scroll is
        // in progress.
        volumeLL.setVisibility(View.INVISIBLE);
        brightnessLL.setVisibility(View.INVISIBLE);
    }

    /**
     * Creates the MediaPlayer and its listeners and attaches the surface callback; setDisplay
     * happens later in surfaceCreated. It must run before onStateChanged, which calls
     * startPlayback on this player.
     */
    private void initPlayer() {

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {//异步准备监听者

            @Override
            public void onPrepared(MediaPlayer mp) {
                // Sizing happens here because the video dimensions are known only after
                // preparation.
                adjustVideoSize();

                Logger.logError("tag", "media onPrepared");
                duration = mediaPlayer.getDuration();
                videoTimes.setText(ShareUtil.formatDuration(duration));
                playSBar.setMax(duration);
                mediaPlayer.start();
                // Applies a seek requested by seekToProgress while the player was stopped; the
                // seek is made after start so playback resumes at that position.
                if (pendingSeek > 0) {
                    mediaPlayer.seekTo(pendingSeek);
                    pendingSeek = 0;
                }
                state.setImageResource(R.drawable.state_play);

                // Starts the progress loop; ProgressRunnable keeps rescheduling itself for as long
                // as the player is playing.
                handler.postDelayed(progressTask, 500);
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {//播放完毕监听者

            public void onCompletion(MediaPlayer mp) {
                Logger.logError("tag", "media onCompletion");
                // Puts a source-0 file back under its hidden name as soon as playback ends; the
                // player keeps its data source, but the .play file no longer exists.
                restoreFileName();
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener(){

            @Override
            public void onSeekComplete(MediaPlayer mp) {
                Logger.logError("tag", "media onSeekComplete");
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                Logger.logError("tag", "media onVideoSizeChanged");
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                Logger.logError("tag", "media onBufferingUpdate");
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {//异常监听者

            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.logError("tag", "media onError");
                // Returning false lets MediaPlayer go on to call the completion listener after an
                // error, so restoreFileName also runs in that case.
                return false;//返回值true,表示监听者将处理异常，不需要系统采取额外动作
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                Logger.logError("tag", "media onInfo");
                return false;
            }
        });

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);//设置多媒体播放的屏幕之类
        surfaceHolder.setKeepScreenOn(true);//屏幕之类时候保持常量状态
        surfaceHolder.addCallback(this);

        initVolume();
        initBrightness();
    }

    /**
     * Sets the volume bar from the music stream volume, scaled to the bar's range with integer
     * math. For example, stream 9 of 15 on a bar with max 100 gives 60. It is also rerun after
     * hardware volume keys.
     */
    private void initVolume() {
        // 音频的控制器
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // 获得最大音量
        maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // 获得当前音量
        int streamVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

        //初始化
        int currentVolume = streamVolume * volumePro.getMax() / maxVolume;
        volumePro.setProgress(currentVolume);
    }

    /**
     * Starts brightness at the midpoint value 127. The bar position is scaled by volumePro's max.
     * With a max of 100 that gives 100*127/255 = 49, while the window itself is set to 127/255.
     */
    private void initBrightness() {

        int streamVolume = 127;
        maxBrightness = 255;//设置为255

        //初始化
        int currentVolume = (volumePro.getMax() * streamVolume / maxBrightness);
        brightnessPro.setProgress(currentVolume);

        setBrightness(streamVolume);
    }

    /**
     * 还原文件名称
     */
    private void restoreFileName() {
        // Only source 0 files were renamed. The exists check makes repeated calls harmless: after
        // the first rename back, no .play file remains, so completion followed by exit does not
        // toggle twice.
        if (sourceType == 0) {
            File playFile = new File(playPath);
            File hiddenFile = new File(hiddenPath);
            if (playFile.exists()) {
                if (playFile.renameTo(hiddenFile)) {
                    ShareUtil.toggleEncryption(hiddenPath);
                }
            }
        }
    }

    /**
     * Shared shutdown path for back, event 108 and onStop. Pending progress and hide callbacks are
     * removed before release so they don't touch the released player.
     */
    private void exitPlayer() {
        Logger.logError("tag", "player exit");

        EventBus.getInstance().unregister(this);

        handler.removeCallbacks(progressTask);
        handler.removeMessages(1);
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        restoreFileName();
        ActivityUtil.finishActivity(this);
    }

    /**
     * Fits the video inside the screen minus the status bar, keeping its aspect ratio, by dividing
     * both sides by the larger overflow ratio. Example: a 1920x1080 video on a 1080x1860 area
     * gives ratio max(1.78, 0.58) = 1.78, so the surface becomes about 1080x608 and is centred.
     */
    private void adjustVideoSize() {
        float screenW = getScreenWidth();
        float screenH = getScreenHeight() - AppState.statusHeight;

        int vw = mediaPlayer.getVideoWidth();
        int vh = mediaPlayer.getVideoHeight();

        //缩小的比率
        float ratio = Math.max(vw / screenW, vh / screenH);

        int newW = (int) Math.ceil(vw / ratio);
        int newH = (int) Math.ceil(vh / ratio);

        // Set the dimensions
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(newW, newH);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        surfaceView.setLayoutParams(params);
    }

    /**
     * Applies the seek bar position, called when a bar drag or a horizontal scroll ends.
     */
    private void seekToProgress(){
        int seekNum = playSBar.getProgress();
        Logger.logError("tag", "videoSeekTo pro==" + seekNum);
        if (mediaPlayer != null) {
            // A playing player can seek directly. Otherwise the file is reopened and pendingSeek
            // is set, which onPrepared applies after it starts.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.seekTo(seekNum);
            }else{
                //当前是另一个文件状态,需要起来播放
                onStateChanged(currentIndex);
                // Setting this after onStateChanged still works, because onPrepared arrives later
                // through the main message loop.
                pendingSeek = seekNum;
                startPlayback(playPath);
            }
        }
        // Schedules the control-hiding message that was cancelled when the drag began, then
        // re-enables progress updates.
        handler.sendEmptyMessageDelayed(1, 3000);
        seeking = false;
    }


    /**
     * Polls the player position every 500 ms while it plays. When the player is paused or finished
     * it shows the pause icon and stops rescheduling; start paths post it again.
     */
    class ProgressRunnable implements Runnable {

        @Override
        public void run() {

            if (mediaPlayer == null) {
                return;
            }
            int position = mediaPlayer.getCurrentPosition();
            Logger.logError("tag", "ProRunnable position==" + position);

            if (!seeking) {
                playTimes.setText(ShareUtil.formatDuration(position));
                playSBar.setProgress(position);
            }

            if (mediaPlayer.isPlaying()) {
                handler.postDelayed(progressTask, 500);
            } else {
                state.setImageResource(R.drawable.state_pause);
            }
        }
    }

    /**
     * Classifies each touch gesture once and then applies every scroll step to the chosen control;
     * ACTION_UP handling lives in onTouchEvent.
     */
    private class GestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {

            Logger.logError("tag", "MyGestureListener onDown");
            gestureStarted = true;
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        //水平滑动调整进度，左半屏上下滑动调节音量，右半屏上下滑动调节亮度
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            float firstX = e1.getX();
            if (gestureStarted) {
                // A mostly horizontal first step selects seeking and keeps the bottom bar visible
                // by cancelling message 1. Otherwise the half of the screen where the gesture
                // began picks volume (left) or brightness (right).
                if (Math.abs(distanceX) >= Math.abs(distanceY)) {

                    touchMode = 3;
                    bootom.setVisibility(View.VISIBLE);
                    rotate.setVisibility(View.VISIBLE);
                    handler.removeMessages(1);
                    seeking = true;
                } else if (firstX < (AppState.screenWidth / 2)) {

                    //音量
                    touchMode = 1;
                    volumeLL.setVisibility(View.VISIBLE);
                    bootom.setVisibility(View.INVISIBLE);
                    rotate.setVisibility(View.INVISIBLE);
                } else {

                    //亮度
                    touchMode = 2;
                    brightnessLL.setVisibility(View.VISIBLE);
                    bootom.setVisibility(View.INVISIBLE);
                    rotate.setVisibility(View.INVISIBLE);
                }
            }

            //进度调整
            if (touchMode == 3) {

                if (Math.abs(distanceX) > 0) {
                    // distanceX is the previous x minus the current x, so moving right is negative
                    // and subtracting it advances. Each pixel counts as 50 ms; a 4 px move to the
                    // right adds 200 ms. The compound assignment truncates to int, and the result
                    // is clamped to 0..max.
                    float adjustDistance = distanceX * 50;
                    int playNum = playSBar.getProgress();
                    Logger.logError("tag", "playSeekBar pre==" + playSBar.getProgress() + ",distanceX==" + adjustDistance);
                    // At either end of the bar, a step that would go further out is ignored; steps
                    // back toward the range still apply.
                    if (playNum == playSBar.getMax() && adjustDistance<0) {
                        //最大值，需要往后退
                    }else if (playNum == 0 && adjustDistance>0) {
                        //最小值，需要往前进
                    } else {
                        playNum -= adjustDistance;
                        if (playNum > playSBar.getMax()) playNum = playSBar.getMax();
                        if (playNum < 0) playNum = 0;
                        playTimes.setText(ShareUtil.formatDuration(playNum));
                        playSBar.setProgress(playNum);
                        Logger.logError("tag", "playSeekBar now==" + playSBar.getProgress());
                    }
                }
            } else if (touchMode == 1) {

                if (Math.abs(distanceY) > 0) {
                    int currentVoeume = volumePro.getProgress();
                    if (currentVoeume == volumePro.getMax() && distanceY > 0) {
                        //最大值，不能再加了
                    }else if (currentVoeume == 0 && distanceY < 0) {
                        //最小值，不能再减了
                    } else {
                        // distanceY is positive when the finger moves up, so moving up raises the
                        // volume. The bar value, clamped to its range, is then scaled to the
                        // stream range; 50 of 100 with a 15-step stream gives 7.
                        currentVoeume += distanceY;
                        if (currentVoeume > volumePro.getMax()) currentVoeume = volumePro.getMax();
                        if (currentVoeume < 0) currentVoeume = 0;
                        volumePro.setProgress(currentVoeume);

                        //需要设置volume
                        int sysVolume = (int) (currentVoeume * maxVolume / volumePro.getMax());
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, sysVolume, 0);
                    }
                }
            } else if (touchMode == 2) {
                if (Math.abs(distanceY) > 0) {
                    int currentBright = brightnessPro.getProgress();
                    if (currentBright == brightnessPro.getMax() && distanceY > 0) {
                        //最大值，不能再加了
                    }else if (currentBright == 0 && distanceY < 0) {
                        //最小值，不能再减了
                    } else {
                        // Same direction and clamping as volume. The bar value is scaled to 0..255
                        // before setBrightness; for example, 80 of 100 gives 204, which is about
                        // 0.8 window brightness.
                        currentBright += distanceY;
                        if (currentBright > brightnessPro.getMax()) currentBright = brightnessPro.getMax();
                        if (currentBright < 0) currentBright = 0;
                        brightnessPro.setProgress(currentBright);

                        //需要设置亮度，范围是0--255
                        int sysBright = (int) (currentBright * maxBrightness / brightnessPro.getMax());
                        setBrightness(sysBright);
                    }
                }
            }
            gestureStarted = false; //每次只允许操作一次
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            return false;
        }
    }

    @Override
    public void onEvent(int arg0, int arg1, int arg2, Object arg3) {
        // Event 108 is what onStop posts when the app leaves the foreground, so every registered
        // player instance closes together.
        if (108 == arg0) {
            exitPlayer();
        }
    }

    /**
     * Reads the extras, then builds views, the player and the first playback in that order. The
     * handler and gesture detector are created last; the onPrepared and surface callbacks that use
     * handler arrive afterwards through the main message loop.
     */
    @Override
    protected void initViews() {

        setContentView(R.layout.aty_box_video_player);

        // The "index" extra must be a valid position in both pathArray and nameArray, which are
        // read in parallel by index.
        this.sourceType = getIntent().getIntExtra("from", 0);
        this.currentIndex = getIntent().getIntExtra("index", 0);
        this.pathList = getIntent().getStringArrayListExtra("pathArray");
        this.nameList = getIntent().getStringArrayListExtra("nameArray");

        initViews9();
        initPlayer();
        onStateChanged(currentIndex);

        handler = new Handler(this);
        progressTask = new ProgressRunnable();
        gestureDetector = new GestureDetector(getApplicationContext(), new GestureListener());
    }

    /**
     * Message 1 is the delayed auto-hide for the controls, scheduled 3 s ahead by toggleControls,
     * surfaceCreated and seekToProgress.
     */
    @Override
    public boolean handleMessage(Message msg) {

        if (msg.what == 1) {

            title.setVisibility(View.INVISIBLE);
            bootom.setVisibility(View.INVISIBLE);
            rotate.setVisibility(View.INVISIBLE);
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    /**
     * Both sizes come from the current display metrics, so after rotation they reflect the new
     * orientation used by adjustVideoSize.
     */
    public int getScreenWidth() {
        return getApplicationContext().getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return getApplicationContext().getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public void onBackPressed() {

        // Back in landscape only returns to portrait; a second back in portrait exits.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            orientationMode = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            exitPlayer();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_pre:

                // Previous and next stop at the list ends with a toast. Otherwise they stop
                // playback, restore the current file's hidden name, and then open the neighbouring
                // entry.
                if (currentIndex == 0) {
                    ToastUtil.getInstance().show("当前是第一个视频", Toast.LENGTH_SHORT);
                } else {
                    currentIndex--;
                    // Stop only applies when something is playing; the rename back always runs,
                    // and onStateChanged then resets the player anyway.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    restoreFileName();
                    onStateChanged(currentIndex);
                }
                break;
            case R.id.play_next:

                if (currentIndex == pathList.size() - 1) {
                    ToastUtil.getInstance().show("当前是最后一个视频", Toast.LENGTH_SHORT);
                } else {
                    currentIndex++;
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    restoreFileName();
                    onStateChanged(currentIndex);
                }
                break;
            case R.id.play_state:
                // Toggles pause and resume. The progress loop is removed on pause and posted again
                // on resume.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    state.setImageResource(R.drawable.state_pause);
                    handler.removeCallbacks(progressTask);
                } else {
                    state.setImageResource(R.drawable.state_play);
                    int current = mediaPlayer.getCurrentPosition();
                    int maxPro = mediaPlayer.getDuration();
                    mediaPlayer.start();
                    handler.postDelayed(progressTask, 500);//开启任务
                }
                break;
            case R.id.back:
                onBackPressed();
                break;
            case R.id.rotate:
                if (orientationMode == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    orientationMode = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    orientationMode = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
                setRequestedOrientation(orientationMode);
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        Logger.logError("tag", "onConfigurationChanged newConfig.orientation===" + newConfig.orientation);
        // Refits the surface for the new screen dimensions after a rotation.
        adjustVideoSize();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.logError("tag", "surfaceChanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
        Logger.logError("tag", "surfaceCreated");
        // The player can render only once the surface exists; the controls then auto-hide after 3
        // s.
        mediaPlayer.setDisplay(arg0);
        handler.sendEmptyMessageDelayed(1, 3000);//延时隐藏控制栏
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.logError("tag", "surfaceDestroyed");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Re-reads the stream volume so the bar follows the hardware keys; posted so it
                // runs after the key has been handled by the system.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        initVolume();
                    }
                });
                break;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Only the time label follows a user drag; the actual seek waits for onStopTrackingTouch.
        if (fromUser) {
            playTimes.setText(ShareUtil.formatDuration(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Logger.logError("tag", "onStartTrackingTouch");
        // Freezes ProgressRunnable's updates and cancels the auto-hide while the thumb is held.
        seeking = true;
        handler.removeMessages(1);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Logger.logError("tag", "onStopTrackingTouch");
        if (seeking) {
            seekToProgress();
        }
    }

    @Override
    protected void onStop() {

        super.onStop();
        // Runs only when the whole app has left the foreground, not when another activity of this
        // app covers the player. exitPlayer has already unregistered this instance, so it does not
        // receive its own event 108.
        if (!ForegroundChecker.isAppForeground(getApplicationContext(), getPackageName())) {

            exitPlayer();
            EventBus.getInstance().post(108, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The listener methods all return false, so the detector does not mark the event consumed,
        // and the switch below still sees DOWN and UP.
        if (gestureDetector.onTouchEvent(event)) {
            Logger.logError("tag", "mGestureDetector.onTouchEvent");
            return true;
        }

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                if (touchMode == 1) {
                    volumeLL.setVisibility(View.INVISIBLE);

                } else if (touchMode == 2) {
                    brightnessLL.setVisibility(View.INVISIBLE);
                } else if (touchMode == 0) {

                    float moveX = event.getX();
                    float moveY = event.getY();
                    // A tap is an UP within 2 density-scaled pixels of the DOWN on both axes and
                    // within 1000 ms; at density 3 that threshold is 6 px.
                    float tBeyond = ShareUtil.getDensity(getApplicationContext()) * 2;
                    float disX = Math.abs(moveX - downX);
                    float disY = Math.abs(moveY - downY);
                    long disTime = System.currentTimeMillis() - downTime;
                    Logger.logError("tag", "disX==" + disX + ",disY==" + disY + ",time==" + disTime);
                    if (disX < tBeyond && disY < tBeyond && disTime < 1000) {
                        toggleControls();
                    }
                } else if (touchMode == 3) {
                    seekToProgress();
                }
                // Resetting here ends the gesture, so the next scroll chooses its mode afresh.
                touchMode = 0;
                break;
        }

        return super.onTouchEvent(event);
    }

}
