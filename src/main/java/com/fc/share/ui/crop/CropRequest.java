package com.fc.share.ui.crop;

import android.net.Uri;

/**
 * State of one pick, capture or crop flow; ImagePicker changes mode and outputUri as the flow
 * moves on.
 */
public class CropRequest {

    public int requestCode;         // result for onActivityResult
    public String path;             // file name of saved picture
    public int size;                // max size of picture
    public int quality = 100;       // max size of saved file in KB
    public int mode;                // capture mode 1:take photo 2:pick photo 3:crop over

    public boolean useTempFile;     // true: crop the picture after taking or picking it
    public boolean readExif;        // true: read picture info and rotate it
    public Uri outputUri;           // output uri of take photo

    // request code with the 0xf0000 flag bits set
    public int getCodeWithFlag() {
        // Example: requestCode 5 gives 0xf0005. ImagePicker only accepts results carrying exactly
        // this code.
        return 0xf0000 | requestCode;
    }

    @Override
    public String toString() {
        return path;
    }
}
