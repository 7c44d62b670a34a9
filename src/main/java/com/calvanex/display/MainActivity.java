/*
 * Builds the one screen in code: the video surface, cursor overlay and waiting logo are stacked in
 * a stage above a scrolling control panel, and every user action is routed to the ReceiverServer.
 * The server reports back through the Listener callbacks, each of which updates a few views and
 * mostly calls refresh to redraw the status lines and computer list. Touches on the stage go to
 * GestureState, MouseState or the physical-pointer path, with the viewport turning view
 * coordinates into source coordinates. Lifecycle calls pause and resume the server, hand it the
 * output surface again, and finish a microphone permission request begun earlier.
 */
package com.calvanex.display;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** The app's one screen: the computer's picture above, the controls below. */
public final class MainActivity extends Activity implements ReceiverServer.Listener {
    /**
     * Passed to requestPermissions and checked in onRequestPermissionsResult; answers carrying any
     * other code are ignored.
     */
    private static final int MICROPHONE_REQUEST = 1;

    private ReceiverServer server;
    private SharedPreferences prefs;
    private VideoSizingMode sizing;
    private final ViewportPolicy viewport = new ViewportPolicy();
    private GestureState gesture;
    private GestureState.PhysicalPointer physical;
    private MouseState mouse;
    /**
     * Chosen once per gesture at ACTION_DOWN and kept until the next down, so ticking mouse mode
     * mid-gesture does not switch paths.
     */
    private boolean mouseGesture;

    private FrameLayout stage;
    private SurfaceView picture;
    private CursorOverlayView cursor;
    private WaitingLogoView logo;
    private TextView status, info, diagnostics, codeHint, displayState, windowAction, audioState,
            audioError, pairingPrompt;
    private EditText codeField, textField;
    private LinearLayout computers;
    /**
     * Fingerprint of the last built computer list; showComputers rebuilds the rows only when it
     * changes.
     */
    private String computersShown;
    private Button bringWindow, exclusive;
    private CheckBox speaker, microphone, mouseMode;
    private SeekBar volume, gain;
    /**
     * Zero until the first onVideoSize; while either is zero placePicture lets the picture fill
     * the stage.
     */
    private int videoWidth, videoHeight;
    /**
     * Position and image arrive in separate callbacks, so each replaces only its own half and
     * copies the other from here.
     */
    private CursorOverlayView.State cursorState = CursorOverlayView.State.empty();
    /** The connection the microphone permission was asked for, and a granted answer for onResume. */
    private Object microphoneConsent;
    private boolean microphoneGranted;
    /** Statuses without a callback of their own (wake, addresses) are shown again every second. */
    private final Runnable periodicRefresh = new Runnable() {
        // Reschedules itself on the stage each second until onPause removes it; onResume starts it
        // by calling run directly, which refreshes at once.
        @Override public void run() {
            refresh();
            stage.postDelayed(this, 1000);
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("display-ui", MODE_PRIVATE);
        sizing = VideoSizingMode.fromRawName(prefs.getString("sizing", null));
        // The activity is both the context and the Listener, so server callbacks land in the on...
        // methods below.
        server = new ReceiverServer(this, this);
        // Shared by the finger and physical pointer paths: touch and scroll positions are mapped
        // into source coordinates by the viewport, scroll deltas are divided by the zoomed content
        // size, and zoom and pan change only the local viewport.
        GestureState.Sink sink = new GestureState.Sink() {
            @Override public void touch(String phase, float x, float y) {
                server.touch(phase, viewport.sourceX(x), viewport.sourceY(y));
            }

            @Override public void scroll(float x, float y, float dx, float dy) {
                // Example: a 100 px scroll on a picture 1000 px wide at zoom 2 sends dx as 100 /
                // 2000 = 0.05.
                server.scroll(viewport.sourceX(x), viewport.sourceY(y), dx / contentWidth(), dy / contentHeight());
            }

            @Override public void zoom(float factor) {
                viewport.scale(factor);
                applyViewport();
            }

            @Override public void pan(float dx, float dy) {
                viewport.pan(dx, dy);
                applyViewport();
            }
        };
        gesture = new GestureState(sink, ViewConfiguration.get(this).getScaledTouchSlop(), true);
        physical = new GestureState.PhysicalPointer(sink);
        // MouseState sends its output through server.pointer; its zoom, like the sink's, only
        // rescales the local viewport.
        mouse = new MouseState(server::pointer);
        mouse.setZoom(factor -> {
            viewport.scale(factor);
            applyViewport();
        });
        setContentView(layout());
        refresh();
    }

    private View layout() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        stage = new FrameLayout(this);
        stage.setBackgroundColor(Color.BLACK);
        picture = new SurfaceView(this);
        // The server gets the surface as soon as it exists and null once it is destroyed; onResume
        // hands it over again if it is still valid.
        picture.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) { server.setOutputSurface(holder.getSurface()); }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
            @Override public void surfaceDestroyed(SurfaceHolder holder) { server.setOutputSurface(null); }
        });
        stage.addView(picture, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cursor = new CursorOverlayView(this);
        stage.addView(cursor, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        logo = new WaitingLogoView(this);
        int logoSize = (int) (120 * getResources().getDisplayMetrics().density);
        stage.addView(logo, new FrameLayout.LayoutParams(logoSize, logoSize, Gravity.CENTER));
        logo.setRunning(true);
        stage.setOnTouchListener((view, event) -> stageTouch(event));
        // Acts only when the stage size changes, not on every layout pass: the server learns the
        // new panel size and density, then the picture is placed again.
        stage.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l != or - ol || b - t != ob - ot) {
                server.setPanel(r - l, b - t, getResources().getDisplayMetrics().density);
                placePicture();
            }
        });
        // Stage and control scroll both have height 0 and weight 1, so they split the screen
        // height equally.
        root.addView(stage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        status = text(controls, "尚未连接电脑");
        info = text(controls, "");
        codeField = field(controls, "粘贴电脑的配对码");
        button(controls, "添加", v -> addCode());
        codeHint = text(controls, "");
        computers = new LinearLayout(this);
        computers.setOrientation(LinearLayout.VERTICAL);
        controls.addView(computers);
        LinearLayout connection = row(controls);
        button(connection, "断开", v -> server.disconnectByUser());
        button(connection, "准备跨网", v -> server.prepareRemoteCurrent());
        button(connection, "刷新画面", v -> server.requestKeyframe());
        pairingPrompt = text(controls, "");
        LinearLayout modes = row(controls);
        for (VideoSizingMode mode : VideoSizingMode.values()) button(modes, mode.label, v -> setSizing(mode));
        // The stored input choice is normalized through MouseState.preference both when read and
        // when written.
        mouseMode = check(controls, "鼠标模式", "mouse".equals(MouseState.preference(prefs.getString("input", null))),
                v -> prefs.edit().putString("input", MouseState.preference(mouseMode.isChecked() ? "mouse" : "touch")).apply());
        textField = field(controls, "输入要发送的文字");
        LinearLayout keys = row(controls);
        button(keys, "发送文字", v -> {
            server.text(textField.getText().toString());
            textField.setText("");
        });
        // keyNames and keyLabels are parallel: the key sent is the name at the same index as the
        // label shown.
        String[] keyNames = {"return", "delete", "escape", "tab"};
        String[] keyLabels = {"回车键", "删除键", "退出键", "制表键"};
        for (int i = 0; i < keyNames.length; i++) {
            String key = keyNames[i];
            button(keys, keyLabels[i], v -> server.key(key));
        }
        LinearLayout display = row(controls);
        button(display, "镜像", v -> server.requestMode("mirror"));
        button(display, "扩展", v -> server.requestMode("extend"));
        bringWindow = button(display, "移动窗口到手机", v -> {
            // Only IllegalStateException is caught here, and its message goes to the window action
            // line.
            try {
                server.bringCurrentWindow();
            } catch (IllegalStateException refused) {
                windowAction.setText(refused.getMessage());
            }
        });
        displayState = text(controls, "");
        windowAction = text(controls, "");
        speaker = check(controls, "手机喇叭", false, v -> audio(() -> server.setSpeakerEnabled(speaker.isChecked())));
        microphone = check(controls, "手机麦克风", false, v -> microphoneClicked());
        // Initial positions are read from the server once; later values arrive through
        // onAudioState.
        volume = seek(controls, "音量", 100, server.audioVolume(), server::setAudioVolume);
        gain = seek(controls, "增益 dB", PlaybackGain.MAX_DB, server.audioGainDb(), server::setAudioGainDb);
        LinearLayout audioButtons = row(controls);
        exclusive = button(audioButtons, "仅手机播放", v -> audio(server::toggleExclusivePlayback));
        button(audioButtons, "重试音频", v -> server.retryAudio());
        audioState = text(controls, "");
        audioError = text(controls, "");
        diagnostics = text(controls, "");
        ScrollView scroll = new ScrollView(this);
        scroll.addView(controls);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    private TextView text(ViewGroup parent, String value) {
        TextView view = new TextView(this);
        view.setText(value);
        parent.addView(view);
        return view;
    }

    private EditText field(ViewGroup parent, String hint) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setSingleLine(true);
        parent.addView(view);
        return view;
    }

    private Button button(ViewGroup parent, String label, View.OnClickListener action) {
        Button view = new Button(this);
        view.setText(label);
        view.setOnClickListener(action);
        parent.addView(view);
        return view;
    }

    private CheckBox check(ViewGroup parent, String label, boolean checked, View.OnClickListener action) {
        CheckBox view = new CheckBox(this);
        view.setText(label);
        view.setChecked(checked);
        view.setOnClickListener(action);
        parent.addView(view);
        return view;
    }

    private interface IntAction { void run(int value); }

    private SeekBar seek(ViewGroup parent, String label, int max, int value, IntAction action) {
        text(parent, label);
        SeekBar view = new SeekBar(this);
        view.setMax(max);
        view.setProgress(value);
        view.setContentDescription(label);
        view.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags reach the server, so setProgress calls made from onAudioState do
                // not echo the value back.
                if (fromUser) action.run(progress);
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { }
        });
        parent.addView(view);
        return view;
    }

    private LinearLayout row(ViewGroup parent) {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(view);
        return view;
    }

    /** XHPAIR1 carries an XHLAN1 code; OD1 is a remote invitation; the rest goes to the LAN store. */
    private void addCode() {
        // The prefix picks the import path; a pasted code with surrounding spaces still matches
        // after trim.
        String code = codeField.getText().toString().trim();
        try {
            // Only the LAN part of a unified code is imported, after parsing it against the
            // current wall-clock time.
            if (code.startsWith("XHPAIR1.")) server.importLocalPairing(UnifiedPairing.parse(code, System.currentTimeMillis()).lan);
            else if (code.startsWith("OD1.")) server.importPairing(code);
            else server.importLocalPairing(code);
            codeField.setText("");
            codeHint.setText("已添加电脑");
        } catch (Exception refused) {
            // Remote invitation failures show the exception's own message, every other failure
            // goes through LANPairing.qrErrorMessage; the field keeps the code so it can be
            // corrected.
            codeHint.setText(code.startsWith("OD1.") ? refused.getMessage() : LANPairing.qrErrorMessage(refused));
        }
        // Runs after success and failure alike, so the computer list reflects the import.
        refresh();
    }

    private interface Action { void run() throws Exception; }

    /** Runs what the user asked for; a refusal shows its message in the given line. */
    private void attempt(Action action, TextView refusal) {
        // A success clears the previous refusal in the same line, and refresh runs either way.
        try {
            action.run();
            refusal.setText("");
        } catch (Exception refused) {
            refusal.setText(refused.getMessage());
        }
        refresh();
    }

    private void audio(Action action) {
        attempt(action, audioError);
        // showWantedAudio runs after attempt's refresh, so it has the last word on both switches.
        showWantedAudio();
    }

    /** The switches show what the server wants, so a refused change does not stay ticked. */
    private void showWantedAudio() {
        AudioSessionPolicy.State state = server.audioState();
        speaker.setChecked(state.wantedSpeaker);
        microphone.setChecked(state.wantedMicrophone);
    }

    private void microphoneClicked() {
        // Turning the microphone on without the permission only records which connection asked and
        // requests it; the microphone is not enabled until a granted answer is handled in
        // onResume.
        if (microphone.isChecked() && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            microphoneConsent = server.audioConsentConnection();
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, MICROPHONE_REQUEST);
            return;
        }
        // The server is told to recheck the permission before the switch is applied.
        server.refreshAudioPermission();
        audio(() -> server.setMicrophoneEnabled(microphone.isChecked()));
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (requestCode != MICROPHONE_REQUEST) return;
        server.refreshAudioPermission();
        // The answer comes while the app is in the background: a granted one is acted on in onResume.
        microphoneGranted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        // A denial clears the pending connection so onResume does nothing, and resets both
        // switches from the server's wanted state.
        if (!microphoneGranted) {
            microphoneConsent = null;
            audioError.setText("未获得手机麦克风权限");
            showWantedAudio();
            refresh();
        }
    }

    /** A granted microphone permission turns the microphone on only for the connection it was asked for. */
    private void microphoneConsented() {
        // Both pending fields are cleared first, so a grant is acted on at most once. The
        // connection is compared by identity: if the server now reports a different consent
        // connection, the microphone is not turned on and the switches are only reset.
        Object connection = microphoneConsent;
        microphoneConsent = null;
        microphoneGranted = false;
        if (connection != null && connection == server.audioConsentConnection()) audio(() -> server.setMicrophoneEnabled(true));
        else showWantedAudio();
    }

    private void setSizing(VideoSizingMode mode) {
        sizing = mode;
        // Stored under the same key and rawName that onCreate reads back through fromRawName.
        prefs.edit().putString("sizing", mode.rawName).apply();
        placePicture();
        refresh();
    }

    /**
     * Uses the stage width until the picture has been laid out, multiplies by the zoom, and is
     * never below 1, so the scroll division cannot divide by zero. Example: picture width 0, stage
     * 1080, zoom 1.5 gives 1620.
     */
    private float contentWidth() { return Math.max(1f, (picture.getWidth() > 0 ? picture.getWidth() : stage.getWidth()) * viewport.zoom); }

    private float contentHeight() { return Math.max(1f, (picture.getHeight() > 0 ? picture.getHeight() : stage.getHeight()) * viewport.zoom); }

    /** Puts the picture where the sizing mode says, then the viewport over it. */
    private void placePicture() {
        // Before the first layout the stage has no size; the layout listener calls this again once
        // it has.
        if (stage.getWidth() <= 0 || stage.getHeight() <= 0) return;
        FrameLayout.LayoutParams params;
        if (videoWidth > 0 && videoHeight > 0) {
            // The sizing mode turns video and stage sizes into the picture's size and offset,
            // which become its layout size and margins, and the viewport gets both sizes for its
            // own mapping.
            VideoSizingMode.Geometry geometry = sizing.geometry(videoWidth, videoHeight, stage.getWidth(), stage.getHeight());
            params = new FrameLayout.LayoutParams(Math.round(geometry.width), Math.round(geometry.height));
            params.leftMargin = Math.round(geometry.left);
            params.topMargin = Math.round(geometry.top);
            viewport.size(stage.getWidth(), stage.getHeight(), geometry.width, geometry.height);
        } else {
            // Without a video size the picture fills the stage and the viewport treats picture and
            // stage as the same size.
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            viewport.size(stage.getWidth(), stage.getHeight(), stage.getWidth(), stage.getHeight());
        }
        picture.setLayoutParams(params);
        applyViewport();
    }

    private void applyViewport() {
        // Zoom and pan are applied as a view transform on the picture, leaving its layout size
        // unchanged.
        picture.setScaleX(viewport.zoom);
        picture.setScaleY(viewport.zoom);
        picture.setTranslationX(viewport.x);
        picture.setTranslationY(viewport.y);
        // The overlay is updated in a posted call, which runs on the UI thread after this method
        // returns.
        picture.post(() -> cursor.setViewport(picture));
    }

    private boolean stageTouch(MotionEvent event) {
        // Pointer data is copied into arrays first, so both the finger and mouse paths get the
        // same snapshot.
        int action = event.getActionMasked();
        int count = event.getPointerCount();
        int[] tools = new int[count];
        int[] ids = new int[count];
        float[] xs = new float[count];
        float[] ys = new float[count];
        for (int i = 0; i < count; i++) {
            tools[i] = event.getToolType(i);
            ids[i] = event.getPointerId(i);
            xs[i] = event.getX(i);
            ys[i] = event.getY(i);
        }
        // If fingerTools rejects the tool list, the event goes only to the physical pointer path;
        // otherwise the physical path still sees it, flagged false, before the finger handling.
        if (!GestureState.fingerTools(tools)) {
            physical.event(action, true, event.getX(), event.getY());
            return true;
        }
        physical.event(action, false, event.getX(), event.getY());
        if (action == MotionEvent.ACTION_DOWN) {
            // Mouse mode needs both the checkbox and server.hasMouseInput at the moment of the
            // first touch.
            mouseGesture = mouseMode.isChecked() && server.hasMouseInput();
            mouse.configure(mouseGesture);
        }
        if (mouseGesture) {
            // The mouse path gets positions as fractions of the stage: x 540 on a 1080 px stage
            // becomes 0.5. The gesture path keeps view pixels for the viewport to map.
            float[] nxs = new float[count];
            float[] nys = new float[count];
            for (int i = 0; i < count; i++) {
                nxs[i] = xs[i] / stage.getWidth();
                nys[i] = ys[i] / stage.getHeight();
            }
            touchEvent(action, event, ids, nxs, nys, true);
        } else {
            touchEvent(action, event, ids, xs, ys, false);
        }
        // Every stage touch is consumed, whichever path took it.
        return true;
    }

    private void touchEvent(int action, MotionEvent event, int[] ids, float[] xs, float[] ys, boolean asMouse) {
        // The action index names the pointer that changed and is used only for pointer down and
        // up.
        int index = event.getActionIndex();
        long at = event.getEventTime();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A down always starts from pointer 0; the gesture path is also told whether the
                // viewport can pan at that moment.
                if (asMouse) mouse.start(ids[0], xs[0], ys[0], at);
                else gesture.start(ids[0], xs[0], ys[0], at, viewport.canPan());
                // The hold check is posted 460 ms after each down and is not removed on lift, so
                // it runs even if the finger is already up; it reads uptimeMillis, the same clock
                // MotionEvent times use.
                stage.postDelayed(() -> {
                    if (asMouse) mouse.hold(SystemClock.uptimeMillis());
                    else gesture.hold(SystemClock.uptimeMillis());
                }, 460);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // With exactly two pointers both are passed in index order; with more, pointer 0
                // and the newly added one are passed.
                if (ids.length == 2) {
                    if (asMouse) mouse.add(ids[index], xs[0], ys[0], xs[1], ys[1]);
                    else gesture.add(ids[index], xs[0], ys[0], xs[1], ys[1]);
                } else if (asMouse) mouse.add(ids[index], xs[0], ys[0], xs[index], ys[index]);
                else gesture.add(ids[index], xs[0], ys[0], xs[index], ys[index]);
                break;
            case MotionEvent.ACTION_MOVE:
                if (asMouse) mouse.move(ids, xs, ys);
                else gesture.move(ids, xs, ys);
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // Only ACTION_UP marks the last finger; a POINTER_UP leaves the gesture running.
                boolean last = action == MotionEvent.ACTION_UP;
                if (asMouse) mouse.lift(ids[index], last);
                else gesture.lift(ids[index], xs[index], ys[index], last, at);
                break;
            case MotionEvent.ACTION_CANCEL:
                if (asMouse) mouse.cancel();
                else gesture.cancel();
                break;
            // Other actions, such as hover or outside events, are ignored.
            default:
        }
    }

    /** Shows what the server knows now: status lines, the computer list and control states. */
    private void refresh() {
        // Each line is rebuilt from server getters on every call; the input label follows the
        // checkbox, not whether the server accepts mouse input.
        info.setText("手机地址：" + server.addresses() + "\n唤醒：" + server.wakeStatus()
                + "\n跨网：" + server.remoteStatus() + "\n通道：" + server.connectionRouteLabel()
                + "\n画面：" + sizing.label + " · 输入：" + (mouseMode.isChecked() ? "鼠标" : "触控")
                + "\n状态：" + (server.isConnected() ? "已连接" : "未连接") + (server.usingRemote() ? "（跨网）" : "")
                + " · 控制：" + (server.hasInput() ? "可用" : "不可用") + (server.hasNativePointer() ? " · 原生指针" : "")
                + (server.remoteAllowed() ? " · 跨网已开放" : "") + (server.pairingPending() ? " · 跨网配对中" : ""));
        diagnostics.setText(server.connectionDiagnostics() + "\n" + server.audioDiagnostics());
        bringWindow.setVisibility(server.canBringWindow() ? View.VISIBLE : View.GONE);
        exclusive.setText("仅手机播放：" + (server.exclusiveWanted() ? "开" : "关")
                + (server.exclusiveActual() ? "（电脑已静音）" : "") + " " + server.exclusiveMessage());
        exclusive.setEnabled(server.exclusiveAvailable());
        // The safety code stays shown only while pairing is pending; onRemotePairingPrompt sets it
        // again when a new one arrives.
        if (!server.pairingPending()) pairingPrompt.setText("");
        showComputers();
    }

    /**
     * One row of the computer list; preferred marks the selected computer and lastSeen is 0 for
     * remote-only rows.
     */
    private static final class Computer {
        final String id, name, os;
        final boolean local, preferred;
        final long lastSeen;

        Computer(String id, String name, String os, boolean local, boolean preferred, long lastSeen) {
            this.id = id;
            this.name = name;
            this.os = os;
            this.local = local;
            this.preferred = preferred;
            this.lastSeen = lastSeen;
        }
    }

    /** LAN rows, then remote computers that no LAN row links to, in ComputerListPolicy's order. */
    private void showComputers() {
        List<Computer> list = new ArrayList<>();
        // Remote ids linked to LAN rows, so a computer known both ways appears once, as its LAN
        // row.
        List<String> linked = new ArrayList<>();
        for (JSONObject row : server.localHosts()) {
            String id = row.optString("host");
            list.add(new Computer(id, row.optString("name"), row.optString("os"), true,
                    server.isComputerSelected(id), row.optLong("lastSuccessfulUse")));
            linked.add(server.linkedRemoteIdForLocal(id));
        }
        for (RemoteHostStore.Host host : server.remoteHosts()) {
            if (!linked.contains(host.id)) {
                list.add(new Computer(host.id, host.name, "跨网", false, host.id.equals(server.selectedHostId()), 0));
            }
        }
        // ComputerListPolicy.prefer is asked both ways: -1 when a wins, 1 when b wins, 0 when
        // neither does.
        list.sort((a, b) -> ComputerListPolicy.prefer(a.preferred, a.lastSeen, a.name, b.preferred, b.lastSeen, b.name) ? -1
                : ComputerListPolicy.prefer(b.preferred, b.lastSeen, b.name, a.preferred, a.lastSeen, a.name) ? 1 : 0);
        // The key covers id, name, selection and kind only, so a change of os or last use alone
        // does not rebuild the rows.
        StringBuilder key = new StringBuilder();
        for (Computer computer : list) {
            key.append(computer.id).append(computer.name).append(computer.preferred).append(computer.local).append('\n');
        }
        if (key.toString().equals(computersShown)) return;
        computersShown = key.toString();
        // Rebuilding drops the old buttons together with the Computer objects their handlers
        // captured.
        computers.removeAllViews();
        if (list.isEmpty()) text(computers, "尚未添加电脑");
        for (Computer computer : list) {
            LinearLayout row = row(computers);
            text(row, computer.name + " · " + ComputerListPolicy.shortId(computer.id) + " · " + computer.os
                    + (computer.preferred ? " · 已选择" : ""));
            // Each button captures its row's Computer and picks the LAN or remote call from its
            // local flag; refusals show in codeHint.
            button(row, "连接", v -> computerAction(() -> {
                if (computer.local) server.connectLocalHost(computer.id);
                else server.connectHost(computer.id);
            }));
            button(row, "忘记", v -> computerAction(() -> {
                if (computer.local) server.forgetLocalHost(computer.id);
                else server.forgetHost(computer.id);
            }));
        }
    }

    private void computerAction(Action action) { attempt(action, codeHint); }

    @Override protected void onResume() {
        super.onResume();
        // The server resumes before the surface is handed back and before any granted microphone
        // request is applied.
        server.resumeForeground();
        // The surface survives a pause in which the window stays visible (a permission dialog).
        Surface surface = picture.getHolder().getSurface();
        if (surface != null && surface.isValid()) server.setOutputSurface(surface);
        if (microphoneGranted) microphoneConsented();
        periodicRefresh.run();
    }

    @Override protected void onPause() {
        // Stops the refresh loop before the server is paused, then cancels all three input
        // trackers.
        stage.removeCallbacks(periodicRefresh);
        server.pauseForBackground();
        gesture.cancel();
        mouse.cancel();
        physical.cancel();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // The server is closed only here, not on pause, so it lives on across background periods.
        server.close();
        super.onDestroy();
    }

    @Override public void onStatus(String message) {
        status.setText(message);
        refresh();
    }

    @Override public void onConnected(boolean connected) {
        // A disconnect brings back the running logo and hides the cursor; a connect changes
        // neither, as the logo stays until onFirstFrame.
        if (!connected) {
            logo.setVisibility(View.VISIBLE);
            logo.setRunning(true);
            cursor.setCursorEnabled(false);
        }
        refresh();
    }

    @Override public void onCapabilities(boolean canControl, boolean canRunSideTools) { refresh(); }

    @Override public void onDisplayState(String mode, String message) {
        displayState.setText("电脑显示：" + mode + (message.isEmpty() ? "" : " · " + message));
        refresh();
    }

    @Override public void onVideoSize(int width, int height) {
        // Only stores the size and places the picture again; no text line shows it, so no refresh
        // follows.
        videoWidth = width;
        videoHeight = height;
        placePicture();
    }

    @Override public void onFirstFrame() {
        // Hides the logo and enables the cursor overlay; onConnected(false) reverses both.
        logo.setRunning(false);
        logo.setVisibility(View.GONE);
        cursor.setCursorEnabled(true);
        refresh();
    }

    @Override public void onAudioState(AudioSessionPolicy.State state, int volumePercent) {
        // Both switches show the wanted state, while the text line below shows what is actually
        // playing and capturing.
        speaker.setChecked(state.wantedSpeaker);
        microphone.setChecked(state.wantedMicrophone);
        volume.setProgress(volumePercent);
        gain.setProgress(server.audioGainDb());
        audioState.setText("声音：" + (state.speaker ? "播放中" : "关") + " · 麦克风：" + (state.microphone ? "采集中" : "关")
                + " · " + state.message);
        refresh();
    }

    @Override public void onAudioError(String message) { audioError.setText(message); }

    @Override public void onRemoteStateChanged() { refresh(); }

    @Override public void onRemotePairingPrompt(String pin) {
        pairingPrompt.setText("请核对电脑上显示的安全码：" + pin);
    }

    @Override public void onCursor(float x, float y, boolean visible, long sequence) {
        cursorState = new CursorOverlayView.State(x, y, visible, sequence, cursorState.image,
                cursorState.nw, cursorState.nh, cursorState.ax, cursorState.ay);
        cursor.setState(cursorState);
        // In mouse mode, viewport.follow may move the view toward the cursor; the transform is
        // applied only when it reports a change.
        if (mouseMode.isChecked() && viewport.follow(x, y, true)) applyViewport();
    }

    @Override public void onCursorImage(Bitmap image, float width, float height, float anchorX, float anchorY) {
        // Keeps the last position, visibility and sequence; only the image, its size and its
        // anchor change.
        cursorState = new CursorOverlayView.State(cursorState.x, cursorState.y, cursorState.visible,
                cursorState.sequence, image, width, height, anchorX, anchorY);
        cursor.setState(cursorState);
    }

    @Override public void onWindowAction(String message) { windowAction.setText(message); }
}
