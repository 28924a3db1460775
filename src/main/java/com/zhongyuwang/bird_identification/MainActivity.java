package com.zhongyuwang.bird_identification;

import io.flutter.plugin.common.BinaryMessenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.video.VideoPlugin;

/** The app's activity: it opens the method-channel messenger and registers the VideoPlugin on it. */
public class MainActivity extends Activity {

    /** Where the Dart side's calls arrive (stands in for the Flutter engine's messenger). */
    public final BinaryMessenger messenger = new BinaryMessenger();
    public VideoPlugin videoPlugin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoPlugin = new VideoPlugin(messenger, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 7401 || videoPlugin.pendingResult == null) return;
        // The picked video's content:// Uri, or null when the picker was cancelled
        videoPlugin.pendingResult.success(resultCode == RESULT_OK && data != null && data.getData() != null
                ? data.getData().toString() : null);
        videoPlugin.pendingResult = null;
    }
}
