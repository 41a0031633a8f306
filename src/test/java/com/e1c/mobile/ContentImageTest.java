/*
 * A 20x10 picture with one colour per quarter is drawn through UIView and ContentImage onto a
 * 60x20 bitmap, and every pixel is compared with an expected function. placed() builds that
 * function for a destination rectangle, and check() compares pixel by pixel. The tests cover each
 * UIView content mode, tinting, a chosen source rectangle, nine-patch insets, tiling, and a tint
 * from an earlier draw not carrying over.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.function.IntBinaryOperator;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentImageTest
{
static final int W = 60;
static final int H = 20;
static final int[] QUARTERS = {Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW};

// 20x10, one colour in each quarter
static Bitmap picture()
{
    int[] aPixels = new int[200];
    for (int i = 0; i < 200; i++)
        aPixels[i] = QUARTERS[(i % 20 < 10 ? 0 : 1) + (i / 20 < 5 ? 0 : 2)];
    return Bitmap.createBitmap(aPixels, 20, 10, Bitmap.Config.ARGB_8888);
}

// The quarters, coloured aColours, stretched over aDst; nothing outside it
static IntBinaryOperator placed(float aLeft, float aTop, float aRight, float aBottom, int... aColours)
{
    RectF aDst = new RectF(aLeft, aTop, aRight, aBottom);
    // A pixel counts as inside when its centre, x + 0.5, y + 0.5, is in aDst; its quarter then
    // follows which side of aDst's centre x and y fall on.
    return (x, y) -> !aDst.contains(x + 0.5f, y + 0.5f) ? 0 : aColours[(x < aDst.centerX() ? 0 : 1) + (y < aDst.centerY() ? 0 : 2)];
}

static void check(String aCase, Bitmap aOut, IntBinaryOperator aExpected)
{
    for (int y = 0; y < H; y++)
        for (int x = 0; x < W; x++)
            assertEquals(aCase + " at " + x + "," + y, Integer.toHexString(aExpected.applyAsInt(x, y)), Integer.toHexString(aOut.getPixel(x, y)));
}

@Test
public void drawsEachModeInUIView()
{
    // The expected rectangle per mode. For example, mode 1 scales 20x10 to height 20, which is 40
    // wide and centred at 10..50. Mode 2 scales to width 60, which is 30 high and centred at
    // -5..25. Mode 3 keeps 20x10 centred at 20,5. Mode 12 tiles. Mode 13 is 60x30 aligned to the
    // bottom, at -10..20.
    float[][] aRects = {{0, 0, 60, 20}, {10, 0, 50, 20}, {0, -5, 60, 25}, {20, 5, 40, 15}, {20, 0, 40, 10},
            {20, 10, 40, 20}, {0, 5, 20, 15}, {40, 5, 60, 15}, {0, 0, 20, 10}, {40, 0, 60, 10}, {0, 10, 20, 20},
            {40, 10, 60, 20}, null, {0, -10, 60, 20}};
    UIView aView = new UIView(RuntimeEnvironment.getApplication());
    aView.layout(0, 0, W, H);
    aView.setContentImage(picture());
    for (int aMode = 0; aMode < aRects.length; aMode++)
    {
        aView.mContentMode = aMode;
        Bitmap aOut = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        aView.draw(new Canvas(aOut));
        float[] r = aRects[aMode];
        // Tiling repeats the picture every 20 columns and 10 rows.
        check("mode " + aMode, aOut, r == null ? (x, y) -> QUARTERS[(x % 20 < 10 ? 0 : 1) + (y % 10 < 5 ? 0 : 2)]
                : placed(r[0], r[1], r[2], r[3], QUARTERS));
    }
}

@Test
public void tintsCropsAndStretches()
{
    Bitmap aOut = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
    Canvas aCanvas = new Canvas(aOut);
    PorterDuffColorFilter aTint = new PorterDuffColorFilter(Color.MAGENTA, PorterDuff.Mode.SRC_IN);
    ContentImage aImage = new ContentImage();
    aImage.set(null);
    // With no picture, drawing leaves every pixel transparent.
    aImage.draw(aCanvas, W, H, 1, aTint, 0);
    check("no picture", aOut, (x, y) -> 0);
    aImage.set(picture());
    aImage.draw(aCanvas, W, H, 1, aTint, 0);
    // In mode 1 with the SRC_IN magenta filter, the whole 10..50 rectangle turns magenta.
    check("tint", aOut, placed(10, 0, 50, 20, Color.MAGENTA, Color.MAGENTA, Color.MAGENTA, Color.MAGENTA));

    aOut.eraseColor(0);
    aImage = new ContentImage();
    // Source rectangle 10,0 to 20,10 is the picture's right half, blue over yellow, stretched over
    // the whole output in mode 0.
    aImage.setRect(10, 0, 20, 10);
    aImage.set(picture());
    aImage.draw(aCanvas, W, H, 0, null, 0);
    check("right half", aOut, placed(0, 0, W, H, Color.BLUE, Color.BLUE, Color.YELLOW, Color.YELLOW));

    // green columns 0-3, then a red frame round a blue 4x6 middle (columns 8-11, rows 3-8)
    int[] aPixels = new int[192];
    for (int i = 0; i < 192; i++)
        aPixels[i] = i % 16 < 4 ? Color.GREEN : i % 16 >= 8 && i % 16 < 12 && i / 16 >= 3 && i / 16 < 9 ? Color.BLUE : Color.RED;
    aImage = new ContentImage();
    // Rectangle 4,0 to 16,12 cuts off the green columns, leaving 12x12 with blue at columns 4..7
    // and rows 3..8.
    aImage.setRect(4, 0, 16, 12);
    aImage.updateInsets(0, 0, 1, 1);
    // The result matches this second call's insets, taken as edges of the stretched middle inside
    // the cut rectangle. Left 4 and top 3 red, right 12 - 8 = 4 and bottom 12 - 9 = 3 red, so blue
    // fills x 4..55 and y 3..16 of the output.
    aImage.updateInsets(4, 3, 8, 9);
    aImage.set(Bitmap.createBitmap(aPixels, 16, 12, Bitmap.Config.ARGB_8888));
    aImage.draw(aCanvas, W, H, 0, null, 0);
    check("nine-patch", aOut, (x, y) -> x >= 4 && x < W - 4 && y >= 3 && y < H - 3 ? Color.BLUE : Color.RED);
    aImage.draw(aCanvas, W, H, 0, aTint, 0);
    // The tint colours the border and middle alike.
    check("tinted nine-patch", aOut, (x, y) -> Color.MAGENTA);
}

@Test
public void tilesChosenPartAndDropsOldTint()
{
    Bitmap aOut = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
    Canvas aCanvas = new Canvas(aOut);
    ContentImage aImage = new ContentImage();
    aImage.setRect(10, 0, 20, 10);
    aImage.set(picture());
    // Mode 12 tiles the chosen right half, 10x10, so each column shows 5 blue rows then 5 yellow.
    aImage.draw(aCanvas, W, H, 12, null, 0);
    check("tile", aOut, (x, y) -> y % 10 < 5 ? Color.BLUE : Color.YELLOW);

    aImage = new ContentImage();
    aImage.updateInsets(0, 0, 20, 10);
    aImage.set(picture());
    aImage.draw(aCanvas, W, H, 0, new PorterDuffColorFilter(Color.MAGENTA, PorterDuff.Mode.SRC_IN), 0);
    aImage.draw(aCanvas, W, H, 0, null, 0);
    // Red at 0,0 after the second draw shows that the earlier draw's tint was not kept.
    assertEquals(Color.RED, aOut.getPixel(0, 0));
}
}
