/*
 * Saves a response body to a new file in the public Downloads folder and returns that file's path
 * as the success object. HttpTalkerTask registers it for "application/pdf".
 */
package de.symetix.mappecc.client.android.remote;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import de.symetix.mappecc.client.android.remote.HttpTalkerTask.ResponseContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class ResourceResponseProducer implements ResponseProducer {

    /**
     * The stamp is precise to the second, so two saves with the same label and extension in one
     * second get the same name, and the later one overwrites the file.
     */
    private final static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.GERMAN);
    Context context;

    public ResourceResponseProducer(final Context context) {
        this.context = context;
    }

    @Override
    public ResponseContainer produceResponse(final HttpResponse response) throws IllegalStateException, IOException {
        final String appName = this.context.getString(this.context.getApplicationInfo().labelRes);
        final String date = DATE_FORMAT.format(new Date());
        final Header contentTypeHeader = response.getEntity().getContentType();
        final String contentType = contentTypeHeader == null ? null : contentTypeHeader.getValue();

        // Unknown or missing MIME types get "dat". For example, application/pdf is saved as "<app
        // label>-<timestamp>.pdf" in the public Downloads folder.
        final String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
        final String fileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                + File.separator + appName + "-" + date + "." + ((extension == null) ? "dat" : extension);

        final InputStream inputStream = response.getEntity().getContent();

        try {
            // The inner finally closes the output file and the outer one closes the response
            // stream, so both are closed even if the copy fails.
            final FileOutputStream fos = new FileOutputStream(new File(fileName));
            try {
                // Copies in 8 KiB chunks until read returns -1.
                final byte[] buffer = new byte[8192];
                int count = 0;
                while ((count = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    fos.write(buffer, 0, count);
                }
            } finally {
                fos.close();
            }
        } finally {
            inputStream.close();
        }

        return new ResponseContainer(fileName, null, false);
    }
}
