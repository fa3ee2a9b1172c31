/*
 * Describes a story thumbnail and shows it in an ImageView, first from a file cache under the
 * app's files directory and then from the network. loadInto draws any cached copy at once and
 * always starts a background download. When the download finishes, it overwrites the cache file,
 * points url at that file and updates the view.
 */
package com.beltato.moooplus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.xml.sax.Attributes;

public class Thumbnail {
    public String name;
    public String url;
    public String title;
    public String subtitle;
    public String description;
    public Thumbnail(){}
    /**
     * Builds url as folder/storyId/image from the story fields and the image attribute.
     */
    public Thumbnail(Attributes attributes,Story story) {
        name = attributes.getValue("name");
        url = story.folder+"/"+story.storyId+"/"+attributes.getValue("image");
    }

    public Bitmap loadBitmap() {
        return StorageUtils.loadImage(this.url);
    }

    /**
     * The cache key is only the last path segment, so two URLs ending in the same file name share
     * one cache file. A cached image appears straight away, and the download still runs and
     * replaces it.
     */
    public void loadInto(ImageView imageView) {
        String[] comps = url.split("/");
        String file = comps[comps.length - 1];
        File cacheFolder = new File(imageView.getContext().getFilesDir(), "Thumbnails");
        Log.d("Thumb", "Read "+file+" from cache!");
        File cachedFile = new File(cacheFolder, file);
        if (cachedFile.exists()) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(cachedFile.getAbsolutePath()));
        }
        new ThumbnailDownloader(imageView).execute(this.url);
    }
    /**
     * download runs on a background thread through doInBackground, and showBitmap runs on the UI
     * thread through onPostExecute.
     */
    private class ThumbnailDownloader extends AsyncTask<String, String, Bitmap> {
        ImageView target;
        File cacheDir;
        String resolvedUrl;
        ThumbnailDownloader(ImageView target) {
            this.target = target;
            cacheDir = new File(this.target.getContext().getFilesDir(), "Thumbnails");
            cacheDir.mkdirs();
        }
        /**
         * Any failure in opening, decoding or writing is caught and returns null, which leaves the
         * view as it was. On success, the enclosing Thumbnail's url is replaced with the local
         * cache path, so later uses of url on this object point at the file.
         */
        protected Bitmap download(String... uris){
            Bitmap bitmap;
            resolvedUrl = HttpHelper.encodeUrl(uris[0]);
            Log.d("ASS", "Download image from "+resolvedUrl);
            try {
                InputStream in = HttpHelper.openFollowingRedirects(new URL(resolvedUrl).openConnection()).stream;
                bitmap = BitmapFactory.decodeStream(in);

                String[] comps = resolvedUrl.split("/");
                String file = comps[comps.length-1];

                FileOutputStream out = new FileOutputStream(new File(cacheDir,file));
                // Saves PNG files as PNG, which is lossless, so the quality argument of 0 has no
                // effect; everything else is saved as JPEG at quality 100.
                if (file.toLowerCase().endsWith("png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
                out.flush();
                out.close();

                url = new File(cacheDir,file).getAbsolutePath();
            } catch (Exception e) {
                bitmap = null;
            }
            return bitmap;
        }

        protected void showBitmap(Bitmap result) {
            if(result != null ){
                target.setImageBitmap(result);
            }
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return download(params);
        }
        @Override
        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }
    }
}
