package com.valvodex.sudoku;
import static org.robolectric.Shadows.shadowOf;
import android.graphics.Bitmap;
import android.os.Looper;
import com.valvodex.generic.GenSplashActivity;
import com.valvodex.generic.GenVolumesManager;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "xxhdpi")
public class ZzModelDebugTest {
    @Test
    public void debug() throws Exception {
        Robolectric.buildActivity(GenSplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
        family.getVolumeWithId("com.valvodex.sumsudoku.vol.2").setName("Renamed");
        System.out.println("DBG before " + family.getVolumeWithId("com.valvodex.sumsudoku.vol.2").getName());
        ReflectionHelpers.setStaticField(GenVolumesManager.class, "sharedManager", null);
        family = GenVolumesManager.getSharedManager().getFamily();
        GenVolumesManager.Volume v = family.getVolumeWithId("com.valvodex.sumsudoku.vol.2");
        System.out.println("DBG after " + v + " " + family.getVolumes().size());
        if (v != null) System.out.println("DBG " + v.getName() + " " + v.getPuzzlesCount() + " " + v.getPuzzleAtIndex(0));
        ((SudokuApplication) RuntimeEnvironment.getApplication()).builtinVolumes();
        System.out.println("DBG after builtin " + GenVolumesManager.getSharedManager().getFamily().getVolumeWithId("com.valvodex.sumsudoku.vol.2").getName());
        String caf = family.getVolumeWithId("com.valvodex.sumsudoku.vol.1").getPuzzles().get(0).getCaf();
        System.out.println("DBG caf " + caf);
        SudokuApplication app = (SudokuApplication) RuntimeEnvironment.getApplication();
        Bitmap[] b = app.generatePuzzleThumbnails(caf, "<save><header><flags solved=\"true\"/></header><data><empty/></data></save>");
        try (java.io.FileOutputStream o = new java.io.FileOutputStream("/tmp/model-gen/large.png")) { Bitmap.createScaledBitmap(b[1], b[1].getWidth() * 2, b[1].getHeight() * 2, false).compress(Bitmap.CompressFormat.PNG, 100, o); }
        try (java.io.FileOutputStream o = new java.io.FileOutputStream("/tmp/model-gen/small.png")) { Bitmap.createScaledBitmap(b[0], b[0].getWidth() * 6, b[0].getHeight() * 6, false).compress(Bitmap.CompressFormat.PNG, 100, o); }
        b = app.generatePuzzleThumbnails(caf, "<save><header><flags solved=\"false\"/></header><data><empty/></data></save>");
        try (java.io.FileOutputStream o = new java.io.FileOutputStream("/tmp/model-gen/large0.png")) { b[1].compress(Bitmap.CompressFormat.PNG, 100, o); }
        java.util.HashMap<Integer,Integer> h = new java.util.HashMap<>();
        for (int x = 0; x < b[1].getWidth(); x++) for (int y = 0; y < b[1].getHeight(); y++) h.merge(b[1].getPixel(x, y), 1, Integer::sum);
        h.entrySet().stream().sorted((a, c) -> c.getValue() - a.getValue()).limit(12).forEach(e -> System.out.println("DBG px " + Integer.toHexString(e.getKey()) + " " + e.getValue()));
    }
}
