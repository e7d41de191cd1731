/*
 * Exercises MediaFileCompatUtil's Query, Create and Delete helpers against MediaStoreProvider,
 * registered in setUp under the "media" authority so that the app's content resolver reaches it
 * for every MediaStore uri. Each test writes real files into the emulated shared folders through
 * publicFile, asks a helper for a uri, then checks the provider's rows through its count method or
 * through a resolver query on the returned uri. Globals.init(app, false) runs before every test.
 * The last test calls it again with true, and then contentUri throws on the private and
 * unrecognised paths that the other tests see handled quietly.
 */
package com.fenvolin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AndroidRuntimeException;

import com.fenvolin.Globals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MediaFileCompatUtilTest {

    private Application app;
    /**
     * Kept so tests can count rows per collection directly, beside what the helper sees through
     * the resolver.
     */
    private MediaStoreProvider store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With false, contentUri returns a file uri or null for the inputs that the last test,
        // after init with true, expects to throw.
        Globals.init(app, false);
        // create("media") puts this provider behind the MediaStore authority, and its database is
        // in memory, so each test starts with no rows.
        store = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
    }

    /**
     * Makes the folder if needed and writes three bytes, so the file exists in a shared folder
     * before the helper looks it up or indexes it.
     */
    private static File publicFile(String folder, String name) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(folder);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        return file;
    }

    /** Job: find-or-create the record of a shared file in each collection, find it again, delete it. */
    @Test
    public void findsCreatesAndDeletesRecordsOfSharedFiles() throws Exception {
        String image = publicFile(Environment.DIRECTORY_PICTURES, "a.jpg").getAbsolutePath();
        String video = publicFile(Environment.DIRECTORY_MOVIES, "b.mp4").getAbsolutePath();
        String audio = publicFile(Environment.DIRECTORY_MUSIC, "c.mp3").getAbsolutePath();

        Uri imageUri = MediaFileCompatUtil.Query.imageContentUri(app, image);
        Uri videoUri = MediaFileCompatUtil.Query.videoContentUri(app, video);
        Uri audioUri = MediaFileCompatUtil.Query.audioContentUri(app, audio);
        // Each result is an item uri under its own collection, such as the images collection
        // followed by "/" and the new row id.
        assertTrue(imageUri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        assertTrue(videoUri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/"));
        assertTrue(audioUri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));

        // found again, not inserted twice; contentUri finds each in its collection
        assertEquals(imageUri, MediaFileCompatUtil.Query.imageContentUri(app, image));
        // count binds the path to "_data=?" after the collection's kind, so exactly one images row
        // points at the file after two lookups.
        assertEquals(1, store.count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", image));
        // contentUri is given no collection, yet it returns the same item uris that the typed
        // lookups created.
        assertEquals(videoUri, MediaFileCompatUtil.Query.contentUri(app, video));
        assertEquals(audioUri, MediaFileCompatUtil.Query.contentUri(app, audio));

        // The provider deletes only through item uris, so the empty collections below show that
        // each Delete call reached the row by its id.
        MediaFileCompatUtil.Delete.image(app, image);
        MediaFileCompatUtil.Delete.video(app, video);
        MediaFileCompatUtil.Delete.audio(app, audio);
        assertEquals(0, store.count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null));
        assertEquals(0, store.count(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null));
        assertEquals(0, store.count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null));
    }

    /** Job: a new entry in each public folder, under the folder and mime type of its kind. */
    @Test
    public void createsEntriesInEachPublicFolder() {
        // Entries are only created, with no file written, and each is checked through the uri that
        // was returned.
        Uri[] uris = {
                MediaFileCompatUtil.Create.createImageContentUriInPictures(app, "p.jpg"),
                MediaFileCompatUtil.Create.createImageContentUriInDCIM(app, "d.jpg"),
                MediaFileCompatUtil.Create.createVideoContentUriInMovies(app, "m.mp4"),
                MediaFileCompatUtil.Create.createAudioContentUriInMusic(app, "s.mp3"),
                MediaFileCompatUtil.Create.createImageContentUriInDownload(app, "i.jpg"),
                MediaFileCompatUtil.Create.createVideoContentUriInDownload(app, "v.mp4"),
                MediaFileCompatUtil.Create.createMusicContentUriInDownload(app, "a.mp3"),
        };
        // Row i gives the relative_path, _display_name and mime_type expected for uris[i].
        String[][] expected = {
                {"Pictures/qualator", "p.jpg", "image/*"},
                {"DCIM/qualator", "d.jpg", "image/*"},
                {"Movies/qualator", "m.mp4", "video/*"},
                {"Music/qualator", "s.mp3", "audio/*"},
                {"Download/qualator_images", "i.jpg", "image/*"},
                {"Download/qualator_videos", "v.mp4", "video/*"},
                {"Download/qualator_audios", "a.mp3", "audio/*"},
        };
        for (int i = 0; i < uris.length; i++) {
            // An item uri is looked up by _id alone, so this reads the row whatever collection it
            // was inserted through.
            try (Cursor c = app.getContentResolver().query(uris[i],
                    new String[] {"relative_path", "_display_name", "mime_type"}, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals(expected[i][0], c.getString(0));
                assertEquals(expected[i][1], c.getString(1));
                assertEquals(expected[i][2], c.getString(2));
            }
        }
        // The image saved to Download must be recorded in the Downloads collection, not in the
        // images one.
        assertTrue(uris[4].toString().startsWith(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/"));
    }

    @Test
    public void aTakenNameIsRetriedOnceWithATimePrefix() {
        // Puts a clip.mp4 entry into Movies/qualator, so the second call with the same name is
        // refused by the provider and must retry.
        Uri first = MediaFileCompatUtil.Create.createVideoContentUriInMovies(app, "clip.mp4");
        // Taken between the two calls, so the prefix of the retried name can be no earlier than
        // this moment.
        long before = System.currentTimeMillis();
        Uri second = MediaFileCompatUtil.Create.createVideoContentUriInMovies(app, "clip.mp4");
        assertNotEquals(first, second);
        try (Cursor c = app.getContentResolver().query(second, new String[] {"_display_name"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            String name = c.getString(0);
            // The retried name has the form "<millis>_clip.mp4".
            assertTrue(name, name.endsWith("_clip.mp4"));
            // The text before the first '_' must parse as a long, or this throws.
            assertTrue(Long.parseLong(name.substring(0, name.indexOf('_'))) >= before);
        }
    }

    @Test
    public void privateFilesBypassTheMediaStore() throws Exception {
        // The app's own external Pictures folder, which is outside the shared folders.
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "own.jpg");
        new FileOutputStream(file).close();

        // For a private path the helper gives a plain file uri and adds no row, as the count below
        // confirms.
        assertEquals(Uri.fromFile(file), MediaFileCompatUtil.Query.imageContentUri(app, file.getPath()));
        // Delete removes the file itself, since there is no record to go through.
        MediaFileCompatUtil.Delete.image(app, file.getPath());
        assertFalse(file.exists());
        assertEquals(0, store.count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null));
    }

    /** An unindexed file goes into the collection its extension names; an unknown one into none. */
    @Test
    public void contentUriOfAnUnindexedFileFollowsItsExtension() throws Exception {
        String video = publicFile(Environment.DIRECTORY_MOVIES, "new.mp4").getAbsolutePath();
        // new.mp4 was never indexed, so this call inserts it, and the .mp4 extension chooses the
        // video collection.
        Uri uri = MediaFileCompatUtil.Query.contentUri(app, video);
        assertTrue(uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/"));
        assertEquals(0, store.count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null));

        String unknown = publicFile(Environment.DIRECTORY_DOWNLOADS, "notes.zzz").getAbsolutePath();
        // With the flag false, an unknown extension yields null rather than an exception.
        assertNull(MediaFileCompatUtil.Query.contentUri(app, unknown));
    }

    @Test
    public void debugBuildsRefusePrivateAndUnrecognisedFiles() throws Exception {
        // Re-initialises with true for this test only; setUp runs init with false again before the
        // next test.
        Globals.init(app, true);
        // A path inside the app's internal files directory. The file is never created, and only
        // the path is passed.
        String own = new File(app.getFilesDir(), "x.jpg").getPath();
        try {
            // A private path must raise AndroidRuntimeException here, where the other tests get a
            // file uri.
            MediaFileCompatUtil.Query.contentUri(app, own);
            fail("private file accepted");
        } catch (AndroidRuntimeException expected) {
        }
        String odd = publicFile(Environment.DIRECTORY_DOWNLOADS, "odd.bin").getAbsolutePath();
        try {
            // An extension that names no media type must raise IllegalArgumentException, where the
            // flag-false case returns null.
            MediaFileCompatUtil.Query.contentUri(app, odd);
            fail("file of no media type accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
