/*
 * Turns a raw HTTP response into a ResponseContainer; HttpTalkerTask picks an implementation by
 * the callback's Accept MIME type.
 */
package de.symetix.mappecc.client.android.remote;

import de.symetix.mappecc.client.android.remote.HttpTalkerTask.ResponseContainer;

import java.io.IOException;

import org.apache.http.HttpResponse;

public interface ResponseProducer {
    ResponseContainer produceResponse(HttpResponse response) throws IllegalStateException, IOException;
}
