/*
 * Drives Vizualizer under Robolectric through several features: the fake feeder's beats in preview
 * mode, the player broadcast that swaps the track text for the clock, the 12 or 24 hour clock,
 * regenerated text labels, a background rebuilt per GL context, and the bar layout. Vizualizer
 * keeps much of its state in static fields, so reset runs before and after every test to restore
 * those fields, the feeder's statics and the default time zone. Private fields are read by
 * reflection. The bar-layout test overrides addBarSegment so it records each bar's x offset
 * instead of drawing.
 */
package com.belmenix.vizualizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;

import com.belmenix.WallpaperHost;
import com.belmenix.wallpaper.GLWallpaperService;
import com.milabex.BaseShaderProgram;
import com.milabex.OffScreenTexture;
import com.milabex.ParticleEmitter;
import com.milabex.ParticleTemplate;
import com.milabex.ShadowGLDevice;
import com.milabex.TextTexture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The fake visualizer / preview, now playing and the clock; Vizualizer's labels, background and bar layout. */
@RunWith(RobolectricTestRunner.class)
public class VizualizerTest {

	/**
	 * Captured when the test instance is made, so reset can restore the zone the JVM had before
	 * any test changed it.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	@After
	public void reset() {
		StatefulDataFeederTest.clearStatics();
		TimeZone.setDefault(zone);
		Vizualizer.previewMode = false;
		Vizualizer.pendingVisible = true;
		Vizualizer.pendingColors = null;
		Vizualizer.customTitle = Vizualizer.customArtist = null;
		Vizualizer.updateCountdown = -1;
		Vizualizer.useTextTextures = false;
	}

	@Test
	public void previewBeatsReachBarsUntilPause() throws Exception {
		final Vizualizer v = new Vizualizer(RuntimeEnvironment.getApplication());
		v.setPreviewFlag(true);
		v.onResume();
		// 24 fake bands, mirrored: 47 bars in place of the first 63
		StatefulDataFeederTest.await(v, () -> v.barCount == 47);
		// The feeder thread is taken while it runs, so after onPause the test can join it and
		// check that pausing ends the thread.
		Thread beats = FakeDataFeeder.getInstance(null).feederThread;
		v.onPause();
		beats.join(5000);
		assertFalse(beats.isAlive());
	}

	/** Moves the default time zone to about half past three in the afternoon; a Vizualizer for it. */
	private static Vizualizer atHalfPastThreePm() {
		// The offset is the target time of day minus the current UTC time of day, wrapped into
		// 0..day. For example, at 10:00 UTC it is 55800000 - 36000000 = 19800000 (+5:30). At 20:00
		// UTC it is (55800000 - 72000000 + 86400000) % 86400000 = 70200000.
		long day = 86400000L, offset = (15 * 3600000L + 1800000L - System.currentTimeMillis() % day + day) % day;
		// Offsets above half a day are folded negative, so 70200000 becomes -16200000 (-4:30).
		// This keeps the zone within ±12 h before the cast to int.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "test"));
		return new Vizualizer(RuntimeEnvironment.getApplication());
	}

	/** The player tells the track and whether it plays; the wallpaper draws a frame. */
	private static void player(Vizualizer v, boolean playing) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.music.metachanged")
				.putExtra("artist", "Artist").putExtra("track", "Track").putExtra("playing", playing));
		// The broadcast is delivered on the main looper; idling it runs the receiver before the
		// frame is drawn.
		shadowOf(Looper.getMainLooper()).idle();
		v.onDrawFrame(null);
	}

	private static String clock(Vizualizer v) throws Exception {
		// mTimeText is private; reflection reads the clock string Vizualizer last built.
		Field text = Vizualizer.class.getDeclaredField("mTimeText");
		text.setAccessible(true);
		return (String) text.get(v);
	}

	@Test
	public void playerTextWhilePlayingElseClockIn12Or24Hours() throws Exception {
		GLWallpaperService service = Robolectric.setupService(GLWallpaperService.class);
		Vizualizer v = atHalfPastThreePm();
		// The clock format reaches Vizualizer through the wallpaper service's start command.
		service.onStartCommand(new Intent("com.belmenix.action.12_FORMAT"), 0, 1);
		player(v, true);
		// While playing, visible is false and lastTitle and lastSubtitle hold the track and
		// artist; after playback stops, visible is true and the clock text is set.
		assertFalse(v.visible);
		assertEquals("Track", v.lastTitle);
		assertEquals("Artist", v.lastSubtitle);
		player(v, false);
		assertTrue(v.visible);
		// In 12-hour form 15:30 shows as 03:30, with a leading zero and no AM/PM marker.
		assertEquals("03:30", clock(v));

		service.onStartCommand(new Intent("com.belmenix.action.24_FORMAT"), 0, 1);
		// Playing and then stopping again brings the clock back, now rebuilt in the 24-hour form.
		player(v, true);
		player(v, false);
		assertEquals("15:30", clock(v));
	}

	@Test
	public void formatChoiceRedrawsShownClockAtOnce() throws Exception {
		Vizualizer v = atHalfPastThreePm();
		// set24HourClock is static, so it reaches every Vizualizer; the very next frame already
		// shows the new format.
		Vizualizer.set24HourClock(false);
		v.onDrawFrame(null);
		assertEquals("03:30", clock(v));
		Vizualizer.set24HourClock(true);
		v.onDrawFrame(null);
		assertEquals("15:30", clock(v));
	}

	@Test
	@Config(shadows = ShadowGLDevice.class)
	public void labelMadeAgainKeepsItsQuadAndFreesItsOldTexture() throws Exception {
		TextTexture label = new TextTexture(Typeface.DEFAULT, "Track", 60);
		// Cloned so the later comparison uses the values from before generate, even if generate
		// reuses the same array.
		float[] quad = ((float[]) WallpaperHost.get(label, "quadVertices")).clone();
		int old = (Integer) WallpaperHost.get(label, "textureId");
		label.generate(Typeface.DEFAULT, "Track", 60, false);
		assertArrayEquals(quad, (float[]) WallpaperHost.get(label, "quadVertices"), 0f);
		// ShadowGLDevice records deleted texture ids; the id from before regeneration must be
		// among them.
		assertTrue(ShadowGLDevice.deletedTextures.contains(old));
	}

	@Test
	@Config(shadows = ShadowGLDevice.class)
	public void newSurfaceBuildsItsOwnBackground() {
		Vizualizer v = new Vizualizer(RuntimeEnvironment.getApplication());
		v.setPreviewFlag(true);
		v.onSurfaceCreated(null, null);
		v.onSurfaceChanged(null, 1080, 1920);
		v.onDrawFrame(null);
		// The first context's background exists only after a frame has been drawn on it.
		OffScreenTexture first = v.backgroundTexture;
		// a new GL context: the old texture is gone with it and must not be bound or deleted
		v.onSurfaceCreated(null, null);
		v.onDrawFrame(null);
		assertNotSame(first, v.backgroundTexture);
		assertFalse(ShadowGLDevice.deletedTextures.contains(first.getTextureId()));
	}

	/** Lays the bars out and checks they run left to right, centred between the margins. */
	private static void assertCentred(Vizualizer v, float[] x) {
		// addBarGroup calls the overridden addBarSegment once per bar, which fills x by wave
		// index.
		v.addBarGroup(v.barList, 0, null, 1, 1, 1, true);
		int last = v.barCount - 1;
		// The middle bar at aspectRatio/2, with the first and last x summing to aspectRatio, means
		// the layout is symmetric about the centre; with aspectRatio 1.78 the middle bar sits at
		// 0.89.
		assertEquals(v.aspectRatio / 2, x[last / 2], 1e-5f);
		assertEquals(v.aspectRatio, x[0] + x[last], 1e-5f);
		// The left margin in x units is margin times aspectRatio, and the first bar must lie to
		// its right.
		assertTrue(x[0] > v.margin * v.aspectRatio);
		for (int i = 1; i <= last; i++)
			assertTrue(x[i] > x[i - 1]);
	}

	@Test
	public void barLayoutInLandscapeAndPortrait() {
		// Room for up to 64 wave indexes, indexed by waveIndex.
		final float[] x = new float[64];
		Vizualizer v = new Vizualizer(RuntimeEnvironment.getApplication()) {
			@Override
			protected synchronized int addBarSegment(ArrayList<ParticleTemplate> sink, int barIndex, BaseShaderProgram program,
					float heightScale, float widthScale, float weight, boolean augment, float xOffset, int waveIndex) {
				// The override records only the x offset and returns barIndex unchanged, so no bar
				// particles are built and no GL is needed.
				x[waveIndex] = xOffset;
				return barIndex;
			}
		};
		v.floaterEmitter = new ParticleEmitter();
		float[] bands = new float[24];
		for (int i = 0; i < bands.length; i++)
			bands[i] = (i + 1) / 24f;
		v.updateSpectrum(bands);

		// landscape: every band, mirrored around the lowest
		v.onSurfaceChanged(null, 1920, 1080);
		assertEquals(47, v.barCount);
		// Mirrored around index 23: band 5 appears at 18 and at 28, and band 0 appears once, in
		// the centre.
		assertEquals(bands[5], v.waveData[23 - 5], 0f);
		assertEquals(bands[5], v.waveData[23 + 5], 0f);
		assertCentred(v, x);

		// portrait: neighbouring pairs averaged
		v.onSurfaceChanged(null, 1080, 1920);
		assertEquals(23, v.barCount);
		// The 24 bands averaged in pairs give 12 values, mirrored to 23 bars. The first pair,
		// (1/24 + 2/24)/2 = 0.0625, lands at index 11, the centre.
		assertEquals((bands[1] + bands[0]) / 2, v.waveData[11], 1e-6f);
		assertCentred(v, x);
	}
}
