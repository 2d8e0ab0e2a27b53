/*
 * Robolectric tests that drive the app's photo screens: the work order's vehicle tab, the four
 * line-item editors, the inspection image screen and the full-size image screen with its drawing
 * surface. Tests seed rows with SQL through StandIns. The camera is played by writing a generated
 * PNG to the file named in the capture intent. Each test then checks the image table rows, the
 * WebStandIn.Images map and the intent, toast or dialog that follows. Setup adds the ShopPhone
 * setting and clears image rows for the ids the tests use. Tests share only the database and the
 * WebStandIn.Images map.
 */
package com.norvatro.shopmanagementalldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {
	/**
	 * Inserts ShopPhone only when no row has that key, so running it again adds no duplicate.
	 * Tests that delete the setting to make an upload fail run it in a finally block to put the
	 * setting back.
	 */
	private static final String PHONE = "INSERT INTO SharedSettings ([Key],[Value]) SELECT 'ShopPhone','(555) 123-4567' WHERE NOT EXISTS (SELECT 1 FROM SharedSettings WHERE [Key] = 'ShopPhone')";
	/**
	 * Fully opaque fill of every generated photo. Shows compares one pixel with it, so a match
	 * means the view holds bytes from BluePng.
	 */
	private static final int BLUE = 0xFF3060C0;

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		StandIns.createAppTables();
		// Clears the photos of vehicle 1010, line items 1010 to 1013 (one per editor in the
		// line-item test) and inspection detail 1010. Rows then starts from "0 null" and grid
		// counts start with no photos.
		StandIns.execute(PHONE + "; DELETE FROM BOT_Mobile_VehicleImage WHERE VehicleID = 1010; DELETE FROM BOT_Mobile_LineItemImage WHERE LineItemID BETWEEN 1010 AND 1013;"
				+ "DELETE FROM BOT_Mobile_MPIImage WHERE MPIDetailID = 1010");
	}

	@After
	public void settle() throws Exception {
		// Grid uses the same call to wait out refills. Running it after every test keeps one
		// test's pending work from reaching the next test's database.
		StandIns.settle();
	}

	/**
	 * A 64x48 PNG. The drawn-image test checks that the saved upload still decodes to these sizes.
	 */
	private static byte[] BluePng() throws Exception {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 48; y++)
				image.setRGB(x, y, BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	// Plays the camera app in front of the screen: writes the photo to the file the intent names and answers RESULT_OK
	private static void Camera(ActivityController<? extends Activity> screen) throws Exception {
		// Takes the intent the screen started for a result. The assertion fails if the tap opened
		// something other than the camera.
		Intent intent = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.getAction());
		// Pausing and stopping before the photo exists matches the screen going behind the camera
		// app.
		screen.pause().stop();
		// The app reads the photo from the EXTRA_OUTPUT file, not from the result, so the result
		// intent below is empty.
		Files.write(new File(((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), BluePng());
		shadowOf(screen.get()).receiveResult(intent, Activity.RESULT_OK, new Intent());
		screen.restart().resume();
	}

	// "count guid" of the rows of one item
	private static String Rows(String table, String column, int id) throws Exception {
		// Joins the row count and the largest guid. No rows gives "0 null" and one row gives "1
		// <guid>". Callers take substring(2) to get the guid, which holds only while the count is
		// one digit.
		return StandIns.query("SELECT COUNT(*) || ' ' || ISNULL(MAX(ImageUnique), 'null') FROM " + table + " WHERE " + column + " = " + id);
	}

	// A stored photo of the item: at the stand-in and in its table
	private static String Stored(String table, String column) throws Exception {
		// A random guid keeps photos stored by different calls in one test apart.
		String guid = UUID.randomUUID().toString();
		WebStandIn.Images.put(guid, BluePng());
		// The row always goes to id 1010, the id every test screen is opened with.
		StandIns.execute("INSERT INTO " + table + " (" + column + ", ImageUnique) VALUES (1010, '" + guid + "')");
		return guid;
	}

	private static GridView Grid(Activity activity, int id, int count) throws Exception {
		GridView grid = (GridView) activity.findViewById(id);
		// Waits until the adapter exists and reports count items, add cell included when the
		// screen is editable.
		StandIns.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
		// The resume and the upload each refill the grid: a tap or back press reads the last refill's lists
		StandIns.settle();
		return grid;
	}

	private static boolean Shows(ImageView view, int color) {
		// False while the view has no drawable or a drawable that is not a bitmap, so waiting on
		// it covers photos still loading.
		return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1) == color;
	}

	// The photo cell of a grid shows the photo loaded from the stand-in
	private static void ShowsPhoto(GridView grid, int position) throws Exception {
		// Passing no convertView makes the adapter build a fresh cell, which must load the photo
		// itself.
		ImageView cell = (ImageView) grid.getAdapter().getView(position, null, grid);
		StandIns.waitFor(() -> Shows(cell, BLUE));
	}

	@Test
	public void vehiclePhotoIsTakenOnTheVehicleTabUploadedShownAndOpensFullSize() throws Exception {
		// Deleting first lets the test run again without the inserts colliding on ids 1010.
		StandIns.execute("DELETE FROM Customer WHERE CustID = 1010; DELETE FROM Vehicle WHERE VehicleID = 1010;"
				+ "INSERT INTO Customer (CustID, FirstName, LastName) VALUES (1010, 'Pat', 'Photo');"
				+ "INSERT INTO Vehicle (VehicleID, CustID, VIN, [Year], Make, Model) VALUES (1010, 1010, '1FTFW1ET5DFC10312', 2013, 'Ford', 'F-150')");
		ActivityController<WorkOrderActivity> screen = Robolectric.buildActivity(WorkOrderActivity.class, new Intent().putExtra("RepairOrderID", "1010").putExtra("CustID", "1010")
				.putExtra("VehicleID", "1010").putExtra("Customer", "Pat Photo").putExtra("Vehicle", "2013 Ford F-150").putExtra("WorkOrder", "1010").putExtra("Type", "RO")).setup();
		WorkOrderActivity order = screen.get();
		ActionBar bar = order.getActionBar();
		// Tab 1 is the vehicle tab. FragmentPagerAdapter tags its fragments
		// "android:switcher:<pager id>:<position>", which is how the fragment is found below.
		bar.selectTab(bar.getTabAt(1));
		Fragment vehicle = order.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		ImageView button = (ImageView) vehicle.getView().findViewById(R.id.VehicleImageButton);
		// Clicking before the progress bar hides could reach the button before the vehicle's photo
		// state has loaded.
		StandIns.waitFor(() -> vehicle.getView().findViewById(R.id.VehiclerProgressBar).getVisibility() != android.view.View.VISIBLE);
		button.performClick();
		Camera(screen);
		StandIns.waitFor(() -> Shows(button, BLUE));
		// From "1 <guid>", substring(2) leaves the guid. The next line then proves the count
		// really was 1.
		String guid = Rows("BOT_Mobile_VehicleImage", "VehicleID", 1010).substring(2);
		assertEquals("1 " + guid, Rows("BOT_Mobile_VehicleImage", "VehicleID", 1010));
		assertTrue(WebStandIn.Images.containsKey(guid));
		// With a photo now shown, the same button opens the full-size screen instead of the
		// camera.
		button.performClick();
		Intent expand = shadowOf(order).getNextStartedActivity();
		assertEquals(ImageExpandActivity.class.getName(), expand.getComponent().getClassName());
		// Joining the three extras into one string shows all of them when the assertion fails.
		assertEquals(guid + " 1010 Vehicle", expand.getStringExtra("ImageUnique") + " " + expand.getStringExtra("ID") + " " + expand.getSerializableExtra("ImageType"));
	}

	@Test
	public void lineItemPhotoIsTakenInEachEditorUploadedAndShownAfterTheAddCell() throws Exception {
		// Editors and grid ids pair by index. Editor i gets line item 1010+i, so one editor's rows
		// never count in another's.
		Class<?>[] editors = { PartActivity.class, LaborActivity.class, NoteActivity.class, SubletActivity.class };
		int[] grids = { R.id.PartImageGridView, R.id.LaborImageGridView, R.id.NoteImageGridView, R.id.SubletImageGridView };
		for (int i = 0; i < 4; i++) {
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(editors[i].asSubclass(Activity.class),
					new Intent().putExtra("LineItemID", String.valueOf(1010 + i)).putExtra("IsEditable", true)).setup();
			Activity editor = screen.get();
			// Before any photo the only item is the add cell at position 0.
			GridView grid = Grid(editor, grids[i], 1);
			assertEquals(Constants.GUID_ADD_NEW_IMAGE, grid.getAdapter().getItem(0));
			grid.performItemClick(null, 0, 0);
			Camera(screen);
			// After the upload the grid refills to two items, with the new photo after the add
			// cell.
			Grid(editor, grids[i], 2);
			String guid = (String) grid.getAdapter().getItem(1);
			assertEquals("1 " + guid, Rows("BOT_Mobile_LineItemImage", "LineItemID", 1010 + i));
			assertTrue(WebStandIn.Images.containsKey(guid));
			ShowsPhoto(grid, 1);
			// Position 1 is the photo, so the click opens the full-size screen for it.
			grid.performItemClick(null, 1, 1);
			Intent expand = shadowOf(editor).getNextStartedActivity();
			assertEquals(guid + " " + (1010 + i) + " LineItem", expand.getStringExtra("ImageUnique") + " " + expand.getStringExtra("ID") + " " + expand.getSerializableExtra("ImageType"));
		}
	}

	@Test
	public void inspectionItemPhotoIsTakenOnOpenUploadedAndCounted() throws Exception {
		// ImageCaptureOnCreate starts the camera from create, so Camera is called without any tap.
		ActivityController<MPIImageActivity> screen = Robolectric.buildActivity(MPIImageActivity.class, new Intent().putExtra("MPIDetailID", "1010")
				.putExtra("Title", "Brakes").putExtra("ImageCaptureOnCreate", true)).setup();
		MPIImageActivity images = screen.get();
		Camera(screen);
		GridView grid = Grid(images, R.id.MPIImageGridView, 2);
		String guid = (String) grid.getAdapter().getItem(1);
		assertEquals("1 " + guid, Rows("BOT_Mobile_MPIImage", "MPIDetailID", 1010));
		assertTrue(WebStandIn.Images.containsKey(guid));
		ShowsPhoto(grid, 1);
		// The back press reports ImageCount as "1": the photos only, not the add cell.
		images.onBackPressed();
		assertEquals("1", shadowOf(images).getResultIntent().getStringExtra("ImageCount"));
	}

	@Test
	public void drawnImageIsSavedInPlaceOfTheOldOneForEachKindAndTheScreenCloses() throws Exception {
		// Each entry is the ImageType name, its table and its id column.
		String[][] kinds = { { "Vehicle", "BOT_Mobile_VehicleImage", "VehicleID" }, { "LineItem", "BOT_Mobile_LineItemImage", "LineItemID" },
				{ "MPI", "BOT_Mobile_MPIImage", "MPIDetailID" } };
		for (String[] kind : kinds) {
			String old = Stored(kind[1], kind[2]);
			ImageExpandActivity expand = Expand(old, ImageExpandActivity.ImageType.valueOf(kind[0]));
			// A stroke from the top-left to the bottom-right corner: down at (0,0), then move and
			// up at the surface's width and height.
			for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
				expand.ImageSurface.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 0 : expand.ImageSurface.getWidth(),
						action == MotionEvent.ACTION_DOWN ? 0 : expand.ImageSurface.getHeight(), 0));
			shadowOf(expand).clickMenuItem(R.id.action_save);
			// Saving finishes the screen before the upload completes, so the rows are checked only
			// after the wait below.
			StandIns.waitFor(expand::isFinishing);
			// the old image goes once the edited one is uploaded, on the app's serial executor
			StandIns.waitFor(() -> Rows(kind[1], kind[2], 1010).startsWith("1 ") && !WebStandIn.Images.containsKey(old));
			String guid = Rows(kind[1], kind[2], 1010).substring(2);
			assertEquals("1 " + guid, Rows(kind[1], kind[2], 1010));
			assertNotEquals(old, guid);
			assertFalse(WebStandIn.Images.containsKey(old));
			// The saved image keeps the original 64x48 size.
			Bitmap image = BitmapFactory.decodeByteArray(WebStandIn.Images.get(guid), 0, WebStandIn.Images.get(guid).length);
			assertEquals("64x48", image.getWidth() + "x" + image.getHeight());
		}
	}

	@Test
	public void saveBeforeTheImageIsShownDoesNothingAndAFailedUploadKeepsTheOldImage() throws Exception {
		// This guid is not in WebStandIn.Images, so no image is ever shown. Save must leave the
		// screen open.
		ImageExpandActivity loading = Robolectric.buildActivity(ImageExpandActivity.class, new Intent().putExtra("ImageUnique", UUID.randomUUID().toString())
				.putExtra("ID", "1010").putExtra("ImageType", ImageExpandActivity.ImageType.LineItem)).setup().get();
		shadowOf(loading).clickMenuItem(R.id.action_save);
		assertFalse(loading.isFinishing());
		String old = Stored("BOT_Mobile_LineItemImage", "LineItemID");
		ImageExpandActivity expand = Expand(old, ImageExpandActivity.ImageType.LineItem);
		try {
			// Without ShopPhone the upload fails, as the last test shows, so the toast is expected
			// and the old image must stay.
			StandIns.execute("DELETE FROM SharedSettings WHERE [Key] = 'ShopPhone'");
			shadowOf(expand).clickMenuItem(R.id.action_save);
			StandIns.waitFor(() -> "There was a problem saving the image.".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			StandIns.execute(PHONE);
		}
		// Lets any pending work finish before checking that nothing removed the old image.
		StandIns.settle();
		assertTrue(WebStandIn.Images.containsKey(old));
		// The row still holds the old guid and no row with a new guid was added.
		assertEquals(old, StandIns.query("SELECT ImageUnique FROM BOT_Mobile_LineItemImage WHERE ImageUnique IS NOT NULL AND LineItemID = 1010"));
	}

	@Test
	public void cancelledStrokeKeepsTheDrawingListsInStep() throws Exception {
		PaintSurface surface = new PaintSurface(RuntimeEnvironment.getApplication());
		surface.setMODE(PaintSurface.MODE_DRAW);
		// ACTION_DOWN, ACTION_MOVE and ACTION_CANCEL are 0, 2 and 3, so the points are (0,0),
		// (20,20) and (30,30). The stroke ends by cancel, never by ACTION_UP.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL })
			surface.onTouch(surface, MotionEvent.obtain(0, 0, action, 10 * action, 10 * action, 0));
		surface.setMODE(PaintSurface.MODE_CIRCLE);
		// A circle is started after the cancelled stroke. Drawing then walks both lists, which
		// must still be the same length.
		surface.onTouch(surface, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		surface.draw(new Canvas(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
		assertEquals(surface.pathList.size(), surface.linepaintList.size());
	}

	@Test
	public void inspectionItemPhotoIsKeptWhenTheScreenIsMadeAgainWhileTheCameraIsInFront() throws Exception {
		// Without ImageCaptureOnCreate the grid starts with only the add cell.
		ActivityController<MPIImageActivity> screen = Robolectric.buildActivity(MPIImageActivity.class, new Intent().putExtra("MPIDetailID", "1010").putExtra("Title", "Brakes")).setup();
		Grid(screen.get(), R.id.MPIImageGridView, 1).performItemClick(null, 0, 0);
		Intent intent = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
		// The photo is written while the first instance still exists, then the screen is rebuilt
		// before the result comes.
		Files.write(new File(((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), BluePng());
		screen.recreate();
		// Delivering the result to the rebuilt instance checks that it still finds the photo file
		// after recreate.
		screen.get().onActivityResult(115, Activity.RESULT_OK, new Intent());
		GridView grid = Grid(screen.get(), R.id.MPIImageGridView, 2);
		assertEquals("1 " + grid.getAdapter().getItem(1), Rows("BOT_Mobile_MPIImage", "MPIDetailID", 1010));
	}

	// The full-size screen once its image is shown and the drawing surface is laid over it
	private static ImageExpandActivity Expand(String guid, ImageExpandActivity.ImageType type) throws Exception {
		ImageExpandActivity expand = Robolectric.buildActivity(ImageExpandActivity.class, new Intent().putExtra("ImageUnique", guid).putExtra("ID", "1010")
				.putExtra("ImageType", type)).setup().get();
		// Each poll advances the main looper 20 ms so layout and image loading run until the
		// surface has a width.
		StandIns.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return expand.ImageSurface != null && expand.ImageSurface.getWidth() > 0;
		});
		return expand;
	}

	@Test
	public void shareStartsTheChooserWithTheImage() throws Exception {
		ImageExpandActivity expand = Expand(Stored("BOT_Mobile_LineItemImage", "LineItemID"), ImageExpandActivity.ImageType.LineItem);
		shadowOf(expand).clickMenuItem(R.id.action_share);
		Intent chooser = shadowOf(expand).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + " image/jpeg", share.getAction() + " " + share.getType());
		// The shared stream must be a Uri under MediaStore's external images Uri.
		assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
	}

	@Test
	public void deleteAfterAskingRemovesThePhotoAtTheStandInAndDatabaseAndRefreshes() throws Exception {
		// One line-item photo and one inspection photo, both for id 1010.
		String part = Stored("BOT_Mobile_LineItemImage", "LineItemID");
		String mpi = Stored("BOT_Mobile_MPIImage", "MPIDetailID");
		Activity[] screens = { Robolectric.buildActivity(PartActivity.class, new Intent().putExtra("LineItemID", "1010").putExtra("IsEditable", true)).setup().get(),
				Robolectric.buildActivity(MPIImageActivity.class, new Intent().putExtra("MPIDetailID", "1010").putExtra("Title", "Brakes")).setup().get() };
		int[] grids = { R.id.PartImageGridView, R.id.MPIImageGridView };
		for (int i = 0; i < 2; i++) {
			GridView grid = Grid(screens[i], grids[i], 2);
			// Position 1 is the stored photo, after the add cell at 0.
			grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Are you sure you want to delete this image?", shadowOf(ask).getMessage().toString());
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// After the delete the grid holds only the add cell again.
			Grid(screens[i], grids[i], 1);
			assertFalse(WebStandIn.Images.containsKey(i == 0 ? part : mpi));
		}
		assertEquals("0 null", Rows("BOT_Mobile_LineItemImage", "LineItemID", 1010));
		assertEquals("0 null", Rows("BOT_Mobile_MPIImage", "MPIDetailID", 1010));
	}

	@Test
	public void readOnlyEditorShowsOnlyThePhotosAndOpensThemFullSize() throws Exception {
		String guid = Stored("BOT_Mobile_LineItemImage", "LineItemID");
		// IsEditable false drops the add cell, so the one photo sits at position 0 and the count
		// is 1.
		PartActivity part = Robolectric.buildActivity(PartActivity.class, new Intent().putExtra("LineItemID", "1010").putExtra("IsEditable", false)).setup().get();
		GridView grid = Grid(part, R.id.PartImageGridView, 1);
		assertEquals(guid, grid.getAdapter().getItem(0));
		grid.performItemClick(null, 0, 0);
		assertEquals(ImageExpandActivity.class.getName(), shadowOf(part).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void readOnlyEditorsOfferNoPhotoDelete() throws Exception {
		// Two photos give a count of 2 with no add cell, so position 1 is a photo in each editor.
		Stored("BOT_Mobile_LineItemImage", "LineItemID");
		Stored("BOT_Mobile_LineItemImage", "LineItemID");
		Class<?>[] editors = { PartActivity.class, LaborActivity.class, NoteActivity.class, SubletActivity.class };
		int[] grids = { R.id.PartImageGridView, R.id.LaborImageGridView, R.id.NoteImageGridView, R.id.SubletImageGridView };
		for (int i = 0; i < 4; i++) {
			Activity editor = Robolectric.buildActivity(editors[i].asSubclass(Activity.class), new Intent().putExtra("LineItemID", "1010").putExtra("IsEditable", false)).setup().get();
			GridView grid = Grid(editor, grids[i], 2);
			grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
		}
		// No editor opened a confirm dialog for either photo.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
	}

	@Test
	public void uploadWithoutShopPhoneOrRefusedByTheServerLeavesTheGuidEmpty() throws Exception {
		// A row with no ImageUnique, so Rows reads "1 null" until an upload fills the guid.
		StandIns.execute("INSERT INTO BOT_Mobile_LineItemImage (LineItemID) VALUES (1010)");
		String[] guid = new String[1];
		String photo = Base64.encodeToString(BluePng(), Base64.DEFAULT);
		int stored = WebStandIn.Images.size();
		try {
			StandIns.execute("DELETE FROM SharedSettings WHERE [Key] = 'ShopPhone'");
			// First pass: a real PNG with ShopPhone removed. The loop body then restores
			// ShopPhone, so the second pass sends "A", which is not a full image, with the phone
			// present.
			for (String data : new String[] { photo, "A" }) {
				guid[0] = null;
				ImageUpload upload = new ImageUpload(RuntimeEnvironment.getApplication(), 1010, 1, data);
				// The listener runs when the upload ends, so the wait below needs no timing guess.
				upload.setOnUploadCompleteListener(g -> guid[0] = g);
				upload.ExecuteUpload();
				StandIns.waitFor(() -> guid[0] != null);
				// An empty guid marks the failure. The row keeps its null guid and no image is
				// added to the map.
				assertEquals("", guid[0]);
				assertEquals("1 null", Rows("BOT_Mobile_LineItemImage", "LineItemID", 1010));
				assertEquals(stored, WebStandIn.Images.size());
				StandIns.execute(PHONE);
			}
		} finally {
			// Restores ShopPhone when an assertion fails inside the loop.
			StandIns.execute(PHONE);
		}
	}
}
