/*
 * Lists the names of the .jpg and .mp4 files in the app's record directory, newest first, in a
 * single-line list that fills the screen. The list is built once in onCreate and does not refresh
 * while the screen stays open.
 */
package com.mitabex.skydrone.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mitabex.skydrone.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 媒体库：手机本地拍的照片和录像（record 目录），新的在前，一行一个文件名。返回键回到原界面。
 */
public class BrowseFileActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, listFiles()));
        setContentView(listView);
    }

    private List<String> listFiles() {
        List<String> names = new ArrayList<>();
        // listFiles gives null when the directory is missing or unreadable, so the screen then
        // shows an empty list instead of failing.
        File[] files = new File(AppUtils.getAppStoragePath(this, "record", false)).listFiles();
        if (files == null) {
            return names;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // The arguments are swapped so the larger lastModified sorts first: files stamped
                // 200 and 100 come out as 200's file, then 100's.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File file : files) {
            String name = file.getName();
            // Sorting happens before filtering, so the kept names stay newest first, and files
            // with any other extension are skipped.
            if (name.endsWith(".jpg") || name.endsWith(".mp4")) {
                names.add(name);
            }
        }
        return names;
    }
}
