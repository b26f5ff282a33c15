/*
 * Runs as a background task that calls the special meditation endpoint once, splits the text body
 * into rows on '#' and each row into six '*'-separated fields, and writes them to SPECIAL_DATA
 * with a running row number. Images are fetched through the shared image loader, whose callback
 * writes them to disk independently of the text fields already queued in the preferences editor.
 * The rowCount field links the parsing loop to the catch block, so a failure partway through still
 * records how many rows were stored.
 */
package network.fetch;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

import selvitia.com.swarajkriyaapp.SwarajSelvitia;
import selvitia.com.swarajkriyaapp.network.ApiService;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import util.AppLog;
import app.network.ServerConfig;

/**
 * Fetches the special meditation list, stores each row's fields in SPECIAL_DATA under keys ending
 * in the row number, and saves each row's image under files/SwarajSelvitiaFilesN.
 */
public class SpecialMeditationLoader extends AsyncTask<Void, Void, Void> {
    private String path;
    private SharedPreferences.Editor editor;
    private ImageLoader imageLoader;
    /**
     * Last row number written; rows are numbered from rowCount + 1, so with the initial 0 the
     * first row is 1.
     */
    private int rowCount = 0; // ************************* Start from 0

    public SpecialMeditationLoader() {
        // One editor is shared by the whole task, including the catch block; each put reaches
        // storage only through a later apply().
        editor = SwarajSelvitia.getInstance().getApplicationContext().getSharedPreferences("SPECIAL_DATA", Context.MODE_PRIVATE).edit();
        editor.apply();

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(SwarajSelvitia.getInstance().getApplicationContext()));
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(ServerConfig.url("https://app.provider.example/api/"))
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .build();

            ApiService request = retrofit.create(ApiService.class);

            Call<String> specialMeditationCall = request.getSpecialMeditation();
            // execute() blocks until the response arrives, so it belongs in doInBackground and not
            // on the main thread.
            Response<String> response = specialMeditationCall.execute();

            if (response.body() != null && !response.body().isEmpty()) {

                StringTokenizer lintk = null;
                StringTokenizer wintk = null;
                String webLine = "";
                String lines = response.body();

                if (response.body().startsWith("#")) {
                    lines = response.body().substring(1);
                }

                // For a body such as "A*...#B*..." this yields one token per row; StringTokenizer
                // skips empty tokens, so "##" produces no empty row.
                lintk = new StringTokenizer(lines, "#");

                int i = rowCount;

                //**************************************************** while loop start
                while (lintk.hasMoreTokens()) {

                    webLine = lintk.nextToken();
                    i++;
                    AppLog.debug("SMDEtails", "rowDetails = " + i + " " + webLine);

                    wintk = new StringTokenizer(webLine, "*");

                    // Each pass consumes six fields in fixed order: audio path, image path, name,
                    // length, description, size. A row with fewer fields makes nextToken throw
                    // NoSuchElementException, which ends the whole task in the catch block. A row
                    // with twelve fields runs this loop twice with the same i, so the second set
                    // overwrites the first.
                    while (wintk.hasMoreTokens()) {
                        String imageName = "";
                        path = wintk.nextToken();

                        String pathImage = wintk.nextToken();

                        String name = wintk.nextToken();
                        String length = wintk.nextToken();
                        String desc = wintk.nextToken().replace("\n", "");

                        String size = wintk.nextToken();
                        size = size.trim();

                        // The image name is the second segment of the image path
                        StringTokenizer imgName = new StringTokenizer(pathImage, "/");
                        imgName.nextToken();
                        // For "images/calm.jpg" this gives "calm.jpg"; "/images/calm.jpg" gives
                        // the same, because the empty token before the slash is skipped.
                        imageName = imgName.nextToken();

                        // The server-relative path becomes absolute here by prefixing the base
                        // URL, and is stored under "path" + i, such as "path3" for row 3.
                        path = ServerConfig.url("https://app.provider.example/api/") + path;
                        AppLog.debug("SpecialMeditationTest1", i + "####, Path= " + path);
                        AppLog.debug("SpecialMeditationTest1", "pathImage= " + pathImage + "              AND IMAGE NAME = " + imageName);

                        String imagePath = "";
                        imagePath = ServerConfig.url("https://app.provider.example/api/") + pathImage;

                        editor.putString("pathImage" + i, imagePath);
                        editor.putString("imageNameOnServer" + i, imageName);
                        final String imageNameOnserver = imageName;

                        // The download is asynchronous: this call returns at once and the listener
                        // runs later, so the loop and the final apply may finish before any image
                        // is on disk.
                        imageLoader.loadImage(imagePath, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                File directory = new File(SwarajSelvitia.getInstance().getApplicationContext().getFilesDir(),
                                        "/SwarajSelvitiaFilesN");
                                if (!directory.exists() && !directory.mkdirs()) {
                                    AppLog.debug("AppHere", "failed to create directory");
                                    return;
                                }
                                File imageFile = new File(SwarajSelvitia.getInstance().getApplicationContext().getFilesDir(),
                                        "/SwarajSelvitiaFilesN/" + imageNameOnserver);
                                try {
                                    // createNewFile returns false when the file already exists, so
                                    // an image saved by an earlier run is kept and not rewritten.
                                    if (imageFile.createNewFile()) {
                                        try (FileOutputStream stream = new FileOutputStream(imageFile)) {
                                            // The format follows the name's suffix: "calm.png" or
                                            // "calm.PNG" is saved as PNG, and "calm.jpg" or any
                                            // other name as JPEG at quality 80; PNG is lossless
                                            // and ignores the quality value.
                                            loadedImage.compress(!imageNameOnserver.endsWith("png") && !imageNameOnserver.endsWith("PNG")
                                                    ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 80, stream);
                                            stream.flush();
                                        }
                                    }
                                } catch (IOException ioException) {
                                    // A partial file would block the rewrite next time
                                    imageFile.delete();
                                    AppLog.error("IOException", ioException.toString());
                                }
                            }

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }

                            // A failed download leaves no file, while the row's text keys are
                            // still stored.
                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            }
                        });
                        editor.putString("path" + i, path);
                        editor.putString("Name" + i, name);
                        editor.putString("length" + i, length);
                        editor.putString("desc" + i, desc);
                        editor.putString("size" + i, size);
                        // Written on every parsed row, so it is present whenever at least one row
                        // got this far.
                        editor.putString("operationBeforeOpenSM", "done");
                        editor.apply();
                        // Kept in the field so the catch block can store how many rows were stored.
                        rowCount = i;
                        AppLog.debug("SpecialMeditationTest1", "total i = " + i);
                    }

                }// while loop end
                // totalCount is the highest row number, which equals the number of rows only
                // because rowCount started at 0. A null or empty body skips this, leaving the
                // previous count.
                editor.putInt("totalCount", i);
                editor.apply();
            }
        } catch (Exception e) {
            // On a failure this stores the count of rows stored before it; with none stored (e.g.
            // offline) the previous count stays.
            if (rowCount > 0) {
                editor.putInt("totalCount", rowCount);
            }
            editor.apply();
            e.printStackTrace();
        }
        return null;
    }
}
