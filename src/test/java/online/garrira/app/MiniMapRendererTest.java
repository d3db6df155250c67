/*
 * Renders one target due east of the reference point and checks by pixel colour that it lands on
 * the correct side at the expected scale.
 */
package online.garrira.app;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MiniMapRendererTest {

    @Test
    public void nearestTargetIsDrawnAtItsBearingInsideTheRing() {
        MiniMapRenderer.TargetPoint east = new MiniMapRenderer.TargetPoint(
                "e1", "ic_shahed", "Шахед", 50.45, 30.66, 0, false, 1, new ArrayList<>());
        float[] res = new float[1];
        // The renderer's own distance function, so the expected pixel follows the same arithmetic.
        Location.distanceBetween(50.45, 30.52, 50.45, 30.66, res);

        Bitmap map = MiniMapRenderer.render(RuntimeEnvironment.getApplication(), 50.45, 30.52,
                Collections.singletonList(east), east, res[0], "9.9 км", "Сх", 1);

        // A 13 km ring of 136 px around the centre (360, 156): the target lies 104 px to the east.
        int x = 360 + Math.round(res[0] / 13_000f * 136f);
        // Red marks the nearest target.
        assertEquals(0xFFFF3B30, map.getPixel(x, 156));
        // The mirrored spot to the west stays background, so east was not drawn as west.
        assertEquals(0xFF0B1622, map.getPixel(720 - x, 156));
    }
}
