/*
 * Robolectric tests that drive the editor screen of MainActivity through its tool strips and
 * options menu, then check the result on the editor bitmap, the GPUImage filter, the sticker
 * view's list and the intents it starts. Each test runs reset() and then starts a fresh activity,
 * and settle() runs after it; both come from TestSupport. Strip entries are reached through
 * item(). Sticker, filter and filter-parameter state is read by reflection from private fields
 * such as mImages, mFilters and mFilter, so renaming those fields breaks these tests. The
 * MediaScannerConnection shadow is applied only to the share test.
 */
package com.jalleria.juventuscam.activity;

import static com.jalleria.juventuscam.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalleria.juventuscam.R;
import com.jalleria.juventuscam.controller.ASREditorManager;
import com.jalleria.juventuscam.controller.ASREditorManager.ASREditorAction;
import com.jalleria.juventuscam.network.model.ASRResources;
import com.jalleria.juventuscam.widget.ASRActionView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/** Backgrounds, photos, filters, stickers and sharing in the editor. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /**
     * Activity started anew for each test in setUp; every helper and assertion reads views from
     * it.
     */
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // reset() runs before startMain() so the new activity is built on whatever state reset()
        // leaves.
        reset();
        mActivity = startMain();
    }

    @After
    public void tearDown() throws Exception {
        settle();
    }

    /**
     * Finds the strip by id, takes its first child as the group that holds the action views, and
     * returns the view at index. An index past the end gives null, so the caller's getAction()
     * then throws.
     */
    private ASRActionView item(int strip, int index) {
        return (ASRActionView) ((ViewGroup) ((ViewGroup) mActivity.findViewById(strip)).getChildAt(0)).getChildAt(index);
    }

    @Test
    public void backgroundsStripHoldsCameraGalleryThenTheBackendsBackgrounds() {
        // Slots 0 and 1 are the fixed camera and gallery actions; backend backgrounds start at
        // slot 2.
        assertEquals(ASREditorAction.ASREditorActionCamera, item(R.id.tool_background_items, 0).getAction().getAction());
        assertEquals(ASREditorAction.ASREditorActionRoll, item(R.id.tool_background_items, 1).getAction().getAction());
        // Slots 2 to 4 must be three backgrounds, and each thumbnail loads asynchronously, so the
        // test polls until its drawable is set.
        for (int i = 2; i < 5; i++) {
            ASRActionView background = item(R.id.tool_background_items, i);
            assertEquals(ASREditorAction.ASREditorActionBackground, background.getAction().getAction());
            await(() -> background.getDrawable() != null);
        }
        // With nothing clicked, the editor already shows the first background, checked by the
        // colour at pixel (10, 10).
        assertEquals(Color.rgb(198, 40, 40), editorImage(mActivity).getPixel(10, 10));

        // The image swaps asynchronously, so the pixel is polled. Selection must then move from
        // slot 2 to slot 3.
        item(R.id.tool_background_items, 3).performClick();
        await(() -> editorImage(mActivity).getPixel(10, 10) == Color.rgb(21, 101, 192));
        assertTrue(item(R.id.tool_background_items, 3).isSelected());
        assertFalse(item(R.id.tool_background_items, 2).isSelected());
    }

    @Test
    public void cameraAndGalleryPicturesBecomeTheEditorImage() throws Exception {
        // The camera action starts ACTION_IMAGE_CAPTURE with a file URI in EXTRA_OUTPUT. The test
        // writes a 1200x600 JPEG tagged ROTATE_90 to that path and returns RESULT_OK with null
        // data, so the editor must read the picture from the output file.
        item(R.id.tool_background_items, 0).performClick();
        Intent camera = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        writePicture(photo, 1200, 600, ExifInterface.ORIENTATION_ROTATE_90);
        shadowOf(mActivity).receiveResult(camera, Activity.RESULT_OK, null);
        // The loaded picture is inserted at slot 2 as a user-image action whose source is the same
        // bitmap the editor shows.
        await(() -> item(R.id.tool_background_items, 2).getAction().getAction() == ASREditorAction.ASREditorActionUserImage);
        Bitmap fromCamera = editorImage(mActivity);
        assertSame(item(R.id.tool_background_items, 2).getAction().getSource(), fromCamera);
        // Input of 1200x600 comes out as 640x640, so the editor image is square at 640 whatever
        // the input shape.
        assertEquals(640, fromCamera.getWidth());
        assertEquals(640, fromCamera.getHeight());
        // Turned by its EXIF orientation: the green left half is now on top.
        int top = fromCamera.getPixel(100, 100), bottom = fromCamera.getPixel(100, 540);
        assertTrue(Integer.toHexString(top), Color.green(top) > 200 && Color.blue(top) < 60);
        assertTrue(Integer.toHexString(bottom), Color.blue(bottom) > 200 && Color.green(bottom) < 60);
        // 6 children = camera + gallery + user image + 3 backgrounds, so the user image is added
        // and no background is replaced.
        assertEquals(6, ((ViewGroup) item(R.id.tool_background_items, 0).getParent()).getChildCount());

        // The gallery answer carries the picked 300x500 picture's file URI as the result data.
        item(R.id.tool_background_items, 1).performClick();
        Intent gallery = shadowOf(mActivity).getNextStartedActivity();
        File picked = new File(mActivity.getCacheDir(), "picked.jpg");
        writePicture(picked, 300, 500, ExifInterface.ORIENTATION_NORMAL);
        shadowOf(mActivity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        await(() -> editorImage(mActivity) != fromCamera);
        assertSame(item(R.id.tool_background_items, 2).getAction().getSource(), editorImage(mActivity));
        // Still 6 children: a second user picture reuses slot 2 instead of adding another.
        assertEquals(6, ((ViewGroup) item(R.id.tool_background_items, 0).getParent()).getChildCount());

        // Third round: the camera output is overwritten with bytes that are not an image, and the
        // failed decode must raise the invalid_bitmap alert.
        item(R.id.tool_background_items, 0).performClick();
        camera = shadowOf(mActivity).getNextStartedActivity();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write("not a picture".getBytes("UTF-8"));
        }
        shadowOf(mActivity).receiveResult(camera, Activity.RESULT_OK, null);
        awaitAlert(R.string.invalid_bitmap);
    }

    @Test
    public void cameraAndGalleryClicksWithNoBackgroundSelectedSelectNothing() {
        // Resources with an empty data list are installed, then the reset menu action runs,
        // leaving the editor with no background selected.
        ASRResources noBackgrounds = new ASRResources();
        noBackgrounds.data = new ArrayList<>();
        ASREditorManager.getManager().setResources(noBackgrounds);
        mActivity.onOptionsItemSelected(ScreensTest.menu(mActivity).findItem(R.id.action_reset));
        // Camera twice, then gallery. Every click must start an activity, and neither fixed slot
        // may turn selected, even on a repeated click.
        for (int index : new int[] {0, 0, 1}) {
            item(R.id.tool_background_items, index).performClick();
            assertNotNull(shadowOf(mActivity).getNextStartedActivity());
            assertFalse(item(R.id.tool_background_items, 0).isSelected() || item(R.id.tool_background_items, 1).isSelected());
        }
    }

    /** A JPEG, green on its left half and blue on its right, with the EXIF orientation given. */
    private static void writePicture(File file, int width, int height, int orientation) throws Exception {
        // 8-bit ARGB bitmap filled blue, then green over the left half. The split lets the
        // rotation check tell which side ended up on top.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Paint green = new Paint();
        green.setColor(Color.GREEN);
        new Canvas(bitmap).drawRect(0, 0, width / 2, height, green);
        // Creates the parent folders, so writing to the camera's output path does not fail when
        // its folder does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Orientation is written after compress() because Bitmap.compress writes no EXIF.
        // saveAttributes() then rewrites the file in place.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
    }

    @Test
    public void filtersStripSetsNoneBlackAndWhiteOrToneCurve() {
        GPUImageView image = mActivity.findViewById(R.id.filtered_image);
        // Slot 1 must give a group holding saturation 0 first, then contrast 1.5.
        item(R.id.tool_filter_items, 1).performClick();
        assertTrue(filter(image) instanceof GPUImageFilterGroup);
        List<GPUImageFilter> group = ReflectionHelpers.getField(filter(image), "mFilters");
        assertEquals(0.0f, (float) ReflectionHelpers.getField(group.get(0), "mSaturation"), 0);
        assertEquals(1.5f, (float) ReflectionHelpers.getField(group.get(1), "mContrast"), 0);
        assertTrue(group.get(0) instanceof GPUImageSaturationFilter && group.get(1) instanceof GPUImageContrastFilter);

        // Slot 2 must give a tone curve with three RGB composite points; the middle point is
        // compared in 0..1 units, hence the division by 255.
        item(R.id.tool_filter_items, 2).performClick();
        assertTrue(filter(image) instanceof GPUImageToneCurveFilter);
        PointF[] curve = ReflectionHelpers.getField(filter(image), "mRgbCompositeControlPoints");
        assertEquals(3, curve.length);
        assertEquals(128 / 255f, curve[1].x, 1e-6);
        assertEquals(64 / 255f, curve[1].y, 1e-6);

        // Slot 0 must give the base GPUImageFilter class itself, not a subclass.
        item(R.id.tool_filter_items, 0).performClick();
        assertEquals(GPUImageFilter.class, filter(image).getClass());
    }

    private static GPUImageFilter filter(GPUImageView image) {
        return ReflectionHelpers.getField(image.getGPUImage(), "mFilter");
    }

    @Test
    public void stickersAreAddedMovedScaledTurnedAndRemoved() {
        // Opening the object strip and clicking its first entry adds a sticker asynchronously, so
        // the test polls the size of mImages. The sticker keeps the action view's tag.
        mActivity.findViewById(R.id.tool_object).performClick();
        ASRActionView object = item(R.id.tool_object_items, 0);
        object.performClick();
        View view = mActivity.findViewById(R.id.stickersview);
        List<Object> stickers = ReflectionHelpers.getField(view, "mImages");
        await(() -> stickers.size() == 1);
        Object sticker = stickers.get(0);
        assertEquals(object.getTag(), ReflectionHelpers.callInstanceMethod(sticker, "getTag"));

        float x = get(sticker, "getCenterX"), y = get(sticker, "getCenterY"), scale = get(sticker, "getScaleX");
        // One-finger drag by (30, 20) must move the centre by exactly that amount.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x + 30, y + 20);
        touch(view, MotionEvent.ACTION_UP, x + 30, y + 20);
        assertEquals(x + 30, get(sticker, "getCenterX"), 0.01);
        assertEquals(y + 20, get(sticker, "getCenterY"), 0.01);

        // x, y now hold the new centre. Two fingers start 80 px apart on a horizontal line through
        // it, then end 160 px apart on a vertical line. So the distance doubles (scale ×2), the
        // line turns by a quarter turn (angle π/2), and the midpoint stays at x.
        x += 30;
        y += 20;
        touch(view, MotionEvent.ACTION_DOWN, x - 40, y);
        // Pointer index 1 is packed into the action bits, so this marks the second finger going
        // down.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 40, y, x + 40, y);
        touch(view, MotionEvent.ACTION_MOVE, x, y - 80, x, y + 80);
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y - 80, x, y + 80);
        touch(view, MotionEvent.ACTION_UP, x, y - 80);
        assertEquals(2 * scale, get(sticker, "getScaleX"), 0.01);
        assertEquals(Math.PI / 2, get(sticker, "getAngle"), 0.01);
        assertEquals(x, get(sticker, "getCenterX"), 0.01);

        // Clicking the same object again removes its sticker.
        object.performClick();
        assertTrue(stickers.isEmpty());
    }

    @Test
    public void whereStickersOverlapTheTopOneIsDragged() {
        mActivity.findViewById(R.id.tool_object).performClick();
        View view = mActivity.findViewById(R.id.stickersview);
        List<Object> stickers = ReflectionHelpers.getField(view, "mImages");
        item(R.id.tool_object_items, 0).performClick();
        await(() -> stickers.size() == 1);
        item(R.id.tool_object_items, 1).performClick();
        await(() -> stickers.size() == 2);
        // The sticker added second sits at index 1. Both start at the same centre, so a touch
        // there hits both, and only the later one may move.
        Object bottom = stickers.get(0), top = stickers.get(1);

        float x = get(top, "getCenterX"), y = get(top, "getCenterY");
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x + 30, y);
        touch(view, MotionEvent.ACTION_UP, x + 30, y);
        assertEquals(x + 30, get(top, "getCenterX"), 0.01);
        assertEquals(x, get(bottom, "getCenterX"), 0.01);
    }

    private static float get(Object sticker, String getter) {
        return ReflectionHelpers.callInstanceMethod(sticker, getter);
    }

    /**
     * Builds one pointer per (x, y) pair, with ids equal to the pair index; a trailing odd value
     * is ignored. The event goes straight to onTouchEvent, bypassing dispatch, with down time and
     * event time both set to now.
     */
    private static void touch(View view, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** The media scanner, which never calls back under Robolectric, played here. */
    @Implements(MediaScannerConnection.class)
    public static class ScannerShadow {
        /**
         * Calls the completion callback at once, with the first path and its file URI, so code
         * waiting on the scan goes on.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            callback.onScanCompleted(paths[0], Uri.fromFile(new File(paths[0])));
        }
    }

    @Test
    @Config(shadows = ScannerShadow.class)
    public void shareSavesA640PngAndSendsIt() throws Exception {
        // Saving and sharing finish asynchronously, so the test waits until an activity start is
        // recorded.
        mActivity.onOptionsItemSelected(ScreensTest.menu(mActivity).findItem(R.id.action_share));
        await(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        Intent share = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());

        File file = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The file must sit in a folder named after the app name, with a name of fotofan_, 8
        // digits, _, 6 digits and .png.
        assertEquals(mActivity.getString(R.string.app_name), file.getParentFile().getName());
        assertTrue(file.getName(), file.getName().matches("fotofan_\\d{8}_\\d{6}\\.png"));
        byte[] signature = new byte[4];
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(4, in.read(signature));
        }
        assertEquals("\u0089PNG", new String(signature, StandardCharsets.ISO_8859_1));
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        // The shared picture keeps the editor's 640x640 size.
        assertEquals(640, saved.getWidth());
        assertEquals(640, saved.getHeight());
    }
}
