/*
 * Lets Picasso load images carried as base64 text in a URI with the base64 scheme, decoding them
 * locally instead of fetching them.
 */
package eu.ralvara.app.helper;

import android.util.Base64;
import android.util.Base64InputStream;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class Base64RequestHandler extends RequestHandler {

    @Override
    public boolean canHandleRequest(Request request) {
        return (request != null && request.uri != null && request.uri.getScheme() != null && request.uri.getScheme().equals("base64"));
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        // The URI path holds the encoded image; it is decoded with the NO_WRAP flag as Picasso
        // reads the stream, and reported as loaded from disk.
        String body = request.uri.getPath();
        return new RequestHandler.Result(
                new Base64InputStream(
                    new ByteArrayInputStream(body.getBytes()), Base64.NO_WRAP),
                Picasso.LoadedFrom.DISK);
    }
}
