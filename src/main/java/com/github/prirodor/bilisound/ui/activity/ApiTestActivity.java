/*
 * Tests the video API: the aid that ApiClient.parseAid reads from the typed text, then what
 * VideoFetcher answers for it (its status code and the raw answer).
 */
package com.github.prirodor.bilisound.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.github.prirodor.bilisound.api.ApiClient;
import com.github.prirodor.bilisound.api.VideoFetcher;
import com.github.prirodor.bilisound.model.VideoParseResult;
import com.github.prirodor.bilisound3.R;
import com.github.prirodor.cappuccino.callback.Callback1;

public class ApiTestActivity extends BaseActivity {
    private EditText input;
    private TextView output;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_api_test);
        input = (EditText) findViewById(R.id.api_test_input);
        output = (TextView) findViewById(R.id.api_test_output);
        findViewById(R.id.api_test_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                test();
            }
        });
    }

    private void test() {
        int aid = ApiClient.parseAid(input.getText().toString());
        output.setText("aid=" + aid + "\n");
        if (aid < 0) return;
        int result = VideoFetcher.fetchVideo(aid, new Callback1<VideoParseResult>() {
            @Override
            public void onCallback(final VideoParseResult video) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        output.append(video == null ? "failed: no valid answer" : "statusCode=" + video.statusCode + "\n" + video.source);
                    }
                });
            }
        });
        output.append("request=" + result + "\n");
    }
}
