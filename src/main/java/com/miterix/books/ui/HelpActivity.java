/*
 * Shows a help screen of nine collapsible sections, each a title row above a content panel.
 * initView hides all nine panels and routes every title click to onClick. onClick hides all nine
 * again through showGone and then shows the tapped title's panel, so at most one section is open
 * at a time. The back image closes the screen with a slide animation.
 */
package com.miterix.books.ui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.miterix.books.R;
import com.miterix.books.ui.base.BaseActivity;

public class HelpActivity extends BaseActivity implements OnClickListener {
    private ImageView details_imageview_gohome;
    /**
     * Title rows, paired by number with the content panels below; a title's view id picks its
     * panel in onClick.
     */
    private RelativeLayout help_1_title, help_2_title, help_3_title, help_4_title, help_5_title, help_6_title,
            help_7_title, help_8_title, help_9_title;
    private RelativeLayout help_1_content, help_2_content, help_3_content, help_4_content, help_5_content,
            help_6_content, help_7_content, help_8_content, help_9_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        findViewById();
        initView();
    }

    @Override
    protected void findViewById() {
        details_imageview_gohome = (ImageView) findViewById(R.id.details_imageview_gohome);
        help_1_title = (RelativeLayout) findViewById(R.id.help_1_title);
        help_2_title = (RelativeLayout) findViewById(R.id.help_2_title);
        help_3_title = (RelativeLayout) findViewById(R.id.help_3_title);
        help_4_title = (RelativeLayout) findViewById(R.id.help_4_title);
        help_5_title = (RelativeLayout) findViewById(R.id.help_5_title);
        help_6_title = (RelativeLayout) findViewById(R.id.help_6_title);
        help_7_title = (RelativeLayout) findViewById(R.id.help_7_title);
        help_8_title = (RelativeLayout) findViewById(R.id.help_8_title);
        help_9_title = (RelativeLayout) findViewById(R.id.help_9_title);

        help_1_content = (RelativeLayout) findViewById(R.id.help_1_content);
        help_2_content = (RelativeLayout) findViewById(R.id.help_2_content);
        help_3_content = (RelativeLayout) findViewById(R.id.help_3_content);
        help_4_content = (RelativeLayout) findViewById(R.id.help_4_content);
        help_5_content = (RelativeLayout) findViewById(R.id.help_5_content);
        help_6_content = (RelativeLayout) findViewById(R.id.help_6_content);
        help_7_content = (RelativeLayout) findViewById(R.id.help_7_content);
        help_8_content = (RelativeLayout) findViewById(R.id.help_8_content);
        help_9_content = (RelativeLayout) findViewById(R.id.help_9_content);

    }

    /**
     * Hides every panel; it runs both at start-up and before each panel is shown, so the
     * previously open one closes.
     */
    private void showGone() {
        help_1_content.setVisibility(View.GONE);
        help_2_content.setVisibility(View.GONE);
        help_3_content.setVisibility(View.GONE);
        help_4_content.setVisibility(View.GONE);
        help_5_content.setVisibility(View.GONE);
        help_6_content.setVisibility(View.GONE);
        help_7_content.setVisibility(View.GONE);
        help_8_content.setVisibility(View.GONE);
        help_9_content.setVisibility(View.GONE);

    }

    @Override
    protected void initView() {
        // Every panel starts hidden, so no section is open until a title is tapped.
        showGone();
        // The back image gets its own listener, so onClick below only ever handles the nine title
        // ids.
        details_imageview_gohome.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goback();
            }
        });
        help_1_title.setOnClickListener(this);
        help_2_title.setOnClickListener(this);
        help_3_title.setOnClickListener(this);
        help_4_title.setOnClickListener(this);
        help_5_title.setOnClickListener(this);
        help_6_title.setOnClickListener(this);
        help_7_title.setOnClickListener(this);
        help_8_title.setOnClickListener(this);
        help_9_title.setOnClickListener(this);
    }

    private void goback() {
        // The transition is set before finish, and the screen closes without starting any other
        // activity.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        HelpActivity.this.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.help_1_title:
                // Tapping the title of the section already open hides it and shows it again, so it
                // stays open instead of toggling shut.
                showGone();
                help_1_content.setVisibility(View.VISIBLE);
                break;
            case R.id.help_2_title:
                showGone();
                help_2_content.setVisibility(View.VISIBLE);
                break;
            case R.id.help_3_title:
                showGone();
                help_3_content.setVisibility(View.VISIBLE);
                break;
            case R.id.help_4_title:
                showGone();
                help_4_content.setVisibility(View.VISIBLE);
                break;
            case R.id.help_5_title:
                showGone();
                help_5_content.setVisibility(View.VISIBLE);
                break;
            case R.id.help_6_title:
                showGone();
                help_6_content.setVisibility(View.VISIBLE);
                break;
            case R.id.help_7_title:
                showGone();
                help_7_content.setVisibility(View.VISIBLE);
                break;
            case R.id.help_8_title:
                showGone();
                help_8_content.setVisibility(View.VISIBLE);
                break;
            case R.id.help_9_title:
                showGone();
                help_9_content.setVisibility(View.VISIBLE);
                break;
        }
    }
}
