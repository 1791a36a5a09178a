/*
 * Decodes a successful image response body into a Bitmap and returns it as a success with no
 * retry; HttpTalkerTask registers it for "image/png".
 */
package de.symetix.mappecc.client.android.remote;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.symetix.mappecc.client.android.remote.HttpTalkerTask.ResponseContainer;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;

public class ImageResponseProducer implements ResponseProducer {
    @Override
    public ResponseContainer produceResponse(final HttpResponse response) throws IllegalStateException, IOException {

        final InputStream inputStream = response.getEntity().getContent();
        // decodeStream returns null for data it cannot decode, and that null still arrives as a
        // success.
        final Bitmap pngBitmap = BitmapFactory.decodeStream(inputStream);

        inputStream.close();

        return new ResponseContainer(pngBitmap, null, false);
    }
}
