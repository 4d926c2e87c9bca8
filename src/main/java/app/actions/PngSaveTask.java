/*
 * Builds a PNG path inside a folder on external storage from a given name and compresses the
 * bitmap either into a stream supplied by the caller or into a new file at that path.
 */
package app.actions;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;

import app.result.type.ResultType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Writes a bitmap as PNG off the main thread and reports the path, or null when it failed, to the
 * listener.
 */
public class PngSaveTask extends AsyncTask<Void, Void, String> {

    public interface SaveListener{
        void onSaved(String path);
    }

    private String fileName;
    private Bitmap bitmap;
    private SaveListener listener;
    private OutputStream stream = null;

    public PngSaveTask(String fileName, Bitmap bitmap, OutputStream stream) {
        this.fileName = fileName;
        this.bitmap = bitmap;
        this.stream = stream;
    }

    /**
     * Slashes in the name become backslashes, so the name stays a single file inside the folder;
     * for example, "a/b" gives <folder>/a\b.png. Any exception yields an empty string, which makes
     * the later FileOutputStream fail so that the save reports null.
     */
    private String resolveFile(String filename){
        try{
            File folder = new File(Environment.getExternalStorageDirectory().getPath(), ResultType.SAVE_FOLDER);
            if(!folder.exists()){
                folder.mkdirs();
            }
            if(filename.contains("/"))
                filename = filename.replace("/","\\");

            return folder.getAbsolutePath() + "/"+ filename +".png";
        }
        catch (Exception e){
            return "";
        }

    }

    private String saveBitmap(Bitmap bmp, String filename){
        String filePath = resolveFile(filename);

        try {
            // A stream passed to the constructor takes precedence: the PNG goes there and the
            // stream is closed here, yet the resolved file path is still the value returned.
            if(stream == null)
                stream = new FileOutputStream(filePath);
            if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, stream))
                filePath = null;
            stream.close();
        }
        catch (Exception e){
            e.printStackTrace();
            filePath = null;
        }

        // null when opening or writing failed, so the listener can tell a failed save.
        return filePath;
    }

    @Override
    protected String doInBackground(Void... voids) {
        return saveBitmap(bitmap, fileName);
    }

    @Override
    protected void onPostExecute(String path) {
        super.onPostExecute(path);
        if(listener != null)
            listener.onSaved(path);
    }

    public void setListener(SaveListener listener) {
        this.listener = listener;
    }
}
