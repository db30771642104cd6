/*
 * Runs the photo flows end to end under Robolectric: Main0Activity's launch and popup, both camera
 * screens, PhotoCropActivity and PhotoUploadingActivity. Each flow ends in a record saved through
 * RecordManager and a photo fetched back by name. What the host would supply is played by shadows,
 * by JPEGs written with TestPhotos and by results passed back with receiveResult: camera capture,
 * the gallery's content provider and crop results. uploaded, assertHeld and assertOpened are the
 * shared checks, and ShadowNoCamera applies only to tests that name it in @Config.
 */
package com.meldarel.pps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.meldarel.pps.activity.Camara0Activity;
import com.meldarel.pps.activity.CamaraActivity;
import com.meldarel.pps.activity.FenxiMainActivity;
import com.meldarel.pps.activity.Main0Activity;
import com.meldarel.pps.activity.PhotoCropActivity;
import com.meldarel.pps.activity.PhotoUploadingActivity;
import com.meldarel.pps.api.ApiConstants;
import com.meldarel.pps.biz.RecordManager;
import com.meldarel.pps.entity.Record_DB;
import com.meldarel.pps.utils.NetworkUtils;
import com.meldarel.pps.utils.ProgressUpdate;
import com.umeng.message.UmengRegistrar;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** Launch, capture, crop and upload, with the host's camera, crop screen and gallery stood in for. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
	static {
		TestBackend.host();
	}

	/** A device whose camera can't be opened. */
	@Implements(Camera.class)
	public static class ShadowNoCamera {
		/**
		 * Replaces Camera.open(int) so that opening any camera throws, as a device without camera
		 * access does.
		 */
		@Implementation
		protected static Camera open(int cameraId) {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	private final RecordManager records = new RecordManager(RuntimeEnvironment.getApplication());
	/**
	 * Launch must create this folder, and several tests write their photos into it.
	 */
	private final File liuyu = new File(Environment.getExternalStorageDirectory(), "liuyu");

	/**
	 * Storage reads as mounted at the start of each test. aFailedUploadKeepsItsRecordPending sets
	 * it removed for itself.
	 */
	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Waits for the upload thread: the record of photo leaves -1 with the stand-in's annex id. */
	private Record_DB uploaded(String photo) throws Exception {
		// Polls until the table holds exactly one record in state 0. A second record, or a state
		// still at -1, keeps it waiting, so a test calling this twice must empty the table in
		// between.
		TestBackend.await(() -> {
			List<Record_DB> all = records.getAllRecord_DB();
			return all.size() == 1 && "0".equals(all.get(0).getState());
		});
		Record_DB r = records.getAllRecord_DB().get(0);
		assertEquals(photo, r.getPhoto_name());
		assertTrue(r.getF_id().matches("\\d+"));
		return r;
	}

	private static void assertHeld(File photo) throws Exception {
		// Downloads the photo by its file name and compares it byte for byte with the local file.
		// Any shrinking done before the upload must therefore already be in that file.
		assertArrayEquals(Files.readAllBytes(photo.toPath()),
				NetworkUtils.download(ApiConstants.API_URL_IMAGEDOWANLOAD + photo.getName(), (ProgressUpdate) null));
	}

	private static void assertOpened(Activity from, Class<?> screen) {
		assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}

	/** Runs PhotoCropActivity on the request and hands its result back. */
	private static void crop(Activity from, IntentForResult request) throws Exception {
		// The request must target PhotoCropActivity. The crop screen is built from that very
		// intent and confirmed with sure, and its result code and intent are passed back to the
		// requesting activity.
		assertEquals(PhotoCropActivity.class.getName(), request.intent.getComponent().getClassName());
		PhotoCropActivity crop = Robolectric.buildActivity(PhotoCropActivity.class, request.intent).setup().get();
		TestBackend.click(crop.findViewById(R.id.sure_ib));
		shadowOf(from).receiveResult(request.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
	}

	@Test
	public void launchMakesTheFolderRegistersPushSetsTheAliasAndProbesTheCamera() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		Main0Activity main = Robolectric.buildActivity(Main0Activity.class).setup().get();
		assertTrue(liuyu.isDirectory());
		assertTrue(UmengRegistrar.isRegistered(main));
		// The alias is set asynchronously, so this waits for its log line under the tag UM.
		TestBackend.await(() -> ShadowLog.getLogsForTag("UM").stream().anyMatch(l -> l.msg.equals("UM alias was set successfully.")));
		TestBackend.click(main.findViewById(R.id.camera_bt));
		// With a working camera, the camera button goes straight to CamaraActivity instead of the
		// popup.
		assertOpened(main, CamaraActivity.class);

		// The first back press is consumed and shows the exit toast.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		// The second press within 3 s calls System.exit, which would end the test JVM.
	}

	@Test
	@Config(shadows = ShadowNoCamera.class)
	public void withoutACameraThePopupTakesAPhotoOrAPickCropsAndUploadsIt() throws Exception {
		Main0Activity main = Robolectric.buildActivity(Main0Activity.class).setup().get();
		TestBackend.click(main.findViewById(R.id.camera_bt));
		// When the camera cannot be opened, the button shows the popup. Its cancel button hides it
		// again.
		assertTrue(main.popupWindow.isShowing());
		TestBackend.click(main.popupWindow.getContentView().findViewById(R.id.cancel_bt));
		assertFalse(main.popupWindow.isShowing());

		TestBackend.click(main.findViewById(R.id.camera_bt));
		TestBackend.click(main.popupWindow.getContentView().findViewById(R.id.tack_bt));
		IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// EXTRA_OUTPUT names the file the camera app would write. A 600x800 JPEG is written there
		// before RESULT_OK is returned with no data.
		File shot = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		TestPhotos.jpeg(shot, 600, 800, false);
		shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
		// The capture result leads to a crop request. The crop result then opens the analysis list
		// and uploads the shot.
		crop(main, shadowOf(main).getNextStartedActivityForResult());
		assertOpened(main, FenxiMainActivity.class);
		uploaded(shot.getName());
		assertHeld(shot);

		// uploaded expects a single record, so the first flow's record is deleted before the
		// gallery flow.
		records.delAllContacts();
		Thread.sleep(1000); // the gallery's copy gets a name of its own second
		File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/picked.jpg");
		TestPhotos.jpeg(picked, 300, 400, false);
		// The cursor registered for this uri answers picked's path in the DATA column, from which
		// the app locates the chosen file.
		Uri uri = Uri.parse("content://gallery.stand.in/images/5");
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(java.util.Arrays.asList(MediaStore.Images.Media.DATA));
		cursor.setResults(new Object[][] { { picked.getPath() } });
		shadowOf(main.getContentResolver()).setCursor(uri, cursor);
		TestBackend.click(main.findViewById(R.id.camera_bt));
		TestBackend.click(main.popupWindow.getContentView().findViewById(R.id.album_bt));
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		IntentForResult cropRequest = shadowOf(main).getNextStartedActivityForResult();
		// The crop reads picked.jpg as from_file and writes a separate copy to to_file. The copy's
		// name is what gets uploaded.
		assertEquals(picked.getPath(), cropRequest.intent.getStringExtra("from_file"));
		crop(main, cropRequest);
		File copy = new File(cropRequest.intent.getStringExtra("to_file"));
		uploaded(copy.getName());
		assertHeld(copy);
	}

	@Test
	@Config(shadows = ShadowNoCamera.class)
	public void withoutNetworkNothingIsUploaded() throws Exception {
		Main0Activity main = Robolectric.buildActivity(Main0Activity.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network from here on.
		shadowOf(cm).setActiveNetworkInfo(null);
		TestBackend.click(main.findViewById(R.id.camera_bt));
		TestBackend.click(main.popupWindow.getContentView().findViewById(R.id.tack_bt));
		IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
		TestPhotos.jpeg(new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 60, 80, false);
		shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
		crop(main, shadowOf(main).getNextStartedActivityForResult());
		// The crop completes, but the upload is refused with a toast.
		assertEquals("网络不可用！", ShadowToast.getTextOfLatestToast());
		// the crop screen is still the last one started: no analysis list
		assertEquals(PhotoCropActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Gives any upload thread time to insert a record before the table is checked empty.
		Thread.sleep(300);
		assertTrue(records.getAllRecord_DB().isEmpty());
	}

	/**
	 * Calls surfaceCreated on every callback registered with the fake holder, as a real surface
	 * would when it appears. The camera screens start their preview from that call.
	 */
	private static SurfaceHolder preview(Activity camera) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) camera.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return holder;
	}

	@Test
	public void cameraTogglesTheTorchShootsCropsShrinksAndUploads() throws Exception {
		CamaraActivity camera = Robolectric.buildActivity(CamaraActivity.class).setup().get();
		preview(camera);
		// Reads the activity's private parameters field by reflection, so the flash mode can be
		// set and checked directly.
		Camera.Parameters parameters = (Camera.Parameters) field(camera, "parameters");
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF); // as a device with a flash starts
		// Each press flips the mode between torch and off and swaps the background: sanguandeng0
		// while the torch is on, sanguandeng while it is off.
		TestBackend.click(camera.findViewById(R.id.sgd_bt));
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
		assertEquals(R.drawable.sanguandeng0, shadowOf(camera.findViewById(R.id.sgd_bt).getBackground()).getCreatedFromResId());
		TestBackend.click(camera.findViewById(R.id.sgd_bt));
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());
		assertEquals(R.drawable.sanguandeng, shadowOf(camera.findViewById(R.id.sgd_bt).getBackground()).getCreatedFromResId());

		TestBackend.click(camera.findViewById(R.id.camera_bt));
		IntentForResult cropRequest = shadowOf(camera).getNextStartedActivityForResult();
		// CamaraActivity asks for the system crop action with an output uri. The test writes a
		// 3000x3000 JPEG there, over 1000000 bytes, and after the result the file is under that
		// size. The photo is shrunk in place before upload.
		assertEquals("com.android.camera.action.CROP", cropRequest.intent.getAction());
		File cropped = new File(((Uri) cropRequest.intent.getParcelableExtra("output")).getPath());
		TestPhotos.jpeg(cropped, 3000, 3000, true);
		assertTrue(cropped.length() > 1000000);
		shadowOf(camera).receiveResult(cropRequest.intent, Activity.RESULT_OK, new Intent());
		assertTrue(cropped.length() < 1000000);
		assertOpened(camera, FenxiMainActivity.class);
		assertTrue(camera.isFinishing());
		uploaded(cropped.getName());
		assertHeld(cropped);
	}

	@Test
	@Config(shadows = ShadowNoCamera.class)
	public void aCameraThatCantOpenLeavesTheTorchAloneAndTheGalleryOpen() throws Exception {
		// The same checks run on both camera screens: a torch press without a camera must not
		// throw, and the gallery button still starts ACTION_PICK.
		for (Class<? extends Activity> screen : java.util.Arrays.asList(CamaraActivity.class, Camara0Activity.class)) {
			Activity camera = Robolectric.buildActivity(screen).setup().get();
			preview(camera);
			TestBackend.click(camera.findViewById(R.id.sgd_bt));
			TestBackend.click(camera.findViewById(R.id.xiangce_bt));
			assertEquals(Intent.ACTION_PICK, shadowOf(camera).getNextStartedActivityForResult().intent.getAction());
		}
	}

	@Test
	public void olderCameraCropsThroughPhotoCropActivity() throws Exception {
		Camara0Activity camera = Robolectric.buildActivity(Camara0Activity.class).setup().get();
		preview(camera);
		TestBackend.click(camera.findViewById(R.id.camera_bt));
		IntentForResult cropRequest = shadowOf(camera).getNextStartedActivityForResult();
		// The older screen crops through PhotoCropActivity, and from_file names where the taken
		// picture lies. The test writes one there before running the crop.
		File shot = new File(cropRequest.intent.getStringExtra("from_file"));
		TestPhotos.jpeg(shot, 600, 800, false); // the picture the device's camera took
		crop(camera, cropRequest);
		assertOpened(camera, FenxiMainActivity.class);
		uploaded(shot.getName());
		assertHeld(shot);
	}

	@Test
	public void cropTurnsTheCutBackAndWritesAJpegOrReturnsNothingOnCancel() throws Exception {
		File from = new File(liuyu, "from.jpg"), to = new File(liuyu, "to.jpg");
		TestPhotos.jpeg(from, 600, 800, false);
		Intent intent = new Intent().putExtra("from_file", from.getPath()).putExtra("to_file", to.getPath());
		PhotoCropActivity crop = Robolectric.buildActivity(PhotoCropActivity.class, intent).setup().get();
		// Rotates once and then confirms. The result is code 3 with hasdata true, and to.jpg
		// starts with the JPEG marker 0xFF 0xD8 and decodes.
		TestBackend.click(crop.findViewById(R.id.xuanzhuan_ib));
		TestBackend.click(crop.findViewById(R.id.sure_ib));
		assertEquals(3, shadowOf(crop).getResultCode());
		assertTrue(shadowOf(crop).getResultIntent().getBooleanExtra("hasdata", false));
		byte[] jpeg = Files.readAllBytes(to.toPath());
		assertEquals((byte) 0xff, jpeg[0]);
		assertEquals((byte) 0xd8, jpeg[1]);
		assertNotNull(BitmapFactory.decodeFile(to.getPath()));

		crop = Robolectric.buildActivity(PhotoCropActivity.class, intent).setup().get();
		// Cancelling finishes with RESULT_CANCELED and no result intent.
		TestBackend.click(crop.findViewById(R.id.cancel_bt));
		assertTrue(crop.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
		assertNull(shadowOf(crop).getResultIntent());
	}

	@Test
	public void uploadingScreenShrinksShowsAndUploadsOnTap() throws Exception {
		File photo = new File(liuyu, "20261216120000.jpg");
		// Setup shrinks this large file in place before showing it, so its length drops below the
		// length saved before.
		TestPhotos.jpeg(photo, 3000, 3000, true);
		long before = photo.length();
		Intent intent = new Intent().putExtra("uri", Uri.fromFile(photo).toString()).putExtra("phote_name", photo.getName());
		PhotoUploadingActivity uploading = Robolectric.buildActivity(PhotoUploadingActivity.class, intent).setup().get();
		assertNotNull(((ImageView) uploading.findViewById(R.id.image_iv)).getDrawable());
		assertTrue(photo.length() < before);
		TestBackend.click(uploading.findViewById(R.id.uploading_bt));
		// The tap uploads asynchronously and the screen finishes afterwards, so this waits for
		// finishing before checking the started screen.
		TestBackend.await(() -> uploading.isFinishing());
		assertOpened(uploading, FenxiMainActivity.class);
		uploaded(photo.getName());
		assertHeld(photo);
	}

	@Test
	public void aPhotoThatCantBeDecodedIsUploadedAsItIs() throws Exception {
		File photo = new File(liuyu, "20261216130000.jpg");
		byte[] bytes = "not an image".getBytes("UTF-8");
		// With invalid data disallowed, decoding answers null. The screen then leaves the bytes
		// untouched, and the upload sends them unchanged.
		ShadowBitmapFactory.setAllowInvalidImageData(false); // decoding it answers null, as on a device
		liuyu.mkdirs();
		Files.write(photo.toPath(), bytes);
		Intent intent = new Intent().putExtra("uri", Uri.fromFile(photo).toString()).putExtra("phote_name", photo.getName());
		PhotoUploadingActivity uploading = Robolectric.buildActivity(PhotoUploadingActivity.class, intent).setup().get();
		assertArrayEquals(bytes, Files.readAllBytes(photo.toPath()));
		TestBackend.click(uploading.findViewById(R.id.uploading_bt));
		uploaded(photo.getName());
		assertHeld(photo);
	}

	@Test
	public void aFailedUploadKeepsItsRecordPending() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED); // no photo can be read: the stand-in answers -1
		// An empty uri and a missing file make the upload fail. The record then stays at -1 with
		// no f_id, and the failure is logged under the tag PPS.
		Intent intent = new Intent().putExtra("uri", "").putExtra("phote_name", "missing.jpg");
		PhotoUploadingActivity uploading = Robolectric.buildActivity(PhotoUploadingActivity.class, intent).setup().get();
		TestBackend.click(uploading.findViewById(R.id.uploading_bt));
		TestBackend.await(() -> ShadowLog.getLogsForTag("PPS").stream().anyMatch(l -> l.msg.equals("上传照片失败")));
		List<Record_DB> all = records.getAllRecord_DB();
		assertEquals(1, all.size());
		assertEquals("-1", all.get(0).getState());
		assertNull(all.get(0).getF_id());
	}

	/**
	 * getDeclaredField searches only the runtime class itself, not its superclasses. setAccessible
	 * lets a private field be read.
	 */
	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
