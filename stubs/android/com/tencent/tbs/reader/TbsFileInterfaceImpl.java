// Stand-in for the Tencent TBS document reader, com.tencent.tbs.reader.TbsFileInterfaceImpl. The
// document renderer is not part of this build: opening a file puts a plain TextView into the given
// container that names the opened file (its name and path). initEngine succeeds (returns 0).
package com.tencent.tbs.reader;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class TbsFileInterfaceImpl {

    /** Document types the app hands to the reader. */
    private static final Set<String> EXTENSIONS = new HashSet<>(Arrays.asList(
            "doc", "docx", "ppt", "pptx", "xls", "xlsx", "pdf", "txt"));

    private static TbsFileInterfaceImpl instance;

    private ViewGroup container;
    private TextView view;

    public static synchronized TbsFileInterfaceImpl getInstance() {
        if (instance == null) {
            instance = new TbsFileInterfaceImpl();
        }
        return instance;
    }

    /** 0 means the engine is ready. */
    public static int initEngine(Context context) {
        return 0;
    }

    public static boolean canOpenFileExt(String ext) {
        return ext != null && EXTENSIONS.contains(ext.toLowerCase(Locale.ROOT));
    }

    /**
     * Shows the file named by the bundle's "filePath" in the container; returns 0 when shown.
     * The callback is kept by the caller's contract but no reader action ever happens here.
     */
    public int openFileReader(Context context, Bundle bundle, ITbsReaderCallback callback, FrameLayout root) {
        String path = bundle.getString("filePath");
        TextView text = new TextView(context);
        text.setText("已打开文件：" + new File(String.valueOf(path)).getName() + "\n" + path);
        root.addView(text, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        container = root;
        view = text;
        return 0;
    }

    public void onSizeChanged(int width, int height) {
    }

    public void closeFileReader() {
        if (container != null && view != null) {
            container.removeView(view);
        }
        container = null;
        view = null;
    }
}
