/*
 * Serves a folder on disk as a document tree. call() creates and deletes files for
 * DocumentsContract's create and delete calls, query() lists the folder or reports one file, and
 * openFile() opens a file by its document id. Every document id is a plain file name in dir,
 * except "root", which stands for dir itself.
 */
package testsupport;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A granted folder as the document picker hands it out: a document tree over the local folder dir, whose
 * root document id is "root" and whose files are documents named by their file names.
 * Register it with Robolectric.buildContentProvider(FolderProviderFake.class).create(info).get().dir = dir,
 * or Robolectric.setupContentProvider(FolderProviderFake.class, authority).dir = dir.
 */
public class FolderProviderFake extends ContentProvider {
    /**
     * Must be set before the first call, query or openFile, since onCreate leaves it null.
     */
    public File dir;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        Uri uri = extras == null ? null : extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
        if (method.equals("android:createDocument")) {
            // Only the display name is used: the file goes straight into dir, whatever the parent
            // or MIME type, and its document id under the given tree is that same name.
            String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
            try {
                // createNewFile leaves an existing file as it is, and the same URI is still
                // returned. IOException is rethrown unchecked because call() declares no checked
                // exceptions.
                new File(dir, name).createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, name));
        } else if (method.equals("android:deleteDocument")) {
            // The document id is the file name; a file that is not there is ignored.
            new File(dir, DocumentsContract.getDocumentId(uri)).delete();
        }
        return out;
    }

    /** The children of the tree's root, or the one document of the URI if it exists; with the columns asked. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] columns = projection != null ? projection : new String[]{Document.COLUMN_DOCUMENT_ID};
        // A URI ending in "children", as built for listing a tree's children, lists all of dir;
        // any other URI names one document.
        String id = "children".equals(uri.getLastPathSegment()) ? null : DocumentsContract.getDocumentId(uri);
        List<String> docs = id == null ? Arrays.asList(dir.list())
                : id.equals("root") || new File(dir, id).exists() ? Collections.singletonList(id) : Collections.emptyList();
        MatrixCursor cursor = new MatrixCursor(columns);
        for (String doc : docs) {
            // The root row describes dir itself, so its MIME type is the directory type.
            File file = doc.equals("root") ? dir : new File(dir, doc);
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : columns) {
                switch (column) {
                    case Document.COLUMN_DOCUMENT_ID:
                    case Document.COLUMN_DISPLAY_NAME: row.add(doc); break;
                    case Document.COLUMN_SIZE: row.add(file.length()); break;
                    case Document.COLUMN_MIME_TYPE: row.add(file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream"); break;
                    case Document.COLUMN_FLAGS: row.add(Document.FLAG_SUPPORTS_DELETE); break;
                    // Any other requested column, such as the last-modified one, gets the file's
                    // modification time.
                    default: row.add(file.lastModified());
                }
            }
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode string, such as "r" or "w", is parsed into ParcelFileDescriptor's flags.
        return ParcelFileDescriptor.open(new File(dir, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
