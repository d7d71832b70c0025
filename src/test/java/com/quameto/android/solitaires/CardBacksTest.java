/*
 * Robolectric tests that run the card-back picker and the crop screen as real activities, then
 * check what they leave on disk and in the shared CardsParameters. The picker test first seeds a
 * custom back file and a cached copy of it. It waits for the list's images to be filled in, clicks
 * a predefined back, and checks the stored index, the deleted files and the raised modified state.
 * The crop test gets its intent from SettingsFragment's own result handling, presses OK and checks
 * the saved PNG's size and colour. It also checks that input which is not an image is cancelled
 * with a toast.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.quameto.android.solitaire.strategy.R;
import com.quameto.android.solitaires.crop.CropImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The card-back picker and the custom back's crop screen, started with the intents SettingsFragment builds. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardBacksTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Consuming the modified state here keeps flags left by an earlier test from satisfying
        // the picker test's consumeModifiedState(16) check.
        CardGameApplication.consumeModifiedState(-1);
        // Card metrics depend on the screen given in @Config; recomputing them makes getCardWidth
        // and getMaxCardDimensionForDevice match this device before any test reads them.
        CardsParameters.cardsParameters.updateCardsMetrics();
    }

    private static void idle() {
        // Runs the main looper's queued tasks without waiting for anything posted from other
        // threads.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Writes the bytes into the app's files directory, replacing any file of that name, and
     * returns it; one byte is enough because the tests only check whether these files still exist
     * afterwards.
     */
    private File file(String name, byte[] bytes) throws Exception {
        File f = new File(app.getFilesDir(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    @Test
    public void pickedBackIsStoredAndReplacesTheCustomBack() throws Exception {
        CardsParameters cp = CardsParameters.cardsParameters;
        File custom = file(cp.customCardsBackFileName, new byte[]{1});
        // Seeded under a cached custom-back name so the test can check that picking a predefined
        // back deletes it along with the custom back itself.
        File cached = file("strategy100x150customBack.png", new byte[]{1});
        // as SettingsFragment.processCardsBackSet starts it for "Predefined"
        Intent intent = new Intent(app, RecyclerCardBacks.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        RecyclerCardBacks picker = Robolectric.buildActivity(RecyclerCardBacks.class, intent).setup().get();
        RecyclerView list = picker.findViewById(R.id.recycler_view);
        RecyclerViewAdapter adapter = (RecyclerViewAdapter) list.getAdapter();
        assertEquals(11, adapter.getItemCount());
        // While item 10 and item 0 still hold the same bitmap object, the shared placeholder has
        // not been replaced yet. The loop idles and sleeps 25 ms up to 200 times (about 5
        // seconds), giving work outside the main looper time to finish.
        for (int i = 0; i < 200 && adapter.itemList.get(10).getImage() == adapter.itemList.get(0).getImage(); i++) {
            idle();
            Thread.sleep(25);
        }
        // One more idle delivers anything posted after the loop's last check.
        idle();
        // the progress placeholders are replaced by the rounded backs
        Bitmap back3 = RoundedBitmap.roundedBitmap.getRoundedBack(3);
        // assertSame requires the adapter to hold the very bitmap that RoundedBitmap returns for
        // index 3, not an equal copy, and its width must equal the current card width.
        assertSame(back3, adapter.itemList.get(3).getImage());
        assertEquals(cp.getCardWidth(), back3.getWidth());

        // Clicking the item at position 3 must store index 3, delete both seeded files, raise
        // modified state 16 and finish the picker.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals(3, cp.getCardBackIndex());
        assertFalse(custom.exists());
        assertFalse(cached.exists());
        assertTrue(CardGameApplication.consumeModifiedState(16));
        assertTrue(picker.isFinishing());
    }

    /** Runs SettingsFragment.onActivityResult for the picked picture and returns the crop intent it starts. */
    private Intent cropIntentFor(Uri picture) {
        SettingsActivityV2 settings = Robolectric.buildActivity(SettingsActivityV2.class,
                new Intent(app, SettingsActivityV2.class).putExtra("header", "Appearance")).setup().get();
        idle();
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().getFragments().get(0);
        // Request code 2 with RESULT_OK and the picture as data is what makes the fragment start
        // the crop screen, which is read back from the settings activity's started intents.
        fragment.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(picture));
        return shadowOf(settings).getNextStartedActivity();
    }

    private static Button button(View v, String text) {
        // Depth-first search for the first Button whose text equals the given text; returns null
        // when none matches.
        if (v instanceof Button && text.contentEquals(((Button) v).getText()))
            return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        return null;
    }

    @Test
    public void cropSavesTheBackAtTheRequestedSizeAndRefusesAnUnreadablePicture() throws Exception {
        // A 600x400 picture in one opaque colour, so any crop of it must keep that colour at its
        // centre.
        Bitmap picture = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF2050C0);
        File pictureFile = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(pictureFile)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = cropIntentFor(Uri.fromFile(pictureFile));
        assertEquals(CropImage.class.getName(), intent.getComponent().getClassName());
        CropImage crop = Robolectric.buildActivity(CropImage.class, intent).setup().get();
        idle();
        button(crop.getWindow().getDecorView(), "OK").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertTrue(crop.isFinishing());

        Point size = new Point();
        // The saved back is expected at exactly the size getMaxCardDimensionForDevice reports for
        // this screen.
        CardsParameters.cardsParameters.getMaxCardDimensionForDevice(size);
        File saved = new File(app.getFilesDir(), CardsParameters.cardsParameters.customCardsBackFileName);
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(saved)) {
            assertEquals(4, in.read(head));
        }
        // The first four bytes must be the PNG signature, so the back is saved as PNG whatever the
        // picked file's format was.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
        Bitmap back = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(size.x, back.getWidth());
        assertEquals(size.y, back.getHeight());
        assertEquals(0xFF2050C0, back.getPixel(size.x / 2, size.y / 2));

        CropImage refused = Robolectric.buildActivity(CropImage.class,
                cropIntentFor(Uri.fromFile(file("notAPicture.png", "text".getBytes())))).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
        assertTrue(refused.isFinishing());
        assertEquals(app.getString(R.string.externalIntentError), ShadowToast.getTextOfLatestToast());
    }
}
