/*
 * Robolectric tests for MotionRenderer. Each renders one frame of a 40x20 striped photo at a loop
 * time t, from a list of handles and an optional mask. The result is compared pixel by pixel with
 * the photo. The tests check that no handles leave the photo as it is, that t=0 and t=1 give the
 * same frame, and that motion blends along the arrow. They also check that masked pixels and
 * zero-length handles stay still.
 */
package dorterex.cinemagraph.photoinmotion.animation.livephotovideo.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.handles.Handle;

@RunWith(RobolectricTestRunner.class)
public class MotionRendererTest {
    private static final int W = 40, H = 20;

    /** A photo of vertical stripes 4 pixels wide, so any horizontal motion shows. */
    private static Bitmap gradient() {
        Bitmap photo = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < W; x++) {
            for (int y = 0; y < H; y++) {
                // Red is 255 where x mod 8 is 0 to 3 and 0 where it is 4 to 7. Blue rises 10 per
                // row, up to 190 at y=19.
                photo.setPixel(x, y, Color.rgb(x % 8 < 4 ? 255 : 0, 0, y * 10));
            }
        }
        return photo;
    }

    private static int[] render(List<Handle> handles, Bitmap mask, float t) {
        return new MotionRenderer(gradient(), handles, mask, W, H).render(t, null).clone();
    }

    private static int[] photoPixels() {
        int[] pixels = new int[W * H];
        gradient().getPixels(pixels, 0, W, 0, 0, W, H);
        return pixels;
    }

    @Test
    public void withoutHandlesEveryFrameIsThePhoto() {
        assertArrayEquals(photoPixels(), render(new ArrayList<Handle>(), null, 0.5f));
    }

    @Test
    public void theLoopClosesAndTheMotionFollowsTheArrow() {
        List<Handle> arrow = Arrays.asList(new Handle(10, 10, 16, 10));
        assertArrayEquals(photoPixels(), render(arrow, null, 0f));
        // Equal frames at both ends of the loop let it repeat without a jump.
        assertArrayEquals(render(arrow, null, 0f), render(arrow, null, 1f));
        // Halfway, each pixel blends the photo 3 pixels behind and 3 ahead along the arrow.
        int p = 10 * W + 20;
        assertEquals(0, Color.red(photoPixels()[p]));
        // At x=20 red is 0. The pixels 3 behind and 3 ahead are x=17 (17 mod 8 = 1, red 255) and
        // x=23 (mod 8 = 7, red 0). Their average, 127.5, is accepted as 128 within 1.
        assertEquals(128, Color.red(render(arrow, null, 0.5f)[p]), 1);
    }

    @Test
    public void maskedPixelsAndAnchorsHoldStill() {
        Bitmap mask = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        // Only pixel (20,5) is set; the rest of the mask stays fully transparent.
        mask.setPixel(20, 5, Color.RED);
        // The first handle is a 6-pixel arrow to the right. The second starts and ends at (5,10),
        // so it has no length and acts as an anchor.
        List<Handle> handles = Arrays.asList(new Handle(30, 10, 36, 10), new Handle(5, 10, 5, 10));
        int[] frame = render(handles, mask, 0.3f);
        int[] photo = photoPixels();
        assertEquals(photo[5 * W + 20], frame[5 * W + 20]);
        assertEquals(photo[10 * W + 5], frame[10 * W + 5]);
        // The neighbour of the anchor may move, but its red must stay within 3 of the photo.
        assertEquals(Color.red(photo[10 * W + 6]), Color.red(frame[10 * W + 6]), 3);
        assertNotEquals(photo[10 * W + 30], frame[10 * W + 30]);
        // The pixel just below the masked one still moves, so the mask holds only the pixels it
        // covers.
        assertNotEquals(photo[6 * W + 20], frame[6 * W + 20]);
    }
}
