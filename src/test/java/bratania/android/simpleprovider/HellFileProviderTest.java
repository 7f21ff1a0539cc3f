/*
 * Robolectric tests for HellFileProvider, which serves app files through content URIs made by its
 * UriBuilder. One test writes a file, builds its URI and goes through the ContentResolver for
 * metadata, reading and appending. Another checks how getType picks a MIME type. The last checks
 * that creating the provider fails when it is exported or lacks URI grants.
 */
package bratania.android.simpleprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HellFileProviderTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = ctx.getContentResolver();

    /**
     * Writes "hello" (5 bytes) to a file under getFilesDir, replacing any earlier content, so
     * sizes and reads are predictable.
     */
    private File file(String name) throws Exception {
        final File f = new File(ctx.getFilesDir(), name);
        Files.write(f.toPath(), "hello".getBytes());
        return f;
    }

    @Test
    public void sharesAFileByItsUri() throws Exception {
        final File f = file("note.txt");
        final Uri uri = new HellFileProvider.UriBuilder(ctx, f).build();
        assertEquals("org.linphone.files", uri.getAuthority());
        // getFile maps the content URI back to the same File.
        assertEquals(f, HellFileProvider.getFile(ctx, uri));
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("note.txt", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // SIZE is 5, the byte length of "hello".
            assertEquals(5, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream in = cr.openInputStream(uri)) {
            assertEquals("hello", new String(in.readAllBytes()));
        }
        // Mode "wa" appends, so the file ends up as "hello world".
        try (OutputStream out = cr.openOutputStream(uri, "wa")) {
            out.write(" world".getBytes());
        }
        assertEquals("hello world", new String(Files.readAllBytes(f.toPath())));
    }

    @Test
    public void typeFromParamThenExtensionElseItemType() throws Exception {
        // Registers a txt mapping so the extension lookup has a type to find.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        final File f = file("note.txt");
        // A type set on the builder wins over the file extension.
        assertEquals("text/x-note", cr.getType(new HellFileProvider.UriBuilder(ctx, f).setType("text/x-note")
                .build()));
        assertEquals("text/plain", cr.getType(new HellFileProvider.UriBuilder(ctx, f).build()));
        // A name without an extension falls back to an item type built from the authority.
        assertEquals("vnd.android.cursor.item/vnd.org.linphone.files",
                cr.getType(new HellFileProvider.UriBuilder(ctx, file("blob")).build()));
    }

    @Test
    public void refusesToRunExportedOrWithoutGrants() {
        final ProviderInfo info = new ProviderInfo();
        info.authority = "test.files";
        info.grantUriPermissions = true;
        info.exported = true;
        // Both an exported provider and one without grantUriPermissions must fail with
        // SecurityException when created.
        assertThrows(SecurityException.class,
                () -> Robolectric.buildContentProvider(HellFileProvider.class).create(info));
        info.exported = false;
        info.grantUriPermissions = false;
        assertThrows(SecurityException.class,
                () -> Robolectric.buildContentProvider(HellFileProvider.class).create(info));
    }
}
