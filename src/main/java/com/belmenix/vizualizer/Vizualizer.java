/*
 * Turns audio data into an animated GL scene: a spectrum shown as stacks of square textured
 * segments (BAR mode) or as layered vertical strokes around a smoothed waveform (LINE mode), drawn
 * over a three-color gradient background, with drifting floater particles and title, artist and
 * clock text on top. Other threads change settings through the static setters, guarded by
 * stateLock and feederStateLock, and onDrawFrame picks those changes up once per frame. Each frame
 * it applies pending text and colors, holds the rate near 30 fps and calls drawBarMode or
 * drawLineMode. Audio enters through updateSpectrum, which fills waveData and the bar layout that
 * the draw methods read. onSurfaceCreated resets baseResourcesReady so the first draw rebuilds the
 * GL resources, and onSurfaceChanged must run before drawing because it sets the projection and
 * aspectRatio.
 */
package com.belmenix.vizualizer;

import android.content.Context;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.util.Pair;

import com.belmenix.opengl.utils.RGBColor;
import com.belmenix.wallpaper.application.WallpaperApplication;
import com.milabex.AppSettings;
import com.milabex.BarPresets;
import com.milabex.BaseShaderProgram;
import com.milabex.BitmapText;
import com.milabex.BlendShaderProgram;
import com.milabex.ColorGradient;
import com.milabex.ColorShader;
import com.milabex.CrashReporter;
import com.milabex.DebugLog;
import com.milabex.DecayingPeakTracker;
import com.milabex.FadeBoostShaderProgram;
import com.milabex.Floater;
import com.milabex.FloaterColors;
import com.milabex.FrameMapper;
import com.milabex.FullGradientShaderProgram;
import com.milabex.GradientShaderProgram;
import com.milabex.LevelMeter;
import com.milabex.MassQuadDrawer;
import com.milabex.MeshBuffer;
import com.milabex.MirrorFrameMapper;
import com.milabex.OffScreenTexture;
import com.milabex.PairTextFloater;
import com.milabex.ParticleEmitter;
import com.milabex.ParticleTemplate;
import com.milabex.PeakTracker;
import com.milabex.QuadBatch;
import com.milabex.QuadData;
import com.milabex.Renderer;
import com.milabex.SafeMediaPlayer;
import com.milabex.TextFloater;
import com.milabex.TextTexture;
import com.milabex.Texture;
import com.milabex.TexturePresets;
import com.milabex.ThreadingUtility;
import com.milabex.TriColorBlendShaderProgram;
import com.milabex.TwoColorFadeShaderProgram;
import com.milabex.TypefaceCache;
import com.milabex.VisualizerPreset;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * updateSpectrum, updateColors, addBarSegment, onDrawFrame and onSurfaceChanged are all
 * synchronized on this instance, so spectrum updates from a feeder thread never change waveData or
 * the bar layout while a frame is being drawn.
 */
public class Vizualizer implements Renderer {

    /**
     * vizMode starts as BAR. onDrawFrame switches on it, and updateSpectrum only builds the bar
     * layout in BAR mode; in any other mode it passes the incoming array through unchanged.
     */
    public enum VizualizationMode {
        BAR, LINE;
    }

    /**
     * Both are static and drive the FPS log: onDrawFrame counts frames and, once the count passes
     * 100, divides it by the milliseconds since fpsStartTime and then resets both.
     */
    protected static long frameCount = 0, fpsStartTime = 0;
    /**
     * drawBarMode lifts the main bars by mainBarOffset and the mirrored and glow passes by
     * verticalOffset. setVerticalOffset keeps the first 0.05 above the second; for example,
     * onResume with a bar position of 40 gives 40/200 = 0.2 and 0.25, which are the defaults.
     */
    protected static float verticalOffset = 0.2f, mainBarOffset = 0.25f;
    /**
     * Both are percentages stored as fractions (a setting of 50 becomes 0.5). They are read only
     * in onSurfaceChanged, so a change moves the text only at the next surface change.
     */
    private static float positionOffset, positionScale;
    /**
     * Written under stateLock by setCustomTitle and setCustomArtist and read every frame in
     * onDrawFrame. Null means there is no text to apply, so the current label stays.
     */
    protected static String customTitle = null, customArtist = null;
    /**
     * pendingVisible is copied into the instance field visible at the start of each frame, which
     * hands the value from the setter's thread to the render thread.
     */
    protected static boolean playing = false, pendingVisible = true;
    /**
     * A non-null array means a palette change is waiting. onDrawFrame applies it once
     * updateCountdown reaches zero and then sets the field back to null.
     */
    protected static RGBColor[] pendingColors = null;
    protected static Object stateLock = new Object();
    protected static boolean wallpaperMode = true;
    /**
     * These flags hide one text layer each at draw time, on top of the textEnabled and
     * watchEnabled checks.
     */
    protected static boolean secondaryTextEnabled = true;
    protected static boolean extraOverlayEnabled = true;
    protected static boolean primaryTextEnabled = true;
    protected static boolean timeTextEnabled = true;
    private static boolean watchEnabled = true;
    private static boolean textEnabled = true;
    private static boolean use24HourClock = false;
    /**
     * Set by set24HourClock so that the next updateTime call skips its one-minute throttle and
     * redraws the clock in the new format at once.
     */
    private static boolean timeFormatChanged = false;
    /**
     * themeIndex picks the BarPresets entry whose texture is used for the bar segments, loaded in
     * initGlResources. floaterIndex picks the TexturePresets entry and FloaterColors entry for the
     * particles and is read every frame.
     */
    protected static int themeIndex = 0, floaterIndex = 0;
    protected static boolean floaterReloadPending = false;
    /**
     * Feeder selection flags, all read or written under feederStateLock. sForceFakeDataFeeder
     * forces the fake feeder permanently. forceTemporaryFakeFeeder is set by reportInactivity and
     * cleared after 10 s of not playing. sForceFakeDataFeederOnInactivity controls whether
     * reportInactivity does anything.
     */
    protected static boolean sForceFakeDataFeeder = false;
    protected static boolean forceTemporaryFakeFeeder = false;
    protected static boolean previewMode = false;
    protected static boolean sForceFakeDataFeederOnInactivity = true;
    /**
     * feederLock makes feeder start-ups on background threads run one at a time; feederStateLock
     * guards the flags above.
     */
    protected static Object feederLock = new Object(), feederStateLock = new Object();
    /**
     * One countdown shared by two consumers: updateTime and the pending-color step in onDrawFrame
     * each decrement it while it is positive and defer their own work, so a value of N delays
     * both.
     */
    protected static int updateCountdown = -1;
    protected static boolean backgroundEnabled = true, useTextTextures = false;
    /**
     * The setters reset it to 100; onDrawFrame lowers it by one per frame with a floor of -1000.
     * While it is positive, non-ASCII text is not rebuilt when bitmap text is enabled, which at 30
     * fps is about 3.3 s.
     */
    protected static int titleRefreshCountdown = -1;
    /**
     * waveformEnabled passes waveData to the particle emitter as modulation; barsEnabled controls
     * the bar and line passes and pins barHeightScale to 1.
     */
    protected static boolean waveformEnabled = false, barsEnabled = true;

    public static void setBarsEnabled(boolean enabled) { barsEnabled = enabled; }
    public static void setWaveformEnabled(boolean enabled) { waveformEnabled = enabled; }
    public static void setBackgroundEnabled(boolean enabled) { backgroundEnabled = enabled; }
    public static void setTextTextures(boolean enabled) { useTextTextures = enabled; }
    public static void setUpdateCountdown(int val) { updateCountdown = val; }
    /**
     * Pauses the stateful feeder whenever any fake-feeder mode is active, so the two feeders do
     * not run together. Both callers hold feederStateLock.
     */
    protected static void stopForcedFeeder() {
        if (previewMode || sForceFakeDataFeeder || forceTemporaryFakeFeeder) {
            StatefulDataFeeder.getInstance().pause();
        }
    }
    public static void setFakeFeederOnInactivity(boolean enabled) { synchronized (feederStateLock) { sForceFakeDataFeederOnInactivity = enabled; } }
    public static void setPreviewMode(boolean enabled) { synchronized (feederStateLock) { previewMode = enabled; stopForcedFeeder(); } }
    /**
     * The main-bar offset is always the given offset plus 0.05; see the worked value on the fields
     * above.
     */
    public static void setVerticalOffset(float offset) { verticalOffset = offset; mainBarOffset = 0.05f + offset; }
    private String mTimeText;

    /**
     * Creates 1024 ParticleTemplate slots ahead of time. addBarSegment writes into them with
     * get(index) and never adds any, so all draw ranges made in one frame (up to five passes of
     * barCount bars) must fit in 1024.
     */
    public Vizualizer(Context context) {
        Log.d("n7.Vizualizer", "Visualizer created!");
        for (int i = 0; i < 1024; ++i) {
            barList.add(new ParticleTemplate());
        }
        // When metadata is off, pendingVisible is set to true so the clock path (visible) becomes
        // active on the first frame.
        textEnabled = AppSettings.getInstance(context).isShowMetadata();
        watchEnabled = AppSettings.getInstance(context).isShowWatch();
        if (!textEnabled) {
            setPendingVisible(true);
        }
        Log.d("n7.Vizualizer", "Watch enable: " + watchEnabled);
        this.context = context;
        // Feeding 32 zeros through updateSpectrum sizes waveData, segmentSizes and barOffsets before
        // any real data comes in. At this point aspectRatio is 1 and both surface sizes are 0, so
        // the landscape branch is taken.
        float[] data = new float[32];
        for (int i = 0; i < data.length; i++) {
            data[i] = 0;
        }
        updateSpectrum(data);
        // Three default palette entries; they last until updateColors clears the palette and adds
        // the configured colors.
        colorPalette.addColor(new RGBColor(0.9607843137254902f, 0.4588235294117647f, 1));
        colorPalette.addColor(new RGBColor(0.6235294117647059f, 0.8862745098039215f, 1));
        colorPalette.addColor(new RGBColor(0.4313725490196078f, 0.8941176470588236f, 0.00392156862745098f));
    }

    /**
     * Returns false at the first char above U+007F. An empty string returns true.
     */
    protected boolean isAsciiOnly(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > '\u007f') {
                return false;
            }
        }
        return true;
    }

    /**
     * A false argument leaves the flag as it is, so once preview is requested this instance keeps
     * preview behaviour.
     */
    public void setPreviewFlag(boolean enabled) {
        if (enabled) {
            this.previewFlag = enabled;
        }
    }

    protected boolean previewFlag = false;

    public static void setWatchEnabled(boolean enabled) {
        watchEnabled = enabled;
    }

    public static void setTextEnabled(boolean enabled) {
        textEnabled = enabled;
    }

    public static void set24HourClock(boolean enabled) {
        use24HourClock = enabled;
        timeFormatChanged = true;
    }

    /**
     * Converts a percentage to a fraction, for example 25 gives 0.25.
     */
    public static void setPositionOffset(int value) {
        positionOffset = 1f * value / 100;
    }

    public static void setPositionScale(int value) {
        positionScale = 1f * value / 100;
    }

    /**
     * Only records the index and the reload request under stateLock; the render thread reads
     * floaterIndex when it draws the particles.
     */
    public static void setFloaterIndex(int index) {
        synchronized (stateLock) {
            DebugLog.debug("n7.Vizualizer", "requestFloaterTextureReload " + index);
            floaterIndex = index;
            floaterReloadPending = true;
        }
    }
    /**
     * Resetting titleRefreshCountdown to 100 gives the new text its grace period before
     * updateTitle may build a non-ASCII label.
     */
    public static void setCustomTitle(String title) {
        synchronized (stateLock) {
            titleRefreshCountdown = 100;
            customTitle = title;
        }
    }
    public static void setPlaying(boolean value) {
        synchronized (stateLock) {
            playing = value;
        }
    }
    public static void setCustomArtist(String artist) {
        synchronized (stateLock) {
            titleRefreshCountdown = 100;
            customArtist = artist;
        }
    }
    /**
     * Logs each color as hex and then stores all three together under stateLock, so onDrawFrame
     * always sees a complete set. A null argument fails at getColor before anything is stored.
     */
    public static void setPendingColors(RGBColor color1, RGBColor color2, RGBColor color3) {
        synchronized (stateLock) {
            Log.d("n7.Vizualizer#color", Integer.toHexString(color1.getColor()) + " " + Integer.toHexString(color2.getColor()) + " " + Integer.toHexString(color3.getColor()) + " ");
            pendingColors = new RGBColor[]{color1, color2, color3};
        }
    }

    public static void setPendingVisible(boolean value) {
        synchronized (stateLock) {
            pendingVisible = value;
        }
    }

    /**
     * Reloads every setting from AppSettings, decides between clock and metadata, applies the
     * palette right away and also as pending (the pending copy makes the next frame rebuild the
     * background), then starts the right feeder.
     */
    public void onResume() {
        titleRefreshCountdown = 100;
        Log.d("n7.Vizualizer", "on resume");
        setFloaterIndex(AppSettings.getInstance(WallpaperApplication.getAppContext()).getBubbleStyleIndex());
        setPreviewMode(AppSettings.getInstance().isFakeVerticalPosition());
        textEnabled = AppSettings.getInstance(WallpaperApplication.getAppContext()).isShowMetadata();
        watchEnabled = AppSettings.getInstance(WallpaperApplication.getAppContext()).isShowWatch();
        use24HourClock = AppSettings.getInstance(WallpaperApplication.getAppContext()).isWatch24HourFormat();
        setPositionOffset(AppSettings.getInstance(WallpaperApplication.getAppContext()).getWatchPosition());
        setPositionScale(AppSettings.getInstance(WallpaperApplication.getAppContext()).getMetadataPosition());
        floatersPerEmit = AppSettings.getInstance(WallpaperApplication.getAppContext()).getBubblesNumber();
        barsEnabled = AppSettings.getInstance(WallpaperApplication.getAppContext()).isShowBars();
        waveformEnabled = AppSettings.getInstance(WallpaperApplication.getAppContext()).isPulsingFloaters();
        lastCalendar = null;
        setVerticalOffset(AppSettings.getInstance(WallpaperApplication.getAppContext()).getBarPosition() * 1f / 200);
        // The clock path (pendingVisible true) is chosen when metadata is disabled, nothing is
        // playing, or both artist and title are null or empty. Otherwise the metadata text takes
        // over.
        if (!textEnabled || !playing || ((customArtist == null || customArtist.equals("")) && (customTitle == null || customTitle.equals("")))) {
            setPendingVisible(true);
        } else {
            setPendingVisible(false);
        }
        Log.d("n7.Vizualizer", "onResume: " + customArtist + " " + customTitle + " " + visible + " " + textEnabled + " " + watchEnabled);
        // Clearing the remembered strings makes the equality checks in updateTitle and
        // updateSubtitle fail, so the labels are rebuilt on the next frame. Clearing lastCalendar
        // does the same for the clock.
        lastTitle = null;
        lastSubtitle = null;
        lastCalendar = null;
        final RGBColor[] colorsPalette = AppSettings.getInstance(WallpaperApplication.getAppContext()).getColors();
        // Palette indexes 0 to 2 are read, so getColors must return at least three colors.
        setPendingColors(colorsPalette[0], colorsPalette[1], colorsPalette[2]);
        updateColors(colorsPalette[0], colorsPalette[1], colorsPalette[2]);
        synchronized (feederStateLock) {
            // Preview uses the fake feeder. Otherwise a short bundled audio file is played and the
            // stateful feeder is started, but only if no forced fake mode is active.
            if (previewFlag || previewMode) {
                DebugLog.debug("n7.Vizualizer", "Initializing DataFeeder.FakeVisualizer for preview mode");
                startFakeDataFeeder();

            } else {
                DebugLog.debug("n7.Vizualizer", "Visible, sForceFakeDataFeeder == " + sForceFakeDataFeeder);
                if (!sForceFakeDataFeeder && !forceTemporaryFakeFeeder && !previewMode) {
                    mp3Player.playFile(WallpaperApplication.getAppContext(), "1sec.mp3");
                    startStatefulDataFeeder();
                }
            }
        }
    }

    /**
     * Clears the cached strings and calendar so everything is rebuilt on resume, keeps the clock
     * layer's position in cachedBounds, stops the fake feeder and pauses the stateful one.
     */
    public void onPause() {
        Log.d("n7.Vizualizer", "onPause: " + customArtist + " " + customTitle + " " + visible);
        lastTitle = null;
        lastSubtitle = null;
        lastCalendar = null;
        cachedBounds = timeLayer.getPosition();
        FakeDataFeeder.getInstance(this).stop();
        StatefulDataFeeder.getInstance().pause();
    }

    /**
     * Returns early when the text is unchanged. The comparison uses the full string, because
     * lastTitle is stored before truncation to maxTitleLength.
     */
    protected void updateTitle(String title) {
        if (title.equals(lastTitle)) {
            return;
        }

        // ascii can be true only when useTextTextures is set, so with it off every title goes to
        // the TextTexture branch below.
        boolean ascii = useTextTextures && isAsciiOnly(title);
        // Non-ASCII text during the grace period returns without storing lastTitle, so the same
        // title is tried again every frame until the countdown runs out.
        if (useTextTextures && !ascii && titleRefreshCountdown > 0) {
            return;
        }
        lastTitle = title;
        if (title.length() > maxTitleLength) {
            title = title.substring(0, maxTitleLength);
        }
        if (titleLabel != null) {
            titleLabel.release();
            titleLabel = null;
        }

        // ASCII titles are drawn with the preloaded bitmap font inside a TextFloater. Other text
        // is rendered into a TextTexture of size 60 inside a PairTextFloater. Either way the new
        // floater is first set up from the current titleLayer with copyFrom.
        if (ascii) {
            TextFloater nfl = new TextFloater();
            nfl.copyFrom(titleLayer);
            ColorShader cs = new ColorShader(title, subtitleFont, 0.65f);
            nfl.setShader(cs);
            titleLayer = nfl;
        } else {
            Typeface typeFace = TypefaceCache.getTypeface(context, "RobotoCondensed-Light.ttf");
            PairTextFloater cf = new PairTextFloater();
            cf.copyFrom(titleLayer);
            titleLabel = new TextTexture(typeFace, title, 60);
            cf.setSprites(null, titleLabel);
            titleLayer = cf;
        }

        // titleLayer is now a new object, so the subtitle must be attached to it again or it would
        // follow the old instance. With aspect 0.5625 the offsets come to about -0.028 and 0.059.
        subtitleLayer.setParent(titleLayer, (-0.05f) * aspectRatio, 0.07f * (float) Math.pow(aspectRatio, 0.3f));
    }

    /**
     * Returns unless the format changed or at least 60 s have passed since lastTimeCheck. Then,
     * after the shared updateCountdown has run out, it rebuilds the clock label if the minute or
     * hour changed.
     */
    protected void updateTime() {
        if (!visible) {
            return;
        }

        if (!timeFormatChanged && Math.abs(System.currentTimeMillis() - lastTimeCheck) < 60000) {
            return;
        }

        if (updateCountdown > 0) {
            --updateCountdown;
            return;
        }

        boolean formatChanged = timeFormatChanged;
        timeFormatChanged = false;
        Log.d("n7.Vizualizer", "Time changed");
        Calendar calendar = Calendar.getInstance();
        // lastTimeCheck is moved back by the current seconds, so the next check falls on the
        // minute boundary. At 10:15:42 it is stored as 42 s ago, and the next rebuild happens
        // right after 10:16:00.
        lastTimeCheck = System.currentTimeMillis() - calendar.get(Calendar.SECOND) * 1000;
        // A format change or a null lastCalendar, set by onResume, onPause or a visibility change,
        // forces a rebuild even when the minute is the same.
        if (formatChanged || !visible || lastCalendar == null
                || calendar.get(Calendar.MINUTE) != lastCalendar.get(Calendar.MINUTE)
                || calendar.get(Calendar.HOUR) != lastCalendar.get(Calendar.HOUR)) {

            String text;
            lastCalendar = calendar;
            if (visible) {
                // Calendar.HOUR runs 0 to 11 and AM_PM is 1 after noon, so in 24-hour mode 3 PM
                // becomes 15. In 12-hour mode an hour of 0 becomes 12. ampmText stays empty, so no
                // suffix is added.
                int ampm = calendar.get(Calendar.AM_PM);
                int hour = calendar.get(Calendar.HOUR);
                if (use24HourClock && ampm == 1 && hour <= 12) {
                    hour += 12;
                }
                String ampmText = "";
                if (!use24HourClock && hour == 0) {
                    hour = 12;
                }
                // Zero-padded hours and minutes, for example 7:05 is formatted as "07:05".
                text = String.format("%02d:%02d%s",
                        hour,
                        calendar.get(Calendar.MINUTE),
                        ampmText);
            } else {
                lastCalendar = null;
                text = "";
            }
            if (timeLabel != null)
                timeLabel.release();
            mTimeText = text;

            // Same choice as the title: with useTextTextures set, the time uses the bitmap font;
            // otherwise it is rendered into a TextTexture of size 160.
            if (useTextTextures) {
                ColorShader cs = new ColorShader(mTimeText, titleFont, 0.5f);
                TextFloater nfl = new TextFloater();
                nfl.copyFrom(timeLayer);
                nfl.setShader(cs);

                timeLayer = nfl;
            } else {
                Typeface typeFace = TypefaceCache.getTypeface(context, "Roboto-Thin.ttf");
                timeLabel = new TextTexture(typeFace, mTimeText, 160);
                PairTextFloater cf = new PairTextFloater();
                cf.copyFrom(timeLayer);
                cf.setSprites(null, timeLabel);
                timeLayer = cf;
            }
        }
    }

    /**
     * Works like updateTitle, including the grace-period retry and the truncation after
     * lastSubtitle is stored. The subtitle is not re-parented here because it hangs from
     * titleLayer.
     */
    protected void updateSubtitle(String subtitle) {
        if (subtitle.equals(lastSubtitle)) {
            return;
        }

        boolean ascii = useTextTextures && isAsciiOnly(subtitle);
        if (useTextTextures && !ascii && titleRefreshCountdown > 0) {
            return;
        }

        lastSubtitle = subtitle;
        if (subtitle.length() > maxTitleLength) {
            subtitle = subtitle.substring(0, maxTitleLength);
        }
        if (subtitleLabel != null) {
            subtitleLabel.release();
            subtitleLabel = null;
        }

        if (ascii) {
            TextFloater nfl = new TextFloater();
            nfl.copyFrom(subtitleLayer);
            ColorShader cs = new ColorShader(subtitle, subtitleFont, 0.65f);
            nfl.setShader(cs);
            subtitleLayer = nfl;
        } else {
            Typeface typeFace = TypefaceCache.getTypeface(context, "RobotoCondensed-Light.ttf");
            PairTextFloater cf = new PairTextFloater();
            cf.copyFrom(subtitleLayer);
            subtitleLabel = new TextTexture(typeFace, subtitle, 60);
            cf.setSprites(null, subtitleLabel);
            subtitleLayer = cf;
        }
    }

    /**
     * Set in onSurfaceChanged. surfaceHeight > surfaceWidth is the portrait test used by the bar
     * layout.
     */
    protected float surfaceHeight = 0, surfaceWidth = 0;

    protected float aspectRatio = 1;
    /**
     * projectionMatrix is an orthographic projection with x from 0 to aspectRatio and y from 0 to
     * 1. Every draw builds mvpMatrix from it and modelMatrix.
     */
    protected float[] mvpMatrix = new float[16], projectionMatrix = new float[16];
    protected float[] frustumMatrix = new float[16];
    protected float[] modelMatrix = new float[16];
    protected Context context = null;
    protected int sampleCount = 256;

    protected BaseShaderProgram colorShader = null;
    protected BlendShaderProgram bgBlendShader = null;
    protected FadeBoostShaderProgram fadingColorShader = null;
    protected TriColorBlendShaderProgram bgShader = null;
    protected TwoColorFadeShaderProgram glowShader = null;
    protected GradientShaderProgram rainbowShader = null;
    protected FullGradientShaderProgram lineRainbowShader = null;

    /**
     * waveData holds the values the draw methods read. In BAR mode it is derived from the mirrored
     * spectrum; in LINE mode it refers to the caller's own array.
     */
    protected float[] waveData = new float[1];
    protected float[] smoothedData = new float[1];
    protected float[] fftBuffer = new float[1];

    /**
     * barCount follows waveData.length; barSpacing is the base size from which segmentSizes are
     * derived.
     */
    protected int barCount = 16;
    protected float barSpacing = 0.1f;
    protected float randomness = 0.5f;

    /**
     * segmentSizes is the square segment size for each bar and barOffsets the horizontal gap to the
     * next bar toward the centre. Both are rebuilt only when barCount differs from
     * segmentSizes.length.
     */
    protected float[] segmentSizes = new float[1];
    protected float[] barOffsets = new float[1];
    private float[] randomTable;
    /**
     * Segment size shrinks by this factor for each step away from the centre: a bar 8 steps out
     * gets 0.98^8, about 0.851 of the centre size before the random factor.
     */
    protected float decayFactor = 0.98f;

    /**
     * batchRenderer draws the single full-screen background quads; vertexBatch collects every bar
     * segment quad for the frame, up to 8192.
     */
    protected MassQuadDrawer batchRenderer = new MassQuadDrawer(2048, false);
    protected QuadBatch vertexBatch = new QuadBatch(8192);

    /**
     * Pool of draw-range records. The index, weight, delay and effect of each slot describe one
     * bar's run of segments in vertexBatch.
     */
    protected ArrayList<ParticleTemplate> barList = new ArrayList<ParticleTemplate>();
    protected int barCapacity = 16;
    protected int baseSegments = 16;
    protected int segmentCount = 30;
    /**
     * margin is the fraction of width left empty on each side, barSlot the spacing between bar
     * centres, and segmentWidthScale the width scale of the segments.
     */
    protected float margin = 0.025f, barSlot = 1, glowRadius = 0.6f, segmentWidthScale = 0.6f, bandWidth = 0.037499998f;
    /**
     * mirrorScale shrinks the second and third bar passes to 60% and centres them; reflectionGap
     * sets how far below verticalOffset the flipped passes start.
     */
    protected float fadeRate = 0.02f, spreadFactor = 0.7f, ghostFactor = 0.5f, mirrorScale = 0.6f, reflectionGap = 0.05f;
    protected ColorGradient colorPalette = new ColorGradient();
    protected ParticleEmitter floaterEmitter = null;
    protected float floaterSpawnY = 0.2f;
    protected float noiseScale = 0.25f;
    protected int maxTitleLength = 64;
    /**
     * Seconds without playback, used to end the temporary fake feeder after 10 s.
     */
    protected float notPlayingTime = 0;

    protected Texture barTexture = null;
    protected OffScreenTexture backgroundTexture = null;
    protected TextTexture titleLabel = null;
    protected Calendar lastCalendar = null;

    protected TextTexture subtitleLabel = null;
    protected BitmapText titleFont = null, subtitleFont = null;
    protected TextTexture timeLabel = null;
    /**
     * peakTracker gathers each incoming spectrum and is advanced by frame time in onDrawFrame;
     * mirrorMapper turns its output into the mirrored layout.
     */
    protected PeakTracker peakTracker = new DecayingPeakTracker();
    protected FrameMapper mirrorMapper = new MirrorFrameMapper();

    /**
     * The title and subtitle floaters are replaced with new objects whenever their text changes;
     * timeLayer is replaced when the clock text changes.
     */
    protected Floater titleLayer = new PairTextFloater(), subtitleLayer = new PairTextFloater(), timeLayer = new TextFloater();
    protected boolean visible = true;
    /**
     * Updated every frame with visible. Its ready flags and scales decide whether the text and
     * clock layers draw and how strongly.
     */
    protected LevelMeter labelFader = new LevelMeter();

    /**
     * Rises while the input is quiet and falls while there is signal: +0.01 or -0.1 per update,
     * kept to 0.35 to 1.2 in BAR mode and 0.3 to 1.1 in LINE mode. The background uses it as
     * intensity after clamping to 0.4 to 1.
     */
    protected float barHeightScale = 1.0f;

    private int floatersPerEmit = 2;
    protected String lastSubtitle = null, lastTitle = null;
    Pair<Float, Float> cachedBounds;
    private SafeMediaPlayer mp3Player = new SafeMediaPlayer();
    /**
     * Starting at -1 makes the first frame apply FloaterColors for the current floaterIndex.
     */
    protected int lastThemeIndex = -1, lastFloaterIndex = -1;

    protected float[] spectrumBuffer = null;
    /**
     * baseResourcesReady is cleared in onSurfaceCreated and set after the first initGlResources
     * call of each surface.
     */
    protected boolean baseResourcesReady = false, framebufferFetchSupported = false;
    protected VizualizationMode vizMode = VizualizationMode.BAR;
    protected MeshBuffer lineVertexBuffer = new MeshBuffer(4096);

    long lastTimeCheck = 0;
    protected long frameTick = 0;

    private int randomIndex = 0;
    /**
     * Reused list for passing single quads to batchRenderer; it is cleared after each use.
     */
    private ArrayList<QuadData> drawBatch = new ArrayList<QuadData>();

    protected String[] sampleTitles = new String[]{"Walking Dead", "High School of the Dead", "Kore wa Zombie desu-ka", "Highschool DxD",
            "Z Day", "Thriller", "Dead Island", "Generic Zombie Title", "Rosario To Vampire", "Vampire Knight",
            "Generic Bloodsucker", "Vampire without Teeth"};
    protected String[] sampleArtists = new String[]{"Michael Jackson", "Techland", "Electronic Arts", "Otaku Hause", "Tokyo Animation Group",
            "Toei"};
    protected int sampleIndex = 0;
    protected float sampleMinTime = 25.0f;
    protected float sampleMaxTime = 50.0f;

    /**
     * Runs the spectrum through the peak tracker and mirror mapper, picks the bar count and
     * spacing for the orientation, and randomises the per-bar sizes whenever the count changes.
     * Worked example in landscape with aspect 1.777 and 31 bars: barSlot = 1.777 * 0.95 / 31 =
     * about 0.054.
     */
    public synchronized void updateSpectrum(float[] audioData) {
        frameTick++;
        if (vizMode == VizualizationMode.BAR) {
            // A first value under 0.001 counts as silence, which slowly raises barHeightScale and
            // so brightens the background.
            if (audioData[0] < 0.001f) {
                barHeightScale += 0.01f;
                barHeightScale = Math.min(barHeightScale, 1.2f);
            } else {
                barHeightScale -= 0.1f;
                barHeightScale = Math.max(barHeightScale, 0.35f);
            }
            frameTick++;

            peakTracker.accumulate(audioData);
            int sampleLength = peakTracker.size();
            // Buffers are reallocated only when their length changes, so steady input allocates
            // nothing.
            if (fftBuffer == null || fftBuffer.length != sampleLength) {
                fftBuffer = new float[sampleLength];
            }
            peakTracker.copyTo(fftBuffer);
            int barLength = mirrorMapper.mirroredLength(fftBuffer);
            if (smoothedData == null || smoothedData.length != barLength) {
                smoothedData = new float[barLength];
            }
            mirrorMapper.mirror(fftBuffer, smoothedData);
            float[] targetBuffer = smoothedData;
            // In portrait aspectRatio is below 1, so the max gives 1 and segmentCount stays at
            // baseSegments. Neighbouring pairs are averaged to halve the bar count; with 32 values
            // you get 16 bars and an odd last value is dropped.
            if (surfaceHeight > surfaceWidth) {
                segmentCount = (int) (baseSegments * Math.max(aspectRatio / 1.5f, 1));
                if (averagedBars == null || averagedBars.length != targetBuffer.length / 2) {
                    averagedBars = new float[targetBuffer.length / 2];
                }
                for (int i = 0; i < averagedBars.length; ++i) {
                    averagedBars[i] = 0.5f * (targetBuffer[2 * i] + targetBuffer[2 * i + 1]);
                }
                waveData = averagedBars;
                barCount = waveData.length;
                barSlot = aspectRatio * (1.0f - margin * 2) / (barCount + 1);
                barSpacing = aspectRatio * (1.0f - margin * 2) / ((barCount + 1) * spreadFactor * 1.5f);
            } else {
                segmentCount = baseSegments;
                waveData = targetBuffer;
                barCount = waveData.length;
                barSlot = aspectRatio * (1.0f - margin * 2) / barCount;
                barSpacing = aspectRatio * (1.0f - margin * 2) / ((barCount + 1) * spreadFactor);
            }
            // Runs the first time and after onSurfaceChanged resets segmentSizes. The random parts
            // come from nextRandom's fixed table.
            if (barCount != segmentSizes.length) {
                segmentSizes = new float[barCount];
                barOffsets = new float[barCount];

                for (int i = 0; i < barCount; i++) {
                    // Size = 0.98^distance * barSpacing * (0.5 + 0.5 * r). The centre bar gets
                    // between 0.5 and 1.0 times barSpacing. The gap adds barSpacing *
                    // toDecibelLevel(r) / 4, so r = 0.5 adds about 0.075 * barSpacing.
                    segmentSizes[i] = (float) Math.pow(decayFactor, Math.abs((barCount / 2) - i))
                            * barSpacing * (1 - randomness + randomness * nextRandom());
                    barOffsets[i] = segmentSizes[i] + barSpacing * toDecibelLevel(nextRandom()) * noiseScale;
                }

                // Scales each half so its gaps add up to barCount/2 slots, which puts the
                // outermost bars exactly barCount/2 * barSlot from the centre. The right-hand
                // index reaches half + half, so barCount must be odd to stay in bounds.
                float leftAcc = 0, rightAcc = 0;
                for (int i = 0; i < barCount / 2; i++) {
                    leftAcc += barOffsets[i];
                    rightAcc += barOffsets[i + barCount / 2 + 1];
                }
                leftAcc = barSlot * (barCount / 2) / leftAcc;
                rightAcc = barSlot * (barCount / 2) / rightAcc;
                for (int i = 0; i < barCount / 2; i++) {
                    barOffsets[i] *= leftAcc;
                    barOffsets[i + barCount / 2 + 1] *= rightAcc;
                }
            }
        } else {
            // In LINE mode the caller's array is kept as is; the smoothing happens in
            // drawLineMode.
            waveData = audioData;
        }
    }
    /**
     * Returns values from a 10000-entry table filled once from a time-seeded Random and wraps
     * around when it reaches the end, so every call after the first costs only an array read.
     */
    public float nextRandom() {
        if (randomTable == null) {
            randomTable = new float[10000];
            Random generator = new Random(System.currentTimeMillis());
            for (int i = 0; i < randomTable.length; ++i) {
                randomTable[i] = generator.nextFloat();
            }
        }
        if (randomIndex >= randomTable.length) {
            randomIndex = 0;
        }
        float toReturn = randomTable[randomIndex];
        ++randomIndex;
        return toReturn;
    }

    /**
     * Clears the palette and adds the three colors in order. It is synchronized so a frame never
     * sees a palette with fewer than three entries.
     */
    public synchronized void updateColors(final RGBColor colorOne, final RGBColor colorTwo, final RGBColor colorThree) {
        colorPalette.clear();
        colorPalette.addColor(colorOne);
        colorPalette.addColor(colorTwo);
        colorPalette.addColor(colorThree);
    }

    /**
     * Returns -log10 of the amplitude clamped to 0 to 1: 1 gives 0, 0.5 about 0.301, 0.1 or
     * smaller gives 1, and 0 (negative infinity) also gives 1.
     */
    protected float toDecibelLevel(float amplitude) {
        return Math.max(0, Math.min(1, 0 - (float) Math.log10(amplitude)));
    }

    /**
     * Adds one full row of bars with the partial last segment (augment true) to the frame's batch
     * and returns the next free pool index.
     */
    protected int addBars(final ArrayList<ParticleTemplate> sink, int barIndex, BaseShaderProgram program, final float heightScale, final float widthScale, float weight) {
        return addBarGroup(sink, barIndex, program, heightScale, widthScale, weight, true);
    }

    protected synchronized int addBarSegment(final ArrayList<ParticleTemplate> sink, int barIndex, BaseShaderProgram program,
                                             final float heightScale, final float widthScale, float weight, boolean augment, float xOffset, int waveIndex) {
        // Segment count = floor(value * segmentCount * heightScale * barSlot / weight). For value
        // 0.5, 16 segments, heightScale 1 and a slot-to-weight ratio of 1.2, that is floor(9.6) =
        // 9 stacked squares.
        final int desiredSegments = (int) Math.floor(waveData[waveIndex] * segmentCount * heightScale * (barSlot / segmentSizes[waveIndex]));
        QuadData template = MassQuadDrawer.acquire();
        // Uses value * segmentCount without the height and ratio factors. For example 0.53 * 16 =
        // 8.48 with 8 segments gives 0.48 for the top square.
        final float lastSegment = waveData[waveIndex] * segmentCount - (float) desiredSegments;
        int segmentsAdded = 0;
        for (int i = 0; i < desiredSegments; ++i) {
            final float yOffset = i * segmentSizes[waveIndex];
            if (i == desiredSegments - 1) {
                // Each square sits i * weight above the base with side weight * widthScale. With
                // augment false the extra parameter is always 0.
                template.setQuad(xOffset, yOffset, augment ? lastSegment : 0.0f, segmentSizes[waveIndex] * widthScale, segmentSizes[waveIndex] * widthScale);
            } else {
                template.setQuad(xOffset, yOffset, augment ? 1.0f : 0.0f, segmentSizes[waveIndex] * widthScale, segmentSizes[waveIndex] * widthScale);
            }
            ++segmentsAdded;
            vertexBatch.add(template);
        }
        MassQuadDrawer.release(template);
        // A pool slot is used only when at least one segment was added, so the draw loops, which
        // add up index, stay in step with the order of vertexBatch.add. delay is the bar's place
        // across the row minus 0.15, floored at 0; bar 8 of 16 gives 8/15 - 0.15, about 0.383.
        if (segmentsAdded > 0) {
            sink.get(barIndex).index = segmentsAdded;
            sink.get(barIndex).weight = weight;
            sink.get(barIndex).delay = Math.max(0, waveIndex / (float) (barCount - 1) - 0.15f);
            sink.get(barIndex).effect = program;
            ++barIndex;
        }
        return barIndex;
    }

    /**
     * Places the centre bar first, then walks outward to the left by subtracting each gap, then to
     * the right from the centre again by adding gaps. With normalised gaps the leftmost bar lands
     * at margin * aspect + baseOffset * barSlot.
     */
    protected int addBarGroup(final ArrayList<ParticleTemplate> sink, int barIndex, BaseShaderProgram program,
                              final float heightScale, final float widthScale, float weight, boolean augment) {
        // Portrait shifts the centre half a slot further right (1.0 instead of 0.5), in line with
        // its barSlot dividing by barCount + 1.
        float baseOffset = surfaceHeight > surfaceWidth ? 1.0f : 0.5f;
        float xOffset = margin * aspectRatio + (baseOffset + barCount / 2) * barSlot;
        barIndex = addBarSegment(sink, barIndex, program, heightScale, widthScale, weight, augment, xOffset, barCount / 2);
        for (int i = barCount / 2 - 1; i >= 0; --i) {
            xOffset -= barOffsets[i];
            barIndex = addBarSegment(sink, barIndex, program, heightScale, widthScale, weight, augment, xOffset, i);
        }

        xOffset = margin * aspectRatio + (baseOffset + barCount / 2) * barSlot;
        for (int i = barCount / 2 + 1; i < barCount; ++i) {
            xOffset += barOffsets[i];
            barIndex = addBarSegment(sink, barIndex, program, heightScale, widthScale, weight, augment, xOffset, i);
        }
        return barIndex;
    }

    /**
     * barTexture is set only in initGlResources, so a failed init keeps both draw methods from
     * drawing.
     */
    public boolean isBarTextureReady() {
        return barTexture != null;
    }

    /**
     * Called with the measured FPS about every 100 frames; it does nothing here.
     */
    protected void onFpsUpdate(float fps) {
    }

    /**
     * Each preset is loaded on its own, and a failure is only logged, so one bad preset does not
     * stop the rest from loading.
     */
    protected void loadFloaterTextures() {
        for (int i = 0; i < TexturePresets.presets.length; i++) {
            try {
                TexturePresets.presets[i].texture = new Texture(context, TexturePresets.presets[i].textureName);
            } catch (Throwable error) {
                DebugLog.debug("n7.Vizualizer", "Exception while loading floater texture " + i + " : " + error.toString());
                error.printStackTrace();
            }
        }
    }

    /**
     * Needs a current GL context, so it is called from the draw methods on the first frame after
     * onSurfaceCreated. Everything sits in one try block; if something throws, the resources after
     * that point stay null, and the caller still sets baseResourcesReady, so no retry happens
     * until the next surface.
     */
    protected void initGlResources() {
        try {
            String ext = GLES20.glGetString(GLES20.GL_EXTENSIONS);
            // The extension check picks the color shader variant and also the blend function used
            // for the main bars in drawBarMode.
            framebufferFetchSupported = ext.toLowerCase().contains("GL_NV_shader_framebuffer_fetch".toLowerCase());
            DebugLog.debug("n7.Vizualizer", "Extensions: " + ext);
            DebugLog.debug("n7.Vizualizer", "FramebufferFetch: " + framebufferFetchSupported);

            vertexBatch.init();
            lineVertexBuffer.uploadIndices();
            titleFont = new BitmapText();
            titleFont.load(context, "RobotoThin1024", 8, 0.0009765625f, true);
            subtitleFont = new BitmapText();
            subtitleFont.load(context, "RobotoCondensedLight2048", 32, 0.00048828125f, false);

            bgShader = new TriColorBlendShaderProgram();
            bgShader.load(context, "BgShader");
            bgShader.loadHandles();

            bgBlendShader = new BlendShaderProgram();
            bgBlendShader.load(context, "BgBlenderShader");
            bgBlendShader.loadHandles();

            lineRainbowShader = new FullGradientShaderProgram();
            lineRainbowShader.load(context, "LineRainbowShader");
            lineRainbowShader.loadHandles();

            if (framebufferFetchSupported) {
                colorShader = new BaseShaderProgram();
                colorShader.load(context, "ColorShaderTegra");
                colorShader.loadHandles();
            } else {
                colorShader = new BaseShaderProgram();
                colorShader.load(context, "ColorShader");
                colorShader.loadHandles();
            }
            fadingColorShader = new FadeBoostShaderProgram();
            fadingColorShader.load(context, "FadingColorShader");
            fadingColorShader.loadHandles();
            glowShader = new TwoColorFadeShaderProgram();
            glowShader.load(context, "GlowBoosterColorShader");
            glowShader.loadHandles();
            rainbowShader = new GradientShaderProgram();
            rainbowShader.load(context, "RainbowShader3");
            rainbowShader.loadHandles();

            lastThemeIndex = -1;

            VisualizerPreset theme = BarPresets.presets[themeIndex];
            barTexture = new Texture(context, theme.textureName);
            loadFloaterTextures();
            // floaterEmitter is created in onSurfaceCreated, so that must run first. It is
            // initialised once with 256; after that only its texture is replaced.
            if (!floaterEmitter.isInitialized()) {
                floaterEmitter.initialize(TexturePresets.presets[floaterIndex].texture.getTextureId(), 256);
            } else {
                floaterEmitter.setTextureId(TexturePresets.presets[floaterIndex].texture.getTextureId());
            }

            // Update time has to be after font initialization
            updateTime();
            // A single space stands in for missing text, so a label and its floater always exist.
            if (customTitle == null) {
                updateTitle(" ");
            } else {
                updateTitle(customTitle);
            }
            if (customArtist == null) {
                updateSubtitle(" ");
            } else {
                updateSubtitle(customArtist);
            }
        } catch (Exception anyError) {
            anyError.printStackTrace();
        }
    }

    /**
     * Resets the frame counter and baseResourcesReady, and forgets the background texture of the
     * old context, so the new context gets fresh resources. It creates the particle emitter once
     * and runs 300 steps of 0.1 s, about 30 simulated seconds, so particles are already spread out
     * on the first frame.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d("n7.Vizualizer", "onSurfaceCreated");
        surfaceFrameCounter = 0;
        baseResourcesReady = false;
        backgroundTexture = null;
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
        //texture space #0
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        if (floaterEmitter == null) {
            floaterEmitter = new ParticleEmitter();
            floaterEmitter.setBounds(1, 1);
            floaterEmitter.setSize(0.1f);
            floaterEmitter.setSizeVariance(0.95f);
            floaterEmitter.setSpeed(0.025f);
            floaterEmitter.setSpeedVariance(0.9f);
            floaterEmitter.setAngleSpread(0.05f);
            floaterEmitter.setEmitInterval(0.4f);
            floaterEmitter.setSpawnSpread(1.5f);
            // aspectRatio may still be the default 1 here; onSurfaceChanged sets the real spawn
            // point and bounds.
            floaterEmitter.setSpawn(aspectRatio * 0.5f, -0.1f);
            floaterEmitter.setAngle(90.0f);
            for (int i = 0; i < 300; i++) {
                floaterEmitter.update(0.1f, floatersPerEmit);
            }
        }

        Log.d("n7.Vizualizer", "GL_VENDOR " + GLES20.glGetString(GLES20.GL_VENDOR));
        Log.d("n7.Vizualizer", "GL_RENDERER " + GLES20.glGetString(GLES20.GL_RENDERER));
        Log.d("n7.Vizualizer", "GL_VERSION " + GLES20.glGetString(GLES20.GL_VERSION));
        // Uses the same feeder choice as onResume, without the audio file.
        synchronized (feederStateLock) {
            if (previewFlag || previewMode) {
                DebugLog.debug("n7.Vizualizer", "Initializing DataFeeder.FakeVisualizer for preview mode");
                startFakeDataFeeder();

            } else {
                DebugLog.debug("n7.Vizualizer", "Initializing DataFeeder for normal mode, sForceFakeDataFeeder == " + sForceFakeDataFeeder);
                if (!sForceFakeDataFeeder && !forceTemporaryFakeFeeder && !previewMode) {
                    startStatefulDataFeeder();
                }
            }
        }
    }

    /**
     * Only acts while playing and with the inactivity option on. It switches to the temporary fake
     * feeder by pausing the stateful one; onDrawFrame then starts the fake feeder, and 10 s
     * without playback switches back.
     */
    public static void reportInactivity() {
        if (sForceFakeDataFeederOnInactivity && playing) {
            DebugLog.debug("n7.Vizualizer", "reportInactivity: sForceFakeDataFeederOnInactivity " + sForceFakeDataFeederOnInactivity + "; sIsPlaying " + playing + " -> setForceFakeDataFeeder(true);");
            synchronized (feederStateLock) {
                forceTemporaryFakeFeeder = true;
                stopForcedFeeder();
            }
        }
    }

    /**
     * Starts the feeder on a background thread so the caller does not block. feederLock keeps this
     * start-up from overlapping a stateful start-up.
     */
    public void startFakeDataFeeder() {
        ThreadingUtility.startThread(new Runnable() {
            @Override
            public void run() {
                synchronized (feederLock) {
                    FakeDataFeeder.getInstance(Vizualizer.this);
                    FakeDataFeeder.getInstance(Vizualizer.this).start();
                }
            }
        }, "startFakeDataFeeder");

    }
    /**
     * Hands this instance to the stateful feeder before starting it, also on a background thread
     * under feederLock.
     */
    public void startStatefulDataFeeder() {
        ThreadingUtility.startThread(new Runnable() {
            @Override
            public void run() {
                synchronized (feederLock) {
                    StatefulDataFeeder.getInstance().setVizualizer(Vizualizer.this);
                    StatefulDataFeeder.getInstance().start();
                }
            }
        }, "startStatefulDataFeeder");

    }

    /**
     * LINE-mode buffers: previousWave and currentWave are smoothed snapshots taken 125 ms apart
     * and blendedWave mixes them. resampledWave and interpolatedWave are the per-column values at
     * screen resolution.
     */
    protected float[] previousWave = new float[1], currentWave = new float[1], blendedWave = new float[1], waveBackup = new float[1],
            resampledWave = new float[1], interpolatedWave = new float[1];
    protected int bufferDepth = 8, fadeFrames = 24, blurPasses = 2;
    protected long waveTimestamp = System.currentTimeMillis();
    /**
     * Cubic ease for inputs from 0 to 1: 0 gives 0, 0.25 gives 0.15625, 0.5 gives 0.5, 1 gives 1.
     */
    float smoothstep(float val) {
        return val * val * (3 - 2 * val);
    }

    protected float waveOffset = 0, waveNoise = 0;

    /**
     * Adds heightOffset, zeroes everything when variance is under 0.1, caps magnitudes in the
     * outer quarter on each side with a quadratic ramp, and then runs six alternating forward and
     * backward passes of 50/50 recursive smoothing.
     */
    protected void smoothWave(float[] buffer, float heightOffset, float variance) {
        for (int i = 0; i < buffer.length; ++i) {
            buffer[i] += heightOffset;
        }
        if (variance < 0.1f) {
            for (int i = 0; i < buffer.length; ++i) {
                buffer[i] = 0;
            }
        }

        // In a 64-value buffer the ramp covers 16 values from each end. The value 4 in from an end
        // is capped at (4/16)^2 = 0.0625 while keeping its sign.
        for (int i = 0; i < buffer.length / 4; ++i) {
            int j = buffer.length - 1 - i;
            float cap = i / (float) (buffer.length / 4);
            cap *= cap;
            buffer[i] = Math.min(cap, Math.abs(buffer[i])) * Math.signum(buffer[i]);
            buffer[j] = Math.min(cap, Math.abs(buffer[j])) * Math.signum(buffer[j]);
        }

        // Each pass mixes a value half and half with the neighbour that was just updated. Changing
        // direction every pass keeps the curve from drifting to one side.
        float original = 1 - 0.5f;
        for (int i = 0; i < 6; ++i) {
            if (i % 2 == 0) {
                for (int j = 1; j < buffer.length; ++j) {
                    buffer[j] = (original * buffer[j]) + buffer[j - 1] * 0.5f;
                }
            } else {
                for (int j = buffer.length - 2; j >= 0; --j) {
                    buffer[j] = (original * buffer[j]) + buffer[j + 1] * 0.5f;
                }
            }
        }
    }

    /**
     * Draws one LINE-mode frame: the background, then four additive layers of strokes built from
     * the blended waveform, then the particles, then the title, subtitle and clock.
     */
    public void drawLineMode(float elapsedTime) {
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
                | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_BLEND);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        if (!baseResourcesReady) {
            initGlResources();
            baseResourcesReady = true;
        }

        if (isBarTextureReady()) {
            // The cached background is built on demand, and again after a failed attempt set it to
            // null.
            if (backgroundTexture == null && backgroundEnabled) {
                regenerateBackground((int) surfaceWidth, (int) surfaceHeight);
            }

            if (!barsEnabled) {
                barHeightScale = 1.0f;
            }

            // Blend intensity is barHeightScale clamped to 0.4 to 1, so during loud passages, when
            // the scale falls to 0.3, the background stays at 0.4.
            if (backgroundTexture != null && backgroundEnabled) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
                        backgroundTexture.getTextureId());
                bgBlendShader.use();

                Matrix.setIdentityM(modelMatrix, 0);
                Matrix.translateM(modelMatrix, 0, 0.5f * aspectRatio, 0.5f, 0.0f);
                Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
                GLES20.glUniformMatrix4fv(bgBlendShader.mvpHandle, 1, false, mvpMatrix, 0);

                GLES20.glUniform1f(
                        bgBlendShader.blendIntensityHandle,
                        Math.max(0.4f, Math.min(1.0f, barHeightScale)));

                QuadData data = MassQuadDrawer.acquire();
                data.setRect(0, 0, aspectRatio, 1);
                drawBatch.clear();
                drawBatch.add(data);
                batchRenderer.putData(drawBatch);
                MassQuadDrawer.release(data);
                drawBatch.clear();
                batchRenderer.draw(bgBlendShader.positionHandle,
                        bgBlendShader.texCoordHandle);
            }

            // With the cached texture disabled, the gradient is drawn directly each frame using
            // the same shader and palette regenerateBackground uses.
            if (!backgroundEnabled) {
                bgShader.use();
                colorPalette.getColor(0).bindToShader(bgShader.colorHandle);
                colorPalette.getColor(1).bindToShader(bgShader.color2Handle);
                colorPalette.getColor(2).bindToShader(bgShader.color3Handle);

                GLES20.glUniform1f(bgShader.blendIntensityHandle,
                        Math.max(0.4f, Math.min(1.0f, barHeightScale)));

                Matrix.setIdentityM(modelMatrix, 0);
                Matrix.translateM(modelMatrix, 0, 0.5f * aspectRatio, 0.5f, 0.0f);
                Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
                GLES20.glUniformMatrix4fv(bgShader.mvpHandle, 1, false, mvpMatrix, 0);

                QuadData data = MassQuadDrawer.acquire();
                data.setRect(0, 0, aspectRatio, 1);
                drawBatch.add(data);
                batchRenderer.putData(drawBatch);
                MassQuadDrawer.release(data);
                drawBatch.clear();
                batchRenderer.draw(bgShader.positionHandle, bgShader.texCoordHandle);
            }

            // Additive blending, so overlapping strokes brighten each other.
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);

            lineRainbowShader.use();

            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
            GLES20.glUniformMatrix4fv(lineRainbowShader.mvpHandle, 1, false, mvpMatrix, 0);
            GLES20.glUniform1f(lineRainbowShader.widthHandle, aspectRatio);
            GLES20.glUniform1f(lineRainbowShader.offsetHandle, 0.1666665f * aspectRatio);

            GLES20.glUniform1i(lineRainbowShader.textureHandle, 0);

            colorPalette.getColor(0).bindToShader(lineRainbowShader.colorHandle);
            colorPalette.getColor(1).bindToShader(lineRainbowShader.color2Handle);
            colorPalette.getColor(2).bindToShader(lineRainbowShader.color3Handle);

            // Sum of absolute differences between neighbours from index 2 to length - 3. For
            // [0,0,0.2,0.1,0.3,0,0] that is 0.2 + 0.1 + 0.2 = 0.5, which is above 0.1 and counts
            // as data.
            float variance = 0;
            for (int i = 2; i < waveData.length - 2; ++i) {
                variance += Math.abs(waveData[i] - waveData[i - 1]);
            }

            boolean hasData = variance > 0.1f;

            // Drops 0.1 per frame with signal and rises 0.01 per frame without, so the strokes
            // fade in within about 6 frames and fade out over about 60 frames.
            if (hasData) {
                barHeightScale -= 0.1f;
                barHeightScale = Math.max(barHeightScale, 0.3f);
            } else {
                barHeightScale += 0.01f;
                barHeightScale = Math.min(barHeightScale, 1.1f);
            }

            // Maps barHeightScale from 0.4..1 to 1..0. For example 0.7 gives 1 - 0.3/0.6 = 0.5,
            // and any value at or below 0.4 gives full strength.
            float appearanceRatio = Math.max(0.4f, Math.min(1.0f, barHeightScale));
            appearanceRatio = (appearanceRatio - 0.4f) / 0.6f;
            appearanceRatio = 1 - appearanceRatio;

            float mirroredBorderAlpha = 0.5f * appearanceRatio;
            float mirroredBackgroundAlpha = 0.75f * appearanceRatio;
            float mirroredColorAlpha = 0.5f * appearanceRatio;

            if (appearanceRatio > 0.01f && barsEnabled) {
                // When the input length changes, all buffers are reallocated. previousWave starts
                // at zero and currentWave at the smoothed input, so the first blend grows out from
                // a flat line.
                if (previousWave.length != waveData.length || currentWave.length != waveData.length ||
                        blendedWave.length != waveData.length || waveBackup.length != waveData.length) {
                    blendedWave = new float[waveData.length];
                    previousWave = new float[waveData.length];
                    currentWave = new float[waveData.length];
                    waveBackup = new float[waveData.length];
                    for (int i = 0; i < waveData.length; ++i) {
                        previousWave[i] = 0;
                        currentWave[i] = waveData[i];
                    }
                    variance = 0;
                    for (int i = 2; i < waveData.length - 2; ++i) {
                        variance += Math.abs(waveData[i] - waveData[i - 1]);
                    }
                    waveNoise = variance > 0.05f ? 0.3f : 0;
                    waveOffset = 0;
                    smoothWave(currentWave, waveOffset, variance);
                    waveTimestamp = System.currentTimeMillis();
                }
                long interval = System.currentTimeMillis() - waveTimestamp;

                // Every 125 ms the current snapshot becomes the previous one and a new smoothed
                // snapshot is taken. interval never exceeds 125 ms where it is used, so the blend
                // factor stays between 0 and 1; at 62.5 ms it is 0.5.
                if (interval > 125) {
                    for (int i = 0; i < waveData.length; ++i) {
                        previousWave[i] = currentWave[i];
                        currentWave[i] = waveData[i];
                    }
                    variance = 0;
                    for (int i = 2; i < waveData.length - 2; ++i) {
                        variance += Math.abs(waveData[i] - waveData[i - 1]);
                    }
                    waveNoise = variance > 0.05f ? 0.3f : 0;
                    waveOffset = 0;
                    smoothWave(currentWave, waveOffset, variance);
                    waveTimestamp = System.currentTimeMillis();
                    interval = 0;
                }
                float blendFactor = smoothstep(interval / 125f);
                float opposite = 1 - blendFactor;

                for (int i = 0; i < waveData.length; ++i) {
                    blendedWave[i] = opposite * previousWave[i] + blendFactor * currentWave[i];
                }

                // Width of 800 px or less gives 256 columns, up to 1600 px gives 512, wider gives
                // 1024. For example 1080 px gives 512.
                int desiredLength = surfaceWidth > 800.0f ? (surfaceWidth > 1600.0f ? 1024 : 512) : 256;
                if (resampledWave.length != desiredLength) {
                    DebugLog.debug("n7.Vizualizer", "Setting container to desired data length " + desiredLength);
                    resampledWave = new float[desiredLength];
                }

                // Nearest raw sample times a noise factor of 0.7 to 1.0 when waveNoise is 0.3, so
                // stroke heights flicker while the centre line (interpolatedWave) stays smooth.
                for (int i = 0; i < desiredLength; ++i) {
                    int correspondingIndex = Math.min(waveData.length - 1, (int) ((i / (float) desiredLength) * waveData.length));
                    resampledWave[i] = (waveData[correspondingIndex] + waveOffset) * (1 - waveNoise + waveNoise * nextRandom());
                }
                // The leftmost 32 columns are replaced with columns 32 to 63; every possible
                // length is at least 256, so this stays in bounds.
                for (int i = 0; i < 32; ++i) {
                    resampledWave[i] = resampledWave[i + 32];
                }
                if (interpolatedWave.length != resampledWave.length) {
                    interpolatedWave = new float[resampledWave.length];
                }
                // Linear interpolation of the blended snapshot. With 64 samples over 256 columns,
                // column 101 maps to 25.25 and takes 0.75 of sample 25 and 0.25 of sample 26.
                for (int i = 0; i < desiredLength; ++i) {
                    float index = (i / (float) desiredLength) * blendedWave.length;
                    float whole = (float) Math.floor(index);
                    index -= whole;
                    int leftIndex = Math.min(blendedWave.length - 1, (int) whole);
                    int rightIndex = Math.min(blendedWave.length - 1, (int) whole + 1);
                    interpolatedWave[i] = blendedWave[leftIndex] * (1 - index) + index * blendedWave[rightIndex];
                }

                // Per column: 4 vertices of x, y and a third value bound with texCoordHandle. The
                // first pair is a stroke from the centre up and the second a stroke from the
                // centre down. The third value is the alpha at the centre and 0 at the tips. 512
                // columns need 6144 floats.
                float[] data = new float[resampledWave.length * (2 * 2 * 3)];

                for (int i = 0; i < resampledWave.length; ++i) {
                    float xpos = (i / (float) resampledWave.length) * aspectRatio;
                    // Height grows with the square of the value, so 0.5 gives 0.25 * 0.75 = 0.1875
                    // above and below a centre at 0.5 + 0.3 * interpolated value.
                    float barHeight = (resampledWave[i] * resampledWave[i]) * 0.75f;
                    float barYOffset = interpolatedWave[i] * 0.3f;
                    data[i * (2 * 2 * 3) + 0 * 3 + 0] = xpos;
                    data[i * (2 * 2 * 3) + 0 * 3 + 1] = 0.5f + barYOffset;
                    data[i * (2 * 2 * 3) + 0 * 3 + 2] = mirroredBackgroundAlpha;
                    data[i * (2 * 2 * 3) + 1 * 3 + 0] = xpos;
                    data[i * (2 * 2 * 3) + 1 * 3 + 1] = 0.5f + barYOffset + barHeight;
                    data[i * (2 * 2 * 3) + 1 * 3 + 2] = 0;
                    data[i * (2 * 2 * 3) + 2 * 3 + 0] = xpos;
                    data[i * (2 * 2 * 3) + 2 * 3 + 1] = 0.5f + barYOffset;
                    data[i * (2 * 2 * 3) + 2 * 3 + 2] = mirroredBackgroundAlpha;
                    data[i * (2 * 2 * 3) + 3 * 3 + 0] = xpos;
                    data[i * (2 * 2 * 3) + 3 * 3 + 1] = 0.5f + barYOffset - barHeight;
                    data[i * (2 * 2 * 3) + 3 * 3 + 2] = 0;
                }
                lineVertexBuffer.setVertices(data);
                // Half the column pitch, for example 1080 / 512 * 0.5, about 1.05 px, so the broad
                // back layer leaves gaps between strokes.
                GLES20.glLineWidth(Math.max(surfaceWidth, 0) * 0.5f / resampledWave.length);

                lineVertexBuffer.bindAttributes(lineRainbowShader.positionHandle, lineRainbowShader.texCoordHandle);
                lineVertexBuffer.drawIndexed(0, resampledWave.length * 2);
                lineVertexBuffer.unbind();

                // Second layer: one third the height, strokes as wide as a full column, with the
                // palette doubled in strength.
                for (int i = 0; i < resampledWave.length; ++i) {
                    float xpos = (i / (float) resampledWave.length) * aspectRatio;
                    float barHeight = (resampledWave[i] * resampledWave[i]) * 0.25f;
                    float barYOffset = interpolatedWave[i] * 0.3f;
                    data[i * (2 * 2 * 3) + 0 * 3 + 0] = xpos;
                    data[i * (2 * 2 * 3) + 0 * 3 + 1] = 0.5f + barYOffset;
                    data[i * (2 * 2 * 3) + 0 * 3 + 2] = mirroredColorAlpha;
                    data[i * (2 * 2 * 3) + 1 * 3 + 0] = xpos;
                    data[i * (2 * 2 * 3) + 1 * 3 + 1] = 0.5f + barYOffset + barHeight;
                    data[i * (2 * 2 * 3) + 1 * 3 + 2] = 0;
                    data[i * (2 * 2 * 3) + 2 * 3 + 0] = xpos;
                    data[i * (2 * 2 * 3) + 2 * 3 + 1] = 0.5f + barYOffset;
                    data[i * (2 * 2 * 3) + 2 * 3 + 2] = mirroredColorAlpha;
                    data[i * (2 * 2 * 3) + 3 * 3 + 0] = xpos;
                    data[i * (2 * 2 * 3) + 3 * 3 + 1] = 0.5f + barYOffset - barHeight;
                    data[i * (2 * 2 * 3) + 3 * 3 + 2] = 0;
                }
                float thickness = 1;
                lineVertexBuffer.setVertices(data);
                GLES20.glLineWidth(Math.max(surfaceWidth, 0) * thickness / resampledWave.length);

                colorPalette.getColor(0).intensify(2).bindToShader(lineRainbowShader.colorHandle);
                colorPalette.getColor(1).intensify(2).bindToShader(lineRainbowShader.color2Handle);
                colorPalette.getColor(2).intensify(2).bindToShader(lineRainbowShader.color3Handle);

                lineVertexBuffer.bindAttributes(lineRainbowShader.positionHandle, lineRainbowShader.texCoordHandle);
                lineVertexBuffer.drawIndexed(0, resampledWave.length * 2);
                lineVertexBuffer.unbind();

                // Third layer: white strokes at half the second layer's height with the border
                // alpha, giving each stroke a bright core.
                RGBColor.WHITE.bindToShader(lineRainbowShader.colorHandle);
                RGBColor.WHITE.bindToShader(lineRainbowShader.color2Handle);
                RGBColor.WHITE.bindToShader(lineRainbowShader.color3Handle);

                for (int i = 0; i < resampledWave.length; ++i) {
                    float xpos = (i / (float) resampledWave.length) * aspectRatio;
                    float barHeight = (resampledWave[i] * resampledWave[i]) * 0.25f * 0.5f;
                    float barYOffset = interpolatedWave[i] * 0.3f;
                    data[i * (2 * 2 * 3) + 0 * 3 + 0] = xpos;
                    data[i * (2 * 2 * 3) + 0 * 3 + 1] = 0.5f + barYOffset;
                    data[i * (2 * 2 * 3) + 0 * 3 + 2] = mirroredBorderAlpha;
                    data[i * (2 * 2 * 3) + 1 * 3 + 0] = xpos;
                    data[i * (2 * 2 * 3) + 1 * 3 + 1] = 0.5f + barYOffset + barHeight;
                    data[i * (2 * 2 * 3) + 1 * 3 + 2] = 0;
                    data[i * (2 * 2 * 3) + 2 * 3 + 0] = xpos;
                    data[i * (2 * 2 * 3) + 2 * 3 + 1] = 0.5f + barYOffset;
                    data[i * (2 * 2 * 3) + 2 * 3 + 2] = mirroredBorderAlpha;
                    data[i * (2 * 2 * 3) + 3 * 3 + 0] = xpos;
                    data[i * (2 * 2 * 3) + 3 * 3 + 1] = 0.5f + barYOffset - barHeight;
                    data[i * (2 * 2 * 3) + 3 * 3 + 2] = 0;
                }
                thickness = 1;
                lineVertexBuffer.setVertices(data);
                GLES20.glLineWidth(Math.max(surfaceWidth, 0) * thickness / resampledWave.length);
                lineVertexBuffer.bindAttributes(lineRainbowShader.positionHandle, lineRainbowShader.texCoordHandle);
                lineVertexBuffer.drawIndexed(0, resampledWave.length * 2);
                lineVertexBuffer.unbind();

                // Last layer joins neighbouring centre points into one 5 px line at full
                // appearanceRatio. It reuses the bigger array; the leftover tail is never drawn
                // because only length - 1 segments are requested.
                for (int i = 0; i < resampledWave.length - 1; ++i) {
                    float xpos = (i / (float) resampledWave.length) * aspectRatio;
                    float nextX = (i + 1.0f) / resampledWave.length * aspectRatio;
                    float barYOffset = interpolatedWave[i] * 0.3f;
                    float nextYOffset = interpolatedWave[i + 1] * 0.3f;
                    data[i * (1 * 2 * 3) + 0 * 3 + 0] = xpos;
                    data[i * (1 * 2 * 3) + 0 * 3 + 1] = 0.5f + barYOffset;
                    data[i * (1 * 2 * 3) + 0 * 3 + 2] = appearanceRatio;
                    data[i * (1 * 2 * 3) + 1 * 3 + 0] = nextX;
                    data[i * (1 * 2 * 3) + 1 * 3 + 1] = 0.5f + nextYOffset;
                    data[i * (1 * 2 * 3) + 1 * 3 + 2] = appearanceRatio;
                }

                lineVertexBuffer.setVertices(data);
                thickness = 5;
                GLES20.glLineWidth(thickness);
                lineVertexBuffer.bindAttributes(lineRainbowShader.positionHandle, lineRainbowShader.texCoordHandle);
                lineVertexBuffer.drawIndexed(0, resampledWave.length - 1);
                lineVertexBuffer.unbind();
            }

            GLES20.glEnable(GLES20.GL_TEXTURE_2D);

            // Gradient spans the width inside the margins, starting at 2 * margin * aspect.
            rainbowShader.use();
            GLES20.glUniform1f(rainbowShader.widthHandle, aspectRatio
                    * (1 - 2 * margin));
            GLES20.glUniform1f(rainbowShader.offsetHandle, margin * aspectRatio
                    * 2);

            GLES20.glUniform1i(rainbowShader.textureHandle, 0);

            colorPalette.getColor(0).bindToShader(rainbowShader.colorHandle);
            colorPalette.getColor(1).bindToShader(rainbowShader.color2Handle);
            colorPalette.getColor(2).bindToShader(rainbowShader.color3Handle);

            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
            GLES20.glUniformMatrix4fv(rainbowShader.mvpHandle, 1, false, mvpMatrix, 0);

            // With waveformEnabled the particles receive the current waveData; otherwise the
            // modulation is cleared with null.
            if (waveformEnabled) {
                floaterEmitter.setModulation(waveData);
            } else {
                floaterEmitter.setModulation((float[]) null);
            }

            floaterEmitter.update(elapsedTime, floatersPerEmit);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);

            // The texture is set every frame from floaterIndex, so a new index shows at once; the
            // color set is applied only when the index changes.
            floaterEmitter.setTextureId(TexturePresets.presets[floaterIndex].texture
                    .getTextureId());
            if (lastFloaterIndex != floaterIndex) {
                lastFloaterIndex = floaterIndex;
                floaterEmitter.setModulation(FloaterColors.colors[floaterIndex]);
            }

            floaterEmitter.draw(rainbowShader.positionHandle,
                    rainbowShader.texCoordHandle);

            // The same gradient uniforms and matrix are set again before the text layers draw.
            rainbowShader.use();
            GLES20.glUniform1f(rainbowShader.widthHandle, aspectRatio
                    * (1 - 2 * margin));
            GLES20.glUniform1f(rainbowShader.offsetHandle, margin * aspectRatio
                    * 2);

            GLES20.glUniform1i(rainbowShader.textureHandle, 0);

            colorPalette.getColor(0).bindToShader(rainbowShader.colorHandle);
            colorPalette.getColor(1).bindToShader(rainbowShader.color2Handle);
            colorPalette.getColor(2).bindToShader(rainbowShader.color3Handle);

            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
            GLES20.glUniformMatrix4fv(rainbowShader.mvpHandle, 1, false, mvpMatrix, 0);

            // A layer draws only when a TextTexture label exists or the layer is a bitmap-font
            // TextFloater, since the other floater type draws from that label. The last parameter
            // is 0.5 times the tracker's scale.
            if (textEnabled && labelFader.isTextReady() && (titleLayer != null)
                    && (titleLabel != null || (titleLayer instanceof TextFloater))) {
                if (primaryTextEnabled) {
                    float alpha = 0.5f * labelFader.getTextScale();
                    titleLayer.draw(rainbowShader, projectionMatrix, aspectRatio,
                            margin, alpha);
                }
            }

            rainbowShader.use();

            if (textEnabled && labelFader.isTextReady() && (subtitleLayer != null)
                    && (subtitleLabel != null || (subtitleLayer instanceof TextFloater))) {
                if (secondaryTextEnabled) {
                    float alpha = 0.5f * labelFader.getTextScale();
                    subtitleLayer.draw(
                            rainbowShader, projectionMatrix, aspectRatio, margin,
                            alpha);
                }
            }

            rainbowShader.use();
            if (watchEnabled && labelFader.isTimeReady()
                    && (timeLayer != null)
                    && (timeLabel != null || (timeLayer instanceof TextFloater))) {
                if (timeTextEnabled) {
                    float alpha = 0.5f * labelFader.getTimeScale();
                    timeLayer.draw(rainbowShader, projectionMatrix, aspectRatio,
                            margin, alpha);
                }
            }
        } else {
            // Shown when barTexture is still null, meaning initGlResources failed for this
            // surface.
            Log.e("n7.Vizualizer", "onDrawFrame"
                    + " !areBaseResourcesInitialized()");
        }
    }

    /**
     * Portrait-only buffer for the pairwise averages built in updateSpectrum.
     */
    float[] averagedBars;

    /**
     * Draws one BAR-mode frame: the background, five batches of bar geometry (main, shrunken,
     * flipped faded, flipped full-size, glow), then the particles and text, and the glow pass last
     * so it lies on top.
     */
    public void drawBarMode(float elapsedTime) {
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
                | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);

        if (!baseResourcesReady) {
            initGlResources();
            baseResourcesReady = true;
        }

        // Unlike drawLineMode, this returns right away, so nothing more is drawn on this frame.
        if (!isBarTextureReady()) {
            Log.e("n7.Vizualizer", "onDrawFrame"
                    + " !areBaseResourcesInitialized()");
            return;
        }

        if (backgroundTexture == null && backgroundEnabled) {
            regenerateBackground((int) surfaceWidth, (int) surfaceHeight);
        }

        if (!barsEnabled) {
            barHeightScale = 1.0f;
        }

        if (backgroundTexture != null && backgroundEnabled) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
                    backgroundTexture.getTextureId());
            bgBlendShader.use();

            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(modelMatrix, 0, 0.5f * aspectRatio, 0.5f, 0.0f);
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
            GLES20.glUniformMatrix4fv(bgBlendShader.mvpHandle, 1, false, mvpMatrix, 0);

            GLES20.glUniform1f(
                    bgBlendShader.blendIntensityHandle,
                    Math.max(0.4f, Math.min(1.0f, barHeightScale)));

            QuadData data = MassQuadDrawer.acquire();
            data.setRect(0, 0, aspectRatio, 1);
            drawBatch.clear();
            drawBatch.add(data);
            batchRenderer.putData(drawBatch);
            MassQuadDrawer.release(data);
            drawBatch.clear();
            batchRenderer.draw(bgBlendShader.positionHandle,
                    bgBlendShader.texCoordHandle);
        }

        if (!backgroundEnabled) {
            bgShader.use();
            colorPalette.getColor(0).bindToShader(bgShader.colorHandle);
            colorPalette.getColor(1).bindToShader(bgShader.color2Handle);
            colorPalette.getColor(2).bindToShader(bgShader.color3Handle);

            GLES20.glUniform1f(bgShader.blendIntensityHandle,
                    Math.max(0.4f, Math.min(1.0f, barHeightScale)));

            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(modelMatrix, 0, 0.5f * aspectRatio, 0.5f, 0.0f);
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
            GLES20.glUniformMatrix4fv(bgShader.mvpHandle, 1, false, mvpMatrix, 0);

            QuadData data = MassQuadDrawer.acquire();
            data.setRect(0, 0, aspectRatio, 1);
            drawBatch.add(data);
            batchRenderer.putData(drawBatch);
            MassQuadDrawer.release(data);
            drawBatch.clear();
            batchRenderer.draw(bgShader.positionHandle, bgShader.texCoordHandle);
        }

        // All five passes are added to vertexBatch between begin and end. Each return value is the
        // next free pool slot and marks where that pass's ranges end. The geometry is built even
        // when barsEnabled is false.
        vertexBatch.begin();
        // Main bars (weight 0.25), shrunken bars (0.5), faded half-height bars (0.3), flipped
        // full-size bars without the partial top (0.6) and glow bars (1.0 at full width).
        int barRange = addBars(barList, 0, colorShader, 1.0f, segmentWidthScale, 0.25f);
        int floatingBarRange = addBars(barList, barRange, colorShader, 1.0f,
                segmentWidthScale, 0.5f);
        int fadingBarRange = addBars(barList, floatingBarRange, fadingColorShader,
                0.5f, segmentWidthScale, 0.3f);

        int mirroredFadingBarRange = addBarGroup(barList, fadingBarRange, fadingColorShader,
                0.5f, segmentWidthScale, 0.6f, false);
        int glowBarRange = addBars(barList, mirroredFadingBarRange, glowShader,
                1.0f, 1.0f, 1.0f);

        vertexBatch.end();
        // A running offset into vertexBatch. Each loop below advances it by its ranges' segment
        // counts in the same order they were added, so skipping a loop would shift every later
        // pass.
        int segmentIndex = 0;

        if (barsEnabled) {
            colorShader.use();
            barTexture.bind();
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(modelMatrix, 0, 0, mainBarOffset, 0.0f);

            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);

            GLES20.glUniformMatrix4fv(colorShader.mvpHandle, 1, false, mvpMatrix, 0);
            // With framebuffer fetch the source simply replaces the destination (ONE, ZERO);
            // otherwise normal alpha blending is used.
            if (framebufferFetchSupported) {
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);
            } else {
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            }

            vertexBatch.bindAttributes(colorShader.positionHandle, colorShader.texCoordHandle);

            for (int i = 0; i < barRange; ++i) {
                ParticleTemplate data = barList.get(i);
                // Each bar takes its color from the palette at its delay position with the pass
                // weight.
                colorPalette.setColorAt(data.effect.colorHandle, data.delay, data.weight);
                vertexBatch.drawRange(segmentIndex, data.index);
                segmentIndex += data.index;
            }

            // Second pass at 60% size, moved right by (1 - 0.6) * 0.5 * aspect, that is 0.2 *
            // aspect, so it stays centred.
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(modelMatrix, 0, (1 - mirrorScale) * 0.5f * aspectRatio, verticalOffset, 0.0f);
            Matrix.scaleM(modelMatrix, 0, mirrorScale, mirrorScale, 1f);
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
            GLES20.glUniformMatrix4fv(colorShader.mvpHandle, 1, false, mvpMatrix, 0);

            for (int i = barRange; i < floatingBarRange; ++i) {
                ParticleTemplate data = barList.get(i);
                colorPalette.setColorAt(data.effect.colorHandle, data.delay, data.weight);
                vertexBatch.drawRange(segmentIndex, data.index);
                segmentIndex += data.index;
            }

            fadingColorShader.use();
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            GLES20.glUniform1f(fadingColorShader.fadeScaleHandle, 0.2f);
            GLES20.glUniform1f(fadingColorShader.fadeVBoostHandle, 20.0f);
            GLES20.glUniform2f(fadingColorShader.c1Handle, -0.1f,
                    -0.3f);
            GLES20.glUniform2f(fadingColorShader.c2Handle, 0.1f,
                    -0.3f);

            // The third pass is flipped vertically by the negative y scale to form a reflection.
            // It starts reflectionGap * sqrt(aspect) below verticalOffset, for example 0.05 * 0.75
            // = 0.0375 at aspect 0.5625.
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(
                    modelMatrix,
                    0,
                    (1 - mirrorScale) * 0.5f * aspectRatio,
                    verticalOffset - reflectionGap * (float) Math.sqrt(aspectRatio),
                    0.0f);
            Matrix.scaleM(modelMatrix, 0, mirrorScale, -mirrorScale, 1f);
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
            GLES20.glUniformMatrix4fv(fadingColorShader.mvpHandle, 1, false, mvpMatrix, 0);

            vertexBatch.bindAttributes(fadingColorShader.positionHandle, fadingColorShader.texCoordHandle);

            for (int i = floatingBarRange; i < fadingBarRange; ++i) {
                ParticleTemplate data = barList.get(i);
                colorPalette.setColorAt(data.effect.colorHandle, data.delay, data.weight);
                vertexBatch.drawRange(segmentIndex, data.index);
                segmentIndex += data.index;
            }


            // Fourth pass: the full-size row flipped at the same baseline, with no horizontal
            // shift.
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(modelMatrix, 0,
                    0,
                    verticalOffset - reflectionGap * (float) Math.sqrt(aspectRatio), 0.0f);
            Matrix.scaleM(modelMatrix, 0, 1f, -1f, 1f);
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
            GLES20.glUniformMatrix4fv(fadingColorShader.mvpHandle, 1, false, mvpMatrix, 0);

            for (int i = fadingBarRange; i < mirroredFadingBarRange; ++i) {
                ParticleTemplate data = barList.get(i);
                colorPalette.setColorAt(data.effect.colorHandle, data.delay, data.weight);
                vertexBatch.drawRange(segmentIndex, data.index);
                segmentIndex += data.index;
            }

            vertexBatch.unbind();
        }

        // Particles and text are drawn between the bar passes and the glow pass with the same
        // gradient uniforms as in LINE mode.
        rainbowShader.use();
        GLES20.glUniform1f(rainbowShader.widthHandle, aspectRatio
                * (1 - 2 * margin));
        GLES20.glUniform1f(rainbowShader.offsetHandle, margin * aspectRatio
                * 2);

        GLES20.glUniform1i(rainbowShader.textureHandle, 0);

        colorPalette.getColor(0).bindToShader(rainbowShader.colorHandle);
        colorPalette.getColor(1).bindToShader(rainbowShader.color2Handle);
        colorPalette.getColor(2).bindToShader(rainbowShader.color3Handle);

        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
        GLES20.glUniformMatrix4fv(rainbowShader.mvpHandle, 1, false, mvpMatrix, 0);

        if (waveformEnabled) {
            floaterEmitter.setModulation(waveData);
        } else {
            floaterEmitter.setModulation((float[]) null);
        }

        floaterEmitter.update(elapsedTime, floatersPerEmit);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);

        floaterEmitter.setTextureId(TexturePresets.presets[floaterIndex].texture
                .getTextureId());
        if (lastFloaterIndex != floaterIndex) {
            lastFloaterIndex = floaterIndex;
            floaterEmitter.setModulation(FloaterColors.colors[floaterIndex]);
        }

        floaterEmitter.draw(rainbowShader.positionHandle,
                rainbowShader.texCoordHandle);

        rainbowShader.use();
        GLES20.glUniform1f(rainbowShader.widthHandle, aspectRatio
                * (1 - 2 * margin));
        GLES20.glUniform1f(rainbowShader.offsetHandle, margin * aspectRatio
                * 2);

        GLES20.glUniform1i(rainbowShader.textureHandle, 0);

        colorPalette.getColor(0).bindToShader(rainbowShader.colorHandle);
        colorPalette.getColor(1).bindToShader(rainbowShader.color2Handle);
        colorPalette.getColor(2).bindToShader(rainbowShader.color3Handle);

        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
        GLES20.glUniformMatrix4fv(rainbowShader.mvpHandle, 1, false, mvpMatrix, 0);

        if (textEnabled && labelFader.isTextReady() && (titleLayer != null)
                && (titleLabel != null || (titleLayer instanceof TextFloater))) {
            if (primaryTextEnabled) {
                float alpha = 0.5f * labelFader.getTextScale();
                titleLayer.draw(rainbowShader, projectionMatrix, aspectRatio,
                        margin, alpha);
            }
        }

        rainbowShader.use();
        if (textEnabled && labelFader.isTextReady() && (subtitleLayer != null)
                && (subtitleLabel != null || (subtitleLayer instanceof TextFloater))) {
            if (secondaryTextEnabled) {
                float alpha = 0.5f * labelFader.getTextScale();
                subtitleLayer.draw(rainbowShader, projectionMatrix, aspectRatio,
                        margin, alpha);
            }
        }

        rainbowShader.use();
        if (watchEnabled && labelFader.isTimeReady() && (timeLayer != null)
                && (timeLabel != null || (timeLayer instanceof TextFloater))) {
            if (timeTextEnabled) {
                float alpha = 0.5f * labelFader.getTimeScale();
                timeLayer.draw(rainbowShader, projectionMatrix, aspectRatio,
                        margin, alpha);
            }
        }

        // Glow pass at full size on verticalOffset. Its two fade centres sit at 35% and 65% of the
        // width, 0.08 up; the later blend call decides the blend mode.
        if (barsEnabled) {
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);

            glowShader.use();
            barTexture.bind();
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(modelMatrix, 0, 0, verticalOffset,
                    0.0f);

            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
            GLES20.glUniformMatrix4fv(glowShader.mvpHandle, 1, false, mvpMatrix, 0);

            GLES20.glUniform1f(glowShader.fadeScaleHandle, 2.0f);
            GLES20.glUniform2f(glowShader.c1Handle, 0.35f * aspectRatio, 0.08f);
            GLES20.glUniform2f(glowShader.c2Handle, 0.65f * aspectRatio, 0.08f);

            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            vertexBatch.bindAttributes(glowShader.positionHandle, glowShader.texCoordHandle);

            // Continues segmentIndex where the fourth pass stopped, which only holds because the
            // earlier loops ran in this same barsEnabled block.
            for (int i = mirroredFadingBarRange; i < glowBarRange; ++i) {
                ParticleTemplate data = barList.get(i);
                colorPalette.setColorAt(data.effect.colorHandle, data.delay, data.weight);
                vertexBatch.drawRange(segmentIndex, data.index);
                segmentIndex += data.index;
            }

            vertexBatch.unbind();
        }
        colorShader.use();


    }

    /**
     * lastFrameTime gives the frame delta; waitLock is only used for the timed wait that holds the
     * frame rate.
     */
    protected long lastFrameTime = System.currentTimeMillis();
    protected long surfaceFrameCounter = 0;
    protected Object waitLock = new Object();

    /**
     * Applies the state queued by other threads, keeps the feeders in line with playback, paces
     * the frame, advances the animations and then draws in the current mode.
     */
    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        // The floor of -1000 keeps the countdown far from int overflow during long runs.
        titleRefreshCountdown--;
        titleRefreshCountdown = Math.max(titleRefreshCountdown, -1000);
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler(CrashReporter.getInstance());
        }
        // A visibility change clears lastCalendar so updateTime rebuilds or blanks the clock.
        if (pendingVisible != visible) {
            lastCalendar = null;
            visible = pendingVisible;
        }

        synchronized (feederStateLock) {
            // Because && binds tighter, this reads: preview, or a forced fake mode while playing.
            // The fake feeder is restarted whenever it has stopped.
            if (previewFlag || previewMode || (sForceFakeDataFeeder || forceTemporaryFakeFeeder) && playing) {
                if (!FakeDataFeeder.getInstance(this).isRunning()) {
                    startFakeDataFeeder();
                }
            }
        }

        // Outside preview, a forced fake feeder is muted while nothing plays, so the bars settle.
        if (!previewFlag && !previewMode && (sForceFakeDataFeeder || forceTemporaryFakeFeeder)
                && FakeDataFeeder.getInstance(this).isRunning()) {
            FakeDataFeeder.getInstance(this).setMuted(!playing);
        }

        // If the wall clock went backwards, lastFrameTime is set to 30 ms ago so the delta stays
        // positive.
        if (lastFrameTime > System.currentTimeMillis()) {
            lastFrameTime = System.currentTimeMillis() - 30;
        }
        updateTime();
        surfaceFrameCounter++;
        // If less than 33.33 ms have passed, waits the rest, up to 500 ms. For example 20 ms
        // elapsed gives a 13 ms wait. Preview skips the wait.
        float te = Math.min((System.currentTimeMillis() - lastFrameTime) * 0.001f, 0.5f);
        // Limit the frame rate to about 30 fps
        if (te < 0.03333f && !previewFlag) {
            long time = Math.max(0, Math.min((long) ((0.03333f - te) * 1000), 500));
            if (time > 0)
                synchronized (waitLock) {
                    try {
                        waitLock.wait(time);
                    } catch (InterruptedException e) {

                    }
                }
        }
        long newTime = System.currentTimeMillis();
        // Recomputed after the wait and capped at 0.1 s, so a long stall moves the animations
        // forward by at most 100 ms.
        te = Math.min((newTime - lastFrameTime) * 0.001f, 0.1f);

        if (playing) {
            notPlayingTime = 0;
        } else {
            notPlayingTime += te;
            synchronized (feederStateLock) {
                // After 10 s without playback, the temporary fake mode ends and the stateful
                // feeder is started again unless a permanent fake or preview mode applies.
                if (forceTemporaryFakeFeeder && notPlayingTime > 10) {
                    DebugLog.debug("n7.Vizualizer", "mNotPlayingTime == " + notPlayingTime + ", turning off sForceTemporaryFakeDataFeeder");
                    forceTemporaryFakeFeeder = false;

                    if (!sForceFakeDataFeeder && !previewMode) {
                        startStatefulDataFeeder();
                    }
                }
            }
        }

        labelFader.update(visible, te);
        lastFrameTime = newTime;
        ++frameCount;
        // The update methods compare with the last applied strings, so calling them every frame
        // only rebuilds textures after a change. Colors wait until the shared updateCountdown runs
        // out, then the palette is applied and the cached background is rebuilt.
        synchronized (stateLock) {
            if (customArtist != null) {
                updateSubtitle(customArtist);
            }
            if (customTitle != null) {
                updateTitle(customTitle);
            }
            if (pendingColors != null) {
                if (updateCountdown > 0) {
                    --updateCountdown;
                } else {
                    updateColors(pendingColors[0], pendingColors[1], pendingColors[2]);
                    regenerateBackground((int) surfaceWidth, (int) surfaceHeight);
                    pendingColors = null;
                }
            }
        }
        // Runs about every 101 frames: fps = frames * 1000 / elapsed ms, followed by the hook, the
        // batch stats and a reset.
        if (frameCount > 100) {

            long end = System.currentTimeMillis();
            float fps = frameCount * 1000.0f / (end - fpsStartTime);
            frameCount = 0;
            fpsStartTime = end;
            onFpsUpdate(fps);
            MassQuadDrawer.logStats();
            MassQuadDrawer.resetStats();
            Log.d("n7.Vizualizer", "FPS -> " + fps);
        }
        peakTracker.advance(te);
        if (textEnabled) {
            titleLayer.update(te);
            subtitleLayer.update(te);
        }
        // The clock floater is only moved while the tracker says the clock is ready.
        if (labelFader.isTimeReady()) {
            timeLayer.update(te);
        }

        switch (vizMode) {
            case BAR:
                drawBarMode(te);
                break;
            case LINE:
                drawLineMode(te);
                break;
            default:
                break;
        }
    }


    /**
     * Sets the viewport and an orthographic projection of width aspectRatio and height 1; for
     * example 1080x1920 gives x from 0 to 0.5625. Needs floaterEmitter, so onSurfaceCreated must
     * have run.
     */
    @Override
    public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d("n7.Vizualizer", "onSurfaceChanged");
        // Adjust the viewport based on geometry changes, such as screen rotation

        GLES20.glViewport(0, 0, width, height);
        surfaceHeight = height;
        surfaceWidth = width;

        aspectRatio = width / (float) height;

        // this projection matrix is applied to object coordinates in the
        // onDrawFrame() method
        Matrix.orthoM(projectionMatrix, 0, 0, aspectRatio, 0, 1, -100, 100);
        Matrix.frustumM(frustumMatrix, 0, -aspectRatio * 0.5f, aspectRatio * 0.5f,
                -0.5f, 0.5f, aspectRatio, 100);
        Matrix.translateM(frustumMatrix, 0, -aspectRatio * 0.5f, -0.5f, -(aspectRatio + 0.1f));

        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, modelMatrix, 0, projectionMatrix, 0);

        // Shrinking segmentSizes to length 1 makes updateSpectrum rebuild the bar sizes for the new
        // aspect, using the last spectrum it copied.
        segmentSizes = new float[1];
        updateSpectrum(fftBuffer);

        floaterEmitter.setBounds(aspectRatio, 1);
        floaterEmitter.setSpawn(aspectRatio * 0.5f, floaterSpawnY);
        floaterEmitter.setAngle(90.0f);
        float fontScale = (float) Math.pow(aspectRatio, 0.3f);
        // Title height is 0.2 + 0.4 * positionScale, so a setting of 50 gives 0.4. fontScale =
        // aspect^0.3, about 0.84 at aspect 0.5625.
        titleLayer.setTarget(0.1f * aspectRatio, 0.2f + 0.4f * positionScale, 0.1f * aspectRatio, 0.05f);
        titleLayer.setScale(0.1f * fontScale, 0.2f * fontScale);
        subtitleLayer.setScale(0.1f * fontScale, 0.2f * fontScale);
        subtitleLayer.setParent(titleLayer, (-0.05f) * aspectRatio, 0.07f * (float) Math.pow(aspectRatio, 0.3f));
        Log.d("n7.Vizualizer", "Set position: [" + positionOffset + "] " + (-0.5f + positionOffset / 2));
        // Clock height is 0.3 + 0.35 * (positionOffset - 0.5): a setting of 50 gives 0.3, 100
        // gives 0.475 and 0 gives 0.125.
        timeLayer.setTarget(0.1f * aspectRatio, 0.3f + 0.35f * (-0.5f + positionOffset), 0.1f * aspectRatio, 0.05f);
        timeLayer.setScale(0.6f * fontScale, 0.7f * fontScale);
        timeLayer.setStiffness(0.01f);
        titleLayer.setStiffness(0.01f);
    }

    /**
     * Renders the palette gradient at full intensity into an offscreen texture and keeps only the
     * texture, deleting its framebuffer. If it throws, the texture is set to null, and the draw
     * methods try again on the next frame.
     */
    protected void regenerateBackground(int width, int height) {
        if (!backgroundEnabled) {
            return;
        }
        // Both sizes are rounded down to a multiple of 4, for example 1082 becomes 1080.
        if ((width % 4) != 0) {
            int to = (width / 4) * 4;
            DebugLog.debug("n7.Vizualizer", "Correcting width from " + width + " to " + to);
            width = to;
        }
        if ((height % 4) != 0) {
            int to = (height / 4) * 4;
            DebugLog.debug("n7.Vizualizer", "Correcting width from " + height + " to " + to);
            height = to;
        }

        // The old texture is deleted before the new one is made, so repeated palette changes do
        // not pile up GL textures.
        if (backgroundTexture != null) {
            backgroundTexture.deleteTexture();
        }

        try {
            DebugLog.debug("n7.Vizualizer", "regenerateBgTexture");

            backgroundTexture = new OffScreenTexture(width, height);
            backgroundTexture.bind();
            GLES20.glViewport(0, 0, width, height);

            GLES20.glClearColor(0, 0, 0, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
                    | GLES20.GL_DEPTH_BUFFER_BIT);

            bgShader.use();
            colorPalette.getColor(0).bindToShader(bgShader.colorHandle);
            colorPalette.getColor(1).bindToShader(bgShader.color2Handle);
            colorPalette.getColor(2).bindToShader(bgShader.color3Handle);

            GLES20.glUniform1f(bgShader.blendIntensityHandle, 1);

            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(modelMatrix, 0, 0.5f * aspectRatio, 0.5f, 0.0f);
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
            GLES20.glUniformMatrix4fv(bgShader.mvpHandle, 1, false, mvpMatrix, 0);

            QuadData data = MassQuadDrawer.acquire();
            data.setRect(0, 0, aspectRatio, 1);
            drawBatch.add(data);
            batchRenderer.putData(drawBatch);
            MassQuadDrawer.release(data);
            drawBatch.clear();
            batchRenderer.draw(bgShader.positionHandle, bgShader.texCoordHandle);

            backgroundTexture.unbind();

            backgroundTexture.deleteFramebuffer();
        } catch (Exception e) {
            e.printStackTrace();
            backgroundTexture = null;
        }
    }
}
