/*
 * A MediaStoreProvider registered under the media authority gets five PNG files spread over the
 * image library, video library and internal image folders. Each folder is then walked with
 * ContentFileStat.open, getFirst and getNext, checking each row's URI, size, dates, path and
 * thumbnail. The test also opens a single item's URI, an empty folder and an unknown authority.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentFileStatTest
{
static final String INTERNAL = "content://media/internal/images/media";

@Test
public void walksMediaFolders() throws Exception
{
    Launch.start();
    Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    // The folders for the five inserts are image library for 0, 2 and 4, video library for 1 and
    // internal for 3.
    String[] aFolders = {Utils.sImageLibPath, Utils.sVideoLibPath, Utils.sImageLibPath, INTERNAL, Utils.sImageLibPath};
    int[] aColours = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE};
    File[] aFiles = new File[aFolders.length];
    String[] aUris = new String[aFolders.length];
    for (int i = 0; i < aFolders.length; i++)
    {
        // Widths 1 to 5 give each PNG its own file length, so a size checked against the wrong row
        // fails.
        Bitmap aPicture = Bitmap.createBitmap(i + 1, 2, Bitmap.Config.ARGB_8888);
        aPicture.eraseColor(aColours[i]);
        aFiles[i] = new File(App.sActivity.getCacheDir(), i + ".png");
        try (FileOutputStream aOut = new FileOutputStream(aFiles[i]))
        {
            aPicture.compress(Bitmap.CompressFormat.PNG, 100, aOut);
        }
        ContentValues aRow = new ContentValues();
        aRow.put(MediaStore.MediaColumns.DATA, aFiles[i].getPath());
        aRow.put(MediaStore.MediaColumns.SIZE, aFiles[i].length());
        // Dates 1000 + i and 2000 + i tie each row to its index.
        aRow.put(MediaStore.MediaColumns.DATE_ADDED, 1000 + i);
        aRow.put(MediaStore.MediaColumns.DATE_MODIFIED, 2000 + i);
        aUris[i] = App.sActivity.getContentResolver().insert(android.net.Uri.parse(aFolders[i]), aRow).toString();
    }

    for (String aFolder : new String[] {Utils.sImageLibPath, Utils.sVideoLibPath, INTERNAL})
    {
        ContentFileStat aStat = ContentFileStat.open(aFolder);
        String aUri = aStat.getFirst();
        // A folder's rows must come back in insertion order: for the image library, rows 0, 2 and
        // 4.
        for (int i = 0; i < aFolders.length; i++)
        {
            if (!aFolders[i].equals(aFolder))
                continue;
            assertEquals(aUris[i], aUri);
            assertEquals(aFiles[i].length(), aStat.getSize());
            assertEquals(1000 + i, aStat.getCreatedDate());
            assertEquals(2000 + i, aStat.getModifiedDate());
            assertEquals(aFiles[i].getPath(), aStat.getData());
            Bitmap aThumbnail = aStat.getThumbnail();
            // Rows under INTERNAL give no thumbnail; the others give a thumbnail in the file's
            // colour.
            if (aFolder.equals(INTERNAL))
                assertNull(aThumbnail);
            else
                assertEquals(aColours[i], aThumbnail.getPixel(0, 0));
            aUri = aStat.getNext();
        }
        // After the last row getNext returns null.
        assertNull(aUri);
        aStat.close();
    }

    ContentFileStat aFile = ContentFileStat.open(aUris[2]);
    // An item URI has no first child, yet getData still gives that item's path.
    assertNull(aFile.getFirst());
    assertEquals(aFiles[2].getPath(), aFile.getData());
    aFile.close();
    String aEmpty = "content://media/internal/video/media";
    // An empty folder's getFirst returns the folder followed by /. rather than null.
    assertEquals(aEmpty + "/.", ContentFileStat.open(aEmpty).getFirst());
    // A URI with an unknown authority makes open return null.
    assertNull(ContentFileStat.open("content://nothing/files"));
}
}
