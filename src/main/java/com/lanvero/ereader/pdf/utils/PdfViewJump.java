/*
 * Launches PdfMainAct to view a local file by building a view intent with a file Uri and passing
 * the caller's flag as the "open" extra.
 */
package com.lanvero.ereader.pdf.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lanvero.ereader.pdf.activity.PdfMainAct;

import java.io.File;

public class PdfViewJump {
    private Context context;

    public PdfViewJump(Context contex) {
        this.context = contex;
    }

    public void initJumpView(int flag, String filePath) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(filePath)));
        i.setClass(context, PdfMainAct.class);
        i.putExtra("open", flag);
        // setFlags replaces any earlier flags; CLEAR_TOP clears the activities above an existing
        // PdfMainAct in the task instead of stacking another one.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

}
