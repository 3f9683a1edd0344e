/*
 * Shows one photo file in fullscreen and lets the user share it, delete it, or copy it to the
 * saving directory when it was opened as a remote duplicate. onCreate takes the photo Uri and the
 * isRemoteDuplicate flag from the launching intent and decodes the file, downsampling it by a
 * factor chosen from its byte size. onPrepareOptionsMenu uses those values and the isSavedClicked
 * and isDeletedClicked flags to enable or disable Save and Delete. Saver and Deleter are
 * AsyncTasks: each shows a progress dialog, sends refresh broadcasts and spins until
 * ReaderThread.isReaderThreadRunning is false. Deleter also removes the thumbnail file and the
 * database row, clears the shared duplicate collections in Photo_Constants, and then closes the
 * activity.
 */
package com.orange.labs.myfileseverywhere.photo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.orange.labs.myfileseverywhere.Debugger;
import com.orange.labs.myfileseverywhere.R;
import com.orange.labs.myfileseverywhere.database.DatabaseConstants;
import com.orange.labs.myfileseverywhere.database.DatabaseHandler;
import com.orange.labs.myfileseverywhere.remote.service.ReaderThread;
import com.webtrends.mobile.android.WebtrendsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * This class permits to show in fullscreen the photo selected by user in grid view.
 *
 */
public class Fullscreen_Image extends WebtrendsActivity {

    /* Class constants */
    private final String TAG = "Fullscreen_Image";
    /**
     * Id given to the Save item added at runtime, so that later menu preparations can find it
     * again with findItem.
     */
    private final int SAVE_ID = 34;

    /* Local variables */
    private ImageView myImageView;
    /**
     * Shared by Saver and Deleter: each task's onPreExecute replaces it and its onPostExecute
     * dismisses it.
     */
    private ProgressDialog myProgressDialog;
    private Bitmap bm;
    /**
     * Must be a file Uri: onCreate, Saver and Deleter turn it into a java.io.File through
     * java.net.URI, and its string form is the key for database lookups.
     */
    private Uri photoPath;
    private final File savingDirectory = new File(Photo_Constants.PHOTOSAVING_DIRECTORY);
    private boolean isRemoteDuplicate;
    private boolean isSavedClicked =false;
    private boolean isDeletedClicked = false;


    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_fullscreen);
        myImageView = (ImageView)findViewById(R.id.imageView1);
        // Precondition: the intent carries a Uri extra named "PhotoPath". It is dereferenced below
        // without a null check, and only URISyntaxException is caught.
        photoPath = getIntent().getParcelableExtra("PhotoPath");
        isRemoteDuplicate = getIntent().getBooleanExtra("isRemoteDuplicate", false);
        TypedArray typearray = obtainStyledAttributes(R.styleable.Gallery1);
        typearray.recycle();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            File temp = new File(new URI(photoPath.toString()));
            Debugger.log(TAG, "The file size is:  "+temp.length());
            // Byte-size thresholds are 400 KiB, 1 MiB, 2 MiB and 5 MiB. Examples: 3,000,000 bytes
            // gives 3000000/2097152 = 1, plus 4 = 5. 6 MiB gives 3 * 5 = 15. Exactly 5 MiB gives 2
            // * 5 = 10. Files under 400 KiB give 1. BitmapFactory rounds a sample size that is not
            // a power of two down to one (5 → 4, 15 → 8).
            if ((temp.length() >= 2097152) && (temp.length() < 5242880)) {
                options.inSampleSize = (int) ((temp.length() / 2097152)) + 4;
            } else if (temp.length() >= 5242880) {
                options.inSampleSize = (int) (temp.length() / 2097152) * 5;
            } else if ((temp.length() >= 1048576) && (temp.length() < 2097152)) {
                options.inSampleSize = 4;
            } else if ((temp.length() >= 409600) && (temp.length() < 1048576)) {
                options.inSampleSize = 2;
            } else {
                options.inSampleSize = 1;
            }
            Debugger.log(TAG,"sample size: "+options.inSampleSize);
            // decodeFile returns null if the file cannot be decoded, and the view then shows no
            // image.
            bm = BitmapFactory.decodeFile(photoPath.getPath(), options);
            myImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            myImageView.setImageBitmap(bm);
            // Both flags start false, so a remote duplicate's menu offers Save enabled and Delete
            // disabled, and any other photo's menu shows Delete enabled and no Save item.
            isDeletedClicked = false;
            isSavedClicked = false;
        } catch (URISyntaxException use) {
            // Reached when photoPath's string is not a valid URI. The view then stays empty, and
            // bm stays null.
            Debugger.log(TAG,"Error message: "+ use.getMessage());
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.fullscreen_image_options_menu, menu);
        // Returning true makes the inflated menu visible. onPrepareOptionsMenu adjusts its items
        // each time the menu is shown.
        return true;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent();
        switch (item.getItemId()) {
            case R.id.sharing:
               intent = new Intent(android.content.Intent.ACTION_SEND);
               intent.setType("image/*");
               intent.putExtra(android.content.Intent.EXTRA_STREAM, photoPath);
               // The chooser lists apps that accept an image stream. They receive the same file
               // Uri that this view displays.
               startActivity(Intent.createChooser(intent, "ShareWindowTitle"));
               break;
            case R.id.deleteimage:
                // Set before the task starts, so the next menu preparation disables Delete while
                // deletion runs.
                isDeletedClicked = true;
              //delete from the device
              new Deleter().execute();
              break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Save is offered only for a photo opened with isRemoteDuplicate true: enabled, with
        // Delete disabled, until it is pressed; then disabled, with Delete enabled.
        if (isRemoteDuplicate) {
            // onPrepareOptionsMenu runs every time the menu is shown, so the Save item is added
            // only on the first pass. Without this check it would be added again each time.
            if (menu.findItem(SAVE_ID) == null) {
            MenuItem mySaveOption = menu.add(Menu.NONE, SAVE_ID, Menu.NONE, R.string.savebutton);
            mySaveOption.setIcon(R.drawable.save);
            mySaveOption.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    isSavedClicked = true;
                    saveFile();
                    // Returning false leaves the click unconsumed, so onOptionsItemSelected also
                    // runs. It matches no case there and does nothing.
                    return false;
                }
            });
            }
            if (isSavedClicked == false) {
                // findItem(SAVE_ID) is non-null here because the item was added above on the first
                // pass.
                if(menu.findItem(SAVE_ID).isEnabled() == false) {
                    menu.findItem(SAVE_ID).setEnabled(true);
                }
                if(menu.findItem(R.id.deleteimage).isEnabled() == true) {
                    menu.findItem(R.id.deleteimage).setEnabled(false);
                }
            } else {
                if(menu.findItem(SAVE_ID).isEnabled() == true) {
                    menu.findItem(SAVE_ID).setEnabled(false);
                }
                if(menu.findItem(R.id.deleteimage).isEnabled() == false) {
                    menu.findItem(R.id.deleteimage).setEnabled(true);
                }
            }
        } else if (isDeletedClicked) {//just been deleted
            // Keeps Delete disabled once it has been pressed, so a second deletion cannot be
            // started while Deleter runs.
            if(menu.findItem(R.id.deleteimage).isEnabled() == true) {
                menu.findItem(R.id.deleteimage).setEnabled(false);
            }
        } else {
            if(menu.findItem(R.id.deleteimage).isEnabled() == false) {
                menu.findItem(R.id.deleteimage).setEnabled(true);
            }
        }
        return true;
    }
    
    private void saveFile() {
        Saver mySaver = new Saver();
        mySaver.execute();
    }
    
    /**
     * Gets the directory of a file.
     * @param path specifies the path of a file.
     * @return the name of the containing folder.
     */
    public static String getFolder(String path) {
        String slash = "/";
        String[] parts = path.split(slash);
        // Returns the second-to-last segment after splitting on "/". For example,
        // "/sdcard/DCIM/a.jpg" splits into "", "sdcard", "DCIM", "a.jpg" and gives "DCIM". "a/b/"
        // gives "a", because split drops trailing empty strings. A path with no slash yields one
        // part, and index -1 throws ArrayIndexOutOfBoundsException.
        return parts[parts.length - 2];
    }
    
    /**
     * Async class which asynchronously saves photo in the desired folder.
     */
    private class Saver extends AsyncTask<String, String, String> {
        
        /**
         * Both are set on the UI thread in onPreExecute and read in doInBackground. If the URI
         * conversion fails, mySavingFile stays null, and the FileInputStream constructor throws;
         * that exception is caught as a failure.
         */
        File mySavingFile;
        File destination;
        
        @Override
        protected void onPreExecute() {
            try {
                myProgressDialog = ProgressDialog.show(Fullscreen_Image.this, "", getString(R.string.wait_title_string));
                mySavingFile = new File(new URI(photoPath.toString()));
                if (!savingDirectory.exists()) {
                    savingDirectory.mkdirs();
                }

                // The target name comes from the photo's file name with "%20" turned into spaces.
                // A file of that name already in the directory is truncated and overwritten by the
                // FileOutputStream.
                destination = new File(savingDirectory + "/"
                        + Photo_grid.fileNamefromPath(photoPath.toString()).replace("%20", " ")); 
            } catch (URISyntaxException use) {
                Debugger.log(TAG,"Such a  file does not exist");
                use.printStackTrace();
            }
        }
        
        @Override
        protected String doInBackground(String... strings) {
            FileChannel inChannel;
            FileChannel outChannel;
            FileInputStream inputStream;
            FileOutputStream outputStream;
            String failure = null;
            try {
                 inputStream = new FileInputStream(mySavingFile);
                 inChannel = inputStream.getChannel();
                 destination.createNewFile();

                 outputStream = new FileOutputStream(destination);
                 outChannel = outputStream.getChannel();
                 // A zero-length source is not mapped, so the destination is left as an empty
                 // file.
                 if (mySavingFile.length() != 0) {
                     MappedByteBuffer buf = inChannel.map(FileChannel.MapMode.READ_ONLY, 0, inChannel.size());
                     outChannel.write(buf);
                 }
                 Fullscreen_Image.this.sendBroadcast(new Intent(Photo_Constants.BROADCAST_REFRESH_READER));
                 
                 if (inChannel != null) {
                     inChannel.close();
                 }
                 if (outChannel != null) {
                     outChannel.close();
                 } 
            } catch (Exception e) {
               e.printStackTrace();
               failure = "File is not saved";
            }
            // Wait until the reader thread has finished refreshing
            while (ReaderThread.isReaderThreadRunning) {}
          
            // Null signals success; onPostExecute shows "File is saved" for null and the failure
            // text otherwise.
            return failure;
        }
        
        @Override
        protected void  onPostExecute(String result) {
            try {
                // Any exception from dismiss is ignored, so the toast is still shown.
                myProgressDialog.dismiss();
            } catch (Exception e) {}
            Toast.makeText(Fullscreen_Image.this, result == null ? "File is saved" : result, Toast.LENGTH_SHORT).show();
        }
    }
    
    private class Deleter extends AsyncTask <Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            try {
                myProgressDialog = ProgressDialog.show(Fullscreen_Image.this, "", getString(R.string.wait_title_string));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // URI.create throws an unchecked IllegalArgumentException on a malformed string, and
            // nothing catches it here.
            File deleteFile = new File(URI.create(photoPath.toString()));
            deleteFile.delete();
            // The file is deleted before the broadcasts, so the reader's refresh no longer finds
            // it.
            sendBroadcast(new Intent(Photo_Constants.NO_NEED_FOR_DUPLICATE));
            sendBroadcast(new Intent(Photo_Constants.BROADCAST_REFRESH_READER));
            
            DatabaseHandler myDatabaseHandler = DatabaseHandler.getInstance().open();
            SQLiteDatabase myDatabase = myDatabaseHandler.getDatabase();
            Cursor cursorr = myDatabase.rawQuery("SELECT * FROM localfiles WHERE file_uri=?",
                    new String[]{photoPath.toString()});

            // Column 5 holds the uri of the thumbnail belonging to the file
            if (cursorr.getCount() != 0) {
                cursorr.moveToFirst();
                // Only the first matching row's thumbnail file is deleted.
                File fileToDel = new File(URI.create(cursorr.getString(DatabaseConstants.LOCAL_THUMBNAILS_URI)));
                fileToDel.delete();
            }
            cursorr.close();

            if (myDatabaseHandler.existsLocally(photoPath.toString(), "localfiles")) {
                // SQLite column names are case-insensitive, so "File_Uri" names the same column as
                // "file_uri" in the query above.
                myDatabase.delete("localfiles", "File_Uri=?", new String[]{photoPath.toString()});
            }
            // These collections are emptied completely, for every photo, not just the deleted one.
            Photo_Constants.DUPLICATE_EXISTANCE.clear();
            Photo_Constants.REMOTE_DUPLICATE_EXIST.clear();
            Photo_Constants.remoteDuplicateUris.clear();
            
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Drops this photo's entry from the shared Uri-to-file map.
            Photo_Constants.thumbnail_downloadedfile.remove(photoPath);
            // Wait until the reader thread has finished refreshing
            while (ReaderThread.isReaderThreadRunning) {}
            
            myDatabase.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
              
            try {
              myProgressDialog.dismiss();
            } catch (Exception e) {}
            // Closes the fullscreen view, because its photo no longer exists.
            finish();    
        }
    }

    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bm != null) {
            // Frees the bitmap's pixel memory once the activity is gone.
            bm.recycle();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        TypedArray typearray = obtainStyledAttributes(R.styleable.Gallery1);
        typearray.recycle();
        // Android calls this only for configuration changes the activity declares that it handles.
        // For other changes the activity is recreated, and onCreate decodes the photo again.
        super.onConfigurationChanged(newConfig);
    }
    
    
}
